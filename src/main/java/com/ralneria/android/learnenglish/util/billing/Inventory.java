package com.ralneria.android.learnenglish.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SKU details and the purchases that an inventory query returned. Details are kept as the
 * store's JSON, read with getSkuDetail.
 */
public class Inventory {
	private final Map<String, JSONObject> skuDetails = new HashMap<>();
	private final Map<String, Purchase> purchases = new HashMap<>();

	void addSkuDetails(String json) throws JSONException {
		JSONObject details = new JSONObject(json);
		skuDetails.put(details.getString("productId"), details);
	}

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	/** A field of the SKU's details ("price", "price_amount_micros", "price_currency_code", "title"), or "" when unknown. */
	public String getSkuDetail(String sku, String field) {
		JSONObject details = skuDetails.get(sku);
		return details == null ? "" : details.optString(field);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<>(purchases.values());
	}
}
