/*
 * Drives the menu's games end to end on a launched activity: the museum pages, the sound player's
 * fade, queue and load failures, a trivia round, a memory board, and the locked numbers stage.
 * Each test starts from the menu reached in openTheMenu, taps or clicks views, then advances the
 * main looper with AppHost.run before it checks fragments, sounds or the stored purchase state.
 */
package com.ralneria.android.learnenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ralneria.android.learnenglish.activity.main.MainActivity;
import com.ralneria.android.learnenglish.fragment.MemotestFragment;
import com.ralneria.android.learnenglish.fragment.mainmenu.MenuSliderFragment;
import com.ralneria.android.learnenglish.fragment.museum.MuseumFragment;
import com.ralneria.android.learnenglish.fragment.zoo.ZooFragment;
import com.ralneria.android.learnenglish.util.PurchasesManager;
import com.ralneria.android.learnenglish.util.SoundPlayer;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GamesTest extends AppTestBase {
	private MainActivity activity;

	@Before
	public void openTheMenu() {
		// Must come before the launch; without the stored accent and tutorial flag, launchToMenu
		// would meet the accent picker, as on a first launch.
		accentChosenAndTutorialSeen();
		activity = launchToMenu();
	}

	@Test
	public void theMuseumShowsEachItemAndSaysItsWord() {
		AppHost.tap(activity, "Colors");
		Fragment museum = top(activity, MuseumFragment.class);
		assertNotNull(museum);
		assertNotNull(AppHost.find(activity, "RED"));
		museum.getView().findViewById(R.id.museum_image).performClick();
		AppHost.run(100);
		// Checked after the run so that any work the click posts to the main thread has taken
		// place.
		assertTrue("the word is said", SoundPlayer.getInstance(activity).isPlaying());
		AppHost.tap(activity, ">");
		assertNotNull(AppHost.find(activity, "BLUE"));
		// From BLUE, the first step back returns to RED and the second goes round to YELLOW, so
		// stepping back from the first item reaches the end of the list.
		AppHost.tap(activity, "<");
		AppHost.tap(activity, "<");
		assertNotNull("it goes round", AppHost.find(activity, "YELLOW"));

		activity.onBackPressed();
		AppHost.run(100);
		assertTrue(menuShown(activity));
	}

	@Test
	public void aWordSaidDuringAFadeKeepsItsFullVolume() throws Exception {
		SoundPlayer sounds = SoundPlayer.getInstance(activity);
		// Starts the intro sound fading from volume 0.1 to 1.0; a word played 50 ms later must not
		// take on the fade's lowered volume.
		sounds.playSoundWithFade(SoundPlayer.getFileFromRes(activity, R.raw.intro_volume), 200, 1000, 0.1f, 1.0f);
		AppHost.run(50);
		sounds.playSound(SoundPlayer.getLearnFileFromAssets(activity, "red.wav"));
		AppHost.run(50);
		// A wall-clock wait on top of the looper run, so that work timed in real time has passed
		// before the volume is read.
		Thread.sleep(500);
		// The player field is private, so it is read by reflection; the shadow keeps the last
		// volume set on it, and a full 1 shows the fade left the word alone.
		Field player = SoundPlayer.class.getDeclaredField("player");
		player.setAccessible(true);
		assertEquals(1f, shadowOf((MediaPlayer) player.get(sounds)).getLeftVolume(), 0f);
	}

	@Test
	public void aQueuedSoundThatCannotLoadCountsAsFinishedAndTheQueueGoesOn() {
		List<String> finished = new ArrayList<>();
		// missing.wav is not among the assets, so its callback runs as if it had finished and the
		// queue moves on to red.wav; after 100 ms only that first callback has run and the player
		// is busy with red.
		SoundPlayer.getInstance(activity)
				.queueSound(SoundPlayer.getLearnFileFromAssets(activity, "missing.wav"), () -> finished.add("missing"))
				.queueSound(SoundPlayer.getLearnFileFromAssets(activity, "red.wav"), () -> finished.add("red"))
				.startPlaying();
		AppHost.run(100);
		assertEquals(List.of("missing"), finished);
		assertTrue("the next sound plays", SoundPlayer.getInstance(activity).isPlaying());
	}

	@Test
	public void aTriviaAsksEveryPlayableItemMarksAWrongPickAndUnlocksNumbers() {
		// This level is locked before the round, so the check after the round shows that the round
		// unlocked it.
		assertFalse(PurchasesManager.getInstance(activity).isLevelUnlocked(12));
		openFromPage(activity, MenuSliderFragment.Slider.TRIVIA, "Trivia: All the levels");
		Fragment zoo = top(activity, ZooFragment.class);
		// The all-levels trivia is handed only the colors level, as the argument shows.
		assertEquals("only the playable levels", MainActivity.LEVEL_COLORS, zoo.getArguments().getString(MainActivity.LEVEL_NAME));

		// The returned count is the number of questions asked; with only colors playable the round
		// asks three.
		int asked = AppHost.playTrivia(activity, true);
		assertEquals(3, asked);
		assertTrue(menuShown(activity));
		assertTrue(PurchasesManager.getInstance(activity).isLevelUnlocked(12));
	}

	@Test
	public void aMemotestKeepsPairsTurnsMissesBackAndEndsWhenAllMatch() {
		openFromPage(activity, MenuSliderFragment.Slider.MEMOTEST, "Memory: All the levels");
		Fragment memotest = top(activity, MemotestFragment.class);
		ViewGroup board = memotest.getView().findViewById(R.id.memotest_board);
		java.util.List<View> cards = new java.util.ArrayList<>();
		// The board is a group of rows, each row a group of cards; flattening it gives one list to
		// walk in order.
		for (int r = 0; r < board.getChildCount(); r++)
			for (int c = 0; c < ((ViewGroup) board.getChildAt(r)).getChildCount(); c++)
				cards.add(((ViewGroup) board.getChildAt(r)).getChildAt(c));
		// Six cards means three colours with two cards each.
		assertEquals("a pair for each colour", 6, cards.size());

		// seen maps a word to a card that was turned and then turned back, so a later card with
		// the same word can be paired with it.
		Map<String, View> seen = new HashMap<>();
		// Example with cards R B R Y B Y: R0 and B1 miss, so seen holds R0 and B1; R2 finds R0 and
		// is paired; Y3 and B4 miss, B4 is paired with B1 and seen holds Y3; Y5 then finds Y3 and
		// the board ends.
		for (View card : cards) {
			// Skips cards that are already matched and so disabled, and cards waiting in seen,
			// whose word is known.
			if (!card.isEnabled() || seen.containsValue(card))
				continue;
			String word = turn(card);
			// A known word means its partner is turned next to complete the pair; a matched card
			// is disabled.
			View partner = seen.remove(word);
			if (partner != null) {
				turn(partner);
				assertFalse("a pair stays up", card.isEnabled());
				continue;
			}
			// Otherwise a second card is picked: the first later card that is still enabled and
			// not in seen.
			View next = null;
			for (View other : cards.subList(cards.indexOf(card) + 1, cards.size()))
				if (next == null && other.isEnabled() && !seen.containsValue(other))
					next = other;
			String nextWord = turn(next);
			// A lucky match of the two unknown cards needs nothing more.
			if (nextWord.equals(word))
				continue;
			// A miss turns both cards back after a delay that 1000 ms covers; a face-down card has
			// no content description.
			AppHost.run(1000);
			assertNull("a miss turns back", card.getContentDescription());
			seen.put(word, card);
			// If the second card's word was seen before, that pair is turned now; otherwise the
			// second card is remembered as well.
			if (seen.containsKey(nextWord)) {
				turn(seen.remove(nextWord));
				turn(next);
			} else {
				seen.put(nextWord, next);
			}
		}
		// Once every pair matches, the game closes by itself, returns to the menu and unlocks the
		// same level as the trivia.
		assertNull(top(activity, MemotestFragment.class));
		assertTrue(menuShown(activity));
		assertTrue(PurchasesManager.getInstance(activity).isLevelUnlocked(12));
	}

	/**
	 * Clicks a card, lets it turn for 50 ms and returns its word; for a null description
	 * String.valueOf gives the text "null".
	 */
	private String turn(View card) {
		card.performClick();
		AppHost.run(50);
		return String.valueOf(card.getContentDescription());
	}

	@Test
	public void theLockedNumbersStageShowsTheWrongMarkUntilItsAnimationEnds() {
		// A locked stage adds one view to the menu base and dims its button to half alpha without
		// opening the museum; after 3000 ms both are undone.
		ViewGroup base = activity.findViewById(R.id.layout_main_menu_base);
		int children = base.getChildCount();
		View numbers = AppHost.find(activity, "Numbers");
		numbers.performClick();
		assertEquals(children + 1, base.getChildCount());
		assertEquals(0.5f, numbers.getAlpha(), 0.01);
		assertNull(top(activity, MuseumFragment.class));
		AppHost.run(3000);
		assertEquals(children, base.getChildCount());
		assertEquals(1f, numbers.getAlpha(), 0.01);
	}

	@Test
	public void aFinishedColorsGameOpensNumbers() {
		// Recording the all-levels trivia as finished is enough to unlock numbers, so the tap
		// opens its museum on ONE.
		PurchasesManager.getInstance(activity).onGameFinished(MainActivity.LEVEL_TRIVIA_ALL);
		AppHost.tap(activity, "Numbers");
		assertNotNull(top(activity, MuseumFragment.class));
		assertNotNull(AppHost.find(activity, "ONE"));
	}
}
