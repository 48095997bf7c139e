/*
 * Builds the first page of the section for parents. setView inflates the layout into the popup
 * frame, fills the labels with localized upper-case text, and restores the saved accent, mute
 * state and current language. It then wires the click and selection listeners and finally adjusts
 * text sizes, margins and padding for certain language codes. The accent and the mute flag are
 * stored in the "CurrentLanguage" and "GeneralPreferences" SharedPreferences files, while the
 * language itself goes through LanguageManager. The slider adapter must call setPager before
 * onStart so the page indicator can be bound to the pager; onResume and visibility changes then
 * refresh the indicator.
 */
package com.ralneria.android.learnenglish.fragment.forparent;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import au.com.papercloud.pager.SimpleViewPagerIndicator;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralneria.android.learnenglish.RalneriaLearnEnglishApp;
import com.ralneria.android.learnenglish.R;
import com.ralneria.android.learnenglish.activity.main.MainActivity;
import com.ralneria.android.learnenglish.fragment.PopupFragment;
import com.ralneria.android.learnenglish.util.BackgroundSoundPlayer;
import com.ralneria.android.learnenglish.util.CommonUtilities;
import com.ralneria.android.learnenglish.util.LanguageAdapter;
import com.ralneria.android.learnenglish.util.LanguageManager;
import com.ralneria.android.learnenglish.util.PurchasesManager;
import com.ralneria.android.learnenglish.view.CloudyTextView;
import com.ralneria.android.learnenglish.view.CustomHeightSpinner;
import com.ralneria.android.learnenglish.view.CustomViewPager;
import com.ralneria.android.learnenglish.view.TouchHighlightImageButton;
import com.ralneria.feature.authentication.firebase.presentation.AuthenticationActivity;
import com.ralneria.feature.authentication.firebase.service.AuthenticationService;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

public class ForParentsFragment0 extends PopupFragment {

	private SimpleViewPagerIndicator indicator;
	private CustomViewPager pager;

	/**
	 * Code of the language shown in the spinner. It is set when the current language is found in
	 * the list, falls back to "es_MX" otherwise, and is replaced on each selection.
	 */
	private String selectedLanguage;
	/**
	 * Accent code; this class only ever writes "en_US" or "en_GB", and it is re-read from
	 * preferences before each toggle.
	 */
	private String selectedAccent = "en_US";
	ImageView switchEnglishFlag;
	CloudyTextView switchEnglishText;

	/**
	 * Koin resolves the service only on the first getValue(), which happens when the log-out
	 * button is clicked.
	 */
	private Lazy<AuthenticationService> authenticationService =
			KoinJavaComponent.inject(AuthenticationService.class);

