/*
 * Accent picker popup with one flag-marked button for US English and one for GB English. A tap
 * writes the chosen LanguageManager code to the "CurrentLanguage" preferences under
 * CURRENT_ACCENT. It then closes the popup and reports the choice to MainActivity through
 * onAccentSelected.
 */
package com.ralneria.android.learnenglish.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralneria.android.learnenglish.R;
import com.ralneria.android.learnenglish.activity.main.MainActivity;
import com.ralneria.android.learnenglish.util.LanguageManager;

/**
 * Picks the English the games speak, US or GB, and stores it as "CurrentLanguage"/"current_accent".
 */
public class SelectAccentFragment extends PopupFragment {

	@Override
	protected void setView(LayoutInflater inflater, FrameLayout base) {
		LanguageManager lm = LanguageManager.getInstance(getActivity());
		LinearLayout column = column(base);
		text(column, lm.getLocalizedResource(R.string.select_accent));
		accentButton(column, lm.getLocalizedResource(R.string.english_us), R.drawable.flag_us, LanguageManager.LANGUAGE_EN);
		accentButton(column, lm.getLocalizedResource(R.string.english_uk), R.drawable.flag_gb, LanguageManager.LANGUAGE_GB);
	}

	private void accentButton(LinearLayout column, CharSequence name, int flag, final String accent) {
		Button button = button(column, name, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// commit writes synchronously, so the value is stored before onAccentSelected
				// runs.
				getActivity().getSharedPreferences("CurrentLanguage", Context.MODE_PRIVATE).edit()
						.putString(LanguageManager.CURRENT_ACCENT, accent).commit();
				MainActivity activity = (MainActivity) getActivity();
				closePopup();
				activity.onAccentSelected();
			}
		});
		// Puts the flag at the start of the button text, at its intrinsic size.
		button.setCompoundDrawablesWithIntrinsicBounds(flag, 0, 0, 0);
	}
}
