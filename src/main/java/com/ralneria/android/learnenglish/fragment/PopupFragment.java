package com.ralneria.android.learnenglish.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralneria.android.learnenglish.R;

/**
 * A popup over the whole screen: a frame with the animal header and a close control, whose content
 * each subclass puts into base in setView.
 */
public abstract class PopupFragment extends Fragment {
	protected ImageView animalHeader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.popup_fragment, container, false);
		animalHeader = (ImageView) root.findViewById(R.id.popup_header);
		root.findViewById(R.id.popup_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closePopup();
			}
		});
		setView(inflater, (FrameLayout) root.findViewById(R.id.popup_base));
		return root;
	}

	protected abstract void setView(LayoutInflater inflater, FrameLayout base);

	/** Pops the activity's back stack, where every popup is added. */
	public void closePopup() {
		if (getActivity() != null)
			getActivity().getSupportFragmentManager().popBackStack();
	}

	/** A centred column in base for a popup's texts and buttons. */
	protected LinearLayout column(FrameLayout base) {
		LinearLayout column = new LinearLayout(getActivity());
		column.setOrientation(LinearLayout.VERTICAL);
		column.setGravity(Gravity.CENTER_HORIZONTAL);
		base.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return column;
	}

	protected TextView text(ViewGroup parent, CharSequence text) {
		TextView view = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.popup_text, parent, false);
		view.setText(text);
		parent.addView(view);
		return view;
	}

	protected Button button(ViewGroup parent, CharSequence text, View.OnClickListener listener) {
		Button view = (Button) LayoutInflater.from(getActivity()).inflate(R.layout.popup_button, parent, false);
		view.setText(text);
		view.setOnClickListener(listener);
		parent.addView(view);
		return view;
	}
}
