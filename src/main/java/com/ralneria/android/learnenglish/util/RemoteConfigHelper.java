package com.ralneria.android.learnenglish.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user properties and the session key, kept on the device.
 */
public class RemoteConfigHelper {
	private static RemoteConfigHelper instance;
	private final SharedPreferences prefs;

	private RemoteConfigHelper(Context context) {
		prefs = context.getSharedPreferences("RemoteConfig", Context.MODE_PRIVATE);
	}

	public static synchronized RemoteConfigHelper getInstance(Context context) {
		if (instance == null)
			instance = new RemoteConfigHelper(context.getApplicationContext());
		return instance;
	}

	/** The key that launches are counted under. */
	public String getSessionKey() {
		return prefs.getString("session_key", "default");
	}

	public void setUserPropertyHasPurchased(boolean hasPurchased) {
		prefs.edit().putBoolean("has_purchased", hasPurchased).commit();
	}

	/** Runs onSet once the property is set. */
	public void setUserPropertyHasPurchased(boolean hasPurchased, Runnable onSet) {
		setUserPropertyHasPurchased(hasPurchased);
		onSet.run();
	}

	public void setUserPropertySelectedLang(String language) {
		prefs.edit().putString("selected_lang", language).commit();
	}
}
