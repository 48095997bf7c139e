/*
 * Confirmation dialog for leaving the app, with its texts taken from LanguageManager. Only the
 * positive button acts, finishing the activity given to the constructor; the negative button has
 * no listener and just dismisses.
 */
package com.ralneria.android.learnenglish.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralneria.android.learnenglish.R;
import com.ralneria.android.learnenglish.util.LanguageManager;

/**
 * Asks whether to leave the app; yes finishes the activity.
 */
public class ExitApplicationDialog {
	private final Activity activity;

	public ExitApplicationDialog(Activity activity) {
		this.activity = activity;
	}

	public void show() {
		LanguageManager lm = LanguageManager.getInstance(activity);
		new AlertDialog.Builder(activity)
				.setMessage(lm.getLocalizedResource(R.string.exit_question))
				.setPositiveButton(lm.getLocalizedResource(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Finishes only the activity passed in.
						activity.finish();
					}
				})
				.setNegativeButton(lm.getLocalizedResource(R.string.no), null)
				.show();
	}
}
