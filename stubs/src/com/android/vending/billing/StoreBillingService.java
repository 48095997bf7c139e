/*
 * Stand-in for the store's in-app billing service, which cannot be had here. It answers unpaid:
 * nothing is owned and every buy ends cancelled (-1005). Only a test's own call may set it to sell
 * the next buy (sellNext) or to answer the next buy with "already owned" (answerNextBuy(7)). Every
 * product it is asked about costs the same.
 */
package com.android.vending.billing;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class StoreBillingService {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = -1005;
	private static final long PRICE_MICROS = 2990000;
	private static final String CURRENCY = "USD";

	private static final List<String> purchases = new ArrayList<>();
	private static int nextBuyAnswer = RESULT_USER_CANCELED;
	private static int orders = 0;

	public static synchronized void sellNext() {
		nextBuyAnswer = RESULT_OK;
	}

	public static synchronized void answerNextBuy(int response) {
		nextBuyAnswer = response;
	}

	/** The JSON of each owned purchase. */
	public static synchronized List<String> getPurchases() {
		return new ArrayList<>(purchases);
	}

	/** The JSON details of each product asked about. */
	public static synchronized List<String> getSkuDetails(List<String> skus) throws JSONException {
		List<String> details = new ArrayList<>();
		for (String sku : skus) {
			details.add(new JSONObject().put("productId", sku).put("title", sku)
					.put("price", String.format(java.util.Locale.US, "$%.2f", PRICE_MICROS / 1000000.0))
					.put("price_amount_micros", PRICE_MICROS).put("price_currency_code", CURRENCY).toString());
		}
		return details;
	}

	/** The result of a buy, as the store's buy screen hands it back: RESPONSE_CODE and, when sold, INAPP_PURCHASE_DATA. */
	public static synchronized Intent buy(String sku, String developerPayload) throws JSONException {
		Intent result = new Intent().putExtra("RESPONSE_CODE", nextBuyAnswer);
		if (nextBuyAnswer == RESULT_OK) {
			String purchase = new JSONObject().put("orderId", "order." + (++orders)).put("productId", sku)
					.put("purchaseState", 0).put("developerPayload", developerPayload).toString();
			purchases.add(purchase);
			result.putExtra("INAPP_PURCHASE_DATA", purchase);
		}
		nextBuyAnswer = RESULT_USER_CANCELED;
		return result;
	}
}
