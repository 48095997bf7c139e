/*
 * Language picker popup listing the languages from LanguageAdapter. A tap closes it and passes the
 * code to LanguageManager.saveLanguage. When that returns true, the activity shows the download
 * progress and receives the hideSplash argument. Otherwise the language is set directly and the
 * activity continues with onLanguageSelected.
 */
package com.ralneria.android.learnenglish.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralneria.android.learnenglish.R;
import com.ralneria.android.learnenglish.activity.main.MainActivity;
import com.ralneria.android.learnenglish.util.LanguageAdapter;
import com.ralneria.android.learnenglish.util.LanguageManager;

/**
 * The language picker. A language that needs its pack shows the download's progress; any other is
 * set at once.
 */
public class SelectLanguageFragment extends PopupFragment {

	@Override
	protected void setView(LayoutInflater inflater, FrameLayout base) {
		// Missing arguments mean false.
		final boolean hideSplash = getArguments() != null && getArguments().getBoolean("hideSplash");
		LinearLayout column = column(base);
		text(column, LanguageManager.getInstance(getActivity()).getLocalizedResource(R.string.language_title));
		ListView list = new ListView(getActivity());
		list.setAdapter(new LanguageAdapter(getActivity()));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String code = ((LanguageManager.Language) parent.getItemAtPosition(position)).code;
				MainActivity activity = (MainActivity) getActivity();
				LanguageManager languageManager = LanguageManager.getInstance(activity);
				closePopup();
				// A true result sends the choice down the download path, and setLanguage is not
				// called here.
				if (languageManager.saveLanguage(code)) {
					activity.showDownloadingLanguage(hideSplash);
				} else {
					languageManager.setLanguage(code);
					activity.onLanguageSelected();
				}
			}
		});
		// Gives the list a fixed height from language_list_height, so it scrolls inside the
		// column.
		column.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelSize(R.dimen.language_list_height)));
	}
}
