/*
 * Popup saying a newer version exists. Its update button closes the popup and opens the
 * app_store_page link with ACTION_VIEW; the close control dismisses it without going to the store.
 */
package com.ralneria.android.learnenglish.fragment;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralneria.android.learnenglish.R;
import com.ralneria.android.learnenglish.util.LanguageManager;

/**
 * Says that a newer version exists; its button opens the app's store page.
 */
public class NewVersionPopupFragment extends PopupFragment {

	@Override
	protected void setView(LayoutInflater inflater, FrameLayout base) {
		LanguageManager lm = LanguageManager.getInstance(getActivity());
		LinearLayout column = column(base);
		text(column, lm.getLocalizedResource(R.string.new_version));
		button(column, lm.getLocalizedResource(R.string.new_version_update), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closePopup();
				// popBackStack is asynchronous, so the fragment is still attached when
				// startActivity and getString run.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_store_page))));
			}
		});
	}
}
