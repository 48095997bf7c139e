package com.ralneria.android.learnenglish.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralneria.android.learnenglish.R;
import com.ralneria.android.learnenglish.activity.main.MainActivity;
import com.ralneria.android.learnenglish.util.billing.Inventory;
import com.ralneria.android.learnenglish.util.billing.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Which levels the user may play: the free stages, the levels bought (kept in SharedPreferences)
 * and the store's SKUs and prices for each level or bundle.
 */
public class PurchasesManager {

	/** Free stages in play order: colors has id 11, numbers 12. */
	public static final List<String> freeStages = Arrays.asList(MainActivity.LEVEL_COLORS, MainActivity.LEVEL_NUMBERS);
	private static final int FIRST_STAGE_ID = 11;
	/** The eight levels that are sold. */
	private static final List<String> PAID_LEVELS = Arrays.asList(MainActivity.LEVEL_OFFER_ALL.split("\\|"));
	private static final Map<String, String> SKUS = new LinkedHashMap<>();

	static {
		for (String level : PAID_LEVELS)
			SKUS.put(level, level.replace("level_", ""));
		SKUS.put(MainActivity.LEVEL_BODY_KITCHEN, "body_kitchen");
		SKUS.put(MainActivity.LEVEL_ANIMALS_FOOD, "animals_food");
		SKUS.put(MainActivity.LEVEL_CITY_PROFESSIONS, "city_professions");
		SKUS.put(MainActivity.LEVEL_PARK_HOUSE, "park_house");
		SKUS.put(MainActivity.LEVEL_OFFER_ALL, "offer_all");
		SKUS.put(MainActivity.LEVEL_OFFER_ALL_LOCAL, "offer_all_local");
		SKUS.put(MainActivity.LEVEL_TRIVIA_ALL, "full_premium");
	}

	private static PurchasesManager instance;
	private final Context context;
	private Inventory inventory = new Inventory();

	private PurchasesManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized PurchasesManager getInstance(Context context) {
		if (instance == null)
			instance = new PurchasesManager(context);
		return instance;
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("Purchases", Context.MODE_PRIVATE);
	}

	/**
	 * Keeps the inventory for prices, and stores every level that it holds a purchase of. Levels
	 * bought before stay bought.
	 */
	public void actualizeItems(Inventory inventory) {
		this.inventory = inventory;
		for (Purchase purchase : inventory.getAllPurchases()) {
			String level = getLevelFromSku(purchase.getSku());
			if (level != null)
				habiliteItem(level);
		}
	}

	public List<String> getItemsIds() {
		return new ArrayList<>(SKUS.values());
	}

	public String getSkuForLevel(String level) {
		return SKUS.get(level);
	}

	public String getLevelFromSku(String sku) {
		for (Map.Entry<String, String> entry : SKUS.entrySet())
			if (entry.getValue().equals(sku))
				return entry.getKey();
		return null;
	}

	/** Stores each level of a "|" list as bought. */
	public void habiliteItem(String levels) {
		SharedPreferences.Editor editor = prefs().edit();
		for (String level : levels.split("\\|"))
			editor.putBoolean(level, true);
		editor.commit();
	}

	/** A free stage, or a bought level; a "|" list when every one of its levels is. */
	public boolean isLevelHabilited(String level) {
		for (String aLevel : level.split("\\|"))
			if (!freeStages.contains(aLevel) && !prefs().getBoolean(aLevel, false))
				return false;
		return true;
	}

	/** The first free stage is always unlocked; each next one once a game of the one before is finished. */
	public boolean isLevelUnlocked(int id) {
		return id == FIRST_STAGE_ID || prefs().getBoolean("unlocked_" + id, false);
	}

	/** A finished game over these levels unlocks the free stage after each free stage it held. */
	public void onGameFinished(String levels) {
		List<String> played = Arrays.asList(levels.split("\\|"));
		for (int i = 0; i + 1 < freeStages.size(); i++)
			if (played.contains(freeStages.get(i)))
				prefs().edit().putBoolean("unlocked_" + (FIRST_STAGE_ID + i + 1), true).commit();
	}

	public boolean userIsFullPremium() {
		return isLevelHabilited(MainActivity.LEVEL_OFFER_ALL);
	}

	public boolean userHasPurchased() {
		for (String level : PAID_LEVELS)
			if (isLevelHabilited(level))
				return true;
		return false;
	}

	public String getPriceForItem(String level) {
		return inventory.getSkuDetail(getSkuForLevel(level), "price");
	}

	public String getMicroPriceForItem(String level) {
		String micros = inventory.getSkuDetail(getSkuForLevel(level), "price_amount_micros");
		return micros.isEmpty() ? "0" : micros;
	}

	public String getCurrencyForItem(String level) {
		return inventory.getSkuDetail(getSkuForLevel(level), "price_currency_code");
	}

	public String getTitleForItem(String level) {
		return inventory.getSkuDetail(getSkuForLevel(level), "title");
	}

	/** Fetches what the current language still lacks now that the level can be played. */
	public void initializeLevelDownload(String level) {
		LanguageManager languageManager = LanguageManager.getInstance(context);
		languageManager.initializeFullLanguageDownload(languageManager.getCurrentLanguage());
	}

	public String getBaseDownloadURL() {
		return context.getString(R.string.base_download_url);
	}
}
