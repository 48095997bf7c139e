/*
 * Hosts the main menu and sends the user on to game screens, popups and in-app purchases. onCreate
 * records version changes and starts billing setup, a cache-filling thread, a version check, push
 * registration and the notification task. It then inflates the menu and either adds the splash and
 * a hidden menu fragment or looks up the restored ones. When the splash ends, language and accent
 * checks decide whether the menu is revealed or a selection or download popup is pushed. Menu
 * callbacks swap a game fragment into the center container; popups cover the whole layout. Billing
 * callbacks share flags that prevent overlapping inventory queries and reopen the item the user
 * tapped.
 */
package com.ralneria.android.learnenglish.activity.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralneria.android.learnenglish.RalneriaLearnEnglishApp;
import com.ralneria.android.learnenglish.R;
import com.ralneria.android.learnenglish.dialog.ExitApplicationDialog;
import com.ralneria.android.learnenglish.fragment.BuyAnimalShopPopupFragment;
import com.ralneria.android.learnenglish.fragment.BuyIncentivePopup;
import com.ralneria.android.learnenglish.fragment.DownloadingProgress;
import com.ralneria.android.learnenglish.fragment.ErrorPopup;
import com.ralneria.android.learnenglish.fragment.InappCheckPopup;
import com.ralneria.android.learnenglish.fragment.LanguageDownloadingProgress;
import com.ralneria.android.learnenglish.fragment.MemotestFragment;
import com.ralneria.android.learnenglish.fragment.NewAdultGatePopupFragment;
import com.ralneria.android.learnenglish.fragment.NewVersionPopupFragment;
import com.ralneria.android.learnenglish.fragment.SelectAccentFragment;
import com.ralneria.android.learnenglish.fragment.SelectLanguageFragment;
import com.ralneria.android.learnenglish.fragment.StartupTutorialFragment;
import com.ralneria.android.learnenglish.fragment.forparent.ForParentSliderFragment;
import com.ralneria.android.learnenglish.fragment.mainmenu.MenuListFragment;
import com.ralneria.android.learnenglish.fragment.mainmenu.MenuSliderFragment;
import com.ralneria.android.learnenglish.fragment.mainmenu.OnMenuItemSelectionListener;
import com.ralneria.android.learnenglish.fragment.mainmenu.SplashScreenFragment;
import com.ralneria.android.learnenglish.fragment.museum.MuseumFragment;
import com.ralneria.android.learnenglish.fragment.zoo.ZooFragment;
import com.ralneria.android.learnenglish.services.notifs.NotificationService;
import com.ralneria.android.learnenglish.util.AppRater;
import com.ralneria.android.learnenglish.util.AppVersionChecker;
import com.ralneria.android.learnenglish.util.BackgroundSoundPlayer;
import com.ralneria.android.learnenglish.util.CacheHelper;
import com.ralneria.android.learnenglish.util.CommonUtilities;
import com.ralneria.android.learnenglish.util.LanguageManager;
import com.ralneria.android.learnenglish.util.LaunchCounter;
import com.ralneria.android.learnenglish.util.LevelManager;
import com.ralneria.android.learnenglish.util.MD5Helper;
import com.ralneria.android.learnenglish.util.PurchasesManager;
import com.ralneria.android.learnenglish.util.RemoteConfigHelper;
import com.ralneria.android.learnenglish.util.ServerUtilities;
import com.ralneria.android.learnenglish.util.SoundPlayer;
import com.ralneria.android.learnenglish.util.billing.IabHelper;
import com.ralneria.android.learnenglish.util.billing.IabResult;
import com.ralneria.android.learnenglish.util.billing.Inventory;
import com.ralneria.android.learnenglish.util.billing.Purchase;
import com.ralneria.android.learnenglish.view.CustomVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the fragment and billing listener interfaces so that splash, menu, parent-area and
 * billing code call back into this activity directly.
 */
