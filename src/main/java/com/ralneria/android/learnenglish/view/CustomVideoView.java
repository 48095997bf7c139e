package com.ralneria.android.learnenglish.view;

import android.content.Context;
import android.widget.VideoView;

/**
 * A VideoView that fills the space it is given, whatever the video's proportions.
 */
public class CustomVideoView extends VideoView {

	public CustomVideoView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
	}
}
