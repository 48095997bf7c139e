/*
 * Handles the GCM library's push callbacks. Registration ids go to the app server through
 * ServerUtilities, and each incoming message becomes a notification that opens MainActivity when
 * tapped. onMessage reads the "type" and "message" extras and builds a MainActivity intent
 * carrying three boolean flags. It wraps that intent in a PendingIntent and posts the notification
 * on the "news" channel on Android O and later.
 */
package com.ralneria.android.learnenglish;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.ralneria.android.learnenglish.activity.main.MainActivity;
import com.ralneria.android.learnenglish.util.ServerUtilities;

/**
 * Receives the push registration and messages. A message becomes a notification that opens
 * MainActivity; its "type" extra "buy" or "market" says what the opening does.
 */
public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Channel id used both to create the channel and to build the notification on Android O and
	 * later, so the two always match.
	 */
	private static final String CHANNEL = "news";

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// Registration with the app server failed, so unregister the device: the next launch starts over.
		if (!ServerUtilities.register(context, registrationId))
			GCMRegistrar.unregister(context);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		ServerUtilities.unregister(context, registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent message) {
		// type may be null; the literal-first equals calls below then give false for both routing
		// flags without throwing.
		String type = message.getStringExtra("type");
		Intent open = new Intent(context, MainActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.putExtra("notification_opened", true)
				.putExtra("notification_opened_to_buy", "buy".equals(type))
				.putExtra("notification_opened_to_market", "market".equals(type));
		// The request code is the current time cut to int, so each message gets its own
		// PendingIntent. With a shared code, FLAG_UPDATE_CURRENT would rewrite the extras of a
		// notification still shown.
		PendingIntent pending = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Channels exist only from Android O; creating a channel whose id already exists does not
		// duplicate it, so this runs on every message.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		Notification notification = builder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message.getStringExtra("message"))
				.setContentIntent(pending)
				.setAutoCancel(true)
				.build();
		// The id comes from the type, so two "market" messages share "market".hashCode() and the
		// second replaces the first. Every message without a type uses id 0.
		manager.notify(type == null ? 0 : type.hashCode(), notification);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e("GCMIntentService", "Push error: " + errorId);
	}
}
