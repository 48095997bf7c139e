/*
 * Memory game. onCreateView picks up to PAIRS items of the level named in the LEVEL_NAME argument
 * and adds each item twice to faces. It shuffles faces and lays out one card per face in rows of
 * COLUMNS. cards and faces are parallel lists, so a card's item is found by its index. turn drives
 * play: turned holds the first face-up card, waiting blocks taps while a mismatch is on show, and
 * matched counts pairs until finishGame runs.
 */
package com.ralneria.android.learnenglish.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.ralneria.android.learnenglish.R;
import com.ralneria.android.learnenglish.activity.main.MainActivity;
import com.ralneria.android.learnenglish.util.LevelManager;
import com.ralneria.android.learnenglish.util.PurchasesManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Memory cards: two face-down cards for each of a few items of the levels in levelName. A turned
 * card says its word; two turned cards of one item stay up, others turn back. Done when all match.
 */
public class MemotestFragment extends Fragment {
	/**
	 * At most 12 cards; fewer when the level has under 6 items.
	 */
	private static final int PAIRS = 6;
	private static final int COLUMNS = 4;
	private static final long TURN_BACK_DELAY = 800;
	/**
	 * Same order as faces: cards.get(i) shows faces.get(i).
	 */
	private final List<ImageView> cards = new ArrayList<>();
	private final List<LevelManager.Item> faces = new ArrayList<>();
	private ImageView turned;
	private boolean waiting;
	private int matched;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.game_memotest, container, false);
		LinearLayout board = (LinearLayout) view.findViewById(R.id.memotest_board);
		List<LevelManager.Item> items = LevelManager.getInstance(getActivity()).getItems(getArguments().getString(MainActivity.LEVEL_NAME));
		// Shuffles the returned list in place, so a different subset of items is picked each game.
		Collections.shuffle(items);
		for (LevelManager.Item item : items.subList(0, Math.min(PAIRS, items.size()))) {
			faces.add(item);
			faces.add(item);
		}
		Collections.shuffle(faces);

		LinearLayout row = null;
		for (int i = 0; i < faces.size(); i++) {
			// A new row starts every COLUMNS cards: 12 cards give 3 rows of 4, and 10 cards give
			// rows of 4, 4 and 2.
			if (i % COLUMNS == 0) {
				row = new LinearLayout(getActivity());
				row.setGravity(Gravity.CENTER_HORIZONTAL);
				board.addView(row);
			}
			final ImageView card = (ImageView) inflater.inflate(R.layout.memotest_card, row, false);
			card.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					turn(card);
				}
			});
			cards.add(card);
			row.addView(card);
		}
		return view;
	}

	private LevelManager.Item face(ImageView card) {
		return faces.get(cards.indexOf(card));
	}

	private void turn(final ImageView card) {
		// Ignores taps while a mismatch is still showing, on the card already face up, and on
		// matched cards, which are disabled.
		if (waiting || card == turned || !card.isEnabled())
			return;
		LevelManager levelManager = LevelManager.getInstance(getActivity());
		card.setImageBitmap(levelManager.getImage(face(card)));
		card.setContentDescription(face(card).word);
		levelManager.playWord(face(card));
		if (turned == null) {
			turned = card;
			return;
		}
		final ImageView first = turned;
		turned = null;
		// Compares by reference: the two copies of an item in faces are one object. Two different
		// items never match, even with equal words.
		if (face(first) == face(card)) {
			first.setEnabled(false);
			card.setEnabled(false);
			matched++;
			// All pairs are found when matches times two equals the card count, e.g. 6 matches for
			// 12 cards.
			if (matched * 2 == faces.size())
				finishGame();
			return;
		}
		// Blocks turn until the runnable below clears both cards, TURN_BACK_DELAY ms later.
		waiting = true;
		card.postDelayed(new Runnable() {
			@Override
			public void run() {
				first.setImageDrawable(null);
				card.setImageDrawable(null);
				first.setContentDescription(null);
				card.setContentDescription(null);
				waiting = false;
			}
		}, TURN_BACK_DELAY);
	}

	/** Unlocks the next free stage, leaves the game and lets the menu offer more. */
	private void finishGame() {
		// Reports the finished level first. popBackStackImmediate then removes the game
		// synchronously, before the incentive popup is added.
		PurchasesManager.getInstance(getActivity()).onGameFinished(getArguments().getString(MainActivity.LEVEL_NAME));
		MainActivity activity = (MainActivity) getActivity();
		activity.getSupportFragmentManager().popBackStackImmediate();
		activity.openIncentiveBuyPopup();
	}
}
