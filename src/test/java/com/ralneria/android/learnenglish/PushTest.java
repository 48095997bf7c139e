/*
 * Tests push registration and push messages against the stub app server and the stub push library.
 * Each test clears the push library's preferences, so the registration id and the
 * registered-on-server flag start empty, and then starts the server on its fixed port. Tests that
 * stop the server start it again on the same folder, so the @After stop still has a running server
 * to stop. The asked helper reads the server's recorded request URIs, and launches go through
 * AppTestBase and AppHost.
 */
package com.ralneria.android.learnenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.ralneria.android.learnenglish.activity.main.MainActivity;
import com.ralneria.android.learnenglish.util.ServerUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import server.StubAppServer;

public class PushTest extends AppTestBase {
	private StubAppServer server;

	@Before
	public void startTheServer() throws Exception {
		accentChosenAndTutorialSeen();
		// The stub GCMRegistrar keeps regId and onServer in this preferences file, so clearing it
		// makes every test begin unregistered.
		context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit().clear().commit();
		server = StubAppServer.start(new File("stubs/server/files"));
	}

	@After
	public void stopTheServer() {
		server.stop();
	}

	/**
	 * Matches by prefix on the path plus query, so a prefix that carries a query, such as
	 * /gcm/register?regId=id-1, counts only the requests for that id.
	 */
	private List<String> asked(String path) {
		return server.requests().stream().filter(r -> r.startsWith(path)).collect(Collectors.toList());
	}

	@Test
	public void theFirstLaunchRegistersANewIdWithTheServerOnceAndUnregisterReachesIt() throws Exception {
		launchToMenu();
		assertTrue(AppHost.runUntil(5000, () -> GCMRegistrar.isRegisteredOnServer(context)));
		String id = GCMRegistrar.getRegistrationId(context);
		assertFalse(id.isEmpty());
		assertEquals(List.of("/gcm/register?regId=" + id + "&lang=eng&os=android-35&nombre=english"), asked("/gcm/register"));

		// A fresh process keeps the stored preferences, so the onServer flag set above should
		// prevent a second register request.
		AppHost.newProcess();
		launchToMenu();
		AppHost.run(1000);
		assertEquals("no new request", 1, asked("/gcm/register").size());
		assertEquals(id, GCMRegistrar.getRegistrationId(context));

		GCMRegistrar.unregister(context);
		assertTrue(AppHost.runUntil(5000, () -> !GCMRegistrar.isRegisteredOnServer(context)));
		assertEquals(List.of("/gcm/unregister?regId=" + id + "&nombre=classic"), asked("/gcm/unregister"));
	}

	@Test
	public void withTheServerDownTheRetriesBackOffAndTheDeviceIsUnregisteredSoTheNextLaunchStartsOver() throws Exception {
		// With the server stopped before launch, every register request fails, so only the retry
		// path is exercised.
		server.stop();
		launchToMenu();
		assertTrue(AppHost.runUntil(5000, () -> !GCMRegistrar.getRegistrationId(context).isEmpty()));
		String first = GCMRegistrar.getRegistrationId(context);
		long start = System.currentTimeMillis();
		// An emptied id shows that, after the last failed retry, the app unregistered the device
		// from the push service.
		assertTrue(AppHost.runUntil(600000, () -> GCMRegistrar.getRegistrationId(context).isEmpty()));
		assertTrue("four waits of 2, 4, 8 and 16 s at least", System.currentTimeMillis() - start >= 30000);
		assertFalse(GCMRegistrar.isRegisteredOnServer(context));

		server = StubAppServer.start(new File("stubs/server/files"));
		AppHost.newProcess();
		launchToMenu();
		assertTrue(AppHost.runUntil(5000, () -> GCMRegistrar.isRegisteredOnServer(context)));
		// The stub makes a random UUID on each register, so a fresh registration gets a different
		// id.
		assertNotEquals(first, GCMRegistrar.getRegistrationId(context));
	}

	@Test
	public void aRegistrationRetriedWhileTheServerComesBackSucceeds() throws Exception {
		server.stop();
		// Runs register on another thread so this thread can start the server while it retries.
		// The single recorded request shows that attempts made while the server was down never
		// reached it.
		CompletableFuture<Boolean> registered = CompletableFuture.supplyAsync(() -> ServerUtilities.register(context, "id-1"));
		Thread.sleep(1000);
		server = StubAppServer.start(new File("stubs/server/files"));
		assertTrue(registered.get());
		assertEquals(1, asked("/gcm/register?regId=id-1").size());
		assertTrue(GCMRegistrar.isRegisteredOnServer(context));
	}

	@Test
	public void anUnregistrationThatCannotBeSentLeavesTheDeviceRegistered() {
		GCMRegistrar.setRegisteredOnServer(context, true);
		ServerUtilities.unregister(context, "an id with spaces");
		assertTrue(GCMRegistrar.isRegisteredOnServer(context));
		assertTrue(asked("/gcm/unregister").isEmpty());
	}

	/** Sends a push message of this type and gives the intent its notification opens. */
	private Intent push(String type) {
		// The stub base service routes every action other than REGISTRATION to onMessage, so this
		// intent reaches the app's message handling directly.
		context.startService(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.setClassName(context, "com.ralneria.android.learnenglish.GCMIntentService")
				.putExtra("type", type).putExtra("message", "New levels!"));
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(AppHost.runUntil(3000, () -> shadowOf(manager).size() > 0));
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("New levels!", shadowOf(notification).getContentText());
		// Clearing the notifications lets a later push in the same test find its own notification
		// at index 0.
		manager.cancelAll();
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void aMarketNotificationOpensTheDeveloperPageOnALaunchAndOnAnOpenApp() {
		Intent open = push("market");
		MainActivity activity = launchToMenu(open);
		assertEquals(context.getString(R.string.developer_animal_world_page), shadowOf(activity).getNextStartedActivity().getDataString());

		// In this second case the activity is already running, and the push arrives through
		// onNewIntent instead of a launch.
		ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
		AppHost.run(200);
		running.newIntent(push("market"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(running.get()).getNextStartedActivity().getAction());
	}

	@Test
	public void aBuyNotificationMarksTheLaunchAsOpenedByANotification() {
		launchToMenu(push("buy"));
		assertTrue(context.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).getBoolean("opened_by_notification", false));
	}
}
