package com.ralneria.android.learnenglish.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralneria.android.learnenglish.R;
import com.ralneria.android.learnenglish.activity.main.MainActivity;
import com.ralneria.android.learnenglish.util.LanguageManager;

/**
 * The lesson shown once: the first-run lesson on a new install, the update lesson when appVersion
 * names an earlier install. Its end goes to the menu's first slide.
 */
public class StartupTutorialFragment extends PopupFragment {

	@Override
	protected void setView(LayoutInflater inflater, FrameLayout base) {
		String appVersion = getArguments() == null ? "" : getArguments().getString("appVersion", "");
		String lesson = appVersion.isEmpty() ? "" : "Update";
		LanguageManager lm = LanguageManager.getInstance(getActivity());
		lm.initializeTutorialTraductions();
		LinearLayout column = column(base);
		text(column, lm.getTutorialLocalizedString(lesson, "title"));
		text(column, lm.getTutorialLocalizedString(lesson, "text"));
		button(column, lm.getLocalizedResource(R.string.ok), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity activity = (MainActivity) getActivity();
				closePopup();
				activity.goToFirstSlide();
			}
		});
	}
}
