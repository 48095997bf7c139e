/*
 * Checks how the app chooses, downloads and falls back between interface languages, against a
 * local stub server that serves language packs from stubs/server/files. Device locale is set per
 * test through Robolectric qualifiers. The picker tests launch with no accent stored, so on an
 * in-ID device the language picker shows before the menu. Packs are unpacked into the folder from
 * MainActivity.getPackPath, and the server's request log shows how many archives were fetched.
 */
package com.ralneria.android.learnenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralneria.android.learnenglish.activity.main.MainActivity;
import com.ralneria.android.learnenglish.fragment.LanguageDownloadingProgress;
import com.ralneria.android.learnenglish.fragment.SelectAccentFragment;
import com.ralneria.android.learnenglish.fragment.SelectLanguageFragment;
import com.ralneria.android.learnenglish.util.LanguageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;

import server.StubAppServer;

public class LanguagesTest extends AppTestBase {
	private StubAppServer server;

	@Before
	public void startTheServer() throws Exception {
		// A fresh server for each test, so its request log starts empty; stopTheServer stops it
		// again after the test.
		server = StubAppServer.start(new File("stubs/server/files"));
	}

	@After
	public void stopTheServer() {
		server.stop();
	}

	private File pack() {
		// The folder an id_ID pack is unpacked into; tests check whether it exists or is gone.
		return new File(MainActivity.getPackPath(context), "id_ID");
	}

	@Test
	@Config(qualifiers = "es-rES")
	public void aCastilianDeviceGetsCastilianTextsWithNoPicker() {
		// A Spanish device needs no picker, so once the accent and tutorial are stored the launch
		// goes straight to the menu.
		accentChosenAndTutorialSeen();
		MainActivity activity = launchToMenu();
		assertEquals(LanguageManager.LANGUAGE_ES, LanguageManager.getInstance(activity).getCurrentLanguage());
		assertEquals("sv", context.getResources().getConfiguration().getLocales().get(0).getLanguage());
		assertNotNull(AppHost.find(activity, "Colores"));
		assertNotNull(AppHost.find(activity, "Para padres"));
	}

	/**
	 * Launches with no accent stored; the 10 s bound covers the splash before the picker appears.
	 */
	private MainActivity launchToPicker() {
		MainActivity activity = AppHost.launch();
		assertTrue("the language picker opens", AppHost.runUntil(10000, () -> top(activity, SelectLanguageFragment.class) != null));
		assertFalse(menuShown(activity));
		return activity;
	}

