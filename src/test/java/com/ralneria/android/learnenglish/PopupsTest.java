/*
 * Checks the popups that depend on the stub server: the upsell after a finished game, the
 * other-app offer, the new-version popup and the rate prompt. Each test copies the server's files
 * into a temp folder of its own and serves from there, so write can change popups.json or
 * version.txt without touching the shared stubs. finishAGame plays a trivia round to reach the
 * upsell, and buyTheUpsell confirms a purchase through the adult gate and the analytics log.
 */
package com.ralneria.android.learnenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralneria.android.learnenglish.activity.main.MainActivity;
import com.ralneria.android.learnenglish.fragment.BuyIncentivePopup;
import com.ralneria.android.learnenglish.fragment.NewAdultGatePopupFragment;
import com.ralneria.android.learnenglish.fragment.NewVersionPopupFragment;
import com.ralneria.android.learnenglish.fragment.mainmenu.MenuSliderFragment;
import com.ralneria.android.learnenglish.util.PurchasesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import server.StubAppServer;

public class PopupsTest extends AppTestBase {
	private StubAppServer server;
	private File files;

	/** The server's files in a folder of the test's own, to change them. */
	@Before
	public void startTheServer() throws Exception {
		accentChosenAndTutorialSeen();
		files = Files.createTempDirectory("server").toFile();
		// Copies each top-level entry of the stub folder into the test's folder.
		for (File file : new File("stubs/server/files").listFiles())
			Files.copy(file.toPath(), new File(files, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		server = StubAppServer.start(files);
	}

	@After
	public void stopTheServer() {
		server.stop();
	}

	private void write(String name, String text) throws Exception {
		Files.write(new File(files, name).toPath(), text.getBytes("UTF-8"));
	}

	/**
	 * Plays the all-levels trivia and waits 500 ms for the end-of-game popup.
	 */
	private MainActivity finishAGame() {
		MainActivity activity = launchToMenu();
		openFromPage(activity, MenuSliderFragment.Slider.TRIVIA, "Trivia: All the levels");
		AppHost.playTrivia(activity, false);
		AppHost.run(500);
		return activity;
	}

	/**
	 * Reads one pixel of the bitmap shown, enough to tell the server image from the placeholder by
	 * colour.
	 */
	private static int pixel(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1);
	}

	/**
	 * Unlike the shop reached from the parents' area, the upsell's Buy asks the gate first; the
	 * analytics log then names the SKU between label= and the comma.
	 */
	private void buyTheUpsell(MainActivity activity, String sku) {
		View popup = top(activity, BuyIncentivePopup.class).getView();
		popup.findViewById(R.id.buy).performClick();
		AppHost.run(300);
		assertNotNull(top(activity, NewAdultGatePopupFragment.class));
		AppHost.answerGate(activity, true);
		AppHost.run(500);
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.contains("action=Compra, label=" + sku + ",")));
	}

	@Test
	public void aFinishedGameShowsTheUpsellWithItsTextsPriceColourAndServerImagesAndBuysTheOffer() {
		MainActivity activity = finishAGame();
		View popup = top(activity, BuyIncentivePopup.class).getView();
		assertEquals("MORE LEVELS!", ((TextView) popup.findViewById(R.id.title)).getText().toString());
		assertEquals("$2.99", ((TextView) popup.findViewById(R.id.price)).getText().toString());
		assertEquals(Color.parseColor("#FB8C00"), ((ColorDrawable) popup.findViewById(R.id.background_buy_incentive_mid).getBackground()).getColor());
		// The top image arrives from the server after the popup shows, so the pixel is polled
		// until it changes to the server image's colour.
		assertTrue(AppHost.runUntil(3000, () -> pixel(popup.findViewById(R.id.background_buy_incentive_top)) == Color.rgb(255, 193, 7)));
		buyTheUpsell(activity, "offer_all");
	}

	@Test
	public void openedByABuyNotificationTheUpsellSellsTheLocalOfferAndKeepsPlaceholdersWithoutTheServer() {
		// Opened from a buy notification, the upsell sells offer_all_local; stopping the server
		// after launch leaves its images at the placeholder.
		MainActivity activity = launchToMenu(new Intent(context, MainActivity.class)
				.putExtra("notification_opened", true).putExtra("notification_opened_to_buy", true));
		server.stop();
		openFromPage(activity, MenuSliderFragment.Slider.TRIVIA, "Trivia: All the levels");
		AppHost.playTrivia(activity, false);
		AppHost.run(1000);
		View popup = top(activity, BuyIncentivePopup.class).getView();
		// The placeholder colour 251, 140, 0 is #FB8C00, the same as the middle background.
		assertEquals("the placeholder", Color.rgb(251, 140, 0), pixel(popup.findViewById(R.id.background_buy_incentive_top)));
		buyTheUpsell(activity, "offer_all_local");
	}

	@Test
	public void aFullPremiumUserGetsNoUpsell() {
		// Owning the all-levels offer already means no upsell follows the game.
		PurchasesManager.getInstance(context).habiliteItem(MainActivity.LEVEL_OFFER_ALL);
		MainActivity activity = finishAGame();
		assertNull(top(activity, BuyIncentivePopup.class));
	}

	@Test
	public void theOtherAppPopupOpensTheGateThenTheStorePage() throws Exception {
		org.json.JSONObject json = new org.json.JSONObject(new String(Files.readAllBytes(new File(files, "popups.json").toPath()), "UTF-8"));
		org.json.JSONArray list = json.getJSONArray("popupsToShow");
		// The new array holds entry 1 then entry 0, so the other-app popup is the one shown.
		write("popups.json", json.put("popupsToShow", new org.json.JSONArray().put(list.get(1)).put(list.get(0))).toString());
		MainActivity activity = finishAGame();
		View popup = top(activity, BuyIncentivePopup.class).getView();
		assertEquals("DOWNLOAD", ((TextView) popup.findViewById(R.id.buy_fw)).getText().toString());
		// The other-app popup hides Buy; tapping the popup body goes through the gate to the store
		// page.
		assertEquals(View.GONE, popup.findViewById(R.id.buy).getVisibility());
		popup.findViewById(R.id.incentive_popup_relative).performClick();
		AppHost.run(300);
		AppHost.answerGate(activity, true);
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(context.getString(R.string.developer_animal_world_page), page.getDataString());
	}

	@Test
	public void withoutTheCurrentLanguageTheUpsellFallsThroughToTheOtherAppBranch() throws Exception {
		String popups = new String(Files.readAllBytes(new File(files, "popups.json").toPath()), "UTF-8");
		// Removing the en_US title leaves the upsell with no text for the current language.
		write("popups.json", popups.replace("\"en_US\": \"More levels!\",", ""));
		MainActivity activity = finishAGame();
		View popup = top(activity, BuyIncentivePopup.class).getView();
		assertEquals("", ((TextView) popup.findViewById(R.id.title)).getText().toString());
		assertEquals("the other-app branch failed too, so buy stays", View.VISIBLE, popup.findViewById(R.id.buy).getVisibility());
	}

	@Test
	public void aNewerVersionOnTheServerShowsItsPopupOnceAndItsButtonOpensTheStorePage() throws Exception {
		// A server version of 1.1 makes the popup show after launch.
		write("version.txt", "1.1\n");
		MainActivity activity = launchToMenu();
		assertTrue(AppHost.runUntil(3000, () -> top(activity, NewVersionPopupFragment.class) != null));
		AppHost.tap(activity, "Update");
		assertEquals(context.getString(R.string.app_store_page), shadowOf(activity).getNextStartedActivity().getDataString());

		// A new process shows the popup no more, as it was already shown.
		AppHost.newProcess();
		MainActivity again = launchToMenu();
		AppHost.run(1000);
		assertNull(top(again, NewVersionPopupFragment.class));
	}

	@Test
	public void theSameVersionOrNoServerShowsNoVersionPopup() throws Exception {
		MainActivity activity = launchToMenu();
		AppHost.run(1000);
		assertNull(top(activity, NewVersionPopupFragment.class));
		// With the server down the version check shows nothing either.
		server.stop();
		AppHost.newProcess();
		MainActivity again = launchToMenu();
		AppHost.run(1000);
		assertNull(top(again, NewVersionPopupFragment.class));
	}

	@Test
	public void theRatePromptComesAtTheFifthLaunchAndNeverAfterAnAnswer() throws Exception {
		// With 3 stored, this launch counts 4 and gives no prompt; the next counts 5 and prompts.
		context.getSharedPreferences("AppRater", Context.MODE_PRIVATE).edit().putLong("launch_count", 3).commit();
		launchToMenu();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AppHost.newProcess();
		MainActivity fifth = launchToMenu();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(rate.isShowing());
		rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.run(100);
		assertEquals(context.getString(R.string.app_store_page), shadowOf(fifth).getNextStartedActivity().getDataString());
		// Clears the remembered dialog so the last check sees only dialogs from the next launch.
		ShadowAlertDialog.reset();
		AppHost.newProcess();
		launchToMenu();
		// After the positive answer no prompt comes again.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
