/*
 * Loads the items of the level named in the arguments through LevelManager and shows them one at a
 * time as a picture with an uppercase word. Previous and next step through the list and wrap
 * around at both ends. position is shared by show and the picture's tap handler, so a tap always
 * plays the item currently shown.
 */
package com.ralneria.android.learnenglish.fragment.museum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralneria.android.learnenglish.R;
import com.ralneria.android.learnenglish.activity.main.MainActivity;
import com.ralneria.android.learnenglish.util.LevelManager;

import java.util.List;

/**
 * Walks through a level's items, picture and English word. A tap on the picture says the word.
 */
public class MuseumFragment extends Fragment {
	private List<LevelManager.Item> items;
	private int position;
	private ImageView image;
	private TextView word;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.game_museum, container, false);
		LevelManager levelManager = LevelManager.getInstance(getActivity());
		// The arguments must carry MainActivity.LEVEL_NAME. The value can be a "|" list, which
		// LevelManager merges into one item list.
		String level = getArguments().getString(MainActivity.LEVEL_NAME);
		items = levelManager.getItems(level);
		((TextView) view.findViewById(R.id.museum_title)).setText(levelManager.getLevelName(level));
		image = (ImageView) view.findViewById(R.id.museum_image);
		word = (TextView) view.findViewById(R.id.museum_word);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LevelManager.getInstance(getActivity()).playWord(items.get(position));
			}
		});
		view.findViewById(R.id.museum_prev).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				show(position - 1);
			}
		});
		view.findViewById(R.id.museum_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				show(position + 1);
			}
		});
		// Shows the first item as soon as the view exists.
		show(0);
		return view;
	}

	/** Shows the item at a position, going round at either end. */
	private void show(int newPosition) {
		// With no items nothing is drawn and position stays 0.
		if (items.isEmpty())
			return;
		// Adding size first keeps the result non-negative for the one-step moves. Example with 5
		// items: -1 becomes (-1+5)%5 = 4, and 5 becomes 10%5 = 0.
		position = (newPosition + items.size()) % items.size();
		LevelManager.Item item = items.get(position);
		image.setImageBitmap(LevelManager.getInstance(getActivity()).getImage(item));
		// toUpperCase() uses the device's default locale.
		word.setText(item.word.toUpperCase());
	}
}
