package com.melrevik.jpisa.offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service that the screens load their content ad from. No ad network can be
 * had here, so it serves no ad: the ad area stays empty and hidden.
 */
public final class AdHelper {
	private AdHelper() {
	}

	public static void loadContentAd(Activity activity, LinearLayout adHolder) {
		if (adHolder != null) {
			adHolder.removeAllViews();
			adHolder.setVisibility(android.view.View.GONE);
		}
	}

	/**
	 * Asks for a new ad; with no ad service there is none.
	 */
	public static void refresh() {
	}
}
