/*
 * A singleton holding at most one looping MediaPlayer, on the application context. track remembers
 * the last requested raw id even while muted, so resumePlayer can start it again after
 * releasePlayer or after unmuting.
 */
package com.ralneria.android.learnenglish.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Loops the menu music. While muted nothing plays; releasePlayer stops it and keeps the track, so
 * resumePlayer can start it again.
 */
public class BackgroundSoundPlayer {
	private static BackgroundSoundPlayer instance;
	private final Context context;
	private MediaPlayer player;
	private boolean muted;
	private int track;

	private BackgroundSoundPlayer(Context context) {
		// The application context keeps the long-lived singleton from holding on to an activity.
		this.context = context.getApplicationContext();
	}

	public static synchronized BackgroundSoundPlayer getInstance(Context context) {
		if (instance == null)
			instance = new BackgroundSoundPlayer(context);
		return instance;
	}

	public void mute(boolean mute) {
		muted = mute;
		// Unmuting does not restart the music; playBackgroundSound or resumePlayer must be called
		// for that.
		if (mute)
			stop();
	}

	public boolean isMuted() {
		return muted;
	}

	public boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	public void playBackgroundSound(int rawId) {
		// Stored before the mute check, so a track requested while muted plays when resumePlayer
		// runs after unmuting.
		track = rawId;
		stop();
		if (muted)
			return;
		try {
			// MediaPlayer.create returns null on failure; setLooping then throws, which lands in
			// the catch and leaves player null.
			player = MediaPlayer.create(context, rawId);
			player.setLooping(true);
			player.start();
		} catch (Exception e) {
			Log.e("BackgroundSoundPlayer", "Cannot play background sound", e);
			player = null;
		}
	}

	public void releasePlayer() {
		stop();
	}

	public void resumePlayer() {
		// track 0 means nothing was ever requested, and a non-null player means one is already
		// loaded, so neither case starts playback.
		if (track != 0 && player == null)
			playBackgroundSound(track);
	}

	private void stop() {
		if (player != null) {
			// A released MediaPlayer cannot be used again, so the reference is dropped.
			player.release();
			player = null;
		}
	}
}
