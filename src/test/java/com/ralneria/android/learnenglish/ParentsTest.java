/*
 * Exercises the parents' area opened from the menu through the adult gate: its two pages, the
 * language spinner, the accent and music switches, log out, the store and link buttons, and
 * restore purchases. openTheArea is the shared entry; tests then click views reached through the
 * root view of a label's text and advance the looper with AppHost.run. Started activities are read
 * from the Robolectric shadow, and one test swaps the authentication service in Koin for a failing
 * one.
 */
package com.ralneria.android.learnenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ralneria.android.learnenglish.activity.main.MainActivity;
import com.ralneria.android.learnenglish.fragment.BuyAnimalShopPopupFragment;
import com.ralneria.android.learnenglish.fragment.InappCheckPopup;
import com.ralneria.android.learnenglish.fragment.NewAdultGatePopupFragment;
import com.ralneria.android.learnenglish.fragment.SelectAccentFragment;
import com.ralneria.android.learnenglish.fragment.forparent.ForParentSliderFragment;
import com.ralneria.android.learnenglish.fragment.forparent.ForParentsFragment2;
import com.ralneria.android.learnenglish.util.BackgroundSoundPlayer;
import com.ralneria.android.learnenglish.util.LanguageManager;
import com.ralneria.android.learnenglish.util.SoundPlayer;
import com.ralneria.feature.authentication.firebase.presentation.AuthenticationActivity;
import com.ralneria.feature.authentication.firebase.service.AuthenticationService;

import java.util.Collections;

import kotlin.Unit;
import kotlin.jvm.JvmClassMappingKt;

