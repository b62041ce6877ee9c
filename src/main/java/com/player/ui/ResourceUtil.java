/*
 * Builds drawables for the player UI. Bitmaps come from SwitchButton.getDrawableForJar and are
 * scaled from a stated source density to the screen's density, then used alone or as state lists.
 * It also inflates XML drawables from assets and builds a fixed color state list. Instance methods
 * use the context kept by the singleton from the first getInstance call, while the two static
 * methods take their own.
 */
package com.player.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;

final class ResourceUtil {
  private static ResourceUtil instance = null;
  private final Context context;
  
  private ResourceUtil(Context context) {
    this.context = context;
  }
  
  /**
   * BitmapFactory scales by inTargetDensity / inDensity. For example, a 480-dpi source on a
   * 240-dpi screen comes out at half its width and height.
   */
  private Bitmap decodeBitmap(Context context, String resId, int density) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inDensity = density;
    options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
    Bitmap bitmap = SwitchButton.getDrawableForJar(resId, getClass(), options);
    // A missing image is only logged, and the null bitmap is handed on.
    if (bitmap == null)
      Log.e("ResourceUtil", "Could not find the IMAGE"); 
    return bitmap;
  }
  
  private Drawable createDrawable(String resId, int density) {
    return new BitmapDrawable(context.getResources(), decodeBitmap(context, resId, density));
  }
  
  /**
   * Assumes a 480-dpi source, the same as createDrawable(resId, 480).
   */
  public final Drawable getDrawable(String resId) {
    return new BitmapDrawable(context.getResources(), decodeBitmap(context, resId, 480));
  }
  
  public static Drawable loadXmlDrawable(Context context, String resid) {
    AssetManager am = context.getAssets();
    Drawable drawable=null;
    Resources res = context.getResources();
    // The parser is closed by try-with-resources. Any exception, such as a missing asset, is
    // printed and null is returned.
    try (XmlResourceParser xrp = am.openXmlResourceParser(resid)) {
      drawable = Drawable.createFromXml(res, xrp);
      if (drawable != null) {
        Log.e("ResourceUtil", "Drawable:" + drawable.toString());
      }
    } catch (Exception e) {
      e.printStackTrace();
    } 
    return drawable;
  }
  
  // State ids are android.R.attr values: pressed, enabled, focused; -enabled matches a disabled view
  public final StateListDrawable createStateDrawable(Context context, String[] states, int density) {
    StateListDrawable stateListDrawable = new StateListDrawable();
    // states needs at least two entries: index 0 is the normal image and index 1 the pressed and
    // focused image.
    Drawable drawable_common = createDrawable(states[0], density);
    Drawable drawable_active = createDrawable(states[1], density);
    Drawable drawable_focus = createDrawable(states[1], density);
    // A disabled view shows the same drawable as the normal state.
    Drawable drawable_disable = drawable_common;
    int[] test_enabled = { android.R.attr.state_pressed, android.R.attr.state_enabled };
    stateListDrawable.addState(test_enabled, drawable_active);
    int[] test_active = { android.R.attr.state_enabled, android.R.attr.state_focused };
    stateListDrawable.addState(test_active, drawable_focus);
    int[] test_common = { android.R.attr.state_enabled };
    stateListDrawable.addState(test_common, drawable_common);
    int[] test_focus = { android.R.attr.state_focused };
    stateListDrawable.addState(test_focus, drawable_focus);
    int[] test_disabled = { -android.R.attr.state_enabled };
    stateListDrawable.addState(test_disabled, drawable_disable);
    int[] test_default = {};
    stateListDrawable.addState(test_default, drawable_common);
    return stateListDrawable;
  }
  
  /**
   * Treats every path as a 480-dpi source.
   */
  public final StateListDrawable createStateDrawable(Context context, String[] paths) {
    return createStateDrawable(context, paths, 480);
  }
  
  public static ResourceUtil getInstance(Context context) {
    if (instance == null) {
      instance = new ResourceUtil(context);
    }
    return instance;
  }
  
  // The color arguments are ignored; fixed colors are used for every state
  public static ColorStateList createColorStateList(int enable_active_text_color_common, int enable_inactive_text_color_common, int enable_active_text_color_focused, int enable_inactive_text_color_focused) {
    // Colors pair by index with the rows of test_state and follow the same first-match order as
    // createStateDrawable. For example, an enabled view that is neither pressed nor focused
    // matches row 2 and gets Color.WHITE.
    int[] colors = {-2130706433, -2130706433, Color.WHITE, -2130706433, -2134061876, Color.WHITE};
    int[] test_enabled = { android.R.attr.state_pressed, android.R.attr.state_enabled };
    int[] test_active = { android.R.attr.state_enabled, android.R.attr.state_focused };
    int[] test_common = { android.R.attr.state_enabled };
    int[] test_focus = { android.R.attr.state_focused };
    int[] test_disabled = { -android.R.attr.state_enabled };
    int[] test_default = {};
    int[][] test_state = { test_enabled, test_active, test_common, test_focus, test_disabled, test_default };
    return new ColorStateList(test_state, colors);
  }
}
