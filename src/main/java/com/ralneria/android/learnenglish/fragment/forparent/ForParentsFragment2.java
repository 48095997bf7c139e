/*
 * Second page of the parents' slider, built as a popup with the animal header hidden. It holds a
 * title, a button that has MainActivity refresh purchases, one that opens the accent switch, and a
 * page indicator. The indicator is bound to the slider's CustomViewPager only if setPager ran
 * before the view was built; a later call does not reach an indicator already made.
 */
package com.ralneria.android.learnenglish.fragment.forparent;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import au.com.papercloud.pager.SimpleViewPagerIndicator;

import com.ralneria.android.learnenglish.R;
import com.ralneria.android.learnenglish.activity.main.MainActivity;
import com.ralneria.android.learnenglish.fragment.PopupFragment;
import com.ralneria.android.learnenglish.util.LanguageManager;
import com.ralneria.android.learnenglish.view.CustomViewPager;

/**
 * Second page of the parents slider: restore purchases and change the accent.
 */
public class ForParentsFragment2 extends PopupFragment {
	private CustomViewPager pager;

	@Override
	protected void setView(LayoutInflater inflater, FrameLayout base) {
		// animalHeader is set in PopupFragment.onCreateView before setView runs, so it is usable
		// here.
		animalHeader.setVisibility(View.GONE);
		LanguageManager lm = LanguageManager.getInstance(getActivity());
		LinearLayout column = column(base);
		text(column, lm.getLocalizedResource(R.string.menu_for_parents).toString().toUpperCase());
		button(column, lm.getLocalizedResource(R.string.restore_purchases), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).refreshPurchases();
			}
		});
		button(column, lm.getLocalizedResource(R.string.select_accent), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).onSwitchAccentOpen();
			}
		});
		SimpleViewPagerIndicator indicator = new SimpleViewPagerIndicator(getActivity(), null);
		indicator.setBackgroundResource(R.color.menu_item_locked);
		column.addView(indicator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelSize(R.dimen.pager_indicator_height)));
		// Without a pager the indicator is added unbound.
		if (pager != null)
			indicator.setViewPager(pager);
	}

	/**
	 * Takes effect only if called before this page's view is created.
	 */
	public void setPager(CustomViewPager pager) {
		this.pager = pager;
	}
}
