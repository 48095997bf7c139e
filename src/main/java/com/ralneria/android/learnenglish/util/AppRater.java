/*
 * Keeps launch_count and answered in the "AppRater" preferences. checkAppRate is meant to be
 * called once per launch: it counts the launch and shows the rating dialog until either button is
 * pressed.
 */
package com.ralneria.android.learnenglish.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.ralneria.android.learnenglish.R;

/**
 * Counts launches and, from LAUNCHES_UNTIL_PROMPT on, asks to rate the app until the user answers.
 */
public class AppRater {
	private static final int LAUNCHES_UNTIL_PROMPT = 5;

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("AppRater", Context.MODE_PRIVATE);
	}

	public static long getLaunches(Context context) {
		return prefs(context).getLong("launch_count", 0);
	}

	public static void checkAppRate(final Activity activity) {
		final SharedPreferences prefs = prefs(activity);
		// Once answered, launches are no longer counted or asked about.
		if (prefs.getBoolean("answered", false))
			return;
		// Example: the fourth call stores 4 and returns, the fifth stores 5 and shows the dialog.
		// Each later launch shows it again until a button sets answered.
		long launches = getLaunches(activity) + 1;
		// commit() writes synchronously, so the count is saved before the dialog appears.
		prefs.edit().putLong("launch_count", launches).commit();
		if (launches < LAUNCHES_UNTIL_PROMPT)
			return;

		LanguageManager lm = LanguageManager.getInstance(activity);
		new AlertDialog.Builder(activity)
				.setMessage(lm.getLocalizedResource(R.string.rate_message))
				.setPositiveButton(lm.getLocalizedResource(R.string.rate_yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("answered", true).commit();
						// Opens the store page from the app_store_page string with ACTION_VIEW.
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.app_store_page))));
					}
				})
				.setNegativeButton(lm.getLocalizedResource(R.string.rate_no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Declining also stops the prompts for good. Dismissing the dialog without
						// a button leaves answered false, so it comes back on the next launch.
						prefs.edit().putBoolean("answered", true).commit();
					}
				})
				.show();
	}
}
