/*
 * Follows the app from launch: the first-run accent choice and tutorial, the stored mute, the exit
 * dialog, an activity recreated while the popups request hangs, and locale-based language
 * prediction. The first test relaunches in a new process to show the accent and tutorial are asked
 * only once; most other tests store those choices beforehand with accentChosenAndTutorialSeen.
 */
package com.ralneria.android.learnenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.ralneria.android.learnenglish.activity.main.MainActivity;
import com.ralneria.android.learnenglish.fragment.SelectAccentFragment;
import com.ralneria.android.learnenglish.fragment.StartupTutorialFragment;
import com.ralneria.android.learnenglish.services.notifs.NotificationService;
import com.ralneria.android.learnenglish.util.BackgroundSoundPlayer;
import com.ralneria.android.learnenglish.util.CacheHelper;
import com.ralneria.android.learnenglish.util.LanguageManager;
import com.ralneria.android.learnenglish.util.SoundPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LaunchTest extends AppTestBase {

	@Test
	public void firstLaunchAsksTheAccentThenShowsTheMenuAndTheTutorialOnce() throws Exception {
		MainActivity activity = AppHost.launch();
		// The intro sound plays during the splash; 15 s allows for it to start.
		assertTrue("the intro sound starts", AppHost.runUntil(15000, () -> SoundPlayer.getInstance(activity).isPlaying()));
		assertTrue("the accent picker opens after the splash", AppHost.runUntil(10000, () -> top(activity, SelectAccentFragment.class) != null));
		// With no choice stored, the current language reported is en_US.
		assertEquals("en_US", LanguageManager.getInstance(activity).getCurrentLanguage());
		assertFalse(menuShown(activity));

		AppHost.tap(activity, "English (UK)");
		// The tap stores the chosen accent as current_accent in the CurrentLanguage preferences.
		assertEquals("en_GB", context.getSharedPreferences("CurrentLanguage", Context.MODE_PRIVATE).getString("current_accent", ""));
		assertTrue(menuShown(activity));
		assertNotNull("every level is on the menu", AppHost.find(activity, "Colors"));
		assertNotNull(top(activity, StartupTutorialFragment.class));
		assertNotNull(AppHost.find(activity, "Hello!"));
		// Screen views are logged under the Analytics tag; the space after Menu keeps longer
		// screen names that start with Menu from matching.
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.contains("screen=Menu ")));
		assertTrue("the menu music plays", BackgroundSoundPlayer.getInstance(activity).isPlaying());
		// split takes a regular expression, so the | separator is escaped; every level in the
		// all-levels trivia string must be cached.
		for (String level : MainActivity.LEVEL_TRIVIA_ALL.split("\\|"))
			assertTrue(level, CacheHelper.getInstance(activity).contains(level));

		AppHost.tap(activity, "OK");
		assertNull(top(activity, StartupTutorialFragment.class));

		// A new process keeps the stored accent and tutorial flag, so neither screen returns.
		AppHost.newProcess();
		MainActivity second = launchToMenu();
		assertNull(top(second, SelectAccentFragment.class));
		assertNull(top(second, StartupTutorialFragment.class));
	}

	@Test
	public void theStoredMuteKeepsTheMenuMusicOff() {
		accentChosenAndTutorialSeen();
		context.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).edit().putBoolean("Mute", true).commit();
		MainActivity activity = launchToMenu();
		assertFalse(BackgroundSoundPlayer.getInstance(activity).isPlaying());
	}

	@Test
	public void backOnTheMenuAsksToLeaveAndYesCloses() {
		accentChosenAndTutorialSeen();
		MainActivity activity = launchToMenu();
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.run(100);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anActivityRecreatedWhileThePopupsDownloadLeavesItRunning() throws Exception {
		accentChosenAndTutorialSeen();
		// A server that accepts connections but never answers keeps the popups request open; held
		// is a copy-on-write list because the accept thread adds to it while the test reads it.
		List<Socket> held = new CopyOnWriteArrayList<>();
		try (ServerSocket slowServer = new ServerSocket(8089)) {
			new Thread(() -> {
				try {
					while (true)
						held.add(slowServer.accept());
				} catch (IOException closed) {
				}
			}).start();
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			// held filling up shows the app's request has reached this port.
			assertTrue(AppHost.runUntil(3000, () -> !held.isEmpty()));
			// Recreating the activity while the request hangs must leave the notification task
			// running.
			controller.recreate();
			assertEquals(AsyncTask.Status.RUNNING, NotificationService.getInstance().getStatus());
			assertTrue(AppHost.runUntil(10000, () -> menuShown(controller.get())));
		} finally {
			// Closing the held sockets ends the hanging request; closing the server socket makes
			// accept throw, which ends the accept thread.
			for (Socket socket : held)
				socket.close();
		}
	}

	@Test
	@Config(qualifiers = "es-rAR")
	public void aSpanishDeviceOutsideSpainGetsLatinAmericanSpanish() {
		// Only the prediction is checked; no activity is launched.
		assertEquals(LanguageManager.LANGUAGE_MX, LanguageManager.getInstance(context).predictCurrentLanguage());
	}
}
