package com.ralneria.android.learnenglish.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Text drawn with a dark outline under its fill, readable on any background.
 */
public class BorderedTextView extends TextView {

	public BorderedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The text size in pixels. */
	public void setSize(int size) {
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int textColor = getCurrentTextColor();
		Paint paint = getPaint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(getTextSize() / 8);
		setTextColor(Color.rgb(40, 40, 40));
		super.onDraw(canvas);
		paint.setStyle(Paint.Style.FILL);
		setTextColor(textColor);
		super.onDraw(canvas);
	}
}
