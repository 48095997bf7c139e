package com.ralneria.android.learnenglish;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.vending.billing.StoreBillingService;

import com.ralneria.android.learnenglish.activity.main.MainActivity;
import com.ralneria.android.learnenglish.util.LanguageManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for tests and the start, as Android would: runs the main looper in real
 * time, starts the services the app starts, and has a store and a media player on the device.
 */
public class AppHost {

	/** The singletons of one test must not leak into the next, as a new process would not. */
	public static void newProcess() throws Exception {
		for (String name : new String[]{"util.LanguageManager", "util.SoundPlayer", "util.PurchasesManager", "util.CacheHelper",
				"util.LevelManager", "util.BackgroundSoundPlayer", "util.RemoteConfigHelper", "services.notifs.NotificationService"})
			clearStatics(Class.forName("com.ralneria.android.learnenglish." + name));
		clearStatics(Class.forName("com.google.firebase.auth.FirebaseAuth"));
		Field json = Class.forName("com.ralneria.android.learnenglish.services.notifs.NotificationService").getDeclaredField("jsonLocal");
		json.setAccessible(true);
		json.set(null, "{}");
		Field purchases = Class.forName("com.android.vending.billing.StoreBillingService").getDeclaredField("purchases");
		purchases.setAccessible(true);
		((List<?>) purchases.get(null)).clear();
		StoreBillingService.answerNextBuy(StoreBillingService.RESULT_USER_CANCELED);
	}

	private static void clearStatics(Class<?> type) throws Exception {
		for (Field field : type.getDeclaredFields())
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
				field.setAccessible(true);
				field.set(null, null);
			}
	}

	/** The device has the store, whose billing service the app binds, and plays media. */
	public static void equipDevice() {
		ComponentName billing = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateService(serviceInfo(billing));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addIntentFilterForService(billing, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
		// Long media: Robolectric replays a short looping one without end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
	}

	private static ServiceInfo serviceInfo(ComponentName name) {
		ServiceInfo info = new ServiceInfo();
		info.packageName = name.getPackageName();
		info.name = name.getClassName();
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name.getPackageName();
		return info;
	}

	public static MainActivity launch() {
		return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	public static MainActivity launch(Intent intent) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		run(200);
		return activity;
	}

	/** Runs the device for a while: the main looper, the services started, and real time for the threads. */
	public static void run(long millis) {
		for (long t = 0; t < millis; t += 50) {
			startServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs until the condition holds, at most the time given; says whether it came. */
	public static boolean runUntil(long millis, BooleanSupplier condition) {
		for (long t = 0; t < millis && !condition.getAsBoolean(); t += 100)
			run(100);
		return condition.getAsBoolean();
	}

	@SuppressWarnings("unchecked")
	public static void startServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
				Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The shown view whose text is this, ignoring case, or null. */
	public static View find(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), text);
	}

	private static View find(View view, String text) {
		if (!view.isShown())
			return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text))
			return view;
		if (view instanceof ViewGroup)
			for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps the view showing this text, once it shows, scrolling a list to it; fails when it does not come. */
	public static void tap(Activity activity, String text) {
		if (!runUntil(5000, () -> find(activity, text) != null) && !scrollTo(activity.getWindow().getDecorView(), activity, text))
			throw new AssertionError("Nothing shows \"" + text + "\"");
		View view = find(activity, text);
		if (view.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view.getParent();
			int position = list.getPositionForView(view);
			list.performItemClick(view, position, list.getItemIdAtPosition(position));
		} else {
			view.performClick();
		}
		run(300);
	}

	private static boolean scrollTo(View view, Activity activity, String text) {
		if (view instanceof ListView && view.isShown()) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getCount() && find(activity, text) == null; i++) {
				list.setSelection(i);
				run(50);
			}
			return find(activity, text) != null;
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (scrollTo(((ViewGroup) view).getChildAt(i), activity, text))
					return true;
		return false;
	}

	/** Answers the adult gate that shows: the digits its words spell, or a wrong number. */
	public static void answerGate(Activity activity, boolean right) {
		LanguageManager lm = LanguageManager.getInstance(activity);
		runUntil(2000, () -> findGate(activity.getWindow().getDecorView()) != null);
		EditText input = findGate(activity.getWindow().getDecorView());
		ViewGroup column = (ViewGroup) input.getParent();
		StringBuilder digits = new StringBuilder();
		for (String word : ((TextView) column.getChildAt(1)).getText().toString().split(" - "))
			for (int d = 0; d < 10; d++)
				if (lm.getNumberTranslationLocalizedString("numbers", String.valueOf(d)).equalsIgnoreCase(word))
					digits.append(d);
		input.setText(right ? digits.toString() : digits.reverse().append(1).toString());
		column.getChildAt(column.getChildCount() - 1).performClick();
		run(300);
	}

	private static EditText findGate(View view) {
		if (view instanceof EditText && view.isShown())
			return (EditText) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = findGate(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** Answers the open trivia to its end, first with one wrong pick if asked to; gives the number of questions. */
	public static int playTrivia(MainActivity activity, boolean markOneWrong) {
		Fragment zoo = activity.getSupportFragmentManager().findFragmentById(R.id.layout_main_menu_center);
		int asked = 0;
		while (zoo.isAdded() && !zoo.isRemoving()) {
			String word = ((TextView) zoo.getView().findViewById(R.id.zoo_word)).getText().toString();
			ViewGroup choices = zoo.getView().findViewById(R.id.zoo_choices);
			View right = null, wrong = null;
			for (int i = 0; i < choices.getChildCount(); i++) {
				View choice = choices.getChildAt(i);
				if (word.equalsIgnoreCase(choice.findViewById(R.id.zoo_picture).getContentDescription().toString()))
					right = choice;
				else
					wrong = choice;
			}
			if (markOneWrong) {
				wrong.performClick();
				assertEquals(View.VISIBLE, wrong.findViewById(R.id.zoo_wrong_mark).getVisibility());
				assertEquals("a wrong pick does not move on", word, ((TextView) zoo.getView().findViewById(R.id.zoo_word)).getText().toString());
				markOneWrong = false;
			}
			right.performClick();
			AppHost.run(100);
			asked++;
		}
		return asked;
	}
}
