/*
 * Builds the main menu as a pager with one MenuListFragment per Slider constant, in declaration
 * order, plus three buttons that hand their taps to the host activity. That activity must be a
 * MainActivity that also implements OnMenuItemSelectionListener, or the casts in the listeners
 * fail. Button texts come from LanguageManager, and reloadResources and newPurchasedItem push
 * changes to whatever pages the child fragment manager holds. currentLevelItem is stored through
 * setCurrentLevelItem and read by getCurrentLevelPosition and removeHighlight.
 * showIncentivePopupIfShould reads the JSON that NotificationService keeps.
 */
package com.ralneria.android.learnenglish.fragment.mainmenu;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ralneria.android.learnenglish.R;
import com.ralneria.android.learnenglish.activity.main.MainActivity;
import com.ralneria.android.learnenglish.fragment.NewAdultGatePopupFragment;
import com.ralneria.android.learnenglish.services.notifs.NotificationService;
import com.ralneria.android.learnenglish.util.BackgroundSoundPlayer;
import com.ralneria.android.learnenglish.util.LanguageManager;
import com.ralneria.android.learnenglish.view.CustomViewPager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main menu: a pager of MenuListFragment pages, and the buttons to the shop, the parents' area
 * and out of the app.
 */
public class MenuSliderFragment extends Fragment {
	/**
	 * TRIVIA and MEMOTEST both receive this same array object, so both pages list the same levels,
	 * and a change made through one page's levels shows in the other.
	 */
	private static final String[] GAMES = {MainActivity.LEVEL_TRIVIA_ALL, MainActivity.LEVEL_BODY_KITCHEN,
			MainActivity.LEVEL_ANIMALS_FOOD, MainActivity.LEVEL_CITY_PROFESSIONS, MainActivity.LEVEL_PARK_HOUSE};

	/** The menu's pages, each with its levels and the id of its first paid item. */
	public enum Slider {
		/**
		 * A page's pager position is its ordinal, so reordering these constants reorders the pages
		 * and changes where changeSlider goes.
		 */
		STARTER_0(1, MainActivity.LEVEL_COLORS, MainActivity.LEVEL_NUMBERS, MainActivity.LEVEL_ANIMALS, MainActivity.LEVEL_FOOD, MainActivity.LEVEL_BODY),
		STARTER_1(6, MainActivity.LEVEL_KITCHEN, MainActivity.LEVEL_HOUSE, MainActivity.LEVEL_PARK, MainActivity.LEVEL_CITY, MainActivity.LEVEL_PROFESSIONS),
		TRIVIA(20, GAMES),
		MEMOTEST(30, GAMES);

		final int firstId;
		final String[] levels;

		/**
		 * When an array such as GAMES is passed to a varargs parameter, Java uses that array
		 * itself rather than a copy.
		 */
		Slider(int firstId, String... levels) {
			this.firstId = firstId;
			this.levels = levels;
		}
	}

