/*
 * Static helpers that read a Context's theme. Resource ids come through Theme.resolveAttribute,
 * and colours come through obtainStyledAttributes with a one-entry attribute array. Each helper
 * falls back to a given value when the theme lacks the attribute.
 */
package com.melrevik.jpisa.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values of the current theme.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The resource that a theme attribute points at, or 0 when the theme has none.
	 */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// The true argument follows references, so an attribute pointing at another attribute
		// yields the final resource's id.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return (value.resourceId);
		}
		return (0);
	}

	public static Context getThemedContext(Context context, int themeRes) {
		return (new ContextThemeWrapper(context, themeRes));
	}

	public static int getPrimaryTextColor(Context context) {
		return (getColor(context, android.R.attr.textColorPrimary, 0xDFFFFFFF));
	}

	public static int getSecondaryTextColor(Context context, int fallback) {
		return (getColor(context, android.R.attr.textColorSecondary, fallback));
	}

	/**
	 * The colour of a theme attribute, 0 when the theme has none.
	 */
	public static int resolveColor(Context context, int attr) {
		return (getColor(context, attr, 0));
	}

	private static int getColor(Context context, int attr, int fallback) {
		// The array holds only attr, so index 0 below is that attribute. It is recycled in finally
		// even when getColor throws.
		TypedArray array = context.obtainStyledAttributes(new int[]{attr});
		try {
			return (array.getColor(0, fallback));
		} finally {
			array.recycle();
		}
	}
}
