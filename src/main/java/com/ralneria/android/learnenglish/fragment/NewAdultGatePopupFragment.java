/*
 * Adult gate popup. setView draws DIGITS random digits, shows them as localized number words and
 * keeps their digit string as the expected answer. OK always closes the popup; only an exact match
 * after trimming calls onPassed. onPassed picks the follow-up from the arguments in order.
 * levelToShow leads to a purchase through the activity's PurchasesListener. A true buyAnimalWorld
 * opens the developer page. Otherwise the parents' slider opens.
 */
package com.ralneria.android.learnenglish.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.ralneria.android.learnenglish.R;
import com.ralneria.android.learnenglish.fragment.forparent.ForParentSliderFragment;
import com.ralneria.android.learnenglish.util.LanguageManager;

import java.util.Random;

/**
 * The adult gate: three digits spelled out in words are to be written as digits. A wrong answer
 * closes it. Passed, it buys levelToShow, opens the developer's other app (buyAnimalWorld) or,
 * with no argument, the parents' area.
 */
public class NewAdultGatePopupFragment extends PopupFragment {
	/**
	 * One generator shared by every gate.
	 */
	private static final Random random = new Random();
	private static final int DIGITS = 3;

	public interface PurchasesListener {
		void onNewPuchase(String levelName);
	}

	@Override
	protected void setView(LayoutInflater inflater, FrameLayout base) {
		LanguageManager lm = LanguageManager.getInstance(getActivity());
		lm.initializeNumberTranslation();
		StringBuilder answer = new StringBuilder(), words = new StringBuilder();
		for (int i = 0; i < DIGITS; i++) {
			// nextInt(10) gives 0 to 9, so the answer may start with 0. For example, digits 0, 4,
			// 7 expect "047", shown as three words joined by " - ".
			int digit = random.nextInt(10);
			answer.append(digit);
			words.append(i == 0 ? "" : " - ").append(lm.getNumberTranslationLocalizedString("numbers", String.valueOf(digit)));
		}
		final String expected = answer.toString();

		LinearLayout column = column(base);
		text(column, lm.getLocalizedResource(R.string.adult_gate_question));
		text(column, words.toString().toUpperCase());
		final EditText input = new EditText(getActivity());
		// Number keyboard; the comparison also trims stray spaces.
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		column.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		button(column, lm.getLocalizedResource(R.string.ok), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read before closePopup so onPassed still receives the activity.
				FragmentActivity activity = getActivity();
				closePopup();
				// A wrong or empty answer ends here, with the popup closed and nothing else done.
				if (expected.equals(input.getText().toString().trim()))
					onPassed(activity);
			}
		});
	}

	private void onPassed(FragmentActivity activity) {
		// Without arguments, both checks fail and the parents' area opens.
		Bundle args = getArguments() == null ? new Bundle() : getArguments();
		// levelToShow takes precedence over buyAnimalWorld when both are set. The activity must
		// implement PurchasesListener or the cast throws.
		if (args.containsKey("levelToShow")) {
			((PurchasesListener) activity).onNewPuchase(args.getString("levelToShow"));
		} else if (args.getBoolean("buyAnimalWorld")) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.developer_animal_world_page))));
		} else {
			ForParentSliderFragment forParents = new ForParentSliderFragment();
			// Added over layout_main_menu_base and onto the back stack, so back removes it.
			// commitAllowingStateLoss lets the commit go through even after the activity state is
			// saved.
			activity.getSupportFragmentManager().beginTransaction()
					.add(R.id.layout_main_menu_base, forParents).show(forParents)
					.addToBackStack(null).commitAllowingStateLoss();
		}
	}
}
