/*
 * Caches each Typeface by file name in one static map, so each font is read from assets only once
 * per process.
 */
package com.welvavex.mobile.view;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the app's fonts from assets/fonts/, each once.
 */
public class FontLoader {

	private static final Map<String, Typeface> fonts = new HashMap<String, Typeface>();

	public static synchronized Typeface getTypeface(String fontFile, Context context) {
		// Keyed by the name under fonts/, so "a.ttf" means fonts/a.ttf. Entries are never removed.
		Typeface typeface = fonts.get(fontFile);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFile);
			fonts.put(fontFile, typeface);
		}
		return typeface;
	}
}
