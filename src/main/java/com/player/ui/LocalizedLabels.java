/*
 * Loads two UI labels once from a text asset, picks the line for the device language and keeps
 * them under the keys "video_error" and "video_connection". getInstance creates the single
 * instance, and getLabel reads from its map.
 */
package com.player.ui;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class LocalizedLabels {
  /**
   * Built on the first getInstance call, which keeps its context. Contexts passed later are
   * ignored.
   */
  private static LocalizedLabels instance = null;
  private final Map<String, String> labels;
  private final Context context;
  
  private LocalizedLabels(Context context) {
    labels = new HashMap<>();
    this.context = context;
    String labelsStr = readAsset("hn_labels.db");
    String[] labelsLang;
    // Two lines: the first for Chinese locales, the second for all others; labels are '|'-separated
    if ((labelsLang = labelsStr.split("\\n")) != null && labelsLang.length == 2) {
      Locale locale = this.context.getResources().getConfiguration().locale;
      String select = locale.getLanguage().endsWith("zh") ? labelsLang[0] : labelsLang[1];
      String[] labelArray;
      // Fewer than two '|' fields leaves the map empty, so getLabel returns null for both keys.
      if ((labelArray = select.split("\\|")).length > 1) {
        labels.put("video_error", labelArray[0]);
        labels.put("video_connection", labelArray[1]);
      }
    }
  }
  
  private String readAsset(String name) {
    // On a read error the empty string is returned. It splits into one line, so no labels load.
    String result = "";
    try (InputStream assetStream = context.getAssets().open(name)) {
      byte[] buffer = new byte[1024];
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      int len;
      while ((len = assetStream.read(buffer)) != -1) {
        baos.write(buffer, 0, len);
      }
      // Decoding happens after every chunk is collected, so a multibyte character split across two
      // 1024-byte reads stays intact.
      result = baos.toString("UTF-8");
    } catch (IOException e) {
      e.printStackTrace();
    }
    return result;
  }
  
  public final String getLabel(String key) {
    return labels.get(key);
  }
  
  public static LocalizedLabels getInstance(Context context) {
    if (instance == null) {
      instance = new LocalizedLabels(context);
    }
    return instance;
  }
}
