package com.ralneria.android.learnenglish;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.ralneria.android.learnenglish.activity.main.MainActivity;
import com.ralneria.android.learnenglish.fragment.mainmenu.MenuSliderFragment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Each test runs as a fresh install on a device with the store and a media player.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {
	protected Context context;

	@Before
	public void newInstall() throws Exception {
		AppHost.newProcess();
		AppHost.equipDevice();
		context = RuntimeEnvironment.getApplication();
		// Registered for push already, so no registration retries outlive a test (PushTest clears it).
		context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit()
				.putString("regId", "registered-device").putBoolean("onServer", true).commit();
	}

	/** As after an earlier launch: the accent is chosen and the tutorial seen. */
	protected void accentChosenAndTutorialSeen() {
		context.getSharedPreferences("CurrentLanguage", Context.MODE_PRIVATE).edit().putString("current_accent", "en_US").commit();
		context.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).edit().putBoolean("HighlightShownV2update", true).commit();
	}

	/** Launches and waits through the splash until the menu shows. */
	protected MainActivity launchToMenu() {
		return launchToMenu(new android.content.Intent(context, MainActivity.class));
	}

	protected MainActivity launchToMenu(android.content.Intent intent) {
		MainActivity activity = AppHost.launch(intent);
		assertTrue("the menu shows", AppHost.runUntil(10000, () -> menuShown(activity)));
		return activity;
	}

	protected static boolean menuShown(MainActivity activity) {
		Fragment menu = activity.getSupportFragmentManager().findFragmentByTag("Item List");
		return menu != null && menu.isVisible();
	}

	/** The visible fragment of this type, the activity's or a page's, or null. */
	protected static Fragment top(MainActivity activity, Class<? extends Fragment> type) {
		return find(activity.getSupportFragmentManager().getFragments(), type);
	}

	private static Fragment find(java.util.List<Fragment> fragments, Class<? extends Fragment> type) {
		for (Fragment fragment : fragments) {
			if (type.isInstance(fragment) && fragment.isVisible())
				return fragment;
			Fragment child = fragment.isAdded() ? find(fragment.getChildFragmentManager().getFragments(), type) : null;
			if (child != null)
				return child;
		}
		return null;
	}

	protected static void openFromPage(MainActivity activity, MenuSliderFragment.Slider page, String item) {
		((MenuSliderFragment) activity.getSupportFragmentManager().findFragmentByTag("Item List")).changeSlider(page);
		AppHost.run(300);
		AppHost.tap(activity, item);
	}
}
