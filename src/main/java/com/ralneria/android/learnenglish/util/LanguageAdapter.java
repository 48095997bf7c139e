/*
 * Adapts the languages from LanguageManager to rows built from the platform's single-TextView
 * layout and restyles each row with the language's name, dark text and its flag on the left.
 * Drop-down rows use the same view as the closed spinner.
 */
package com.ralneria.android.learnenglish.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralneria.android.learnenglish.R;

/**
 * The languages of LanguageManager.getLanguageList(), each shown as its flag and its name.
 */
public class LanguageAdapter extends ArrayAdapter<LanguageManager.Language> {

	public LanguageAdapter(Context context) {
		super(context, android.R.layout.simple_list_item_1, LanguageManager.getInstance(context).getLanguageList());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The platform layout is a bare TextView whose text the superclass sets from toString();
		// it is replaced below.
		TextView view = (TextView) super.getView(position, convertView, parent);
		LanguageManager.Language language = getItem(position);
		view.setText(language.name);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setTextColor(getContext().getResources().getColor(R.color.text_dark));
		view.setCompoundDrawablesWithIntrinsicBounds(language.flagResource, 0, 0, 0);
		// The value is in raw pixels, not dp, so the gap looks smaller on denser screens.
		view.setCompoundDrawablePadding(16);
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// The drop-down list reuses getView, so its rows look the same as the selected item.
		return getView(position, convertView, parent);
	}
}
