/*
 * Darkens the button image with a translucent black filter while it is pressed, and clears it on
 * release.
 */
package com.ralneria.android.learnenglish.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button that darkens while it is pressed.
 */
public class TouchHighlightImageButton extends ImageButton {

	public TouchHighlightImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Alpha 100 of 255 dims the image by about two fifths.
		if (isPressed())
			setColorFilter(Color.argb(100, 0, 0, 0));
		else
			clearColorFilter();
	}
}
