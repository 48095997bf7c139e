/*
 * Plays an animated splash sequence over the activity's main menu base layout and tells the host
 * activity when it has finished. onCreateView decorates that shared layout with a rotating, scaled
 * background and added top, bottom and kid images, then inflates its own splash layout. Its
 * fade-ins are chained: the logo's start triggers the flags and radio, and the radio's end
 * triggers the final image, whose end calls the listener. A Timer cycles the volume icon's image
 * level in the meantime. onAttach requires the activity to implement the listener, and
 * onDestroyView removes the added decorations, releases images and cancels the timer.
 */
package com.ralneria.android.learnenglish.fragment.mainmenu;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.ralneria.android.learnenglish.R;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreenFragment extends Fragment {
	private ImageView background;
	private ImageView backgroundFade;
	private ImageView imageEndAnimation;
	private ImageView decoTop;
	private ImageView decoBottom;
	private ImageView decoKid;
	private ImageView flagGb;
	private ImageView flagUs;
	private Timer timer;
	private ImageView radio;
	/**
	 * Set in onAttach from the host activity and used only when the final fade-in ends, so
	 * onAttach must run before the animations finish.
	 */
	private OnSplashAnimationEndListener mCallback;
	/**
	 * The activity's layout, not this fragment's view, so anything added to it outlives the
	 * fragment's view unless onDestroyView removes it.
	 */
	private RelativeLayout parent;

	public interface OnSplashAnimationEndListener {
		public void onSplashAnimationEnd();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Decorations are added to the activity's main menu base layout
        parent = (RelativeLayout)getActivity().findViewById(R.id.layout_main_menu_base);
        
		// Set Background
		background = (ImageView)parent.findViewById(R.id.imageViewMainMenuBackground);
            background.setImageResource(R.drawable.background_general);
		
        // setScaleX and setScaleY exist only from API 11, so older devices show the background
        // unscaled and without rotation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            background.setScaleX(2.5f);
            background.setScaleY(2.5f);
            Animation rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
            background.startAnimation(rotate);
        }

        background.setVisibility(View.VISIBLE);
		
		// Add deco top
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Full width with its own height, pinned to the top of the base layout; FIT_XY below
		// stretches the image to fill that box.
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		decoTop = new ImageView(getActivity());
		decoTop.setImageResource(R.drawable.splash_deco_top);
		decoTop.setScaleType(ImageView.ScaleType.FIT_XY);
        parent.addView(decoTop, params);
		
		// Add deco kids
		decoKid = new ImageView(getActivity());
		decoKid.setImageResource(R.drawable.splash_deco_kid);
		RelativeLayout.LayoutParams paramsKids = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramsKids.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		paramsKids.addRule(RelativeLayout.CENTER_HORIZONTAL);
        parent.addView(decoKid, paramsKids);
		
		// Add deco bottom
		decoBottom = new ImageView(getActivity());
		decoBottom.setImageResource(R.drawable.splash_deco_bottom);
		decoBottom.setScaleType(ImageView.ScaleType.FIT_XY);
		RelativeLayout.LayoutParams paramsBottom = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramsBottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		paramsBottom.addRule(RelativeLayout.CENTER_HORIZONTAL);
        parent.addView(decoBottom, paramsBottom);
		
		// addView puts new children on top, so the center layout is raised back above the three
		// decorations just added.
		View center = parent.findViewById(R.id.layout_main_menu_center);
		center.bringToFront();
		
		// Inflate splash screen layout
		final RelativeLayout splashScreen = (RelativeLayout) inflater.inflate(R.layout.splash_screen, null);		
		// Inflated with a null root, so the splash layout's root layout params are not applied
		// until the fragment container attaches the returned view.
		imageEndAnimation = (ImageView)splashScreen.findViewById(R.id.imageViewMainMenuBackgroundEndAnimation);
		
		
		/* Splash ScreenFragment Begin */
		flagGb =  (ImageView)splashScreen.findViewById(R.id.splash_flag_gb);
		// Flags and radio stay hidden until the logo animation starts, so they do not show at full
		// opacity before their delayed fade-ins.
		flagGb.setVisibility(View.INVISIBLE);
		radio =  (ImageView)splashScreen.findViewById(R.id.splash_radio);
		radio.setVisibility(View.INVISIBLE);
		flagUs = (ImageView)splashScreen.findViewById(R.id.splash_flag_usa);
		flagUs.setVisibility(View.INVISIBLE);
		imageEndAnimation.setVisibility(View.INVISIBLE);
			
		ImageView sound = (ImageView) splashScreen.findViewById(R.id.imageViewVolumeUp);
		ImageView logo = (ImageView) splashScreen.findViewById(R.id.imageViewSplashLogo);


		// Timeline from the logo's start: flags fade from 1000 to 3000 ms, radio from 1800 to 3800
		// ms, then this runs from about 4300 to 4700 ms before the callback fires.
		final Animation animationEnd = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		animationEnd.setDuration(400);
		animationEnd.setStartOffset(500);
		animationEnd.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hands control back to the activity once the whole chain has played.
				mCallback.onSplashAnimationEnd();
			}
		});

		final Animation animationRadio = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		animationRadio.setDuration(2000);
		animationRadio.setStartOffset(1800);
		animationRadio.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The end image is made visible only here, so it stays hidden until the radio's
				// fade-in has finished.
				imageEndAnimation.setVisibility(View.VISIBLE);
				imageEndAnimation.startAnimation(animationEnd);
			}
		});

		Animation animationFlag = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		animationFlag.setDuration(2000);
		animationFlag.setStartOffset(1000);
		animationFlag.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		Animation animationLogo = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		animationLogo.setDuration(2000);
		animationLogo.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				flagGb.setVisibility(View.VISIBLE);
				flagUs.setVisibility(View.VISIBLE);
				radio.setVisibility(View.VISIBLE);
				// Both flags share one Animation instance, so they start and fade in together.
				flagGb.startAnimation(animationFlag);
				flagUs.startAnimation(animationFlag);
				radio.startAnimation(animationRadio);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		logo.startAnimation(animationLogo);
		
		
		// Animate sound: cycle the image level 0..3
		TimerTask tApplyNextGif = new TimerTask() {
			// Starts as null so the first tick sets level 0, giving the cycle 0, 1, 2, 3, 0, 1 and
			// so on.
			Integer imageLevel = null;

			@Override
			public void run() {
				// Example: at level 3 the test fails and the level wraps to 0; at level 1 it
				// becomes 2.
				if (imageLevel != null && imageLevel < 3)
					imageLevel++;
				else
					imageLevel = 0;
				
				// TimerTask runs on the Timer's background thread, and views may be changed only
				// on the UI thread, so the level update is posted there.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sound.setImageLevel(imageLevel);
					}
				});
			}
		};
		
		// The integer resource is used as both the initial delay and the period, in milliseconds,
		// for the fixed-rate timer.
		long timeSound = getResources().getInteger(R.integer.volume_up_animation_velocity);
		timer = new Timer();
		timer.scheduleAtFixedRate(tApplyNextGif, timeSound, timeSound);
		return splashScreen;
	}
	

	
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // Fails fast with a clear message if the host activity does not implement the listener,
	    // instead of failing later when the animation ends.
	    try {
	        mCallback = (OnSplashAnimationEndListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement OnSplashAnimationEndListener");
	    }
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Decorations are removed only while parent is set, and parent is then cleared, so a
		// second call skips this block.
		if(parent != null) {
			parent.removeView(decoTop);
			parent.removeView(decoBottom);
			parent.removeView(decoKid);
			parent.removeView(flagGb);
			parent.removeView(radio);
			parent.removeView(flagUs);
			
			decoKid = null;
			decoTop = null;
			decoBottom = null;
			flagGb = null;
			radio = null;
			flagUs = null;
			parent = null;
		}

		// The background view belongs to the activity layout, so its rotation is stopped and its
		// image is replaced with black to keep the splash image from persisting after this
		// fragment.
		if(background != null){
			background.setAnimation(null);
			background.setImageBitmap(null);
			background.setImageResource(android.R.color.black);
			background = null;
		}
		
		if(backgroundFade != null){
			backgroundFade.setImageBitmap(null);
			backgroundFade = null;
		}
		
		if(imageEndAnimation != null){
			imageEndAnimation.setImageBitmap(null);
			imageEndAnimation = null;
		}
		
		// Stops further level updates.
		if (timer != null) timer.cancel();
		
		timer = null;
	}
}
