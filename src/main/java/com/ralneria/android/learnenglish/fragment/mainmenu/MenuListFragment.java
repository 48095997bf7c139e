/*
 * One menu page for a MenuSliderFragment.Slider passed in the arguments. refresh builds a MenuItem
 * for each level key of the slider, gives it an id, marks it trivia or memotest by slider, and
 * inflates a labelled, coloured row for it. A tap records the row in the parent
 * MenuSliderFragment. It then routes the item to the activity's OnMenuItemSelectionListener:
 * purchase lock first, then free-stage lock, then game kind. refresh can run again to redo texts
 * and lock colours, and does nothing before the view exists.
 */
package com.ralneria.android.learnenglish.fragment.mainmenu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralneria.android.learnenglish.R;
import com.ralneria.android.learnenglish.activity.main.MainActivity;
import com.ralneria.android.learnenglish.util.LanguageManager;
import com.ralneria.android.learnenglish.util.PurchasesManager;

/**
 * One page of the menu: an item for each level of its slider, opened through the
 * OnMenuItemSelectionListener (the activity).
 */
public class MenuListFragment extends Fragment {
	private static final String SLIDER = "slider";
	private LinearLayout list;

	/**
	 * One row's data; levelName may join several level keys with '|'.
	 */
	public static class MenuItem {
		public String levelName;
		/** The level's id; the free stages have 11 and 12. */
		public int level;
		public boolean isTrivia;
		public boolean isMemotest;

		/** Not playable for want of a purchase: no level of the item is free or bought. */
		public boolean isLocked(Context context) {
			// One enabled part is enough: for a key "a|b" with only b enabled, the item is not
			// locked.
			for (String aLevel : levelName.split("\\|"))
				if (PurchasesManager.getInstance(context).isLevelHabilited(aLevel))
					return false;
			return true;
		}
	}

	/**
	 * The slider is kept in the arguments, so a recreated fragment gets it back.
	 */
	static MenuListFragment newInstance(MenuSliderFragment.Slider slider) {
		MenuListFragment fragment = new MenuListFragment();
		Bundle args = new Bundle();
		args.putSerializable(SLIDER, slider);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new LinearLayout(getActivity());
		list.setOrientation(LinearLayout.VERTICAL);
		refresh();
		return list;
	}

	/** Rebuilds the items with the current texts and lock marks. */
	void refresh() {
		// Null until onCreateView has run, so an early call does nothing.
		if (list == null)
			return;
		list.removeAllViews();
		MenuSliderFragment.Slider slider = (MenuSliderFragment.Slider) getArguments().getSerializable(SLIDER);
		for (int i = 0; i < slider.levels.length; i++) {
			final MenuItem item = new MenuItem();
			item.levelName = slider.levels[i];
			// A free stage takes 11 plus its index in freeStages, so the second free stage gets
			// 12. Any other item takes firstId plus its position; with firstId 3, position 2 gives
			// 5.
			int freeStage = PurchasesManager.freeStages.indexOf(item.levelName);
			item.level = freeStage >= 0 ? 11 + freeStage : slider.firstId + i;
			item.isTrivia = slider == MenuSliderFragment.Slider.TRIVIA;
			item.isMemotest = slider == MenuSliderFragment.Slider.MEMOTEST;

			TextView view = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.menu_item, list, false);
			view.setText(label(item));
			// The lock test reruns on every refresh, so after a purchase, a refresh shows the new
			// colour.
			view.setBackgroundResource(item.isLocked(getActivity()) ? R.color.menu_item_locked : R.color.menu_item);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					select(item, v);
				}
			});
			list.addView(view);
		}
	}

	private CharSequence label(MenuItem item) {
		LanguageManager lm = LanguageManager.getInstance(getActivity());
		String names;
		// The all-levels key has a name of its own instead of joined parts.
		if (item.levelName.equals(MainActivity.LEVEL_TRIVIA_ALL)) {
			names = lm.getLocalizedResource(R.string.menu_all).toString();
		} else {
			StringBuilder joined = new StringBuilder();
			// Each part is looked up as a string resource by name; two parts read "A + B".
			for (String level : item.levelName.split("\\|"))
				joined.append(joined.length() == 0 ? "" : " + ")
						.append(lm.getLocalizedResource(getResources().getIdentifier(level, "string", getActivity().getPackageName())));
			names = joined.toString();
		}
		if (item.isTrivia)
			return lm.getLocalizedResource(R.string.menu_trivia) + ": " + names;
		if (item.isMemotest)
			return lm.getLocalizedResource(R.string.menu_memotest) + ": " + names;
		return names;
	}

	private void select(MenuItem item, View view) {
		((MenuSliderFragment) getParentFragment()).setCurrentLevelItem(view);
		OnMenuItemSelectionListener listener = (OnMenuItemSelectionListener) getActivity();
		// Order matters: the purchase lock is checked before the free-stage lock, so an item with
		// no enabled part always goes to onPremiumLockedItemSelected.
		if (item.isLocked(getActivity()))
			listener.onPremiumLockedItemSelected(item);
		else if (PurchasesManager.freeStages.contains(item.levelName) && !PurchasesManager.getInstance(getActivity()).isLevelUnlocked(item.level))
			listener.onLockedItemSelected();
		else if (item.isTrivia)
			listener.onZooItemSelected(item);
		else if (item.isMemotest)
			listener.onMemotestItemSelected(item);
		else
			listener.onMuseumItemSelected(item);
	}
}
