package com.ralneria.android.learnenglish.activity.main;

/**
 * A screen that handles back itself: true when it did, so MainActivity does nothing more.
 */
public interface OnBackPressedListener {
	boolean onBackPressed();
}
