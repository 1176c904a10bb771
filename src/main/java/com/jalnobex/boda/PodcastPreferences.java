package com.jalnobex.boda;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
	/**
	 * Default shared preference holding a PlayerType name.
	 */
	private static final String PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	/**
	 * The stored player type, STREAM when none is stored.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
