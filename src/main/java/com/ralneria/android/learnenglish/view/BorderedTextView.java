package com.ralneria.android.learnenglish.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Text with a dark border around its letters, readable on any background.
 */
public class BorderedTextView extends TextView {

	public BorderedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setShadowLayer(4, 0, 0, Color.rgb(40, 40, 40));
	}

	/** The text size in pixels. */
	public void setSize(int size) {
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
