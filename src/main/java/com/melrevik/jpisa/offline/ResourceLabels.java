/*
 * Gives the app's label as a resource id or as a string.
 */
package com.melrevik.jpisa.offline;

import android.content.Context;

/**
 * Labels from the resources that stand for the app.
 */
public final class ResourceLabels {
	private ResourceLabels() {
	}

	/**
	 * The resource of the app's label, the title that the screens fall back on.
	 */
	public static int getDefaultTitleRes(Context context) {
		// labelRes is 0 when the label is not a resource; getTitle then uses the app's label.
		return (context.getApplicationInfo().labelRes);
	}

	/**
	 * The string of titleRes, or the app's label when titleRes is 0.
	 */
	public static String getTitle(Context context, int titleRes) {
		if (titleRes != 0) {
			return (context.getString(titleRes));
		}
		// loadLabel also covers a label that is given as plain text.
		return (context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
	}
}
