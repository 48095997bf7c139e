/*
 * Stand-in for the push library's GCMRegistrar (not served). It keeps the registration id and the
 * registered-on-server flag on the device, and register/unregister hand their answer to the app's
 * GCMIntentService as the push service would.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}

	/**
	 * Does nothing in this stub, unlike the push library, which throws when the device cannot use
	 * the push service.
	 */
	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
		Intent intent = serviceIntent(context, ACTION_REGISTRATION);
		if (context.getPackageManager().resolveService(intent, 0) == null)
			throw new IllegalStateException("No GCMIntentService declared in the manifest");
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString("regId", "");
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString("regId", regId).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean("onServer", false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean("onServer", flag).commit();
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = serviceIntent(context, ACTION_REGISTRATION);
		// In this stub, a random UUID becomes the new id on the spot, whereas the push library
		// gets the id from the push service.
		intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		context.startService(intent);
	}

	public static void unregister(Context context) {
		Intent intent = serviceIntent(context, ACTION_REGISTRATION);
		intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
		context.startService(intent);
	}

	public static void onDestroy(Context context) {
	}

	private static Intent serviceIntent(Context context, String action) {
		return new Intent(action).setClassName(context, context.getPackageName() + ".GCMIntentService");
	}
}
