/*
 * Fetches version.txt under the purchase base URL on a background thread, then on the main thread
 * compares it with the installed versionName. The activity is told only when the server version is
 * newer and differs from the one recorded under "announced" in the "AppVersion" preferences. That
 * key is written here and by haveShownPopup, so each version is announced once.
 */
package com.ralneria.android.learnenglish.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.ralneria.android.learnenglish.activity.main.MainActivity;

import java.net.URL;

/**
 * Reads the newest version from the server and tells the activity when it is newer than the one
 * installed and has not been announced yet.
 */
public class AppVersionChecker extends AsyncTask<Void, Void, String> {
	private final MainActivity activity;
	private final String baseUrl;

	public AppVersionChecker(MainActivity activity) {
		this.activity = activity;
		// Read in the constructor on the calling thread, so doInBackground only does the network
		// read.
		this.baseUrl = PurchasesManager.getInstance(activity).getBaseDownloadURL();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("AppVersion", Context.MODE_PRIVATE);
	}

	private static String installedVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An empty version splits into one empty part that parses as 0, so any server version
			// with a non-zero part counts as newer.
			return "";
		}
	}

	/** Records the installed version as announced. */
	public static void haveShownPopup(Context context) {
		prefs(context).edit().putString("announced", installedVersion(context)).commit();
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			return new String(IoUtils.readAll(new URL(baseUrl + "version.txt").openStream()), "UTF-8").trim();
		} catch (Exception e) {
			Log.w("AppVersionChecker", "Cannot read the newest version: " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String newest) {
		// A failed read gives null; a finishing activity is not told.
		if (newest == null || activity.isFinishing())
			return;
		SharedPreferences prefs = prefs(activity);
		// Example: newest "1.10", installed "1.9", announced "" gives 10 > 9 in the second part,
		// so "1.10" is stored and the activity is told once.
		if (isNewer(newest, installedVersion(activity)) && !newest.equals(prefs.getString("announced", ""))) {
			prefs.edit().putString("announced", newest).commit();
			activity.onNewAppVersion();
		}
	}

	/** Compares dotted version numbers part by part; a missing part counts as 0. */
	static boolean isNewer(String version, String than) {
		// split takes a regex, so the dot is escaped to match a literal dot.
		String[] a = version.split("\\."), b = than.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			// Example: "1.2" against "1.2.1" compares 0 with 1 in the third part and returns
			// false; "1.2.0" against "1.2" is equal and returns false.
			int x = i < a.length ? parse(a[i]) : 0, y = i < b.length ? parse(b[i]) : 0;
			if (x != y)
				return x > y;
		}
		return false;
	}

	private static int parse(String part) {
		try {
			return Integer.parseInt(part.trim());
		} catch (NumberFormatException e) {
			// A part that is not a number, such as "3-beta", counts as 0.
			return 0;
		}
	}
}