	/**
	 * Depth-first search that returns the first ListView under a view, used to reach the picker's
	 * list without an id.
	 */
	private static android.widget.ListView findList(android.view.View view) {
		if (view instanceof android.widget.ListView)
			return (android.widget.ListView) view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				android.widget.ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	@Config(qualifiers = "in-rID")
	public void aNativePickFromThePickerGoesOnToTheAccentThenTheMenu() {
		MainActivity activity = launchToPicker();
		// German is bundled, so choosing it sets the language at once and moves straight to the
		// accent picker with no download.
		AppHost.tap(activity, "DEUTSCH");
		assertEquals(LanguageManager.LANGUAGE_DE, LanguageManager.getInstance(activity).getCurrentLanguage());
		assertNotNull(top(activity, SelectAccentFragment.class));
		AppHost.tap(activity, "English (US)");
		assertTrue(menuShown(activity));
	}

	@Test
	@Config(qualifiers = "in-rID")
	public void aPackLanguageDownloadsWithProgressThenTheMenuSpeaksIt() throws Exception {
		MainActivity activity = launchToPicker();
		AppHost.tap(activity, "BAHASA INDONESIA");
		// The tap starts a download from the stub server; the accent picker only comes once the
		// pack is unpacked into id_ID_general.lang.
		assertTrue(AppHost.runUntil(5000, () -> top(activity, SelectAccentFragment.class) != null));
		assertTrue(new File(pack(), "id_ID_general.lang").isFile());
		assertTrue(server.requests().contains("/id_ID_general_v2.zip"));
		// The accent labels are already in the pack's language.
		AppHost.tap(activity, "Inggris (AS)");
		assertNotNull("menu texts from the pack", AppHost.find(activity, "Warna"));
		assertNotNull(AppHost.find(activity, "Untuk orang tua"));

		// A new process relaunches with the same stored files and preferences; the pack is found
		// on disk, so no progress screen shows and the count of zip requests stays at one.
		AppHost.newProcess();
		MainActivity again = launchToMenu();
		assertNull(top(again, LanguageDownloadingProgress.class));
		assertEquals("no second download", 1, server.requests().stream().filter(r -> r.endsWith(".zip")).count());
		assertNotNull(AppHost.find(again, "Warna"));
	}

	/** Until a pack language is downloaded, the bundled texts are the default language's, es_MX. */
	@Test
	@Config(qualifiers = "in-rID")
	public void aCancelledDownloadBringsBackTheLastNativeLanguageAndLeavesNoPack() {
		MainActivity activity = launchToPicker();
		android.widget.ListView list = findList(top(activity, SelectLanguageFragment.class).getView());
		// Finds the id_ID row by its language code and clicks it by position.
		for (int i = 0; i < list.getCount(); i++)
			if (((LanguageManager.Language) list.getItemAtPosition(i)).code.equals("id_ID"))
				list.performItemClick(null, i, i);
		// Only the main looper is idled, so the progress screen is checked right after the click.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(top(activity, LanguageDownloadingProgress.class));
		// Cancelar is the cancel label in the bundled es_MX texts shown while the pack is missing.
		AppHost.find(activity, "Cancelar").performClick();
		AppHost.run(1000);
		LanguageManager lm = LanguageManager.getInstance(activity);
		// Cancel brings back es_MX and removes the partly downloaded pack folder.
		assertEquals(LanguageManager.LANGUAGE_MX, lm.getCurrentLanguage());
		assertFalse(lm.isLanguageFullyDownloaded("id_ID"));
		assertFalse(pack().exists());
		assertNotNull(top(activity, SelectAccentFragment.class));
	}

	@Test
	@Config(qualifiers = "in-rID")
	public void withTheServerDownTheDownloadFailsVisiblyAndCancelStillGoesBack() {
		// With the server stopped before launch, the pack request fails.
		server.stop();
		MainActivity activity = launchToPicker();
		AppHost.tap(activity, "BAHASA INDONESIA");
		// The failure message is shown in the es_MX texts, and Cancel still closes the progress
		// screen and goes on to the accent picker.
		assertTrue(AppHost.runUntil(5000, () -> AppHost.find(activity, "La descarga falló. Revisa la conexión.") != null));
		AppHost.tap(activity, "Cancelar");
		assertNull(top(activity, LanguageDownloadingProgress.class));
		assertEquals(LanguageManager.LANGUAGE_MX, LanguageManager.getInstance(activity).getCurrentLanguage());
		assertNotNull(top(activity, SelectAccentFragment.class));
	}

	@Test
	public void packTextsFallBackToTheBundledOnesAndTheAllPacksLabelJoinsThePackNames() throws Exception {
		LanguageManager lm = LanguageManager.getInstance(context);
		// The all-packs label joins the pack names with +.
		assertEquals("Animals+Food+Body+Kitchen+House+Park+City+Professions", lm.getLocalizedResource(R.string.buy_pack_all).toString());
		lm.saveLanguage("id_ID");
		File lang = new File(pack(), "id_ID_general.lang");
		lang.getParentFile().mkdirs();
		// Three lines: a plain entry, one with a second = that the parser skips, and one whose \n
		// escape becomes a real line break.
		java.nio.file.Files.write(lang.toPath(), "level_colors=Warna\nmenu_back=Keluar=Sekarang\nmore_games=Lebih\\nbanyak\n".getBytes("UTF-8"));
		// Marking the BASIC level of id_ID as downloaded is enough here for
		// isLanguageFullyDownloaded.
		lm.onLanguageLevelDownloaded("id_ID", "BASIC");
		assertTrue(lm.isLanguageFullyDownloaded("id_ID"));
		assertEquals("Warna", lm.getLocalizedResource(R.string.level_colors).toString());
		assertEquals("a line with two = is skipped", "Exit", lm.getLocalizedResource(R.string.menu_back).toString());
		assertEquals("Lebih\nbanyak", lm.getLocalizedResource(R.string.more_games).toString());
		assertEquals("no entry: the bundled text", "Food", lm.getLocalizedResource(R.string.level_food).toString());

		// A cancel after a finished pack returns to es_MX but keeps the pack files, unlike the
		// cancelled download test.
		lm.onCancelDownload();
		assertTrue("a finished pack stays", lang.exists());
		assertEquals(LanguageManager.LANGUAGE_MX, lm.getCurrentLanguage());
	}
}
