package com.ralneria.android.learnenglish.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The menus' bold text. setFontLanguage("default") turns it to the plain font, for text in a
 * language of its own, such as an accent's name.
 */
public class CloudyTextView extends TextView {

	public CloudyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(Typeface.DEFAULT_BOLD);
	}

	public void setFontLanguage(String language) {
		setTypeface("default".equals(language) ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
	}
}
