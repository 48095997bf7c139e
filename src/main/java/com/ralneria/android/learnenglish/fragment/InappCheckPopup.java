package com.ralneria.android.learnenglish.fragment;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.ralneria.android.learnenglish.R;
import com.ralneria.android.learnenglish.util.LanguageManager;

/**
 * Shown while the store's inventory is queried; MainActivity pops it when the answer comes.
 */
public class InappCheckPopup extends PopupFragment {

	@Override
	protected void setView(LayoutInflater inflater, FrameLayout base) {
		text(column(base), LanguageManager.getInstance(getActivity()).getLocalizedResource(R.string.inapp_checking));
	}
}
