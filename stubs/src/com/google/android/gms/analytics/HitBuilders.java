/*
 * Stand-in for Google Analytics' HitBuilders (not served): each builder gathers its fields into
 * the map that Tracker.send records.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects each hit's fields, in setting order, into a map that build copies out for Tracker.send.
 */
public class HitBuilders {

	public static class HitBuilder<T extends HitBuilder<T>> {
		private final Map<String, String> fields = new LinkedHashMap<>();

		HitBuilder(String type) {
			// This stub keys fields by plain names such as "type" and "category", unlike the real
			// library, which uses parameter keys such as "&t" and "&ec".
			fields.put("type", type);
		}

		@SuppressWarnings("unchecked")
		T set(String name, Object value) {
			fields.put(name, String.valueOf(value));
			return (T) this;
		}

		public Map<String, String> build() {
			return new LinkedHashMap<>(fields);
		}
	}

	public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
		public AppViewBuilder() {
			super("screenview");
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			super("event");
		}

		public EventBuilder setCategory(String category) {
			return set("category", category);
		}

		public EventBuilder setAction(String action) {
			return set("action", action);
		}

		public EventBuilder setLabel(String label) {
			return set("label", label);
		}

		public EventBuilder setValue(long value) {
			return set("value", value);
		}
	}

	public static class TransactionBuilder extends HitBuilder<TransactionBuilder> {
		public TransactionBuilder() {
			super("transaction");
		}

		public TransactionBuilder setTransactionId(String id) {
			return set("transactionId", id);
		}

		public TransactionBuilder setAffiliation(String affiliation) {
			return set("affiliation", affiliation);
		}

		public TransactionBuilder setRevenue(double revenue) {
			return set("revenue", revenue);
		}

		public TransactionBuilder setCurrencyCode(String currency) {
			return set("currency", currency);
		}

		public TransactionBuilder setTax(double tax) {
			return set("tax", tax);
		}

		public TransactionBuilder setShipping(double shipping) {
			return set("shipping", shipping);
		}
	}

	public static class ItemBuilder extends HitBuilder<ItemBuilder> {
		public ItemBuilder() {
			super("item");
		}

		public ItemBuilder setTransactionId(String id) {
			return set("transactionId", id);
		}

		public ItemBuilder setName(String name) {
			return set("name", name);
		}

		public ItemBuilder setSku(String sku) {
			return set("sku", sku);
		}

		public ItemBuilder setCategory(String category) {
			return set("category", category);
		}

		public ItemBuilder setPrice(double price) {
			return set("price", price);
		}

		public ItemBuilder setCurrencyCode(String currency) {
			return set("currency", currency);
		}

		public ItemBuilder setQuantity(long quantity) {
			return set("quantity", quantity);
		}
	}
}