	@Override
	protected void setView(LayoutInflater inflater, FrameLayout parentView) {
		// Inflate content from the xml file.
		View rootView = inflater.inflate(R.layout.for_parents_fragment_0, parentView, false);
		parentView.addView(rootView);

		//The header should be invisible on this page.
		animalHeader.setVisibility(View.GONE);

		// Kept in a field because onStart binds it to the pager and onResume and
		// setUserVisibleHint refresh it.
		indicator = (SimpleViewPagerIndicator) rootView.findViewById(R.id.pager_indicator);

		LanguageManager languageManager = LanguageManager.getInstance(getActivity());

		final CloudyTextView titleForParents = (CloudyTextView) rootView.findViewById(R.id.for_parents_title);
		titleForParents.setText(languageManager.getLocalizedResource(R.string.menu_for_parents).toString().toUpperCase());

		final CloudyTextView title = (CloudyTextView) rootView.findViewById(R.id.optionsLanguageText);
		title.setText(languageManager.getLocalizedResource(R.string.language_title).toString().toUpperCase());

		final CloudyTextView titleEnglishSwitch = (CloudyTextView) rootView.findViewById(R.id.switchEnglishTitle);
		titleEnglishSwitch.setText(languageManager.getLocalizedResource(R.string.select_accent));

		final CloudyTextView infoTextEnglishSwitch = (CloudyTextView) rootView.findViewById(R.id.switchEnglishTextSec);
		infoTextEnglishSwitch.setText(languageManager.getLocalizedResource(R.string.select_accent_subtitle).toString().toUpperCase());

		final LinearLayout switchEnglishLayout = (LinearLayout) rootView.findViewById(R.id.background_switch_english);

		switchEnglishFlag = (ImageView) rootView.findViewById(R.id.switchEnglishFlag);
		switchEnglishText = (CloudyTextView) rootView.findViewById(R.id.switchEnglishText);
		switchEnglishText.setFontLanguage("default");

		// The US flag and label are the default; the block below switches to GB only when the
		// stored accent is "en_GB".
		switchEnglishFlag.setImageResource(R.drawable.flag_us);
		switchEnglishText.setText(LanguageManager.getInstance(getActivity()).getLocalizedResource(R.string.english_us));

		final SharedPreferences langPreferences = getActivity().getSharedPreferences("CurrentLanguage", Context.MODE_PRIVATE);
		selectedAccent = langPreferences.getString("current_accent", "en_US");
		if(selectedAccent != null && selectedAccent.equals("en_GB")) {
			switchEnglishFlag.setImageResource(R.drawable.flag_gb);
			switchEnglishText.setText(LanguageManager.getInstance(getActivity()).getLocalizedResource(R.string.english_uk));
		}

		final CloudyTextView textMusic = (CloudyTextView) rootView.findViewById(R.id.imageViewOptionsMenuMusicText);
		final TouchHighlightImageButton musicButton = (TouchHighlightImageButton) rootView.findViewById(R.id.imageButtonOptionsMenuMusicButton);
		// The label names the action a tap would perform, so a muted player shows the off icon
		// together with the music-on text.
		if(BackgroundSoundPlayer.getInstance(getActivity()).isMuted()){
			musicButton.setImageResource(R.drawable.optionsmenu_music_button_off);
			textMusic.setText(languageManager.getLocalizedResource(R.string.music_on).toString().toUpperCase());
		} else {
			musicButton.setImageResource(R.drawable.optionsmenu_music_button_on);
			textMusic.setText(languageManager.getLocalizedResource(R.string.music_off).toString().toUpperCase());
		}

		final CloudyTextView textLogOut = (CloudyTextView) rootView.findViewById(R.id.text_log_out);
		textLogOut.setText(languageManager.getLocalizedResource(R.string.button_log_out).toString().toUpperCase());
		final TouchHighlightImageButton buttonLogOut = (TouchHighlightImageButton) rootView.findViewById(R.id.button_log_out);

		final CloudyTextView goToMarketText = (CloudyTextView) rootView.findViewById(R.id.goToMarketText);
		goToMarketText.setText(languageManager.getLocalizedResource(R.string.unlock_more_than_3_hours).toString().toUpperCase());

		final CloudyTextView goToMarketText2 = (CloudyTextView) rootView.findViewById(R.id.goToMarketText2);
		final RelativeLayout goToMarketLayout = (RelativeLayout) rootView.findViewById(R.id.layout_go_to_market);
		goToMarketText2.setText(languageManager.getLocalizedResource(R.string.buy_pack_all_shop).toString().toUpperCase());

		final CloudyTextView storePremiumText1 = (CloudyTextView) rootView.findViewById(R.id.store_premium_text_1);
		storePremiumText1.setText(languageManager.getLocalizedResource(R.string.menu_premium).toString().toUpperCase());

		final CloudyTextView storePremiumText2 = (CloudyTextView) rootView.findViewById(R.id.store_premium_text_2);
		// The price shown is for the combined item whose id joins ten level ids with '|'.
		storePremiumText2.setText(PurchasesManager.getInstance(getActivity()).getPriceForItem("level_professions|level_body|level_city|level_food|level_house|level_kitchen|level_colors|level_animals|level_park|level_numbers"));

		final CloudyTextView goToFacebook = (CloudyTextView) rootView.findViewById(R.id.parents_facebook);
		goToFacebook.setText(languageManager.getLocalizedResource(R.string.like_us_on_facebook).toString().toUpperCase());
		// Both listeners come from ForParentSliderFragment and keep the current activity for
		// resources and startActivity.
		goToFacebook.setOnClickListener(new ForParentSliderFragment.FacebookFanpage(getActivity()));

		final CloudyTextView goToMoreGames = (CloudyTextView) rootView.findViewById(R.id.parents_more_games);
		goToMoreGames.setText(languageManager.getLocalizedResource(R.string.more_games).toString().toUpperCase());
		goToMoreGames.setOnClickListener(new ForParentSliderFragment.MoreGamesPage(getActivity()));

		//Set the language spinner.
		CustomHeightSpinner languagesList = (CustomHeightSpinner) rootView.findViewById(R.id.language_list);
		// The dropdown height is fixed at 296 dp, converted to pixels for the current screen
		// density.
		languagesList.setDropdownHeight((int)CommonUtilities.dpToPixels(getContext(), 296));

		int selectedPosition = -1;
		int mxPosition = -1;

		LanguageAdapter la = new LanguageAdapter(getActivity());
		languagesList.setAdapter(la);

		// setPopupBackgroundDrawable exists only from API 16, so older devices keep the default
		// popup background.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			languagesList.setPopupBackgroundDrawable(getResources().getDrawable(R.drawable.language_dropdown_background));
		}

