/*
 * Caches fonts loaded from the app's assets and hands out styled variants to the app's text views.
 * The single FontManager keeps the AssetManager given to init and a map from font file name to the
 * unstyled typeface. getTypeface loads a file on its first request and stores it, then derives the
 * requested style on every call.
 */
package com.evsaro.counting;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Fonts of the app's own text views (DVTextView, DVEditText).
 */
public final class FontHelper {

	/**
	 * Loads each font file from the assets once. init must run before getTypeface; MainApp does
	 * it at start.
	 */
	public static final class FontManager {
		private static final FontManager instance = new FontManager();

		/**
		 * Keyed by file name only; the style is applied afresh on each call, so one entry serves
		 * every style.
		 */
		private final HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();
		private AssetManager assets;

		public static FontManager getInstance() {
			return instance;
		}

		public void init(Context context) {
			assets = context.getAssets();
		}

		/**
		 * The font at path name in the assets, in style (Typeface.NORMAL, BOLD, ITALIC,
		 * BOLD_ITALIC). Null, so the view keeps its default font, when no name is given or the
		 * assets hold no such font.
		 */
		public Typeface getTypeface(String name, int style) {
			if (name == null || name.isEmpty())
				return null;
			Typeface font = fonts.get(name);
			if (font == null) {
				try {
					font = Typeface.createFromAsset(assets, name);
				} catch (RuntimeException e) {
					return null;
				}
				fonts.put(name, font);
			}
			// Builds the styled variant from the cached base, e.g. the base font with
			// Typeface.BOLD applied.
			return Typeface.create(font, style);
		}
	}
}
