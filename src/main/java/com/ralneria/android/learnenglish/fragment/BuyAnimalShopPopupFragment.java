/*
 * Shop popup with one row per FOR_SALE key that PurchasesManager does not report as enabled. Each
 * row shows a localized name, the store price and a buy button. The "secure_mode" argument picks
 * the purchase path: with it, the activity's onNewPuchase runs at once. Without it, a
 * NewAdultGatePopupFragment is pushed carrying the key as "levelToShow". packName builds a row's
 * label from the key's '|'-separated parts.
 */
package com.ralneria.android.learnenglish.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ralneria.android.learnenglish.R;
import com.ralneria.android.learnenglish.activity.main.MainActivity;
import com.ralneria.android.learnenglish.util.LanguageManager;
import com.ralneria.android.learnenglish.util.PurchasesManager;

/**
 * The shop: every level and bundle not bought yet, with its price. A buy goes through the adult
 * gate, or straight to the store in secure mode (opened from the parents' area, past the gate).
 */
public class BuyAnimalShopPopupFragment extends PopupFragment {
	/**
	 * Rows appear in this order; a key may join several level keys with '|', which packName
	 * splits.
	 */
	private static final String[] FOR_SALE = {
			MainActivity.LEVEL_TRIVIA_ALL, MainActivity.LEVEL_BODY_KITCHEN, MainActivity.LEVEL_ANIMALS_FOOD,
			MainActivity.LEVEL_CITY_PROFESSIONS, MainActivity.LEVEL_PARK_HOUSE, MainActivity.LEVEL_ANIMALS,
			MainActivity.LEVEL_FOOD, MainActivity.LEVEL_BODY, MainActivity.LEVEL_KITCHEN, MainActivity.LEVEL_HOUSE,
			MainActivity.LEVEL_PARK, MainActivity.LEVEL_CITY, MainActivity.LEVEL_PROFESSIONS};

	@Override
	protected void setView(LayoutInflater inflater, FrameLayout base) {
		// Missing arguments count as not secure, so the gate is shown.
		final boolean secureMode = getArguments() != null && getArguments().getBoolean("secure_mode");
		LanguageManager lm = LanguageManager.getInstance(getActivity());
		PurchasesManager pm = PurchasesManager.getInstance(getActivity());
		ScrollView scroll = new ScrollView(getActivity());
		base.addView(scroll);
		LinearLayout list = new LinearLayout(getActivity());
		list.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(list);
		text(list, lm.getLocalizedResource(R.string.menu_premium));
		for (final String level : FOR_SALE) {
			// Items already enabled get no row; if all are enabled, only the title remains.
			if (pm.isLevelHabilited(level))
				continue;
			LinearLayout row = new LinearLayout(getActivity());
			list.addView(row);
			text(row, packName(level) + "  " + pm.getPriceForItem(level))
					.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			button(row, lm.getLocalizedResource(R.string.buy), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Kept in a local before closePopup pops this fragment, so the follow-up call
					// does not rely on the fragment still being attached.
					MainActivity activity = (MainActivity) getActivity();
					closePopup();
					if (secureMode) {
						activity.onNewPuchase(level);
					} else {
						NewAdultGatePopupFragment gate = new NewAdultGatePopupFragment();
						Bundle args = new Bundle();
						args.putString("levelToShow", level);
						gate.setArguments(args);
						activity.addPopupFragment(gate);
					}
				}
			});
		}
	}

	/** The localized pack names of a level or bundle; the whole set has a name of its own. */
	private String packName(String levels) {
		LanguageManager lm = LanguageManager.getInstance(getActivity());
		if (levels.equals(MainActivity.LEVEL_TRIVIA_ALL))
			return lm.getLocalizedResource(R.string.buy_pack_all).toString();
		StringBuilder name = new StringBuilder();
		for (String level : levels.split("\\|")) {
			// Each part maps to a string resource by name, with "level_" replaced by "buy_": a
			// part level_x looks up buy_x. getIdentifier gives 0 when no such resource exists.
			int id = getResources().getIdentifier(level.replace("level_", "buy_"), "string", getActivity().getPackageName());
			// Parts are joined with '+' and no leading separator, so two parts read "A+B".
			name.append(name.length() == 0 ? "" : "+").append(lm.getLocalizedResource(id));
		}
		return name.toString();
	}
}
