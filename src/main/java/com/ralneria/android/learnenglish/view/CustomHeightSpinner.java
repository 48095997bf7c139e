/*
 * A dropdown Spinner whose popup list height is set through reflection on Spinner's private popup
 * field.
 */
package com.ralneria.android.learnenglish.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ListPopupWindow;
import android.widget.Spinner;

import java.lang.reflect.Field;

/**
 * A dropdown Spinner whose list has a fixed height instead of filling the screen.
 */
public class CustomHeightSpinner extends Spinner {

	public CustomHeightSpinner(Context context, AttributeSet attrs) {
		// Dropdown mode makes that popup a ListPopupWindow, which the cast in setDropdownHeight
		// relies on.
		super(context, attrs, android.R.attr.spinnerStyle, MODE_DROPDOWN);
	}

	public void setDropdownHeight(int height) {
		try {
			Field popup = Spinner.class.getDeclaredField("mPopup");
			popup.setAccessible(true);
			((ListPopupWindow) popup.get(this)).setHeight(height);
		} catch (Exception e) {
			// A missing field or another popup type only logs.
			Log.w("CustomHeightSpinner", "The dropdown keeps its height: " + e);
		}
	}
}