		String selectedLang = LanguageManager.getInstance(getActivity()).getCurrentLanguage();

		// The scan stops once the current language is found, so "es_MX" is recorded only if it
		// appears at or before that point. That only matters when the current language is missing,
		// and in that case the whole list is scanned.
		for(int i = 0; selectedPosition == -1  && i < languagesList.getCount(); i++) {
			LanguageManager.Language language = (LanguageManager.Language) languagesList.getItemAtPosition(i);
			if(language.code.equals(selectedLang)) {
				selectedLanguage = language.code;
				selectedPosition = i;
			}
			if(language.code.equals("es_MX")) {
				mxPosition = i;
			}
		}

		// When the current language is not in the adapter, the spinner shows "es_MX" and that
		// becomes selectedLanguage, without being saved through LanguageManager.
		if(selectedPosition == -1) {
			languagesList.setSelection(mxPosition);
			selectedLanguage = "es_MX";
		} else {
			languagesList.setSelection(selectedPosition);
		}

		languagesList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
				if (pos >= 0 || pos < parent.getCount()) {
					LanguageManager.Language selected = (LanguageManager.Language) parent.getItemAtPosition(pos);
					selectedLanguage = selected.code;
					MainActivity activity = (MainActivity) getActivity();
					LanguageManager languageManager = LanguageManager.getInstance(activity);
					// Choosing the language that is already active does nothing, so reported
					// selections of the current entry, such as the initial one, do not rebuild the
					// section.
					if(!languageManager.getCurrentLanguage().equals(selectedLanguage)) {
						// The section is rebuilt by closing this popup and adding a fresh
						// ForParentSliderFragment on layout_main_menu_base with a back-stack
						// entry. Because the commit is asynchronous, its views are built after
						// setLanguage below has run.
						ForParentsFragment0.this.closePopup();
						ForParentSliderFragment forParents = new ForParentSliderFragment();
						// Add the new fragment to the layout
						FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
						FragmentTransaction transaction = fragmentManager
								.beginTransaction()
								.add(R.id.layout_main_menu_base, forParents)
								.show(forParents)
								.addToBackStack(null);
						// commitAllowingStateLoss avoids the IllegalStateException that a plain
						// commit throws once the activity has saved its state.
						transaction.commitAllowingStateLoss();
						// When saveLanguage returns true, the activity is told to show its
						// downloading-language state.
						if (languageManager.saveLanguage(selectedLanguage)){
							if (activity != null){
								activity.showDownloadingLanguage();
							}
						}

						// The new language is applied after saving, then the activity is notified
						// so it can refresh for it. The host must be a MainActivity for the cast
						// above.
						languageManager.setLanguage(selectedLanguage);

						if (activity != null)
							activity.onConfigurationChanged();

						//Track language change
						final Tracker tracker = ((RalneriaLearnEnglishApp) getActivity().getApplication()).getTracker();
						// The event label carries the new language code, for example "fr_FR".
						HitBuilders.EventBuilder builder= new HitBuilders.EventBuilder().setCategory("For_Parents").setAction("Cambiar-Idioma").setLabel(selectedLanguage).setValue(0);
						tracker.send(builder.build());
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		switchEnglishLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchAccent();
			}
		});

		goToMarketLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tracker tracker = ((RalneriaLearnEnglishApp) getActivity().getApplication()).getTracker();
				// Logs a "Tienda" event, then asks the MainActivity host to open the shop.
				HitBuilders.EventBuilder builder= new HitBuilders.EventBuilder().setCategory("For_Parents").setAction("Tienda").setValue(0);
				tracker.send(builder.build());

				((MainActivity)getActivity()).onShopOpen(true);
			}
		});

		musicButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BackgroundSoundPlayer player = BackgroundSoundPlayer.getInstance(getActivity());
				// Mute is toggled first so that the checks below see the new state.
				player.mute(!player.isMuted());

				// After unmuting, menu music starts only if the player is not already playing, so
				// a running track is not restarted.
				if(!player.isMuted() && !player.isPlaying()) {
					//Play menu music
					player.playBackgroundSound(R.raw.menu_music);
				}

				LanguageManager languageManager = LanguageManager.getInstance(getActivity());

				if(player.isMuted()){
					Tracker tracker = ((RalneriaLearnEnglishApp) getActivity().getApplication()).getTracker();
					HitBuilders.EventBuilder builder= new HitBuilders.EventBuilder().setCategory("For_Parents").setAction("Turn-Music").setLabel("off").setValue(0);
					tracker.send(builder.build());

					musicButton.setImageResource(R.drawable.optionsmenu_music_button_off);
					textMusic.setText(languageManager.getLocalizedResource(R.string.music_on).toString().toUpperCase());
				} else {
					Tracker tracker = ((RalneriaLearnEnglishApp) getActivity().getApplication()).getTracker();
					HitBuilders.EventBuilder builder= new HitBuilders.EventBuilder().setCategory("For_Parents").setAction("Turn-Music").setLabel("on").setValue(0);
					tracker.send(builder.build());

					musicButton.setImageResource(R.drawable.optionsmenu_music_button_on);
					textMusic.setText(languageManager.getLocalizedResource(R.string.music_off).toString().toUpperCase());
				}
				// Stores the new mute flag under "Mute"; commit writes it synchronously before
				// onClick returns.
				SharedPreferences.Editor editor = getActivity().getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).edit();
				editor.putBoolean("Mute", player.isMuted());
				editor.commit();
			}
		});

		buttonLogOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After a successful logout the authentication screen is started and the hosting
				// activity is finished, so back does not return here. On failure only a toast is
				// shown.
				if(authenticationService.getValue().logout()) {
					Intent authenticationIntent = new Intent(requireContext(), AuthenticationActivity.class);
					startActivity(authenticationIntent);
					requireActivity().finish();
				} else {
					Toast.makeText(requireContext(), getString(R.string.error_default), Toast.LENGTH_LONG).show();
				}
			}
		});

		Resources myResources = getActivity().getResources();

		// Dimension resource ids per language, -1 when unchanged.
		int goToStoreTitleSizeRes = -1;
		int goToStoreMessageSizeRes = -1;
		int goToPremiumTitleSizeRes = -1;
		int goToPremiumMarginTopRes = -1;
		String currentLanguage = LanguageManager.getInstance(getActivity()).getCurrentLanguage();

		switch (currentLanguage) {
			case "fil_PH":
				goToStoreTitleSizeRes = R.dimen.go_to_store_title_ph;
				goToStoreMessageSizeRes = R.dimen.go_to_store_ph;
				break;
			case "hi_IN":
				// For "hi_IN", the four store images are pushed down by the same extra top margin,
				// and the music and log-out labels get a top padding of -15 px. That setPadding
				// call also sets their other padding to zero.
				int offset = myResources.getDimensionPixelSize(R.dimen.store_images_margin_top_extra_in);
				final RelativeLayout.LayoutParams leftTopParams = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.store_left_image_top).getLayoutParams();
				leftTopParams.topMargin += offset;
				final RelativeLayout.LayoutParams leftBottomParams = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.store_left_image_bottom).getLayoutParams();
				leftBottomParams.topMargin += offset;
				final RelativeLayout.LayoutParams rightTopParams = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.store_right_image_top).getLayoutParams();
				rightTopParams.topMargin += offset;
				final RelativeLayout.LayoutParams rightBottomParams = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.store_right_image_bottom).getLayoutParams();
				rightBottomParams.topMargin += offset;

				textMusic.setPadding(0, -15, 0, 0);
				textLogOut.setPadding(0, -15, 0, 0);
				// falls through
			case "ar_SA":
				// Both "ar_SA" and, after its own adjustments, "hi_IN" reach this line, so both
				// get the same premium-title top-margin resource.
				goToPremiumMarginTopRes = R.dimen.store_images_margin_text_in;
				break;
			case "de_DE":
				goToStoreTitleSizeRes = R.dimen.go_to_store_title_de;
				goToStoreMessageSizeRes = R.dimen.go_to_store_de;
				break;
			case "fr_FR":
				goToStoreTitleSizeRes = R.dimen.go_to_store_title_fr;
				goToStoreMessageSizeRes = R.dimen.go_to_store_fr;
				break;
			case "ml_MY":
				goToStoreTitleSizeRes = R.dimen.go_to_store_title_my;
				goToStoreMessageSizeRes = R.dimen.go_to_store_my;
				break;
			case "ru_RU":
				goToStoreTitleSizeRes = R.dimen.go_to_store_title_ru;
				goToStoreMessageSizeRes = R.dimen.go_to_store_ru;
				break;
			case "tr_TR":
				goToStoreTitleSizeRes = R.dimen.go_to_store_title_tr;
				goToStoreMessageSizeRes = R.dimen.go_to_store_tr;
				goToPremiumTitleSizeRes = R.dimen.store_images_text_tr;
				break;
			default:
				break;
		}
		// An override is applied only when its case set a resource id. For example, "tr_TR" sets
		// three text sizes but no margin, while "de_DE" sets only the two store text sizes. Sizes
		// are passed as COMPLEX_UNIT_PX because getDimensionPixelSize already converted them to
		// pixels.
		if (goToStoreTitleSizeRes != -1) {
			goToMarketText.setTextSize(TypedValue.COMPLEX_UNIT_PX, myResources.getDimensionPixelSize(goToStoreTitleSizeRes));
		}
		if (goToStoreMessageSizeRes != -1) {
			goToMarketText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, myResources.getDimensionPixelSize(goToStoreMessageSizeRes));
		}
		if (goToPremiumTitleSizeRes != -1) {
			storePremiumText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, myResources.getDimensionPixelSize(goToPremiumTitleSizeRes));
		}
		if (goToPremiumMarginTopRes != -1){
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) storePremiumText1.getLayoutParams();
			// The margin is changed only if the view already has layout params to modify.
			if (params != null){
				params.topMargin = myResources.getDimensionPixelSize(goToPremiumMarginTopRes);
			}
		}

		// Decoration padding is adjusted by a separate switch that has its own set of language
		// codes.
		moveDecorations(rootView, currentLanguage);
	}

	/**
	 * Toggles the English accent between "en_US" and "en_GB", reading the stored value rather than
	 * the field, and changes the flag, the label and the analytics label with it. Any other stored
	 * value is kept, not tracked, and written back unchanged.
	 */
	private void switchAccent() {
		final SharedPreferences langPreferences = getActivity().getSharedPreferences("CurrentLanguage", Context.MODE_PRIVATE);
		selectedAccent = langPreferences.getString("current_accent", "en_US");
		if(selectedAccent != null && selectedAccent.equals("en_GB")) {
			switchEnglishFlag.setImageResource(R.drawable.flag_us);
			switchEnglishText.setText(LanguageManager.getInstance(getActivity()).getLocalizedResource(R.string.english_us));
			selectedAccent = "en_US";
			//Track US selection
			trackSwitchAccent(true);
		} else if (selectedAccent != null && selectedAccent.equals("en_US")){
			switchEnglishFlag.setImageResource(R.drawable.flag_gb);
			switchEnglishText.setText(LanguageManager.getInstance(getActivity()).getLocalizedResource(R.string.english_uk));
			selectedAccent = "en_GB";
			//Track GB selection
			trackSwitchAccent(false);
		}
		// commit writes the accent synchronously, so the next toggle reads the new value.
		SharedPreferences.Editor langEditor = getActivity().getSharedPreferences("CurrentLanguage", Context.MODE_PRIVATE).edit();
		langEditor.putString("current_accent", selectedAccent);
		langEditor.commit();
	}

    /**
     * Sends a "Cambiar-Acento" event labelled "US" or "GB" for the accent just chosen.
     */
    private void trackSwitchAccent(boolean isUS) {
        String label = isUS ? "US" : "GB";
        final Tracker tracker = ((RalneriaLearnEnglishApp) getActivity().getApplication()).getTracker();
        HitBuilders.EventBuilder builder= new HitBuilders.EventBuilder()
                .setCategory("For_Parents")
                .setAction("Cambiar-Acento")
                .setLabel(label)
                .setValue(0);
        tracker.send(builder.build());
    }

	/**
	 * Adds extra bottom padding to the decoration view for some languages; marginToAdd first holds
	 * a dimension resource id and then its pixel size. For instance, if the small margin resolved
	 * to 8 px, "fr_FR" would add 16 px because the value is doubled. Languages that are not listed
	 * add 0.
	 */
	private void moveDecorations(View rootView, String language) {
		View decorationView = rootView.findViewById(R.id.for_parents_decoration);
		if (decorationView != null) {
			int marginToAdd = 0;
			switch (language) {
			    case "hi_IN":
					marginToAdd = R.dimen.for_parents_deco_large_margin;
					break;
				case "ru_RU":
				case "tr_TR":
				case "it_IT":
				case "id_ID":
				case "fil_PH":
				case "fr_FR":
					marginToAdd = R.dimen.for_parents_deco_small_margin;
                    break;

			}
			// Zero means no case matched, so no resource lookup is made.
			if (marginToAdd != 0) {
				marginToAdd = getResources().getDimensionPixelSize(marginToAdd);
			}
			// The padding is read back so that the other three sides and the existing bottom keep
			// their values.
			int paddingTop = decorationView.getPaddingTop();
			int paddingBottom = decorationView.getPaddingBottom();
			int paddingLeft = decorationView.getPaddingLeft();
			int paddingRight = decorationView.getPaddingRight();
			decorationView.setPadding(paddingLeft, paddingTop, paddingRight,
					paddingBottom + 2*marginToAdd);
		}
	}

	/**
	 * The slider adapter calls this when it creates the page; the pager is only used to bind the
	 * indicator.
	 */
	public void setPager(CustomViewPager pager) {
		this.pager = pager;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Send a screen view.
		Tracker mTracker = ((RalneriaLearnEnglishApp) getActivity().getApplication()).getTracker();
		mTracker.setScreenName("For_Parents_0");
		mTracker.send(new HitBuilders.AppViewBuilder().build());

		// Either value can still be null: the indicator until setView has run, and the pager until
		// setPager is called.
		if (indicator != null && pager != null) {
			indicator.setViewPager(pager);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the indicator on each resume so its dots match the pager.
		indicator.notifyDataSetChanged();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// setUserVisibleHint can be called before the view exists, hence the null check; when the
		// page becomes visible in the pager, the indicator is refreshed.
		if (isVisibleToUser) {
			if (indicator != null) {
				indicator.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
