/*
 * Keeps launch counters in the "OPENED_TIMES_PREFERENCES_NAME" preferences: one global count and
 * any number of named counts stored under "LAUNCH_COUNT_<key>". Increments start from 0 but reads
 * default to 1, so a counter never incremented reads 1, and so does one incremented once.
 */
package com.ralneria.android.learnenglish.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class LaunchCounter {
    public static final String OPENED_TIMES_PREFERENCES_NAME = "OPENED_TIMES_PREFERENCES_NAME";
    public static final String LAUNCH_COUNT = "LAUNCH_COUNT";

    public static long getLaunchCount(final Context context) {
        SharedPreferences sp = context.getSharedPreferences(OPENED_TIMES_PREFERENCES_NAME, 0);
        // Defaults to 1 when no launch has been counted yet.
        return sp.getLong(LAUNCH_COUNT, 1);
    }

    public static void increaseLaunchCount(final Context context) {
        SharedPreferences appLaunchSharePreference = context.getSharedPreferences(OPENED_TIMES_PREFERENCES_NAME, 0);
        SharedPreferences.Editor editor = appLaunchSharePreference.edit();
        // The stored value defaults to 0 here, so the first increment stores 1.
        long oldValue = appLaunchSharePreference.getLong(LAUNCH_COUNT, 0);
        editor.putLong(LAUNCH_COUNT, ++oldValue);
        // apply updates the in-memory value at once and writes to disk asynchronously, so a
        // following get already sees the new count.
        editor.apply();
    }

    public static void increaseLaunchCountWithKey(final Context context, final String key) {
        SharedPreferences appLaunchSharePreference = context.getSharedPreferences(OPENED_TIMES_PREFERENCES_NAME, 0);
        SharedPreferences.Editor editor = appLaunchSharePreference.edit();
        long oldValue = appLaunchSharePreference.getLong(LAUNCH_COUNT + "_" + key, 0);
        editor.putLong(LAUNCH_COUNT + "_" + key, ++oldValue);
        Log.d("lc","increaseLaunchCountWithKey: "+ LAUNCH_COUNT + "_" + key+" to "+oldValue);
        editor.apply();
    }

    public static long getLaunchCountWithKey(final Context context, final String key) {
        SharedPreferences sp = context.getSharedPreferences(OPENED_TIMES_PREFERENCES_NAME, 0);
        // Logs the value with the same default of 1 that the return uses.
        Log.d("lc","getLaunchCountWithKey: "+ LAUNCH_COUNT + "_" + key+" "+sp.getLong(LAUNCH_COUNT + "_" + key, 1));

        return sp.getLong(LAUNCH_COUNT + "_" + key, 1);
    }
}