	private CustomViewPager pager;
	private TextView shop, parents, back;
	private View currentLevelItem;
	private boolean incentiveShown;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.menu_slider, container, false);
		pager = (CustomViewPager) view.findViewById(R.id.menu_pager);
		// The pager keeps the fragments it creates, so refreshPages can find them in the child
		// fragment manager. Only the visible page is resumed; the others stay started.
		pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
			@Override
			public Fragment getItem(int position) {
				return MenuListFragment.newInstance(Slider.values()[position]);
			}

			@Override
			public int getCount() {
				return Slider.values().length;
			}
		});
		shop = (TextView) view.findViewById(R.id.menu_shop);
		shop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((OnMenuItemSelectionListener) getActivity()).onShopOpen(false);
			}
		});
		parents = (TextView) view.findViewById(R.id.menu_parents);
		parents.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).addPopupFragment(new NewAdultGatePopupFragment());
			}
		});
		back = (TextView) view.findViewById(R.id.menu_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((OnMenuItemSelectionListener) getActivity()).onUserBack();
			}
		});
		// Runs after the three TextViews are assigned; setButtonTexts does nothing while shop is
		// still null.
		setButtonTexts();
		return view;
	}

	/** Shown after the splash: the texts follow the language chosen meanwhile, the music starts, and the activity goes on. */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Being hidden needs no work; everything below happens only when the menu comes back into
		// view.
		if (hidden)
			return;
		reloadResources();
		BackgroundSoundPlayer player = BackgroundSoundPlayer.getInstance(getActivity());
		// playBackgroundSound releases and recreates the player, so this check keeps music that is
		// already running from starting over on each return to the menu.
		if (!player.isMuted() && !player.isPlaying())
			player.playBackgroundSound(R.raw.menu_music);
		((OnMenuItemSelectionListener) getActivity()).onAnimationEnd();
	}

	/**
	 * Does nothing before onCreateView, because the pager does not exist yet.
	 */
	public void changeSlider(Slider slider) {
		if (pager != null)
			pager.setCurrentItem(slider.ordinal());
	}

	void setCurrentLevelItem(View item) {
		currentLevelItem = item;
	}

	public View getCurrentLevelItem() {
		return currentLevelItem;
	}

	/** Where the last tapped item is, from the top left of the menu's centre. */
	public Point getCurrentLevelPosition() {
		// The item must be set and attached. Example: item at window (300, 500) and centre layout
		// at (100, 200) gives Point(200, 300).
		int[] item = new int[2], center = new int[2];
		currentLevelItem.getLocationInWindow(item);
		getActivity().findViewById(R.id.layout_main_menu_center).getLocationInWindow(center);
		return new Point(item[0] - center[0], item[1] - center[1]);
	}

	/**
	 * The item is not recorded; removeHighlight restores the alpha of currentLevelItem only.
	 */
	public void highlightItem(View item) {
		item.setAlpha(0.5f);
	}

	public void removeHighlight() {
		if (currentLevelItem != null)
			currentLevelItem.setAlpha(1f);
	}

	/** Reads the texts again, in the language now chosen. */
	public void reloadResources() {
		setButtonTexts();
		refreshPages();
	}

	/** Lock marks follow what is bought now. */
	public void newPurchasedItem() {
		refreshPages();
	}

	private void setButtonTexts() {
		if (shop == null)
			return;
		LanguageManager lm = LanguageManager.getInstance(getActivity());
		shop.setText(lm.getLocalizedResource(R.string.menu_premium));
		parents.setText(lm.getLocalizedResource(R.string.menu_for_parents));
		back.setText(lm.getLocalizedResource(R.string.menu_back));
	}

	private void refreshPages() {
		// getChildFragmentManager throws while the fragment is not attached to an activity, so a
		// detached menu skips the refresh.
		if (!isAdded())
			return;
		// Only pages that currently exist are refreshed; pages the adapter creates later are built
		// from the current state.
		for (Fragment page : getChildFragmentManager().getFragments())
			if (page instanceof MenuListFragment)
				((MenuListFragment) page).refresh();
	}

	/**
	 * Opens the first popup of the server's list, once: an upsell (isOtherAppIncentive 0) or
	 * another app's (1).
	 */
	public void showIncentivePopupIfShould() {
		// The flag lives on this instance only and is not saved, so a new MenuSliderFragment can
		// show the popup again.
		if (incentiveShown)
			return;
		try {
			// The default "{}" has no popupsToShow, and an empty array has no index 0. Both throw
			// JSONException before the flag is set, so a later call tries again.
			JSONObject popup = new JSONObject(NotificationService.getInstance().getJSONLocal())
					.getJSONArray("popupsToShow").getJSONObject(0);
			// Set before uid and isOtherAppIncentive are read, so a popup missing either field is
			// still counted as shown and is not retried.
			incentiveShown = true;
			if (popup.getInt("isOtherAppIncentive") == 0)
				((MainActivity) getActivity()).openBuyIncentivePopup(popup.getString("uid"));
			else
				((MainActivity) getActivity()).openIncentivePopup(popup.getString("uid"));
		} catch (JSONException e) {
			// No popup from the server yet.
		}
	}
}
