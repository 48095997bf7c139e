/*
 * Wraps the store's billing service for setup, the inventory query and the purchase flow.
 * startSetup must come first: it records in setupDone whether the store's billing service
 * resolves, and queryInventoryAsync fails without it. launchPurchaseFlow stores the request code
 * and listener that handleActivityResult later matches, then clears the code so one purchase is
 * answered once. Answers posted after dispose has been called are dropped.
 */
package com.ralneria.android.learnenglish.util.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.StoreBillingService;

import java.util.List;

/**
 * Talks to the store's billing service. Every answer reaches its listener on the main thread;
 * the inventory query runs on a thread of its own.
 */
public class IabHelper {
	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String STORE_PACKAGE = "com.android.vending";

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean setupDone, disposed;
	/**
	 * -1 means no purchase is waiting; handleActivityResult ignores any request code that does not
	 * match.
	 */
	private int purchaseRequestCode = -1;
	private OnIabPurchaseFinishedListener purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/**
	 * The key would check the store's signature on purchases. These sources do not hold it.
	 */
	public IabHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Fails when the device has no store whose billing service can be bound.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent bind = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
		// An empty match list means no store service answers the bind intent, so setup reports
		// response 3 and setupDone stays false.
		final boolean available = !context.getPackageManager().queryIntentServices(bind, 0).isEmpty();
		setupDone = available;
		// Posted even though the answer is already known, so the listener runs after startSetup
		// has returned.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!disposed)
					listener.onIabSetupFinished(available ? new IabResult(0, "Setup successful.")
							: new IabResult(3, "Billing service unavailable on device."));
			}
		});
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				Inventory inventory = new Inventory();
				try {
					// Without a successful setup this goes to the catch below, giving response
					// -1003 and a null inventory.
					if (!setupDone)
						throw new IllegalStateException("IAB helper is not set up.");
					for (String json : StoreBillingService.getPurchases())
						inventory.addPurchase(new Purchase(json));
					if (querySkuDetails)
						for (String json : StoreBillingService.getSkuDetails(moreSkus))
							inventory.addSkuDetails(json);
					result = new IabResult(0, "Inventory refresh successful.");
				} catch (Exception e) {
					Log.e("IabHelper", "queryInventory", e);
					result = new IabResult(-1003, "Error refreshing inventory: " + e.getMessage());
					// On failure the listener gets a null inventory, so callers check the result
					// before reading it.
					inventory = null;
				}
				final IabResult finalResult = result;
				final Inventory finalInventory = inventory;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!disposed)
							listener.onQueryInventoryFinished(finalResult, finalInventory);
					}
				});
			}
		}).start();
	}

	/**
	 * The store's buy screen answers through the activity's onActivityResult, which hands the
	 * result to handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, final int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		purchaseRequestCode = requestCode;
		purchaseListener = listener;
		try {
			// buy hands back the answer at once; posting handleActivityResult with RESULT_OK
			// stands in for the buy screen returning.
			final Intent data = StoreBillingService.buy(sku, extraData);
			handler.post(new Runnable() {
				@Override
				public void run() {
					handleActivityResult(requestCode, Activity.RESULT_OK, data);
				}
			});
		} catch (Exception e) {
			// Cleared so a later handleActivityResult carrying this request code is ignored.
			purchaseRequestCode = -1;
			listener.onIabPurchaseFinished(new IabResult(-1004, "Failed to send intent: " + e.getMessage()), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false for other request codes lets the caller handle those results itself.
		if (requestCode != purchaseRequestCode || disposed)
			return false;
		// Cleared before any listener call, so a repeated result for the same purchase is ignored.
		purchaseRequestCode = -1;
		if (data == null) {
			purchaseListener.onIabPurchaseFinished(new IabResult(-1002, "Null data in IAB result"), null);
			return true;
		}
		// A missing RESPONSE_CODE reads as 0, which counts as success.
		int response = data.getIntExtra("RESPONSE_CODE", 0);
		if (resultCode == Activity.RESULT_OK && response == 0) {
			try {
				Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
				purchaseListener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
			} catch (Exception e) {
				// Purchase data that is missing or not valid JSON fails the purchase with -1002.
				purchaseListener.onIabPurchaseFinished(new IabResult(-1002, "Failed to parse purchase data."), null);
			}
		} else {
			// The store's own response code is passed on, so a cancel and an error can be told
			// apart.
			purchaseListener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed"), null);
		}
		return true;
	}

	public void dispose() {
		// Already-posted callbacks check this flag and drop their answer.
		disposed = true;
		purchaseListener = null;
	}
}
