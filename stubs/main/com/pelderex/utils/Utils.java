/*
 * Stand-in for the WLT photo decoder. The card's portrait comes WLT-compressed, a closed format
 * that no served package decodes; this turns the bytes into a grey 102 x 126 picture instead.
 */
package com.pelderex.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

public class Utils {
	private static final int PHOTO_WIDTH = 102;
	private static final int PHOTO_HEIGHT = 126;

	/**
	 * Each pixel takes its grey level from the next byte of wlt, starting over at its end.
	 * Returns null when there are no bytes.
	 */
	public static Bitmap decodeWlt(byte[] wlt) {
		if (wlt == null || wlt.length == 0)
			return null;
		int[] pixels = new int[PHOTO_WIDTH * PHOTO_HEIGHT];
		for (int i = 0; i < pixels.length; i++) {
			int grey = wlt[i % wlt.length] & 0xFF;
			pixels[i] = Color.rgb(grey, grey, grey);
		}
		return Bitmap.createBitmap(pixels, PHOTO_WIDTH, PHOTO_HEIGHT, Bitmap.Config.ARGB_8888);
	}
}
