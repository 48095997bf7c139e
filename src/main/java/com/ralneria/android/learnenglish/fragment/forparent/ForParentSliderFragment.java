/*
 * Builds a two-page swipeable section for parents. onCreateView inflates the layout, creates the
 * adapter on the child fragment manager and attaches it to the pager. The adapter then creates
 * each page on request and hands it the pager, so the first page can bind its page indicator. The
 * two static click listeners, used by the pages, send an analytics event and then open an external
 * page with an ACTION_VIEW intent.
 */
package com.ralneria.android.learnenglish.fragment.forparent;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralneria.android.learnenglish.RalneriaLearnEnglishApp;
import com.ralneria.android.learnenglish.R;
import com.ralneria.android.learnenglish.fragment.PopupFragment;
import com.ralneria.android.learnenglish.view.CustomViewPager;

public class ForParentSliderFragment extends Fragment {

	private ForParentsSliderAdapter adapter;
	private CustomViewPager pager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.for_parents_fragment, container, false);

		// The child fragment manager is used because the pages live inside this fragment, so their
		// lifecycle follows this fragment rather than the activity.
		adapter = new ForParentsSliderAdapter(getChildFragmentManager());
		pager = (CustomViewPager) view.findViewById(R.id.pager);
		// The pager field is assigned just before setAdapter, so every page the adapter creates
		// from then on receives a non-null pager.
		pager.setAdapter(adapter);

		return view;
	}

	/**
	 * Declares two callbacks with the same names as the ones the first page's language spinner
	 * calls on the hosting activity after a language change.
	 */
	public interface OnConfigurationChangedListener {
		void onConfigurationChanged();
		void showDownloadingLanguage();
	}

	/**
	 * An inner class rather than a static one, so getItem can read the outer pager field when it
	 * builds a page.
	 */
	class ForParentsSliderAdapter extends FragmentPagerAdapter {
		public ForParentsSliderAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
			PopupFragment forParentsFragment;
			switch (pos) {
				// Any position other than 1 falls through to the first page; because getCount
				// returns 2, the pager only asks for positions 0 and 1.
				default:
				case 0:
					forParentsFragment = new ForParentsFragment0();
					((ForParentsFragment0) forParentsFragment).setPager(pager);
					break;
				case 1:
					forParentsFragment = new ForParentsFragment2();
					((ForParentsFragment2) forParentsFragment).setPager(pager);
					break;
			}
			return forParentsFragment;
		}

		@Override
		public int getCount() {
			return 2;
		}
	}

	public static class FacebookFanpage implements View.OnClickListener {
		private Activity activity;

		public FacebookFanpage(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			final Tracker tracker = ((RalneriaLearnEnglishApp) activity.getApplication()).getTracker();
			HitBuilders.EventBuilder builder= new HitBuilders.EventBuilder().setCategory("For_Parents").setAction("Like-Facebook").setValue(0);
			tracker.send(builder.build());

			try {
				String facebookUrl = "fb://page/" + activity.getResources().getString(R.string.developer_fanpage_id);
				Uri uriUrl = Uri.parse(facebookUrl);
				Intent launchFacebook = new Intent(Intent.ACTION_VIEW, uriUrl);
				activity.startActivity(launchFacebook);
			} catch (ActivityNotFoundException e) {
				String facebookUrl = activity.getResources().getString(R.string.developer_fanpage_url);
				Uri uriUrl = Uri.parse(facebookUrl);
				Intent launchFacebook = new Intent(Intent.ACTION_VIEW, uriUrl);
				activity.startActivity(launchFacebook);
			}
		}
	}

	public static class MoreGamesPage implements View.OnClickListener {
		private Activity activity;

		public MoreGamesPage(Activity activity) {
			this.activity = activity;
		}

		/**
		 * Logs a "More-Games" event, then opens the more-games URL resource with a view intent.
		 */
		@Override
		public void onClick(View v) {
			final Tracker tracker = ((RalneriaLearnEnglishApp) activity.getApplication()).getTracker();
			HitBuilders.EventBuilder builder= new HitBuilders.EventBuilder().setCategory("For_Parents").setAction("More-Games").setValue(0);
			tracker.send(builder.build());

			String moreGamesUrl = activity.getResources().getString(R.string.developer_more_games_page);
			Uri uriUrl = Uri.parse(moreGamesUrl);
			Intent launchMoreGames = new Intent(Intent.ACTION_VIEW, uriUrl);
			activity.startActivity(launchMoreGames);
		}
	}
}
