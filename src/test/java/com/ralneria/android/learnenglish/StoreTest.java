/*
 * Tests the in-app store flow of the main menu against the stub billing service. By default that
 * service owns nothing and ends each buy cancelled, unless a test first calls sellNext or
 * answerNextBuy. Every test starts with the accent chosen and the tutorial seen, and most of them
 * open a paid level, then drive the shop, the adult gate and the purchase result. Some tests hold
 * the StoreBillingService class lock. Because the stub's methods are static synchronized, the
 * inventory query cannot finish while the lock is held, so the test can observe the checker popup
 * that waits for it.
 */
package com.ralneria.android.learnenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.android.vending.billing.StoreBillingService;
import com.ralneria.android.learnenglish.activity.main.MainActivity;
import com.ralneria.android.learnenglish.fragment.BuyAnimalShopPopupFragment;
import com.ralneria.android.learnenglish.fragment.ErrorPopup;
import com.ralneria.android.learnenglish.fragment.InappCheckPopup;
import com.ralneria.android.learnenglish.fragment.museum.MuseumFragment;
import com.ralneria.android.learnenglish.util.MD5Helper;
import com.ralneria.android.learnenglish.util.PurchasesManager;
import com.ralneria.android.learnenglish.util.billing.IabResult;
import com.ralneria.android.learnenglish.util.billing.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class StoreTest extends AppTestBase {

	@Before
	public void seenBefore() {
		accentChosenAndTutorialSeen();
	}

	/**
	 * Looks for the action in the logs under the Analytics tag. The trailing comma keeps a short
	 * name like Compra from matching a longer action that starts with it.
	 */
	private static boolean tracked(String action) {
		return ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.contains("action=" + action + ","));
	}

	private MainActivity shopFor(String item) {
		MainActivity activity = launchToMenu();
		AppHost.tap(activity, item);
		assertNotNull("the shop opens", top(activity, BuyAnimalShopPopupFragment.class));
		return activity;
	}

	@Test
	public void aPremiumItemBeforeTheInventoryCameShowsTheCheckerThenTheShop() {
		MainActivity activity;
		// Holding the stub's class lock keeps the inventory from arriving, so the tap meets the
		// checker instead of the shop.
		synchronized (StoreBillingService.class) {
			activity = launchToMenu();
			AppHost.tap(activity, "Animals");
			assertNotNull(top(activity, InappCheckPopup.class));
			assertNull(top(activity, BuyAnimalShopPopupFragment.class));
		}
		// Once the lock is released, the inventory completes, and the checker should give way to
		// the shop within 3 s.
		assertTrue(AppHost.runUntil(3000, () -> top(activity, BuyAnimalShopPopupFragment.class) != null));
		assertNull(top(activity, InappCheckPopup.class));
	}

	@Test
	public void theShopListsWhatIsNotBoughtWithItsPrice() {
		MainActivity activity = shopFor("Animals");
		// The stub prices every product at 2990000 micros, which it formats as 2990000 / 1000000.0
		// = $2.99.
		assertNotNull(AppHost.find(activity, "Animals  $2.99"));
		assertNotNull(AppHost.find(activity, "Body+Kitchen  $2.99"));
		assertNull("free stages are not sold", AppHost.find(activity, "Colors  $2.99"));
	}

	@Test
	public void aFailedStoreSetupShowsTheUnavailableError() {
		// Removing the billing service from the package manager makes the store setup fail, which
		// should surface as INAPP_UNAVAILABLE.
		shadowOf(context.getPackageManager()).removeService(new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"));
		MainActivity activity = launchToMenu();
		AppHost.tap(activity, "Animals");
		ErrorPopup error = (ErrorPopup) top(activity, ErrorPopup.class);
		assertEquals(ErrorPopup.ErrorTypes.INAPP_UNAVAILABLE, error.getArguments().getSerializable("errorType"));
		assertNotNull(AppHost.find(activity, "The store is not available right now."));
	}

	@Test
	public void aBuyThroughTheGateEndsCancelledAndUnlocksNothing() {
		MainActivity activity = shopFor("Animals");
		// The stub's default answer to a buy is -1005 (user cancelled), so this should log the
		// cancel action and unlock nothing.
		AppHost.tap(activity, "Buy");
		AppHost.answerGate(activity, true);
		AppHost.run(500);
		assertTrue(tracked("compra-cancelada"));
		assertFalse(PurchasesManager.getInstance(activity).userHasPurchased());
		assertNull(top(activity, ErrorPopup.class));
	}

	@Test
	public void aWrongGateAnswerBuysNothing() {
		// The stub would sell this buy, but the wrong gate answer must stop it before buy is ever
		// called, which the empty purchase list confirms.
		StoreBillingService.sellNext();
		MainActivity activity = shopFor("Animals");
		AppHost.tap(activity, "Buy");
		AppHost.answerGate(activity, false);
		AppHost.run(500);
		assertFalse(tracked("Compra"));
		assertTrue(StoreBillingService.getPurchases().isEmpty());
		assertFalse(PurchasesManager.getInstance(activity).userHasPurchased());
	}

	@Test
	public void aSoldLevelUnlocksOpensItsMuseumAndStaysBoughtAfterARelaunch() throws Exception {
		StoreBillingService.sellNext();
		MainActivity activity = launchToMenu();
		AppHost.tap(activity, "Animals");
		android.view.ViewGroup row = (android.view.ViewGroup) AppHost.find(activity, "Animals  $2.99").getParent();
		// Clicks the second child of the Animals row rather than tapping by text.
		row.getChildAt(1).performClick();
		AppHost.run(300);
		AppHost.answerGate(activity, true);
		AppHost.run(500);
		assertTrue(PurchasesManager.getInstance(activity).isLevelHabilited(MainActivity.LEVEL_ANIMALS));
		assertTrue(tracked("compra-realizada"));
		assertNotNull(top(activity, MuseumFragment.class));
		assertNotNull(AppHost.find(activity, "DOG"));

		// After a new process, the level must still be unlocked and must open its museum directly.
		AppHost.newProcess();
		MainActivity again = launchToMenu();
		assertTrue(PurchasesManager.getInstance(again).isLevelHabilited(MainActivity.LEVEL_ANIMALS));
		AppHost.tap(again, "Animals");
		assertNotNull(top(again, MuseumFragment.class));
	}

	@Test
	public void aPurchaseWithAnotherPayloadShowsTheInappErrorAndUnlocksNothing() throws Exception {
		MainActivity activity = launchToMenu();
		// The payload is the MD5 of level_food while the product is animals, so the payload check
		// should reject the purchase.
		activity.onIabPurchaseFinished(new IabResult(0, "OK"), new Purchase(
				"{\"orderId\":\"o.1\",\"productId\":\"animals\",\"purchaseState\":0,\"developerPayload\":\"" + MD5Helper.MD5("level_food") + "\"}"));
		AppHost.run(200);
		assertEquals(ErrorPopup.ErrorTypes.INAPP, top(activity, ErrorPopup.class).getArguments().getSerializable("errorType"));
		assertFalse(PurchasesManager.getInstance(activity).isLevelHabilited(MainActivity.LEVEL_ANIMALS));
	}

	@Test
	public void alreadyOwnedQueriesTheInventoryAgain() {
		// 7 is the stub's already-owned answer. Instead of showing an error, the app should query
		// the inventory again.
		StoreBillingService.answerNextBuy(7);
		MainActivity activity = shopFor("Animals");
		AppHost.tap(activity, "Buy");
		synchronized (StoreBillingService.class) {
			AppHost.answerGate(activity, true);
			assertNotNull("the checker waits for the inventory", top(activity, InappCheckPopup.class));
		}
		assertTrue(AppHost.runUntil(3000, () -> top(activity, InappCheckPopup.class) == null));
		assertNotNull("the item goes on to the shop", top(activity, BuyAnimalShopPopupFragment.class));
	}

	@Test
	public void restoringPurchasesShowsTheCheckerUntilTheInventoryComes() {
		MainActivity activity = launchToMenu();
		synchronized (StoreBillingService.class) {
			activity.refreshPurchases();
			AppHost.run(200);
			assertNotNull(top(activity, InappCheckPopup.class));
		}
		assertTrue(AppHost.runUntil(3000, () -> top(activity, InappCheckPopup.class) == null));
		assertTrue(tracked("Restore-Purchases"));
	}

	@Test
	public void everySaleableItemHasItsOwnSkuAndABundleUnlocksEachOfItsLevels() {
		PurchasesManager pm = PurchasesManager.getInstance(context);
		// Equal sizes for the list and its set mean that no sku repeats.
		java.util.Set<String> skus = new java.util.HashSet<>(pm.getItemsIds());
		assertEquals(pm.getItemsIds().size(), skus.size());
		for (String level : new String[]{MainActivity.LEVEL_ANIMALS, MainActivity.LEVEL_PARK_HOUSE, MainActivity.LEVEL_OFFER_ALL,
				MainActivity.LEVEL_OFFER_ALL_LOCAL, MainActivity.LEVEL_TRIVIA_ALL})
			assertEquals(level, pm.getLevelFromSku(pm.getSkuForLevel(level)));
		assertNull("free stages are not sold", pm.getSkuForLevel(MainActivity.LEVEL_COLORS));

		// The park-house bundle unlocks LEVEL_HOUSE and counts as a purchase, but full premium
		// comes only after LEVEL_OFFER_ALL below.
		pm.habiliteItem(MainActivity.LEVEL_PARK_HOUSE);
		assertTrue(pm.isLevelHabilited(MainActivity.LEVEL_HOUSE));
		assertTrue(pm.userHasPurchased());
		assertFalse(pm.userIsFullPremium());
		pm.habiliteItem(MainActivity.LEVEL_OFFER_ALL);
		assertTrue(pm.userIsFullPremium());
	}
}
