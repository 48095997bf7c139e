/*
 * Runs a picture quiz over the items of the level in the arguments, which also give the background
 * drawable id in zooBackground. questions is a shuffled copy of the items, and each ask takes the
 * next one, shows and speaks its word, and lays out up to CHOICES pictures. A wrong tap shows that
 * picture's mark. The right tap calls ask again, so the game moves on only through correct
 * answers, and finishGame runs once questions is empty.
 */
package com.ralneria.android.learnenglish.fragment.zoo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralneria.android.learnenglish.R;
import com.ralneria.android.learnenglish.activity.main.MainActivity;
import com.ralneria.android.learnenglish.util.LevelManager;
import com.ralneria.android.learnenglish.util.PurchasesManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Trivia over the items of every level in levelName: a word is said and shown, and the right one of
 * a few pictures is to be picked. A wrong pick is marked; the right one moves on. The round ends
 * when every item was asked.
 */
public class ZooFragment extends Fragment {
	/**
	 * The largest number of pictures per question; fewer appear when the level has too few items
	 * with other words.
	 */
	private static final int CHOICES = 3;
	private final List<LevelManager.Item> questions = new ArrayList<>();
	private List<LevelManager.Item> items;
	private TextView word;
	private LinearLayout choices;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.game_zoo, container, false);
		view.setBackgroundResource(getArguments().getInt("zooBackground"));
		word = (TextView) view.findViewById(R.id.zoo_word);
		choices = (LinearLayout) view.findViewById(R.id.zoo_choices);
		items = LevelManager.getInstance(getActivity()).getItems(getArguments().getString(MainActivity.LEVEL_NAME));
		questions.addAll(items);
		Collections.shuffle(questions);
		ask();
		return view;
	}

	private void ask() {
		// Reached after the last question, or at the very first ask when the level has no items.
		if (questions.isEmpty()) {
			finishGame();
			return;
		}
		// Taking from the front of the shuffled list gives a random order with no item asked
		// twice.
		final LevelManager.Item asked = questions.remove(0);
		LevelManager levelManager = LevelManager.getInstance(getActivity());
		word.setText(asked.word.toUpperCase());
		levelManager.playWord(asked);

		List<LevelManager.Item> offered = new ArrayList<>();
		offered.add(asked);
		// The distractors are drawn again from a fresh shuffle for every question, so the wrong
		// pictures change each time.
		List<LevelManager.Item> others = new ArrayList<>(items);
		Collections.shuffle(others);
		// Items are compared by word, so another item with the same word, for example from a
		// second level in a "|" list, is never offered as a wrong answer. With only 2 items there
		// are 2 pictures.
		for (LevelManager.Item other : others)
			if (offered.size() < CHOICES && !other.word.equals(asked.word))
				offered.add(other);
		// Without this shuffle the right picture would always come first.
		Collections.shuffle(offered);

		// Clears the previous question's pictures and their wrong marks.
		choices.removeAllViews();
		for (final LevelManager.Item item : offered) {
			final View choice = LayoutInflater.from(getActivity()).inflate(R.layout.zoo_choice, choices, false);
			ImageView picture = (ImageView) choice.findViewById(R.id.zoo_picture);
			picture.setImageBitmap(levelManager.getImage(item));
			picture.setContentDescription(item.word);
			choice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Compares references, so only the exact asked object counts as right, even if
					// another item has the same word.
					if (item == asked)
						ask();
					else
						choice.findViewById(R.id.zoo_wrong_mark).setVisibility(View.VISIBLE);
				}
			});
			choices.addView(choice);
		}
	}

	/** Unlocks the next free stage, leaves the game and lets the menu offer more. */
	private void finishGame() {
		// Uses this fragment's arguments, so it must run before the fragment is popped.
		PurchasesManager.getInstance(getActivity()).onGameFinished(getArguments().getString(MainActivity.LEVEL_NAME));
		// The activity is kept in a local variable before the pop, because after
		// popBackStackImmediate this fragment may be detached and getActivity() may return null.
		MainActivity activity = (MainActivity) getActivity();
		activity.getSupportFragmentManager().popBackStackImmediate();
		activity.openIncentiveBuyPopup();
	}
}
