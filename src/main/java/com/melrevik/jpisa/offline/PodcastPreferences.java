/*
 * Reads the player type from the default preferences by its enum name.
 */
package com.melrevik.jpisa.offline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player's settings in the app's default preferences.
 */
public final class PodcastPreferences {
	static final String PREF_PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name());
		// A stored name that no PlayerType has falls back to STREAM instead of throwing.
		try {
			return (PlayerType.valueOf(name));
		} catch (IllegalArgumentException e) {
			return (PlayerType.STREAM);
		}
	}
}
