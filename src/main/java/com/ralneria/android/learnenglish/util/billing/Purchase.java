/*
 * Parses one purchase's store JSON once, in the constructor, into fields read through getters.
 */
package com.ralneria.android.learnenglish.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, read from the JSON the store hands back.
 */
public class Purchase {
	private final String orderId;
	private final String sku;
	private final int purchaseState;
	private final String developerPayload;

	public Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		orderId = o.optString("orderId");
		// Only productId is required: a missing one throws JSONException, while other missing
		// fields read as "" or 0.
		sku = o.getString("productId");
		purchaseState = o.optInt("purchaseState");
		developerPayload = o.optString("developerPayload");
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
