package com.jalnobex.boda;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Colours read from the current theme or from a given theme style.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The colour the current theme sets for attr, or 0 when it sets none.
	 */
	public static int getAttrColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, 0);
		} finally {
			a.recycle();
		}
	}

	/**
	 * The resource the current theme names for attr, or 0 when it names none.
	 */
	public static int getAttrResourceId(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getResourceId(0, 0);
		} finally {
			a.recycle();
		}
	}

	/**
	 * The primary colour of a theme style: its colorPrimary, else its android:colorPrimary, else 0.
	 */
	public static int getThemeColor(Context context, int themeResId) {
		int color = getStyleColor(context, themeResId, R.attr.colorPrimary);
		return color != 0 ? color : getStyleColor(context, themeResId, android.R.attr.colorPrimary);
	}

	private static int getStyleColor(Context context, int styleResId, int attr) {
		TypedArray a = context.obtainStyledAttributes(styleResId, new int[] { attr });
		try {
			return a.getColor(0, 0);
		} finally {
			a.recycle();
		}
	}

	/**
	 * Black on light colours, white on dark ones, so text on color stays readable.
	 */
	public static int getContrastColor(int color) {
		double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color)
				+ 0.114 * Color.blue(color);
		return luminance > 150 ? Color.BLACK : Color.WHITE;
	}

	/**
	 * The accent colour halfway towards the theme colour: a dimmer accent for controls that are
	 * off.
	 */
	public static int getSecondaryColor(int themeColor, int accentColor) {
		return Color.argb(Color.alpha(accentColor),
				(Color.red(themeColor) + Color.red(accentColor)) / 2,
				(Color.green(themeColor) + Color.green(accentColor)) / 2,
				(Color.blue(themeColor) + Color.blue(accentColor)) / 2);
	}
}
