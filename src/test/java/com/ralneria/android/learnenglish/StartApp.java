package com.ralneria.android.learnenglish;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.ralneria.android.learnenglish.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.StubAppServer;

/**
 * The start: the stand-in app server, then MainActivity as a device would run it for -Dseconds
 * (8), with the user's steps of -Dtaps ("|"-joined) one after another: a text to tap, "->" to swipe
 * a pager to its next page, "BACK", or "GATE" to answer the adult gate
 * as a reading adult would, or "PLAY" to answer the open trivia. -Dlocale (such as in-rID) sets the
 * device's language. Each step leaves a screenshot in target/start/. Not a test:
 * the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		StubAppServer server = StubAppServer.start(new File("stubs/server/files"));
		try {
			if (System.getProperty("locale") != null)
				RuntimeEnvironment.setQualifiers("+" + System.getProperty("locale"));
			AppHost.equipDevice();
			MainActivity activity = AppHost.launch();
			AppHost.run(Long.getLong("seconds", 8) * 1000);
			int step = 0;
			screenshot(activity, step++);
			String taps = System.getProperty("taps", "");
			for (String text : taps.isEmpty() ? new String[0] : taps.split("\\|")) {
				if (text.equals("->"))
					swipe(activity.getWindow().getDecorView());
				else if (text.equals("GATE"))
					AppHost.answerGate(activity, true);
				else if (text.equals("PLAY"))
					AppHost.playTrivia(activity, true);
				else if (text.equals("BACK"))
					activity.onBackPressed();
				else
					AppHost.tap(activity, text);
				AppHost.run(2000);
				screenshot(activity, step++);
			}
		} finally {
			server.stop();
		}
	}

	private static boolean swipe(View view) {
		if (view instanceof ViewPager && view.isShown()) {
			((ViewPager) view).setCurrentItem(((ViewPager) view).getCurrentItem() + 1);
			return true;
		}
		if (view instanceof ViewGroup)
			for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--)
				if (swipe(((ViewGroup) view).getChildAt(i)))
					return true;
		return false;
	}

	private static void screenshot(MainActivity activity, int step) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/start/step-" + step + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
	}
}
