/*
 * Turns each short write into a byte write on the shadowed track, so listeners for written bytes
 * see 16-bit audio as well.
 */
package com.zenvevex.player;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's AudioTrack takes byte writes only and answers 0 to short writes, where a device
 * writes them; this hands 16-bit samples on as little-endian bytes, as a device's track takes them.
 */
@Implements(AudioTrack.class)
public class ShadowShortAudioTrack extends ShadowAudioTrack {
	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		byte[] bytes = new byte[size * 2];
		for (int i = 0; i < size; i++) {
			// Low byte first: the sample 0x0102 becomes the bytes 0x02 and 0x01.
			bytes[2 * i] = (byte) data[offset + i];
			bytes[2 * i + 1] = (byte) (data[offset + i] >> 8);
		}
		// The byte count is halved so the result counts samples, as a short write does.
		return native_write_byte(bytes, 0, bytes.length, format, blocking) / 2;
	}
}
