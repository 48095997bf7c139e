/*
 * Popup that follows a language pack download. It registers itself with DownloadLanguageService
 * while its view exists and moves a horizontal bar on progress reports. On success it closes and
 * calls onDownloaded, which subclasses may override. A failure only changes the status text,
 * leaving cancel as the way out. If the current language is already complete when the view is
 * built, success is posted at once.
 */
package com.ralneria.android.learnenglish.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralneria.android.learnenglish.R;
import com.ralneria.android.learnenglish.activity.main.MainActivity;
import com.ralneria.android.learnenglish.services.DownloadLanguageService;
import com.ralneria.android.learnenglish.util.LanguageManager;

/**
 * The progress of the language pack download. Done, it hands on to the menu; cancel goes back to
 * the last native language.
 */
public class LanguageDownloadingProgress extends PopupFragment implements DownloadLanguageService.DownloadListener {
	private ProgressBar bar;
	private TextView status;

	@Override
	protected void setView(LayoutInflater inflater, FrameLayout base) {
		final LanguageManager lm = LanguageManager.getInstance(getActivity());
		LinearLayout column = column(base);
		status = text(column, lm.getLocalizedResource(R.string.download_progress));
		bar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
		column.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		button(column, lm.getLocalizedResource(R.string.cancel), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity activity = (MainActivity) getActivity();
				lm.onCancelDownload();
				closePopup();
				activity.onLanguageSelected();
			}
		});
		// Registered before the completeness check, so reports from a download already under way
		// reach this popup; cleared in onDestroyView.
		DownloadLanguageService.setListener(this);
		if (lm.isLanguageFullyDownloaded(lm.getCurrentLanguage()))
			status.post(new Runnable() {
				@Override
				public void run() {
					onDownloadFinished(true);
				}
			});
	}

	@Override
	public void onDownloadProgress(int percent) {
		bar.setProgress(percent);
	}

	@Override
	public void onDownloadFinished(boolean success) {
		// A report can arrive after the popup has left its activity; then there is nothing to
		// update or close.
		if (!isAdded())
			return;
		if (!success) {
			status.setText(LanguageManager.getInstance(getActivity()).getLocalizedResource(R.string.download_failed));
			return;
		}
		bar.setProgress(100);
		// Taken before closePopup so onDownloaded still receives the activity.
		MainActivity activity = (MainActivity) getActivity();
		closePopup();
		onDownloaded(activity);
	}

	/** The pack is there: the menu follows, in the new language. */
	protected void onDownloaded(MainActivity activity) {
		activity.onConfigurationChanged();
		activity.onLanguageSelected();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so the service no longer calls back into this destroyed popup.
		DownloadLanguageService.setListener(null);
	}
}
