package com.ralneria.android.learnenglish.fragment;

import com.ralneria.android.learnenglish.activity.main.MainActivity;

/**
 * The progress of what a newly bought level (argument levelToShow) needs of the current language.
 * Done, it just closes.
 */
public class DownloadingProgress extends LanguageDownloadingProgress {

	@Override
	protected void onDownloaded(MainActivity activity) {
	}
}
