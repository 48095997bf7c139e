/*
 * Builds a promotional popup from locally cached notification JSON and picks one of two layouts,
 * an in-app purchase offer or a download offer for another app, from the matching entry's
 * isOtherAppIncentive flag. onAttach reads the popup id and whether the app was opened from a
 * notification. setView, the PopupFragment hook, finds the entry in "popupsToShow", fills
 * localized labels, shows resource placeholder bitmaps and starts background downloads that
 * replace them through setBitmapImage. The loader tasks are kept in fields so onDetach can cancel
 * them. onStart reports a screen view to the analytics tracker.
 */
package com.ralneria.android.learnenglish.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralneria.android.learnenglish.RalneriaLearnEnglishApp;
import com.ralneria.android.learnenglish.R;
import com.ralneria.android.learnenglish.services.notifs.NotificationService;
import com.ralneria.android.learnenglish.util.BitmapUtil;
import com.ralneria.android.learnenglish.util.LanguageManager;
import com.ralneria.android.learnenglish.util.PurchasesManager;
import com.ralneria.android.learnenglish.view.BorderedTextView;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyIncentivePopup extends PopupFragment {
	/**
	 * Argument key whose value is compared with each entry's "uid" in popupsToShow; it is also
	 * appended to the analytics screen name in onStart.
	 */
	public static final String POPUP_ID = "IncentivePopupId";
    private static final String TAG = "IncentivePopup";

    /**
     * top and bot first hold the placeholders decoded from resources, then the downloaded bitmaps
     * posted by setBitmapImage.
     */
    ImageView top;
	ImageView bot;
    /**
     * Kept only so onDetach can cancel them; each loadImage call overwrites its field, so only the
     * latest task per slot can be cancelled.
     */
    AsyncTask topImageLoader;
    AsyncTask botImageLoader;
    private String activePopup;
    /**
     * Decides which order of level ids is sent to the purchase manager and to the adult gate.
     */
    boolean openedByNotif;
	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		// Precondition: the fragment must be created with an arguments bundle that holds POPUP_ID.
		activePopup = getArguments().getString(POPUP_ID);
        // Missing key defaults to false, which is treated as a normal, non-notification launch.
        openedByNotif = getActivity().getSharedPreferences("NotificationPreferences", 0).getBoolean("opened_by_notification", false);
	}

	@Override
	protected void setView(LayoutInflater inflater, FrameLayout base) {
        // If no entry's uid matches, both stay 0, so the first entry is shown with the purchase
        // layout.
        int isOtherAppIncentive = 0;
        int index = 0;
    	View layout = inflater.inflate(R.layout.buy_incentive_popup, base, false);
    	base.addView(layout);
    	// The same cached string is parsed again inside each case below rather than reusing the
    	// loop's objects.
    	String resp =  NotificationService.getInstance().getJSONLocal();
        JSONObject obj;
        try {
            obj = new JSONObject(resp);
            JSONArray popups = obj.getJSONArray("popupsToShow");
            // the last popup matching the active id wins
            for (int i=0; i<popups.length(); i++) {
                JSONObject objPopup = popups.getJSONObject(i);
                if (objPopup.getString("uid").equals(activePopup)){
                    index= i;
                    isOtherAppIncentive = objPopup.getInt("isOtherAppIncentive");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
		top = (ImageView)layout.findViewById(R.id.background_buy_incentive_top);
		RelativeLayout mid = (RelativeLayout)layout.findViewById(R.id.background_buy_incentive_mid);
		bot = (ImageView)layout.findViewById(R.id.background_buy_incentive_bot);
		ImageView buyTigerIncentive = (ImageView)layout.findViewById(R.id.buy_incentive_tiger);
        View dialog = layout.findViewById(R.id.incentive_popup_relative);
        BorderedTextView theTitle = (BorderedTextView) layout.findViewById(R.id.title);
        BorderedTextView buy = (BorderedTextView) layout.findViewById(R.id.buy);
        BorderedTextView price = (BorderedTextView) layout.findViewById(R.id.price);
        BorderedTextView buy_fw = (BorderedTextView) layout.findViewById(R.id.buy_fw);
        BorderedTextView price_fw = (BorderedTextView) layout.findViewById(R.id.price_fw);
        BorderedTextView price_le = (BorderedTextView) layout.findViewById(R.id.price_le);
        BorderedTextView price_aw = (BorderedTextView) layout.findViewById(R.id.price_aw);
        BorderedTextView upgrade_now = (BorderedTextView) layout.findViewById(R.id.upgrade_now);
        BorderedTextView upgrade_info = (BorderedTextView) layout.findViewById(R.id.upgrade_info);
        BorderedTextView globeText = (BorderedTextView) layout.findViewById(R.id.globe_text);
        ImageView background_behind_all =  (ImageView)layout.findViewById(R.id.background_behind_all);

        LanguageManager lm = LanguageManager.getInstance(getActivity());
		// 0 selects the purchase layout and 1 the other-app layout; any other value skips both and
		// leaves the inflated layout's own contents.
		switch(isOtherAppIncentive){
            case 0:
                try {
                    obj = new JSONObject(resp);
                    JSONArray popups = obj.getJSONArray("popupsToShow");
                    JSONObject objPopup = popups.getJSONObject(index);
                    final String imgTopUrl = objPopup.getString("topImageUrl");
                    final String imgBotUrl = objPopup.getString("bottomImageUrl");
                    String bgColor = objPopup.getString("backgroundColor");
                    JSONObject msg = objPopup.getJSONObject("message");
                    JSONObject jsTitle = msg.getJSONObject("title");
                    JSONObject jHey = msg.getJSONObject("heyLabel");
                    JSONObject jTop = msg.getJSONObject("topLabel");
                    JSONObject jDes1 = msg.getJSONObject("description1");
                    JSONObject jDes2 = msg.getJSONObject("description2");
                    JSONObject jDes3 = msg.getJSONObject("description3");
                    JSONObject jDes4 = msg.getJSONObject("description4");
                    JSONObject jBuyButton = msg.getJSONObject("buyLabel");
                    // Each label is a JSON object keyed by whatever getCurrentLanguage returns; a
                    // missing language key throws JSONException and abandons the rest of this
                    // block.
                    theTitle.setText(jsTitle.getString(lm.getCurrentLanguage()).toUpperCase());
                    globeText.setText(jHey.getString(lm.getCurrentLanguage()).toUpperCase() + jTop.getString(lm.getCurrentLanguage()).toUpperCase());
                    upgrade_now.setText(jDes1.getString(lm.getCurrentLanguage()).toUpperCase());
                    // The three description parts become one label with one line per part.
                    String descriptionFw = jDes2.getString(lm.getCurrentLanguage()).toUpperCase() + "\n"
                            + jDes3.getString(lm.getCurrentLanguage()).toUpperCase() + "\n"
                            + jDes4.getString(lm.getCurrentLanguage()).toUpperCase();
                    upgrade_info.setText(descriptionFw);
                    buy.setText(jBuyButton.getString(lm.getCurrentLanguage()).toUpperCase());

                    // Placeholders are set before the downloads start, so the popup shows the
                    // bundled art until each remote image arrives or fails.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap topBm = BitmapUtil.createFromResource(getResources(), R.drawable.incentive_background_top, R.dimen.incentive_height_top);
                            Bitmap botBm = BitmapUtil.createFromResource(getResources(), R.drawable.incentive_background_bot, R.dimen.incentive_height_bot);
                            top.setImageBitmap(topBm);
                            bot.setImageBitmap(botBm);
                            loadImageTop(imgTopUrl, getResources().getDimension(R.dimen.incentive_height_top));
                            loadImageBottom(imgBotUrl, getResources().getDimension(R.dimen.incentive_height_bot));

                        }
                    });

                    // The colour is stored without a leading '#', so "FFCC00" becomes "#FFCC00"; a
                    // malformed value makes parseColor throw IllegalArgumentException, which is
                    // not a JSONException.
                    int color = Color.parseColor("#" + bgColor);
                    background_behind_all.setBackgroundColor(color);
                    mid.setBackgroundColor(color);
                    buy_fw.setVisibility(View.GONE);
                    price_fw.setVisibility(View.GONE);
                    price_le.setVisibility(View.GONE);

                    // Both strings hold the same eight pipe-separated level ids and differ only in
                    // where level_professions sits: last when opened from a notification, first
                    // otherwise. The buy listener builds the same strings, so the two must be kept
                    // in step.
                    String levelToShow = "";
                    if (openedByNotif) {
                        levelToShow = "level_body|level_city|level_food|level_house|level_kitchen|level_animals|level_park|level_professions";
                    } else {
                        levelToShow = "level_professions|level_body|level_city|level_food|level_house|level_kitchen|level_animals|level_park";
                    }
                    price.setText(PurchasesManager.getInstance(getActivity()).getPriceForItem(levelToShow));
                    // Reached only when every lookup above succeeded; any JSONException skips the
                    // break.
                    break;
                }catch(JSONException e){
                    e.printStackTrace();
                }
                // falls through to the other-app layout when the popup data can't be read
            case 1:
                try {
                    obj = new JSONObject(resp);
                    JSONArray popups = obj.getJSONArray("popupsToShow");
                    JSONObject objPopup = popups.getJSONObject(index);
                    final String imgTopUrl = objPopup.getString("topImageUrl");
                    final String imgBotUrl = objPopup.getString("bottomImageUrl");
                    String bgColor = objPopup.getString("backgroundColor");
                    JSONObject msg = objPopup.getJSONObject("message");
                    JSONObject jsTitle = msg.getJSONObject("title");
                    JSONObject jFree = msg.getJSONObject("free");
                    JSONObject jDownload = msg.getJSONObject("download");
                    JSONObject jDescription = msg.getJSONObject("description");

                    theTitle.setText(jsTitle.getString(lm.getCurrentLanguage()).toUpperCase());
                    upgrade_info.setText(jDescription.getString(lm.getCurrentLanguage()).toUpperCase());
                    buy_fw.setText(jDownload.getString(lm.getCurrentLanguage()).toUpperCase());
                    price_fw.setText(jFree.getString(lm.getCurrentLanguage()).toUpperCase());
                    price_le.setText(jFree.getString(lm.getCurrentLanguage()).toUpperCase());
                    price_aw.setText(jFree.getString(lm.getCurrentLanguage()).toUpperCase());
                    // The uid picks the variant: exactly "animal-sounds" keeps only price_le, any
                    // uid containing "animal-world" (for example "animal-world-2") keeps only
                    // price_aw and lifts the download label, and every other uid keeps only
                    // price_fw.
                    final String cid = objPopup.getString("uid");
                    final boolean isLearnEnglish = cid.equals("animal-sounds");
                    final boolean isAnimalWorld = cid.contains("animal-world");
                    final RelativeLayout.LayoutParams midlp =
                            (RelativeLayout.LayoutParams) mid.getLayoutParams();
                    RelativeLayout.LayoutParams fwLp =
                            (RelativeLayout.LayoutParams) buy_fw.getLayoutParams();
                    if (isLearnEnglish) {
                        price_fw.setVisibility(View.GONE);
                        price_aw.setVisibility(View.GONE);
                        mid.setLayoutParams(midlp);
                    }else if(isAnimalWorld){
                        price_fw.setVisibility(View.GONE);
                        price_le.setVisibility(View.GONE);
                        mid.setLayoutParams(midlp);
                        fwLp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.incentive_download_margin_aw);
                    }else{
                        price_le.setVisibility(View.GONE);
                        price_aw.setVisibility(View.GONE);
                        mid.setLayoutParams(midlp);
                    }
                    // fwLp was changed in place, so it is set again for the new bottom margin to
                    // be applied.
                    buy_fw.setLayoutParams(fwLp);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Defaults serve the generic other-app variant; the "animal-sounds"
                            // variant swaps drawables but keeps these heights, while the
                            // animal-world variant also swaps heights and resizes the dialog and
                            // middle band.
                            int id_top = R.drawable.incentive_fw_top;
                            int id_bot = R.drawable.incentive_fw_bot;
                            int h_top = R.dimen.incentive_height_top_fw;
                            int h_bot = R.dimen.incentive_height_bot_fw;
                            if(isLearnEnglish){
                                id_top = R.drawable.incentive_le_top;
                                id_bot = R.drawable.incentive_le_bot;
                                h_top = R.dimen.incentive_height_top_fw;
                                h_bot = R.dimen.incentive_height_bot_fw;
                            }else if(isAnimalWorld){
                                id_top = R.drawable.incentive_aw_new_top;
                                id_bot = R.drawable.incentive_aw_new_bot;
                                h_top = R.dimen.incentive_height_top_aw;
                                h_bot = R.dimen.incentive_height_bot_aw;
                                // Casting the dimension to int drops any fractional pixel.
                                int aw_width = (int) getResources().getDimension(R.dimen.aw_layout_width);
                                int aw_height = (int) getResources().getDimension(R.dimen.aw_layout_height);
                                FrameLayout.LayoutParams params_dialog =
                                        new FrameLayout.LayoutParams(aw_width, aw_height);
                                dialog.setLayoutParams(params_dialog);
                                RelativeLayout.LayoutParams params_mid =
                                        (RelativeLayout.LayoutParams) mid.getLayoutParams();
                                params_mid.height = (int) getResources().getDimension(R.dimen.aw_mid_layout_height);
                                mid.setLayoutParams(params_mid);
                            }
                            Bitmap topBm = BitmapUtil.createFromResource(getResources(), id_top, h_top);
                            Bitmap botBm = BitmapUtil.createFromResource(getResources(), id_bot, h_bot);
                            top.setImageBitmap(topBm);
                            bot.setImageBitmap(botBm);
                            // The downloaded images are scaled to the same height dimensions as
                            // the placeholders they replace.
                            loadImageTop(imgTopUrl, getResources().getDimension(h_top));
                            loadImageBottom(imgBotUrl, getResources().getDimension(h_bot));
                        }
                    });

                    int color = Color.parseColor("#" + bgColor);
                    background_behind_all.setBackgroundColor(color);
                    mid.setBackgroundColor(color);
                    // In this layout the whole dialog is the tap target; the click pops the
                    // current back stack entry, then adds the adult gate with "buyAnimalWorld" set
                    // to true, whichever variant is shown.
                    dialog.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Fragment newPage = new NewAdultGatePopupFragment();
                            Bundle args = new Bundle();
                            args.putBoolean("buyAnimalWorld", true);
                            newPage.setArguments(args);
                            getActivity().getSupportFragmentManager().popBackStack();
                            // commitAllowingStateLoss lets the transaction go through even if the
                            // activity state has already been saved.
                            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.layout_main_menu_base, newPage).show(newPage).addToBackStack(null).commitAllowingStateLoss();
                        }
                    });
                    // Hides every view used only by the purchase layout, including the buy button,
                    // so the buy listener below cannot fire here.
                    buyTigerIncentive.setVisibility(View.GONE);
                    buy.setVisibility(View.GONE);
                    price.setVisibility(View.GONE);
                    upgrade_now.setVisibility(View.GONE);
                    globeText.setVisibility(View.GONE);
                    // Passes the incentive_info dimension in pixels to the bordered text view for
                    // the longer description.
                    upgrade_info.setSize(getResources().getDimensionPixelSize(R.dimen.incentive_info));
                }catch(JSONException e){
                    e.printStackTrace();
                }
                break;
		}

        // animalHeader, inherited from PopupFragment, is hidden for both layouts.
        animalHeader.setVisibility(View.GONE);

        // Attached in every case, but the button is visible only in the purchase layout.
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Users who already own everything get no response; others log a purchase event
                // and move to the adult gate with the ordered level list.
                if(!PurchasesManager.getInstance(getActivity()).userIsFullPremium()) {
                    Tracker tracker = ((RalneriaLearnEnglishApp) getActivity().getApplication()).getTracker();
                    tracker.send(new HitBuilders.EventBuilder().setCategory("Popup-Incentivo").setAction("Comprar").setValue(0).build());
                    Fragment newPage = new NewAdultGatePopupFragment();
                    Bundle args = new Bundle();
                    String levelsToBuy = "";
                    if (openedByNotif) {
                        levelsToBuy = "level_body|level_city|level_food|level_house|level_kitchen|level_animals|level_park|level_professions";
                    } else {
                        levelsToBuy = "level_professions|level_body|level_city|level_food|level_house|level_kitchen|level_animals|level_park";
                    }
                    args.putString("levelToShow", levelsToBuy);
                    newPage.setArguments(args);
                    // Pops the popup's back stack entry before adding the gate, so the gate takes
                    // its place in the same container.
                    getActivity().getSupportFragmentManager().popBackStack();
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.layout_main_menu_base, newPage).show(newPage).addToBackStack(null).commitAllowingStateLoss();
                }
            }
        });
	}

    @Override
    public void onStart() {
        super.onStart();
        Tracker tracker = ((RalneriaLearnEnglishApp)getActivity().getApplication()).getTracker();
        // The "more-levels" id reports a fixed screen name; any other id is appended, so
        // "animal-world" reports "Popup-Incentivo-animal-world".
        if(activePopup.equals("more-levels"))
            tracker.setScreenName("Popup-Incentivo-Compra");
        else
            tracker.setScreenName("Popup-Incentivo-"+activePopup);

        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // cancel(true) may interrupt a running download so it does not post a bitmap after the
        // fragment has left its activity.
        if (topImageLoader != null)   topImageLoader.cancel(true);
        if (botImageLoader != null)   botImageLoader.cancel(true);
    }

    /**
     * Called from the loaders' background threads; the view change is posted to the UI thread. The
     * top parameter hides the field, hence the qualified BuyIncentivePopup.this access.
     */
    public void setBitmapImage(final Bitmap img, final boolean top){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(top)
                    BuyIncentivePopup.this.top.setImageBitmap(img);
                else
                    BuyIncentivePopup.this.bot.setImageBitmap(img);
            }
        });
    }

    /**
     * Same routing as setBitmapImage, but for a Drawable.
     */
    public void setDrawableImage(final Drawable img, final boolean top){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(top)
                    BuyIncentivePopup.this.top.setImageDrawable(img);
                else
                    BuyIncentivePopup.this.bot.setImageDrawable(img);
            }
        });
    }

    /**
     * The full URL is the purchase manager's base download URL followed by the relative path from
     * the JSON. The response content is read as a stream and decoded to the given height. Any
     * failure is logged at verbose level and the placeholder stays.
     */
    public void loadImageTop(final String imgTopUrl, final float height) {
        topImageLoader = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String url = PurchasesManager.getInstance(getActivity()).getBaseDownloadURL()+imgTopUrl;
                    // Casting getContent's result to InputStream is how the image bytes are
                    // obtained; a content type that yields another object throws
                    // ClassCastException, caught below.
                    InputStream bgImage = (InputStream) new URL(url).getContent();
                    Bitmap smallImg = BitmapUtil.createFromStream(new BitmapUtil.BitmapStream(bgImage), height);
                    setBitmapImage(smallImg, true);
                } catch (Exception e) {
                    Log.v(TAG, e.toString());
                }
                return null;
            }
        }.execute();
    }

    /**
     * Mirrors loadImageTop for the bottom image, storing its task in botImageLoader and posting
     * with top set to false.
     */
    public void loadImageBottom(final String imgBotUrl, final float height) {
        botImageLoader = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String url = PurchasesManager.getInstance(getActivity()).getBaseDownloadURL()+imgBotUrl;
                    InputStream bgImage = (InputStream) new URL(url).getContent();
                    Bitmap smallImg = BitmapUtil.createFromStream(new BitmapUtil.BitmapStream(bgImage), height);
                    // false routes the decoded bitmap to the bottom image view.
                    setBitmapImage(smallImg, false);
                } catch (Exception e) {
                    Log.v(TAG, e.toString());
                }
                return null;
            }
        }.execute();
    }
}