@SuppressLint("NewApi")
public class MainActivity extends FragmentActivity implements
		SplashScreenFragment.OnSplashAnimationEndListener,
	  OnMenuItemSelectionListener, ForParentSliderFragment.OnConfigurationChangedListener, NewAdultGatePopupFragment.PurchasesListener, IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener, FragmentManager.OnBackStackChangedListener{

	/**
	 * Preferences key holding the versionName seen on the previous launch; onCreate compares it
	 * with the installed one.
	 */
	private static final String CURRENT_APP_VERSION = "lastAppVersion";
	/**
	 * Level keys. Combined keys join plain ones with "|", so LEVEL_BODY_KITCHEN is
	 * "level_body|level_kitchen"; getRealLevelsForLevel and onPurchaseFinish split them apart
	 * again.
	 */
	public static final String
			LEVEL_COLORS = "level_colors",
			LEVEL_NUMBERS = "level_numbers",
			LEVEL_BODY = "level_body",
			LEVEL_CITY = "level_city",
			LEVEL_FOOD = "level_food",
			LEVEL_HOUSE = "level_house",
			LEVEL_KITCHEN = "level_kitchen",
			LEVEL_ANIMALS = "level_animals",
			LEVEL_PARK = "level_park",
			LEVEL_BODY_KITCHEN = LEVEL_BODY + "|" + LEVEL_KITCHEN,
			LEVEL_ANIMALS_FOOD = LEVEL_ANIMALS + "|" + LEVEL_FOOD,
			LEVEL_CITY_PROFESSIONS = LEVEL_CITY + "|" + "level_professions";
	/**
	 * Both constants list the same eight levels in a different order. Because String.equals is
	 * order-sensitive, onPurchaseFinish checks both spellings before mapping them to
	 * LEVEL_TRIVIA_ALL.
	 */
	public static final String
			LEVEL_OFFER_ALL_LOCAL = LEVEL_BODY + "|" + LEVEL_CITY + "|" + LEVEL_FOOD + "|" + LEVEL_HOUSE + "|" +
			LEVEL_KITCHEN + "|" + LEVEL_ANIMALS + "|" + LEVEL_PARK + "|" + "level_professions",
			LEVEL_OFFER_ALL = "level_professions" + "|" + LEVEL_BODY + "|" + LEVEL_CITY + "|" + LEVEL_FOOD +
					"|" + LEVEL_HOUSE + "|" + LEVEL_KITCHEN + "|" + LEVEL_ANIMALS + "|" + LEVEL_PARK;
	public static final String
			LEVEL_TRIVIA_ALL = "level_professions" + "|" + LEVEL_BODY + "|" + LEVEL_CITY + "|" + LEVEL_FOOD + "|" +
			LEVEL_HOUSE + "|" + LEVEL_KITCHEN + "|" + LEVEL_COLORS + "|" + LEVEL_ANIMALS + "|" + LEVEL_PARK
			+ "|" + LEVEL_NUMBERS,
			LEVEL_PARK_HOUSE = LEVEL_PARK + "|" + LEVEL_HOUSE,
			LEVEL_PROFESSIONS = "level_professions";

	public static final String KIDS_MODE_ACTIVATED = "kids_mode_activated";
	/**
	 * Bundle keys for game fragments: LEVEL_NAME carries the level list the game should use,
	 * ORIGINAL_LEVEL_NAME the menu item's own key before filtering.
	 */
	public static final String ORIGINAL_LEVEL_NAME = "canonicalLevelName";
	public static final String LEVEL_NAME = "levelName";

	/**
	 * Billing helper created in onCreate; onDestroy disposes it and sets it to null, which
	 * onActivityResult checks for.
	 */
	private IabHelper store;
	/**
	 * queryingInventory blocks a second inventory query while one runs, showingChecker is true
	 * while the checking popup is up, storeRefreshed records whether the last query succeeded, and
	 * newVersion and shownFragment must both be true before the new-version popup appears.
	 */
	private boolean queryingInventory, showingChecker, hasStoreFailed, hasStoreLoaded, storeRefreshed, shownFragment, newVersion, isFirstView, isNewVersion;
	/**
	 * 0 museum, 1 zoo, 2 memotest; onPurchaseFinish uses it to reopen the same kind of screen
	 * after a single-level purchase.
	 */
	private int lastOpenedMenu;
	/**
	 * itemPurchasing is the item whose shop was opened from a locked tap; itemToContinue is the
	 * item to reopen once an inventory query completes.
	 */
	private MenuListFragment.MenuItem itemPurchasing, itemToContinue;
	private MenuSliderFragment itemList;
	private SplashScreenFragment splash;
	private String lastAppVersion, sku;
	private RelativeLayout mainMenuLayout;
	private LinearLayout mainMenuCenter;
	/**
	 * Kept from onCreate so buildMainView and the lazy getters know whether to create fragments or
	 * look up restored ones by tag.
	 */
	private Bundle savedInstanceState;
	private CustomVideoView videoHolder;
	private RemoteConfigHelper remoteConfig;

	/**
	 * When the back stack is not empty, this listener sees back presses first; returning true
	 * consumes the press.
	 */
	public OnBackPressedListener listener;

	/**
	 * Makes sure the back-press cross-promo attempt happens at most once per activity instance.
	 */
	private boolean cross_already_shown = false;
	/**
	 * Set by playVideo; while true, onResume skips background music and onBackPressed ignores
	 * presses on an empty back stack.
	 */
	private boolean videoIsPlaying = false;

	/**
	 * Returns the app-specific external files directory plus "/animalData". It returns null for a
	 * null context, or when getExternalFilesDir returns null because storage is unavailable; the
	 * NullPointerException is caught and logged.
	 */
	public static String getPackPath(Context context){
		String packPath = null;
		if(context != null){
			try{
				ContextWrapper c = new ContextWrapper(context.getApplicationContext());
				packPath = c.getExternalFilesDir(null).getAbsolutePath();
				packPath += "/animalData";
			}catch(NullPointerException e){
				Log.e("MainActivity", "getPackPath error", e);
			}
		}
		return packPath;
	}


	/**
	 * Same pattern on the external cache directory: null for a null context or when
	 * getExternalCacheDir returns null.
	 */
	public static String getTempPath(Context context){
		String packPath = null;
		if(context != null){
			try{
				packPath = context.getExternalCacheDir().getAbsolutePath();
				packPath += "/animalData";
			}catch (NullPointerException e){
				Log.e("MainActivity", "getTempPath error", e);
			}
		}
		return packPath;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Flags are reset on every create, so a recreated activity starts with no pending popup,
		// query or first-view state.
		showingChecker = false;
		storeRefreshed = false;
		shownFragment = false;
		newVersion = false;
		isFirstView = true;
		lastOpenedMenu = 0;
		isNewVersion = false;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

		String appVersion = "";
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// An empty stored value together with a positive launch count becomes "updatingApp". This
		// tells an earlier install that never wrote the key apart from a fresh one;
		// StartupTutorialFragment later receives the value.
		lastAppVersion = prefs.getString(CURRENT_APP_VERSION, "");
		if("".equals(lastAppVersion) && AppRater.getLaunches(this) > 0)
			lastAppVersion = "updatingApp";

		// Any difference counts as a new version, downgrades included. commit writes
		// synchronously, so the new value is stored before the rest of startup runs.
		if("".equals(lastAppVersion) || !lastAppVersion.equals(appVersion)){
			prefs.edit().putString(CURRENT_APP_VERSION,appVersion).commit();
			isNewVersion = true;
			AppVersionChecker.haveShownPopup(this);
		}

		hasStoreLoaded = false;
		hasStoreFailed = false;
		queryingInventory = false;

		// Setup is asynchronous; onIabSetupFinished fires later and starts the first inventory
		// query.
		store = new IabHelper(this, CommonUtilities.getPublicKey());
		store.startSetup(this);
		getSupportFragmentManager().addOnBackStackChangedListener(this);
		AppRater.checkAppRate(MainActivity.this);
		LaunchCounter.increaseLaunchCount(this);

		// A single-thread executor runs the cache fill off the UI thread. shutdown still lets the
		// queued task finish but refuses new work, so the thread ends once the task is done.
		ExecutorService cacheFiller = Executors.newSingleThreadExecutor();
		cacheFiller.execute(new FillCacheWithAssetsTask(this));
		cacheFiller.shutdown();

		AppVersionChecker versionChecker = new AppVersionChecker(this);
		versionChecker.execute();

		// Read later by buildMainView, getItemList and getAppSplashScreen.
		this.savedInstanceState = savedInstanceState;

		// Keeps the display awake while this activity is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The hardware volume keys adjust the music stream while this activity is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The GCM checks throw on an unsupported device or an incomplete manifest. The catch logs
		// the error and skips registration so the rest of startup still runs.
		try {
			// Make sure the device has the proper dependencies.
			GCMRegistrar.checkDevice(this.getApplicationContext());
			GCMRegistrar.checkManifest(this.getApplicationContext());
			manageGCMRegistration();
		} catch (Exception e) {
			Log.e("Main", "GCMRegistrar", e);
		}

		remoteConfig = RemoteConfigHelper.getInstance(this.getApplicationContext());
		// A second launch counter, keyed by the remote config session key.
		LaunchCounter.increaseLaunchCountWithKey(this, remoteConfig.getSessionKey());

		Intent callerIntent = getIntent();

		// Only a notification open is tracked. The opened_by_notification preference is true only
		// when both the open and the buy extras are set; every other path writes false, which
		// clears a value left from an earlier launch.
		boolean openedByNotification = callerIntent.getBooleanExtra("notification_opened", false);
		boolean openByNotificationToBuy = callerIntent.getBooleanExtra("notification_opened_to_buy", false);
		boolean openByNotificationToMarket = callerIntent.getBooleanExtra("notification_opened_to_market", false);

		if(openedByNotification) {
			trackNotificationTap(openByNotificationToBuy);
			if(openByNotificationToBuy){
				setOpenedByNotification( true);

			}
			else
				setOpenedByNotification( false);
		}
		else
			setOpenedByNotification(false);

		// The market notification opens the developer page in an external viewer, clears its
		// preference, pops the top back-stack entry and records the event. onNewIntent repeats
		// this for an activity that is already running.
		if(openByNotificationToMarket){
			setToMarketNotification(false);
			String url = getResources().getString(R.string.developer_animal_world_page);
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);
			getSupportFragmentManager().popBackStack();
			Tracker mTracker = ((RalneriaLearnEnglishApp) getApplication()).getTracker();
			mTracker.send(new HitBuilders.EventBuilder()
					.setCategory("Popup-Incentivo")
					.setAction("More-Games")
					.setValue(0)
					.build());

		}

		// The language is loaded before the splash starts, because onSplashAnimationEnd reads it.
		LanguageManager.getInstance(this).loadCurrentLanguage();

		NotificationService notificationService = NotificationService.getInstance();
		// An AsyncTask instance can run only once, so a finished singleton is reset before execute
		// is called again. A task that is still running is left alone to finish its download.
		if(notificationService.getStatus().equals(AsyncTask.Status.FINISHED))
			NotificationService.getInstance().reset();
		if(NotificationService.getInstance().getStatus().equals(AsyncTask.Status.PENDING))
			NotificationService.getInstance().execute(this);

		// showSplash applies the mute setting and builds the whole menu view.
		showSplash();

		// Passes an empty Inventory for now; the real one arrives from onQueryInventoryFinished.
		PurchasesManager.getInstance(this).actualizeItems(new Inventory());

	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		boolean openByNotificationToMarket = intent.getBooleanExtra("notification_opened_to_market",false);
		if(openByNotificationToMarket){
			setToMarketNotification(false);
			String url = getResources().getString(R.string.developer_animal_world_page);
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);
			getSupportFragmentManager().popBackStack();
			((RalneriaLearnEnglishApp) getApplication()).getTracker().send(new HitBuilders.EventBuilder()
					.setCategory("Popup-Incentivo")
					.setAction("More-Games")
					.setValue(0)
					.build());
		}
	}

	/**
	 * Set by manageGCMRegistration, cleared in onPostExecute and cancelled in onDestroy if it is
	 * still set.
	 */
	AsyncTask<Void, Void, Void> mRegisterTask;

	@Override
	protected void onDestroy() {
		// Cancel AsyncTask
		if(mRegisterTask!=null)
      mRegisterTask.cancel(true);

		if(store!=null) {
			try {
				store.dispose();
			}catch(IllegalArgumentException e){

			}
		}

		if(videoHolder!=null){
			videoHolder = null;
		}

		// With store null, onActivityResult stops routing results to the billing helper.
		store = null;
		GCMRegistrar.onDestroy(this.getApplicationContext());
		super.onDestroy();

	}

	@Override
	public void onPause() {
		BackgroundSoundPlayer.getInstance(this).releasePlayer();
		super.onPause();
	}

	@Override
	public void onResume() {
		if (!videoIsPlaying) {
			BackgroundSoundPlayer.getInstance(this).resumePlayer();
		}
		super.onResume();
		// Restarts a video that was paused along with the activity.
		if (videoHolder!=null) {
			videoHolder.start();
		}
	}

	/**
	 * The saved Mute flag from GeneralPreferences is applied before the view is built and the
	 * intro sound plays.
	 */
	private void showSplash(){
		BackgroundSoundPlayer mSoundPlayer = BackgroundSoundPlayer.getInstance(MainActivity.this);

		SharedPreferences settings = getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
		boolean isMute = settings.getBoolean("Mute", false);
		mSoundPlayer.mute(isMute);

		buildMainView();


	}

	private void trackNotificationTap(boolean buy){
		// The label depends only on whether the notification was the buy variant.
		String label = "Play incentive";
		if(buy)
			label = "Buy incentive";
		((RalneriaLearnEnglishApp) getApplication()).getTracker().send(new HitBuilders.EventBuilder()
				.setCategory("Notificacion")
				.setAction("Open")
				.setLabel(label)
				.setValue(0)
				.build());
	}

	/**
	 * Writes to NotificationPreferences with commit, so the value is on disk before the call
	 * returns.
	 */
	private void setOpenedByNotification(boolean value){
		SharedPreferences settings = getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("opened_by_notification",value);
		editor.commit();
	}

	private void setToMarketNotification(boolean value){
		SharedPreferences settings = getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("notification_opened_to_market",value);
		editor.commit();
	}

	/**
	 * An empty registration id asks GCM to register. A stored id that is not yet registered on the
	 * server makes a background task retry the server registration, and the task unregisters from
	 * GCM if that fails. An id that is already registered on the server needs no action.
	 */
	private void manageGCMRegistration(){
		final String regId = GCMRegistrar.getRegistrationId(this.getApplicationContext());

		if (regId.equals("")) {
			GCMRegistrar.register(this.getApplicationContext(), "YOUR_GCM_SENDER_ID");
		} else {
			if (GCMRegistrar.isRegisteredOnServer(this.getApplicationContext())) {
				//Skip
			} else {
				// Try to register again, but not in the UI thread.
				// It's also necessary to cancel the thread onDestroy(),
				// hence the use of AysncTask instead of a raw thread.
				mRegisterTask = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						boolean registered =
								ServerUtilities.register(MainActivity.this.getApplicationContext(), regId);
						// Registration with the app server failed, so unregister the device from GCM.
						if (!registered) {
							GCMRegistrar.unregister(MainActivity.this.getApplicationContext());
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						mRegisterTask = null;
					}

				};
				// The three nulls fill the Void varargs of execute.
				mRegisterTask.execute(null, null, null);
			}
		}
	}

	/**
	 * Inflates the menu with no parent and brings the center container above its siblings. Without
	 * saved state it adds the splash. After a restore it looks up both fragments by tag, and if
	 * the splash is gone or hidden it calls onAnimationEnd directly, because no splash will report
	 * the end.
	 */
	private void buildMainView() {

		LayoutInflater inflater = getLayoutInflater();
		mainMenuLayout = (RelativeLayout) inflater.inflate(R.layout.main_menu, null);

		setContentView(mainMenuLayout);

		mainMenuCenter = (LinearLayout) mainMenuLayout.findViewById(R.id.layout_main_menu_center);

		if (mainMenuCenter != null)
			mainMenuCenter.bringToFront();

		if (savedInstanceState == null)
			showSplashScreen();
		else{
			splash = (SplashScreenFragment) getSupportFragmentManager().findFragmentByTag("Splash");
			itemList =  (MenuSliderFragment) getSupportFragmentManager().findFragmentByTag("Item List");
			if(splash == null || !splash.isVisible())
				onAnimationEnd();
		}
	}

	/**
	 * Creates the list lazily. After a restore it returns whatever fragment has the "Item List"
	 * tag, which is null if none was restored.
	 */
	private MenuSliderFragment getItemList() {
		if (itemList == null)
			itemList = (savedInstanceState!=null ? (MenuSliderFragment)getSupportFragmentManager().findFragmentByTag("Item List") :new MenuSliderFragment());
		return itemList;
	}

	/**
	 * Same lazy lookup for the splash, using the "Splash" tag.
	 */
	private SplashScreenFragment getAppSplashScreen() {
		if (splash == null)
			splash = (savedInstanceState!=null ? (SplashScreenFragment)getSupportFragmentManager().findFragmentByTag("Splash") : new SplashScreenFragment());
		return splash;
	}

	protected void showSplashScreen() {

		// Both fragments are added in one transaction with the list hidden, so the list exists,
		// and can be found by tag after a restore, while the splash plays. commitAllowingStateLoss
		// tolerates a commit after the state has been saved.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.layout_main_menu_center, getAppSplashScreen(), "Splash")
				.add(R.id.layout_main_menu_center, getItemList(), "Item List")
				.hide(getItemList()).commitAllowingStateLoss();

		// Play the intro sound with a fade
		SoundPlayer soundPlayer = SoundPlayer.getInstance(this);
		SoundPlayer.SoundFile introSound = SoundPlayer.getFileFromRes(this, R.raw.intro_volume, true);
		soundPlayer.playSoundWithFade(introSound, 1000, 1000, 0.1f, 1.0f);

	}

	@Override
	public void onSplashAnimationEnd() {
		LanguageManager languageManager = LanguageManager.getInstance(this);
		String currentLanguage = languageManager.getCurrentLanguage();
		boolean showMainMenu;

		if (currentLanguage.equals("default")) {
			String prediction = languageManager.predictCurrentLanguage();
			if (!LanguageManager.NATIVE_LANGUAGES.contains(prediction)) {
				Log.i("Prediction", "Predicted is not native");
				showMainMenu = false;
				showSelectLanguage();
			} else {
				Log.i("Prediction", "Predicted is native");
				showMainMenu = true;
				languageManager.saveLanguage(prediction);
				languageManager.setLanguage(prediction);
			}
		} else {
			Log.i("Prediction", "No prediction needed");
			if (LanguageManager.NATIVE_LANGUAGES.contains(currentLanguage) ||
					languageManager.isLanguageFullyDownloaded(currentLanguage)) {
				showMainMenu = true;
			} else {
				showMainMenu = false;
				languageManager.initializeFullLanguageDownload(currentLanguage);
				showDownloadingLanguage(true);
			}
		}

		if (showMainMenu) {
			onLanguageSelected();
		}
	}

	public void onLanguageSelected(){
		// runOnUiThread runs the body at once on the UI thread and posts it from any other thread.
		// An unset accent opens accent selection; otherwise the splash is replaced by the list.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (shouldShowSelectAccent()) {
					showSelectAccent();
				} else {
					// isDestroyed exists only from API 17, so older devices count as not
					// destroyed.
					boolean destroyed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed();
					boolean canCommitFragment = !destroyed && !isFinishing();

					// Acts only while the splash is visible, so a repeated call after the splash
					// was removed does nothing.
					if (canCommitFragment && getAppSplashScreen()!=null && getAppSplashScreen().isVisible())
						getSupportFragmentManager().beginTransaction()
								.remove(getAppSplashScreen()).show(getItemList()).commitAllowingStateLoss();
				}
			}
		});
	}


	/**
	 * Ends the accent step the same way onLanguageSelected ends the language step: remove the
	 * splash, show the list.
	 */
	public void onAccentSelected(){

		boolean destroyed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed();
		boolean canCommitFragment = !destroyed && !isFinishing();

		if (canCommitFragment && getAppSplashScreen()!=null && getAppSplashScreen().isVisible()){
			getSupportFragmentManager().beginTransaction()
					.remove(getAppSplashScreen()).show(getItemList())
					.commitAllowingStateLoss();
		}
	}

	@Override
	public void onMuseumItemSelected(MenuListFragment.MenuItem item) {
		lastOpenedMenu = 0;
		MuseumFragment fragLevel = new MuseumFragment();
		Bundle params = new Bundle();
		params.putString(LEVEL_NAME, item.levelName);
		params.putString(ORIGINAL_LEVEL_NAME,item.levelName);
		params.putInt("levelNumber", item.level);
		fragLevel.setArguments(params);

		getSupportFragmentManager().beginTransaction().replace(R.id.layout_main_menu_center, fragLevel)
				.addToBackStack(null).commit();

		Tracker mTracker = ((RalneriaLearnEnglishApp) getApplication()).getTracker();
		mTracker.setScreenName("Museo-"+ LevelManager.getInstance(this).getLevelName(item.levelName));
		mTracker.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * Adds the progress popup first, then asks PurchasesManager to start downloading the level.
	 */
	private void showDownloadProgress(String levelName){
		DownloadingProgress fragment = new DownloadingProgress();

		Bundle params = new Bundle();
		params.putString("levelToShow", levelName);
		fragment.setArguments(params);

		addPopupFragment(fragment);

		PurchasesManager purchasesManager = PurchasesManager.getInstance(this);

		purchasesManager.initializeLevelDownload(levelName);
	}

	@Override
	public void showDownloadingLanguage() {
		Log.i("LanguageDownProgress", "show fragment");
		showDownloadingLanguage(false);
	}

	public void showDownloadingLanguage(boolean hideSplash){
		Log.i("LanguageDownProgress", "showDownloadingLanguage " + hideSplash);
		LanguageDownloadingProgress fragment = new LanguageDownloadingProgress();

		Bundle params = new Bundle();
		params.putBoolean("hideSplash", hideSplash);

		fragment.setArguments(params);

		addPopupFragment(fragment);
	}

	@Override
	public void onZooItemSelected(MenuListFragment.MenuItem item) {
		lastOpenedMenu = 1;
		ZooFragment fragZoo = new ZooFragment();
		Bundle params = new Bundle();
		String levelsString = getRealLevelsForLevel(item.levelName);
		params.putString("levelName", levelsString);
		params.putString(ORIGINAL_LEVEL_NAME, item.levelName);
		params.putInt("zooBackground", R.drawable.background_trivia);
		params.putInt("zooLevel", item.level);
		fragZoo.setArguments(params);
		getSupportFragmentManager().beginTransaction().replace(R.id.layout_main_menu_center, fragZoo)
				.addToBackStack(null).commit();

		Tracker mTracker = ((RalneriaLearnEnglishApp) getApplication()).getTracker();
		String levelName = LevelManager.getInstance(this).getLevelName(item.levelName);
		mTracker.setScreenName("Trivia "+ (item.levelName.equals(LEVEL_TRIVIA_ALL) ? "Todos" : levelName));
		mTracker.send(new HitBuilders.AppViewBuilder().build());

	}


	/**
	 * Keeps only the levels the user may play and shuffles them. A key without "|" comes back
	 * unchanged and unchecked. Example: "level_body|level_kitchen" with only kitchen enabled gives
	 * "level_kitchen".
	 */
	private String getRealLevelsForLevel(String levelsString){

		if(!levelsString.contains("|"))
			return levelsString;

		String[] levels = levelsString.split("\\|");
		ArrayList<String> realLevels = new ArrayList<>();
		boolean value;
		for(String aLevel : levels){
			int id = 0;
			// Free stages are checked by numeric id: colors use 11, numbers 12, and any other free
			// stage keeps 0. All other levels are checked by name with isLevelHabilited.
			if(PurchasesManager.freeStages.contains(aLevel)) {
				switch(aLevel){
					case LEVEL_COLORS:
						id = 11;
						break;
					case LEVEL_NUMBERS:
						id = 12;
						break;
				}
				value = PurchasesManager.getInstance(this).isLevelUnlocked(id);
			}else{
				value = PurchasesManager.getInstance(this).isLevelHabilited(aLevel);
			}
			if (value) {
				realLevels.add(aLevel);
			}
		}
		// The order changes on every call, so a game shows its levels in a different order each
		// time.
		Collections.shuffle(realLevels);
		levelsString = "";
		for(String aLevel : realLevels){
			if("".equals(levelsString))
				levelsString = aLevel;
			else
				levelsString += "|" + aLevel;
		}
		// If nothing passed the check, the first free stage is returned so the game still gets a
		// level.
		if(levelsString.equals(""))
			levelsString = PurchasesManager.freeStages.get(0);

		return levelsString;
	}

	@Override
	public void onLockedItemSelected() {
		ImageView imgWrong;
		RelativeLayout.LayoutParams wrongLayout;
		View itemView = getItemList().getCurrentLevelItem();
		Point point = getItemList().getCurrentLevelPosition();

		imgWrong = new ImageView(this);

		imgWrong.setImageDrawable(getResources().getDrawable(R.drawable.zoo_wrong));
		// Measuring with 0, 0 (unspecified) gives the image's own size before it has been laid
		// out, which the margin calculation needs.
		imgWrong.measure(0, 0);

		wrongLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Puts the image's bottom at the item's vertical middle. Example: center top 100, item y
		// 50, item height 200, image height 60 gives 100 + 50 + 100 − 60 = 190.
		if(mainMenuCenter!=null)
			wrongLayout.topMargin = mainMenuCenter.getTop() + point.y + itemView.getMeasuredHeight()/2 - imgWrong.getMeasuredHeight();
		else
			wrongLayout.topMargin = 0;
		// The left margin equals the item's width (right minus left).
		wrongLayout.leftMargin = itemView.getRight() - itemView.getLeft();

		mainMenuLayout.addView(imgWrong, wrongLayout);

		if(mainMenuCenter!=null)
			mainMenuCenter.bringToFront();

		getItemList().highlightItem(itemView);

		// The center is brought forward first so it sits above the menu's other views, then the
		// image so it sits above the center.
		imgWrong.bringToFront();

		Animation animation = AnimationUtils.loadAnimation(this, R.anim.arrow_fade_rebound);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// The removal is posted so it runs after the current animation callback returns
				// instead of during it.
				mainMenuLayout.post(new Runnable() {
					@Override
					public void run() {
						mainMenuLayout.removeView(imgWrong);
					}
				});
				getItemList().removeHighlight();
			}
		});
		imgWrong.setAnimation(animation);

	}


	@Override
	public void onPremiumLockedItemSelected(MenuListFragment.MenuItem item) {

		if(storeRefreshed){
			//Pedir confirmacion
			itemPurchasing = item;
			onShopOpen(false);
		}
		else if(hasStoreFailed)
			showInappUnavailable();
		else {
			showingChecker = true;
			itemToContinue = item;

			addPopupFragment(new InappCheckPopup());
		}

		// A query starts only while the checker is shown and none is already running;
		// onQueryInventoryFinished clears queryingInventory and then continues or reports the
		// error.
		if(showingChecker && !queryingInventory) {
			queryingInventory = true;
			store.queryInventoryAsync(true, PurchasesManager.getInstance(this).getItemsIds(), this);
		}

	}




	/**
	 * Same check as a locked tap, but with no item to reopen, so continueLevelOpen only closes the
	 * checking popup.
	 */
	public void refreshPurchases(){
		itemToContinue = null;
		if(hasStoreFailed)
			showInappUnavailable();
		else {
			showingChecker = true;

			addPopupFragment(new InappCheckPopup());
		}

		if(showingChecker && !queryingInventory) {
			queryingInventory = true;
			store.queryInventoryAsync(true, PurchasesManager.getInstance(this).getItemsIds(), this);
		}
	}

		@Override
	   public void onBackPressed() {
		// On an empty back stack the cross-promo is tried once, then the exit dialog opens; during
		// a video the press is ignored. Otherwise the listener may consume the press before the
		// default pop.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			if (!videoIsPlaying) {
				if (!cross_already_shown && showCrossPromoPopupIfShould(1)) {
					cross_already_shown = true;
					return;
				}
				new ExitApplicationDialog(this).show();
			}
		} else if (listener != null) {
			if (!listener.onBackPressed()) {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}


	@Override
	public void onUserBack() {
		 if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			new ExitApplicationDialog(this).show();
		} else {
			finish();
		}
	}

	@Override
	public void onMemotestItemSelected(MenuListFragment.MenuItem item) {
		lastOpenedMenu = 2;
		MemotestFragment fragLevel = new MemotestFragment();
		Bundle params = new Bundle();
		String levelsString = getRealLevelsForLevel(item.levelName);
		params.putString(LEVEL_NAME, levelsString);
		params.putString(ORIGINAL_LEVEL_NAME,item.levelName);
		params.putInt("levelNumber", item.level);
		fragLevel.setArguments(params);

		getSupportFragmentManager().beginTransaction().replace(R.id.layout_main_menu_center, fragLevel)
				.addToBackStack(null).commit();

		Tracker mTracker = ((RalneriaLearnEnglishApp) getApplication()).getTracker();
		String levelName = LevelManager.getInstance(this).getLevelName(item.levelName);
		mTracker.setScreenName("Memotest "+(item.levelName.equals(LEVEL_TRIVIA_ALL) ? "Todos" : levelName));
		mTracker.send(new HitBuilders.AppViewBuilder().build());
	}


	@Override
	public void onAnimationEnd() {
		shownFragment = true;
		checkNewVersion();

		// The first-view work runs once per activity instance.
		if(isFirstView){
			isFirstView = false;

			if (mainMenuCenter != null)
				mainMenuCenter.bringToFront();

			showCrossPromoPopupIfShould(0);

			SharedPreferences settings = getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
			// The tutorial flag is stored in GeneralPreferences, so the tutorial appears once per
			// install rather than once per launch.
			if(!settings.getBoolean("HighlightShownV2update", false)){
				StartupTutorialFragment fragment = new StartupTutorialFragment();
				Bundle params = new Bundle();
				params.putString("appVersion",lastAppVersion);
				fragment.setArguments(params);

				addPopupFragment(fragment);

				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("HighlightShownV2update", true);
				editor.apply();
			}

			Tracker mTracker = ((RalneriaLearnEnglishApp) getApplication()).getTracker();
			mTracker.setScreenName("Menu");
			mTracker.send(new HitBuilders.AppViewBuilder().build());
		}
	}


	public void showSelectLanguage() {
		// The splash is hidden behind the picker when no language is chosen yet or the current one
		// is not fully downloaded.
		LanguageManager languageManager = LanguageManager.getInstance(this);
		String currentLanguage = languageManager.getCurrentLanguage();
		boolean hideSplash = currentLanguage.equals("default") || !LanguageManager.getInstance(this).isLanguageFullyDownloaded(currentLanguage);

		SelectLanguageFragment fragment = new SelectLanguageFragment();
		Bundle params = new Bundle();
		params.putBoolean("hideSplash", hideSplash);
		fragment.setArguments(params);

		addPopupFragment(fragment);
	}

	public boolean shouldShowSelectAccent() {
		// Returns true when no accent is stored; the "" default makes a missing key count as
		// unset.
		SharedPreferences prefs = getSharedPreferences("CurrentLanguage", Context.MODE_PRIVATE);
		String currentAccent = prefs.getString("current_accent", "");
		return currentAccent != null && currentAccent.equals("");
	}

	public void showSelectAccent() {
		// This path always asks the accent picker to hide the splash; onSwitchAccentOpen adds one
		// without arguments.
		SelectAccentFragment fragment = new SelectAccentFragment();
		Bundle params = new Bundle();
		params.putBoolean("hideSplash", true);
		fragment.setArguments(params);

		addPopupFragment(fragment);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onConfigurationChanged() {
		if(getItemList()!=null) {
			getItemList().reloadResources();
		}
	}

	@Override
	public void onShopOpen(boolean secureMode){
		if(hasStoreFailed)
			showInappUnavailable();
		else{
			BuyAnimalShopPopupFragment fragment = new BuyAnimalShopPopupFragment();

			Bundle bundle = new Bundle();
			bundle.putBoolean("secure_mode",secureMode);
			fragment.setArguments(bundle);

			addPopupFragment(fragment);
		}
	}



	/**
	 * Skipped for full-premium users; openIncentivePopup below adds the same popup without that
	 * check.
	 */
	public void openBuyIncentivePopup(String incentiveId){
		if(!PurchasesManager.getInstance(this).userIsFullPremium()){
			BuyIncentivePopup fragment = new BuyIncentivePopup();
			Bundle bundle = new Bundle();
			bundle.putString("IncentivePopupId", incentiveId);
			fragment.setArguments(bundle);

			addPopupFragment(fragment);
		}
	}

	public void openIncentivePopup(String incentiveId){
		BuyIncentivePopup fragment = new BuyIncentivePopup();
		Bundle bundle = new Bundle();
		bundle.putString("IncentivePopupId", incentiveId);
		fragment.setArguments(bundle);
		addPopupFragment(fragment);
	}

	public void onSwitchAccentOpen() {
		addPopupFragment(new SelectAccentFragment());
	}

	/**
	 * Marks a pending new-version popup and shows it if the menu is already up.
	 */
	public void onNewAppVersion(){
		newVersion = true;
		checkNewVersion();
	}

	private void checkNewVersion(){
		// Whichever flag is set second triggers the popup, and both are cleared so it shows once.
		// Example: the version check finishes during the splash, so it waits until onAnimationEnd
		// sets shownFragment.
		if(newVersion && shownFragment) {
			newVersion = false;
			shownFragment = false;
			addPopupFragment(new NewVersionPopupFragment());
		}
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (store == null || !hasStoreLoaded || !store.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onNewPuchase(String levelName) {
		sku = PurchasesManager.getInstance(this).getSkuForLevel(levelName);
		store.launchPurchaseFlow(this, sku, 0, this, MD5Helper.MD5(levelName));

		trackFinishPurchase("Compra", sku);
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		hasStoreFailed = result.isFailure();
		hasStoreLoaded = !hasStoreFailed;

		Log.i("MainActivity","Start setup with: " + result.getMessage() + ". fail? " + hasStoreFailed);

		if (result.isSuccess() && !queryingInventory) {
			queryingInventory = true;
			store.queryInventoryAsync(true, PurchasesManager.getInstance(this).getItemsIds(), this);
		}
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		queryingInventory = false;
		storeRefreshed = result.isSuccess();

		Log.i("MainActivity", "Query inventory. fail?: " + storeRefreshed);

		if(result.isSuccess() && inventory!=null) {
			PurchasesManager.getInstance(this).actualizeItems(inventory);
			Tracker mTracker = ((RalneriaLearnEnglishApp) getApplication()).getTracker();
			mTracker.send(new HitBuilders.EventBuilder()
					.setCategory("For_Parents")
					.setAction("Restore-Purchases")
					.setLabel("finished")
					.setValue(0)
					.build());

		} else if (!result.isSuccess()) {
			Tracker mTracker = ((RalneriaLearnEnglishApp) getApplication()).getTracker();
			mTracker.send(new HitBuilders.EventBuilder()
					.setCategory("For_Parents")
					.setAction("Restore-Purchases")
					.setLabel("failed")
					.setValue(0)
					.build());
		}

		// Runs after any update, so the remote property reflects the latest known purchases.
		remoteConfig.setUserPropertyHasPurchased(PurchasesManager.getInstance(this).userHasPurchased());

		// Only a query started with the checking popup reopens the item or shows the error; the
		// startup query only updates the data.
		if (showingChecker) {
			if(storeRefreshed) {
				continueLevelOpen();
			}
			else
				showInappUnavailable();
		}
	}

	/**
	 * category becomes the event action, and value the label.
	 */
	private void trackFinishPurchase(String category, String value){
		Tracker mTracker = ((RalneriaLearnEnglishApp) getApplication()).getTracker();
		mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("Store")
				.setAction(category)
				.setLabel(value)
				.setValue(0)
				.build());
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		Log.i("Test", "IabResult - response: " + result.getResponse() + " message: " + result.getMessage());
		if (purchase != null) {
			Log.i("Test", "Purchase - purchase state: " + purchase.getPurchaseState());
		}

		if (result.isSuccess()) {
			// The success branch reads the purchase without a null check.
			String levelName = PurchasesManager.getInstance(this).getLevelFromSku(purchase.getSku());
			if (MD5Helper.MD5(levelName).equals(purchase.getDeveloperPayload())) {
				// The cross-promo check runs in the callback, after the remote property update
				// completes.
				remoteConfig.setUserPropertyHasPurchased(true, new Runnable() {
					@Override
					public void run() {
						showCrossPromoPopupIfShould(3);
					}
				});
				PurchasesManager.getInstance(this).habiliteItem(levelName);
				onPurchaseFinish(levelName);

				trackFinishPurchase("compra-realizada", purchase.getSku());
				trackTransactionEcommerce(purchase);
			} else {
				showInappError();
			}
		} else if (result.getResponse() == 7) {
			// While a query is already running, response 7 shows the error popup instead of
			// starting another query.
			if (!queryingInventory) {
				itemToContinue = itemPurchasing;

				if (!showingChecker) {
					showingChecker = true;
					addPopupFragment(new InappCheckPopup());
				}

				queryingInventory = true;
				store.queryInventoryAsync(true, PurchasesManager.getInstance(this).getItemsIds(), this);
			} else {
				showInappError();
			}
		} else if (result.getResponse() == -1005) {
			trackFinishPurchase("compra-cancelada", sku);
		} else {
			showInappError();

			trackFinishPurchase("compra-fallo", sku);
		}
		// Cleared after every outcome, so a later query result cannot reopen this shop item.
		itemPurchasing = null;
	}

	/**
	 * Sends one transaction hit and then one item hit with the same order id, both priced from the
	 * level's stored micro price.
	 */
	private void trackTransactionEcommerce(Purchase purchase){
		PurchasesManager purchasesManager = PurchasesManager.getInstance(this);
		String levelName = purchasesManager.getLevelFromSku(purchase.getSku());
		// Micro units are divided by one million: "1990000" becomes 1.99.
		double price = Double.parseDouble(purchasesManager.getMicroPriceForItem(levelName)) / 1000000.0;
		String currency = purchasesManager.getCurrencyForItem(levelName);
		String item = purchasesManager.getTitleForItem(levelName);

		Tracker mTracker = ((RalneriaLearnEnglishApp) getApplication()).getTracker();
		mTracker.send(new HitBuilders.TransactionBuilder()
						.setTransactionId(purchase.getOrderId())
						.setAffiliation("In-app Store")
						.setRevenue(price)
						.setCurrencyCode(currency)
						.setTax(0.00)
						.setShipping(0.00)
						.build()
		);

// Set item data on the tracker and send a hit.
// Make sure an associated transaction hit has been sent.
		mTracker.send(new HitBuilders.ItemBuilder()
						.setTransactionId(purchase.getOrderId())
						.setName(item)
						.setSku(purchase.getSku())
						.setCategory("Niveles")
						.setPrice(price)
						.setCurrencyCode(currency)
						.setQuantity(1)
						.build()
		);
	}


	private void showInappUnavailable(){
		// Pops the top back-stack entry (the checking popup when it is up), drops the pending item
		// and clears showingChecker before showing the error. An IllegalStateException from the
		// fragment manager is caught, which skips the popup.
		try{
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.popBackStack();
			itemToContinue = null;
			showingChecker = false;
			ErrorPopup fragment = new ErrorPopup();

			Bundle params = new Bundle();
			params.putSerializable("errorType", ErrorPopup.ErrorTypes.INAPP_UNAVAILABLE);
			fragment.setArguments(params);

			addPopupFragment(fragment);
		}
		catch(IllegalStateException e){}
	}

	private void showInappError(){
		// Unlike showInappUnavailable, this pushes the error without popping anything or clearing
		// purchase state.
		ErrorPopup fragment = new ErrorPopup();

		Bundle params = new Bundle();
		params.putSerializable("errorType", ErrorPopup.ErrorTypes.INAPP);
		fragment.setArguments(params);

		addPopupFragment(fragment);
	}


	private void continueLevelOpen(){
		// Pops the checking popup and sends the waiting item on again. An item that is still
		// locked goes back to onPremiumLockedItemSelected, which now takes the storeRefreshed path
		// to the shop. Trivia items open the zoo and all others the museum.
		try{
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.popBackStack();
			showingChecker = false;
			if(itemToContinue!=null) {
				if (itemToContinue.isLocked(this))
					onPremiumLockedItemSelected(itemToContinue);
				else if (itemToContinue.isTrivia)
					onZooItemSelected(itemToContinue);
				else
					onMuseumItemSelected(itemToContinue);

			}
		}catch(IllegalStateException e){}
		// Cleared outside the try, so it is reset even if the fragment manager throws.
		itemToContinue = null;
	}

	public void addPopupFragment(Fragment fragment){
		// A finishing activity adds nothing.
		if(isFinishing())
			return;

		// Popups go into the root layout's id, not the center container, so they cover the whole
		// menu. Each is on the back stack, so back closes it.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
				.add(mainMenuLayout.getId(), fragment).show(fragment)
				.addToBackStack(null);
		transaction.commitAllowingStateLoss();
	}



	private void onPurchaseFinish(String levelName){
		// Opens the purchased content. A single level reopens the last menu type. Example: a
		// purchase of LEVEL_BODY_KITCHEN opens the museum on "level_body".
		MenuListFragment.MenuItem itemInfo;

		// Both all-levels offers become LEVEL_TRIVIA_ALL, which then opens the zoo.
		if (levelName.equals(LEVEL_OFFER_ALL) || levelName.equals(LEVEL_OFFER_ALL_LOCAL))
			levelName = LEVEL_TRIVIA_ALL;

		getItemList().newPurchasedItem();

		itemInfo = new MenuListFragment.MenuItem();
		itemInfo.levelName = levelName;
		// -1 is passed as the level number because there is no menu item with a position.
		itemInfo.level = -1;

		if (!levelName.contains("|")) {
			if(lastOpenedMenu==0)
				onMuseumItemSelected(itemInfo);
			else
				if(lastOpenedMenu==1)
					onZooItemSelected(itemInfo);
				else
					onMemotestItemSelected(itemInfo);
		} else {
			if (itemInfo.levelName.equals(LEVEL_TRIVIA_ALL)) {
				onZooItemSelected(itemInfo);
			} else {
				// Only the first level of a combined purchase is shown.
				String[] levelArray = levelName.split("\\|");
				itemInfo.levelName = levelArray[0];
				onMuseumItemSelected(itemInfo);
			}
		}
	}


	private void playVideo(MediaPlayer.OnCompletionListener oCL){
		// Reuses one video view, points it at the raw "inicial" resource and makes it the whole
		// content view, which detaches the menu layout. videoIsPlaying is set here and not cleared
		// in this method.
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		if(videoHolder==null)
			videoHolder = new CustomVideoView(this);
		Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.inicial);
		videoHolder.setVideoURI(video);
		setContentView(videoHolder);
		videoHolder.start();
		videoIsPlaying = true;
		videoHolder.setOnCompletionListener(oCL);


	}

	public void openIncentiveBuyPopup() {

		MenuSliderFragment currentMenu = (MenuSliderFragment) getSupportFragmentManager().findFragmentByTag("Item List");

		boolean valid = currentMenu!=null && currentMenu.isVisible();

		if (valid) {
			currentMenu.showIncentivePopupIfShould();
		}
	}

	public void goToFirstSlide(){
		// Uses the field directly, so the list must already have been created or restored.
		itemList.changeSlider(MenuSliderFragment.Slider.STARTER_0);
	}


	@Override
	public void onBackStackChanged(){
		Log.d("MainAct", "onBackStackChanged: " + getSupportFragmentManager().getBackStackEntryCount());
	}

	/**
	 * Returns false for every placement, so onBackPressed always falls through to the exit dialog.
	 */
	public boolean showCrossPromoPopupIfShould(int placement) {
		return false;
	}

	/**
	 * Copies the bundled level JSON assets into CacheHelper under their level keys. It keeps only
	 * the application context, so the queued task does not hold the activity.
	 */
	public static class FillCacheWithAssetsTask implements Runnable {

		private final Context appContext;

		public FillCacheWithAssetsTask(final Context context) {
			appContext = context.getApplicationContext();
		}

		@Override
		public void run() {
			Log.d("MainActivity", "FillCacheWithAssetsTask starting");
			// Returns early if the application context came back null.
			if (appContext == null) {
				return;
			}

			AssetManager assetManager = appContext.getAssets();
			CacheHelper cacheHelper = CacheHelper.getInstance(appContext);

			try {
				// Only missing keys are written, so later runs copy nothing new. One catch covers
				// every entry, so an exception stops the remaining copies for this run; the next
				// launch fills the gaps through the same checks.
				if (!cacheHelper.contains("level_kitchen"))
					cacheHelper.put("level_kitchen", assetManager.open("kitchen.json"));
				if (!cacheHelper.contains("level_colors"))
					cacheHelper.put("level_colors", assetManager.open("colors.json"));
				if (!cacheHelper.contains("level_animals"))
					cacheHelper.put("level_animals", assetManager.open("animals.json"));
				if (!cacheHelper.contains("level_numbers"))
					cacheHelper.put("level_numbers", assetManager.open("numbers.json"));
				if (!cacheHelper.contains("level_park"))
					cacheHelper.put("level_park", assetManager.open("park.json"));
				if (!cacheHelper.contains("level_professions"))
					cacheHelper.put("level_professions", assetManager.open("professions.json"));
				if (!cacheHelper.contains("level_body"))
					cacheHelper.put("level_body", assetManager.open("body.json"));
				if (!cacheHelper.contains("level_city"))
					cacheHelper.put("level_city",  assetManager.open("city.json"));
				if (!cacheHelper.contains("level_food"))
					cacheHelper.put("level_food",  assetManager.open("food.json"));
				if (!cacheHelper.contains("level_house"))
					cacheHelper.put("level_house",  assetManager.open("house.json"));
			} catch (Exception e) {
				Log.e("Error", "FillCacheWithAssetsTask: " + e.getLocalizedMessage(), e);
			}
			Log.d("MainActivity", "FillCacheWithAssetsTask finished");
		}
	}
}
