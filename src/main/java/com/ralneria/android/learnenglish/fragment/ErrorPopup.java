/*
 * Error popup whose message depends on the "errorType" argument, an ErrorTypes value. Its single
 * OK button only closes it.
 */
package com.ralneria.android.learnenglish.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralneria.android.learnenglish.R;
import com.ralneria.android.learnenglish.util.LanguageManager;

/**
 * Tells that the store cannot be reached, or that a purchase failed.
 */
public class ErrorPopup extends PopupFragment {

	/**
	 * INAPP_UNAVAILABLE selects the store-unavailable text; any other value, INAPP included,
	 * selects the purchase-failed text.
	 */
	public enum ErrorTypes { INAPP_UNAVAILABLE, INAPP }

	@Override
	protected void setView(LayoutInflater inflater, FrameLayout base) {
		// Arguments must be set before the view is built, as there is no null check; a null type
		// falls to the purchase-failed text.
		ErrorTypes type = (ErrorTypes) getArguments().getSerializable("errorType");
		LanguageManager lm = LanguageManager.getInstance(getActivity());
		LinearLayout column = column(base);
		text(column, lm.getLocalizedResource(type == ErrorTypes.INAPP_UNAVAILABLE ? R.string.error_inapp_unavailable : R.string.error_inapp));
		button(column, lm.getLocalizedResource(R.string.ok), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closePopup();
			}
		});
	}
}