import org.junit.Before;
import org.junit.Test;
import org.koin.core.KoinApplication;
import org.koin.core.context.DefaultContextExtKt;
import org.koin.core.definition.BeanDefinition;
import org.koin.core.definition.Kind;
import org.koin.core.instance.SingleInstanceFactory;
import org.koin.core.module.Module;
import org.koin.core.registry.ScopeRegistry;
import org.koin.dsl.ModuleDSLKt;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ParentsTest extends AppTestBase {
	private MainActivity activity;

	@Before
	public void openTheMenu() {
		accentChosenAndTutorialSeen();
		activity = launchToMenu();
	}

	/**
	 * Passes the gate with a right answer; the wrong answer has its own test.
	 */
	private void openTheArea() {
		AppHost.tap(activity, "For parents");
		assertNotNull(top(activity, NewAdultGatePopupFragment.class));
		AppHost.answerGate(activity, true);
		assertNotNull("the parents' area opens", top(activity, ForParentSliderFragment.class));
	}

	private ViewPager pager() {
		return top(activity, ForParentSliderFragment.class).getView().findViewById(R.id.pager);
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each call gives the next started
	 * activity.
	 */
	private Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void theGateKeepsTheAreaClosedOnAWrongAnswer() {
		AppHost.tap(activity, "For parents");
		// A wrong answer closes the gate and leaves the menu without opening the area.
		AppHost.answerGate(activity, false);
		assertNull(top(activity, ForParentSliderFragment.class));
		assertNull(top(activity, NewAdultGatePopupFragment.class));
		assertTrue(menuShown(activity));
	}

	@Test
	public void bothPagesAreReachedBySwiping() {
		openTheArea();
		assertNotNull(AppHost.find(activity, "LANGUAGE"));
		// Moves the pager as a swipe would; 300 ms lets the page change settle.
		pager().setCurrentItem(1);
		AppHost.run(300);
		assertNotNull(top(activity, ForParentsFragment2.class));
		assertNotNull(AppHost.find(activity, "Restore purchases"));
		pager().setCurrentItem(0);
		AppHost.run(300);
		assertNotNull(AppHost.find(activity, "LANGUAGE"));
	}

	@Test
	public void aLanguageFromTheSpinnerReopensTheAreaAndTheMenuInIt() {
		openTheArea();
		// Kept to show that the chosen language removes this fragment and opens a new area in that
		// language.
		ForParentSliderFragment first = (ForParentSliderFragment) top(activity, ForParentSliderFragment.class);
		chooseLanguage(LanguageManager.LANGUAGE_MX);
		assertEquals(LanguageManager.LANGUAGE_MX, LanguageManager.getInstance(activity).getCurrentLanguage());
		assertFalse(first.isAdded());
		assertNotNull(top(activity, ForParentSliderFragment.class));
		assertNotNull(AppHost.find(activity, "PARA PADRES"));
		// Back returns to the menu, whose texts are reloaded in Spanish.
		activity.onBackPressed();
		AppHost.run(300);
		assertNotNull("the menu texts reloaded", AppHost.find(activity, "Colores"));
	}

	private void chooseLanguage(String code) {
		// The spinner is reached from the root view of the LANGUAGE label.
		Spinner languages = (Spinner) AppHost.find(activity, "LANGUAGE").getRootView().findViewById(R.id.language_list);
		// Selects by language code, not position; a code missing from the list leaves the
		// selection as it was.
		for (int i = 0; i < languages.getCount(); i++)
			if (((LanguageManager.Language) languages.getItemAtPosition(i)).code.equals(code))
				languages.setSelection(i);
		// The selection listener runs on the looper; 500 ms covers the reload that follows.
		AppHost.run(500);
	}

	@Test
	public void germanSetsTheStoreTextsToItsOwnSizes() {
		openTheArea();
		chooseLanguage(LanguageManager.LANGUAGE_DE);
		TextView title = AppHost.find(activity, "LANGUAGE").getRootView().findViewById(R.id.goToMarketText);
		// German uses its own dimension for the store title; the sizes are compared within 1 px.
		assertEquals(activity.getResources().getDimension(R.dimen.go_to_store_title_de), title.getTextSize(), 1f);
	}

	@Test
	public void theAccentSwitchesBetweenUsAndGbAndTheGamesSpeakIt() {
		openTheArea();
		TextView accent = (TextView) AppHost.find(activity, "English (US)");
		// Each click switches between US and GB; the stored accent and the asset folder of learn
		// sounds follow, so red.wav resolves to en_GB/red.wav.
		accent.getRootView().findViewById(R.id.background_switch_english).performClick();
		assertEquals("English (UK)", accent.getText().toString());
		assertEquals("en_GB", context.getSharedPreferences("CurrentLanguage", Context.MODE_PRIVATE).getString("current_accent", ""));
		assertEquals("en_GB/red.wav", SoundPlayer.getLearnFileFromAssets(activity, "red.wav").getPath());
		accent.getRootView().findViewById(R.id.background_switch_english).performClick();
		assertEquals("English (US)", accent.getText().toString());
		assertEquals("en_US/red.wav", SoundPlayer.getLearnFileFromAssets(activity, "red.wav").getPath());
	}

	@Test
	public void theMusicToggleStopsAndStartsTheMusicAndIsKept() throws Exception {
		openTheArea();
		assertTrue(BackgroundSoundPlayer.getInstance(activity).isPlaying());
		// The button label names the action it takes: MUSIC OFF while the music plays, MUSIC ON
		// after the click.
		AppHost.find(activity, "MUSIC OFF").getRootView().findViewById(R.id.imageButtonOptionsMenuMusicButton).performClick();
		assertFalse(BackgroundSoundPlayer.getInstance(activity).isPlaying());
		assertNotNull(AppHost.find(activity, "MUSIC ON"));
		assertTrue(context.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).getBoolean("Mute", false));

		// A new process reads Mute back, so the music stays off until it is toggled again.
		AppHost.newProcess();
		MainActivity again = launchToMenu();
		assertFalse("still muted on the next launch", BackgroundSoundPlayer.getInstance(again).isPlaying());
		// openTheArea works on the activity field, so the field is pointed at the new launch.
		activity = again;
		openTheArea();
		AppHost.find(activity, "MUSIC ON").getRootView().findViewById(R.id.imageButtonOptionsMenuMusicButton).performClick();
		assertTrue(BackgroundSoundPlayer.getInstance(activity).isPlaying());
		assertNotNull(AppHost.find(activity, "MUSIC OFF"));
	}

	@Test
	public void logOutOpensTheSignInScreenAndClosesTheMenu() {
		openTheArea();
		AppHost.find(activity, "LOG OUT").getRootView().findViewById(R.id.button_log_out).performClick();
		AppHost.run(300);
		// Log out starts the sign-in activity and finishes the menu activity.
		Intent started = nextStarted();
		assertEquals(AuthenticationActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(activity.isFinishing());

		// Built from the started intent; its back button starts MainActivity again.
		AuthenticationActivity signIn = Robolectric.buildActivity(AuthenticationActivity.class, started).setup().get();
		AppHost.tap(signIn, "Back to the game");
		assertEquals(MainActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aFailedLogOutShowsTheToastAndStays() {
		// startKoin fails while a Koin container is already running, so the app's container is
		// stopped first.
		DefaultContextExtKt.stopKoin();
		Module failing = ModuleDSLKt.module(false, mod -> {
			// Registers, as a singleton in the root scope, an AuthenticationService whose logout
			// always reports failure.
			mod.indexPrimaryType(new SingleInstanceFactory<>(new BeanDefinition<AuthenticationService>(
					ScopeRegistry.Companion.getRootScopeQualifier(), JvmClassMappingKt.getKotlinClass(AuthenticationService.class),
					null, (scope, params) -> new AuthenticationService() {
						@Override
						public boolean logout() {
							return false;
						}
					}, Kind.Singleton, Collections.emptyList(), null)));
			return Unit.INSTANCE;
		});
		// The new container holds only the failing module.
		DefaultContextExtKt.startKoin(KoinApplication.Companion.init().modules(failing));
		try {
			openTheArea();
			AppHost.find(activity, "LOG OUT").getRootView().findViewById(R.id.button_log_out).performClick();
			AppHost.run(300);
			// A failed logout shows the default error toast and keeps the menu open.
			assertEquals(context.getString(R.string.error_default), ShadowToast.getTextOfLatestToast());
			assertFalse(activity.isFinishing());
		} finally {
			// Stopped even if an assertion fails, so the failing module does not stay registered.
			DefaultContextExtKt.stopKoin();
		}
	}

	@Test
	public void theStoreOpensTheShopInSecureModeWhereABuyNeedsNoSecondGate() {
		openTheArea();
		// The gate was already passed to enter the area, so the shop opens in secure mode and Buy
		// goes straight on, logged as action=Compra.
		AppHost.find(activity, "GET EVERY LEVEL").getRootView().findViewById(R.id.layout_go_to_market).performClick();
		AppHost.run(300);
		BuyAnimalShopPopupFragment shop = (BuyAnimalShopPopupFragment) top(activity, BuyAnimalShopPopupFragment.class);
		assertTrue(shop.getArguments().getBoolean("secure_mode"));
		AppHost.tap(activity, "Buy");
		assertNull(top(activity, NewAdultGatePopupFragment.class));
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.contains("action=Compra,")));
	}

	@Test
	public void theFacebookAndMoreGamesLinksOpenTheirPages() {
		openTheArea();
		AppHost.tap(activity, "LIKE US ON FACEBOOK");
		Intent facebook = nextStarted();
		assertEquals(Intent.ACTION_VIEW, facebook.getAction());
		// The link uses the fb page scheme with the developer page id from resources.
		assertEquals("fb://page/" + context.getString(R.string.developer_fanpage_id), facebook.getDataString());
		AppHost.tap(activity, "MORE GAMES");
		assertEquals(context.getString(R.string.developer_more_games_page), nextStarted().getDataString());
	}

	@Test
	public void pageTwoRestoresPurchasesAndChangesTheAccent() {
		openTheArea();
		pager().setCurrentItem(1);
		AppHost.run(300);
		// Any code that synchronizes on the billing service class waits while this block holds the
		// lock, which keeps the check popup up long enough to be seen; once released, it closes
		// within 3 s.
		synchronized (com.android.vending.billing.StoreBillingService.class) {
			AppHost.tap(activity, "Restore purchases");
			assertNotNull(top(activity, InappCheckPopup.class));
		}
		assertTrue(AppHost.runUntil(3000, () -> top(activity, InappCheckPopup.class) == null));
		AppHost.tap(activity, "Choose the accent");
		assertNotNull(top(activity, SelectAccentFragment.class));
		AppHost.tap(activity, "English (UK)");
		assertEquals("en_GB", context.getSharedPreferences("CurrentLanguage", Context.MODE_PRIVATE).getString("current_accent", ""));
	}
}
