/*
 * Plays the app's sounds through one shared instance that owns three MediaPlayer objects: a main
 * one for single, chained, faded and queued sounds, a second one for sounds that must overlap the
 * main one, and one for notifications. SoundFile records where a sound comes from (a raw resource,
 * a file in a language folder of the assets, or a path in the downloaded pack), and each play
 * method opens it, hands its descriptor or path to a fresh player, then closes it. Each play call
 * on a player stops and releases the previous player object, builds a new one and starts it from
 * the asynchronous prepared callback. Queued sounds are held as two aligned queues, sounds and
 * listeners, which playNext drains one completion at a time, and a direct play on the main or
 * second player ends its queue by calling the listeners still waiting. The static factories choose
 * the source from the current language, falling back to en_US for pack files.
 */
package com.ralneria.android.learnenglish.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.util.Log;

import com.ralneria.android.learnenglish.activity.main.MainActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class SoundPlayer {

    /**
     * Describes one sound source; the constructor used decides which branch open() takes.
     * isResource is true for raw resources and for asset files, since both are played through the
     * descriptor, and false only for a storage path, which players read by name.
     */
    public static class SoundFile {
        private Context context;
        private Integer resId;
        private AssetFileDescriptor resSound;
        private String path;
        private String withLocale;

        public boolean isResource;

        /**
         * Raw-resource source; open() reads it with openRawResourceFd.
         */
        private SoundFile(Context context, int res) {
            this.context = context;
            this.resId = res;
            this.resSound = null;
            this.isResource = true;
            this.path = null;
            this.withLocale = null;
        }

        /**
         * Asset source: path is relative to the assets folder, and a non-null loc is what makes
         * open() read it with openFd.
         */
        private SoundFile(Context context, String file, String loc) {
            this.context = context;
            this.resId = null;
            this.resSound = null;
            this.isResource = true;
            this.path = file;
            this.withLocale = loc;
        }

        /**
         * Storage source: open() opens nothing for it, so resSound stays null and callers must use
         * getPath() instead of the descriptor getters, which is why the play methods test
         * isResource first.
         */
        private SoundFile(Context context, String file) {
            this.context = context;
            this.path = file;
            this.isResource = false;

            this.resId = null;
            this.resSound = null;
            this.withLocale = null;
        }

        /**
         * Returns data only between open() and close(), and only for the raw-resource and asset
         * kinds of source.
         */
        public FileDescriptor getFileDescriptor() {
            return resSound.getFileDescriptor();
        }

        public long getStartOffset() {
            return resSound.getStartOffset();
        }

        public long getLength() {
            return resSound.getLength();
        }

        /**
         * A descriptor left open by an earlier call is closed first, so repeated opens don't pile
         * up descriptors. The constructors never set both resId and withLocale, so at most one of
         * the two branches below runs.
         */
        public void open() throws Resources.NotFoundException, IOException {
            if (this.resSound != null) {
                this.close();
            }

            if(this.resId != null) {
                this.resSound = this.context.getResources().openRawResourceFd(this.resId);
            }

            if (this.withLocale != null) {
                this.resSound = this.context.getAssets().openFd(this.path);
            }
        }

        /**
         * This closes the descriptor and drops the reference, so the descriptor getters stop
         * working until the next open(). A player keeps its own copy of the descriptor.
         */
        public void close() {
            try {
                if (this.resSound != null)
                    this.resSound.close();
            } catch (IOException e) {
                Log.e("SoundPlayer", "Exception on closing sound", e);
            }
            this.resSound = null;
        }

        public String getPath() {
            return this.path;
        }

    }

    /**
     * Volatile so the double-checked lock in getInstance hands other threads a fully built object.
     */
    private static volatile SoundPlayer Instance = null;
    /**
     * Volume step per fade tick; playSoundWithFade also derives the tick period from it.
     */
    private static final float SOUND_INCREASE = 0.02f;

    /**
     * Sounds waiting for playNext; each lines up with the listener at the same position in
     * soundListenerList.
     */
    private Queue<SoundFile> soundList;
    /**
     * During playback of a queued sound this queue holds one more entry than soundList, because
     * playNext polls the sound when it starts but polls its listener only when it completes.
     */
    private Queue<SoundPlayerListener> soundListenerList;
    private Queue<SoundFile> soundListSecondary;
    private Queue<SoundPlayerListener> soundListenerListSecondary;

    /**
     * Default listener for playSoundAndNotify(SoundFile), and so also for the sound chained after
     * the first in the two-sound play methods.
     */
    private SoundPlayerListener mListener;
    /**
     * Main player; replaced by a new object on every playSound, fade or queue call.
     */
    private MediaPlayer player;
    private MediaPlayer secondPlayer;
    private MediaPlayer notificationPlayer;
    /**
     * Context from the first getInstance call; contexts passed to later calls are ignored.
     */
    private Context mContext;

    private SoundPlayer(Context context) {
        mContext = context;
        soundList = new ArrayDeque<SoundFile>();
        soundListSecondary = new ArrayDeque<SoundFile>();
        soundListenerList = new ArrayDeque<SoundPlayerListener>();
        soundListenerListSecondary = new ArrayDeque<SoundPlayerListener>();
    }

    public void setSoundPlayerListener(SoundPlayerListener listener) {
        mListener = listener;
    }

    /**
     * The unsynchronized read keeps later calls lock-free, and the second read inside the lock
     * stops two threads that both saw null from building two instances.
     */
    public static SoundPlayer getInstance(Context context) {
        SoundPlayer localInstance = Instance;
        if (localInstance == null) {
            synchronized (SoundPlayer.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new SoundPlayer(context);
                }
            }
        }
        return localInstance;
    }

    public void resumePlayer() {
    }

    /**
     * Uses its own player so a notification can sound over the main and second players. A call
     * made while a notification is still playing is dropped, not queued.
     */
    public void playNotification(int res) {
        /* Verify that media player is instantiated */
        if (notificationPlayer == null) {
            notificationPlayer = new MediaPlayer();
        }

        /* Verify that a notification is not already playing */
        if (notificationPlayer.isPlaying()) {
            return;
        }

        /* Open sound file from resources */
        AssetFileDescriptor afd = this.mContext.getResources().openRawResourceFd(res);

        /* Reset player to set new configurations */
        notificationPlayer.reset();

        /* Start playing sound file */
        try {
            notificationPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            notificationPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (mp != null) {
                        mp.setVolume(1, 1);
                        mp.start();
                    }
                }
            });
            // Preparation is asynchronous and start happens in the prepared callback, so this
            // method returns before any sound is heard.
            notificationPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e("SoundPlayer", "Exception on playing notification", e);
        }
    }

    /**
     * Plays the raw resource as is, without the language lookup of getFileFromRes with withLocale
     * true.
     */
    public void playSound(int res) {
        this.playSound(this.getFileFromRes(mContext, res));
    }

    public void playSound(SoundFile sound) {
        this.playSound(sound, null);
    }

    public void playSoundWithNewPlayer(int res) {
        this.playSoundWithNewPlayer(this.getFileFromRes(mContext, res));
    }

    public void playSoundWithNewPlayer(SoundFile sound) {
        this.playSoundWithNewPlayer(sound, null);
    }

    public void playSoundAndNotify(SoundFile sound) {
        playSoundAndNotify(sound, mListener);
    }

    /**
     * playSound(sound, null) installs a new main player and sets no completion listener, so the
     * one attached here is the only one; it fires once, when this single sound ends, not for a
     * whole queue.
     */
    public void playSoundAndNotify(SoundFile sound, final SoundPlayerListener listener) {

        playSound(sound, null);

        if (listener != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    listener.onAllSoundsFinished();
                }
            });
        }
    }

    /**
     * Plays a sound with fade in and/or fade out effect
     *
     * @param sound
     * @param delayToStart delay the player starts in milliseconds
     * @param period not used, the update interval is calculated from the fade range
     * @param fadeStart starting volume of fade effect
     * @param fadeEnd last volume of fade effect
     */
    public void playSoundWithFade(final SoundFile sound, long delayToStart, final long period, final float fadeStart, final float fadeEnd) {

        // Unlike playSound, this leaves the sound queue and its pending listeners untouched.
        if (player != null) {
            player.stop();
            player.release();
        }
        player = new MediaPlayer();
        player.reset();

        try {
            /* Get sound file descriptor */
            sound.open();

            if (sound.isResource) {
                player.setDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength());
            } else {
                player.setDataSource(sound.getPath());
            }

            sound.close();

            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(final MediaPlayer mp) {

                    // A daemon timer, so a fade in progress does not keep the process alive.
                    final Timer timer = new Timer(true);
                    TimerTask fadeTask = new TimerTask() {

                        // Null until the first tick, which sets fadeStart and starts playback; so
                        // the sound itself starts only after delayToStart.
                        private Float volume;

                        @Override
                        public void run() {
                            // The fade works on the player it prepared, even after another play
                            // call has replaced the main player.
                            try {
                                /* Initialize volume on player with fadeStart */
                                if (volume == null && mp != null) {
                                    volume = fadeStart;
                                    mp.setVolume(volume, volume);
                                    mp.start();
                                }

                                /* Verify if player is playing, if not, cancel timer */
                                if (mp == null || !mp.isPlaying()) {
                                    timer.cancel();
                                    timer.purge();
                                } else {
                                    /* If is fade out, the volume decreases */
                                    boolean isFadeOut = fadeStart > fadeEnd;

                                    /* Calculate next interval volume */
                                    volume += isFadeOut ? -SOUND_INCREASE : SOUND_INCREASE;

                                    /* Breaks the loop if the volume reaches limits */
                                    if ((isFadeOut && volume <= fadeEnd)
                                            || (!isFadeOut && volume >= fadeEnd)) {
                                        timer.cancel();
                                        timer.purge();
                                    } else {
                                        /* Change volume on player */
                                        mp.setVolume(volume, volume);
                                    }
                                }

                            } catch (IllegalStateException ex) {
                                /* Cancel timer when player is released */
                                timer.cancel();
                                timer.purge();
                            }
                        }
                    };

                    /* Calculate fade effect period, for sound bits to fade smoothly */
                    long real_period = (long) (Math.abs(fadeEnd-fadeStart)/SOUND_INCREASE);

                    /* Play sound */
                    timer.schedule(fadeTask, delayToStart, real_period);
                }
            });

            player.prepareAsync();

        } catch (Exception e) {
            Log.e("SoundPlayer", "Exception on playing sound with fade", e);
        }
    }

    /**
     * Plays sound on the main player and, if secondarySound is given, plays it after sound
     * completes.
     */
    public void playSound(SoundFile sound, final SoundFile secondarySound) {

        if (player != null) {
            player.stop();
            player.release();
        }

        /* Before playing a new sound, clear the sound queue */
        if (!soundListenerList.isEmpty()) {
            soundList.clear();
            while (!soundListenerList.isEmpty()) {
                soundListenerList.poll().onAllSoundsFinished();
            }
        }

        player = new MediaPlayer();
        player.reset();

        try {
            /* Get sound file descriptor */
            sound.open();
            if (sound.isResource) {
                player.setDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength());
            } else {
                player.setDataSource(sound.getPath());
            }
            sound.close();

            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (mp != null) {
                        mp.setVolume(1, 1);
                        mp.start();
                    }
                }
            });

            // The chained sound plays on the main player through playSoundAndNotify, so mListener
            // is called when it ends.
            if (secondarySound != null) {
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        playSoundAndNotify(secondarySound);
                    }
                });
            }

            player.prepareAsync();

        } catch (Exception e) {
            Log.e("SoundPlayer", "Exception on playing sound", e);
        }

    }

    /**
     * Same steps as playSound, but on secondPlayer and its own queues, so the main player keeps
     * playing. The chained secondarySound still goes to the main player, replacing whatever plays
     * there.
     */
    public void playSoundWithNewPlayer(SoundFile sound, final SoundFile secondarySound) {

        if (secondPlayer != null) {
            secondPlayer.stop();
            secondPlayer.release();
        }

        /* Before playing a new sound, clear the sound queue */
        if (!soundListenerListSecondary.isEmpty()) {
            soundListSecondary.clear();
            while (!soundListenerListSecondary.isEmpty()) {
                soundListenerListSecondary.poll().onAllSoundsFinished();
            }
        }

        secondPlayer = new MediaPlayer();
        secondPlayer.reset();

        try {
            /* Get sound file descriptor */
            sound.open();
            if (sound.isResource) {
                secondPlayer.setDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength());
            } else {
                secondPlayer.setDataSource(sound.getPath());
            }
            sound.close();

            secondPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (mp != null) {
                        mp.setVolume(1, 1);
                        mp.start();
                    }
                }
            });

            if (secondarySound != null) {
                secondPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        playSoundAndNotify(secondarySound);
                    }
                });
            }

            secondPlayer.prepareAsync();

        } catch (Exception e) {
            Log.e("SoundPlayer", "Exception on playing sound", e);
        }

    }

    /**
     * Adds a sound and its listener as a pair; nothing plays until startPlaying.
     */
    public SoundPlayer queueSound(SoundFile sound, SoundPlayerListener listener) {
        soundList.offer(sound);

        // A null listener becomes a no-op so the two queues stay the same length and playNext can
        // call what it polls without a null check.
        if (listener == null) {
            soundListenerList.offer(new SoundPlayerListener() {
                @Override
                public void onAllSoundsFinished() {
                    // Do nothing
                }
            });
        } else {
            soundListenerList.offer(listener);
        }

        return this;
    }

    public void startPlaying() {
        playNext();
    }

    /**
     * Each completion calls the finished sound's listener, then starts the next sound. When
     * soundList is empty the chain simply stops; the last listener called is the last sound's own.
     */
    private void playNext() {
        if (!soundList.isEmpty()) {
            playQueueSound(soundList.poll(), new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    soundListenerList.poll().onAllSoundsFinished();
                    playNext();
                }
            });
        }
    }

    /**
     * Stops and replaces the main player like playSound, but leaves the queues to playNext and
     * uses the given completion listener to advance.
     */
    private void playQueueSound(SoundFile sound, MediaPlayer.OnCompletionListener completionListener) {

        if (player != null) {
            player.stop();
            player.release();
        }

        player = new MediaPlayer();

        /* Reset player to set new configurations */
        player.reset();

        /* Start playing sound file */
        try {
            /* Get sound file descriptor */
            sound.open();
            if (sound.isResource) {
                player.setDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength());
            } else {
                player.setDataSource(sound.getPath());
            }
            sound.close();

            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (mp != null) {
                        mp.setVolume(1, 1);
                        mp.start();
                    }
                }
            });
            if (completionListener != null) {
                player.setOnCompletionListener(completionListener);
            }
            player.prepareAsync();

        } catch (Exception e) {
            Log.e("SoundPlayer", "Exception on playing queue sound", e);
            // A sound that cannot load counts as finished, so its listener is called and the
            // queue goes on.
            if (completionListener != null) {
                // This calls playNext on the same stack, so a run of sounds that fail to load is
                // walked through synchronously, each listener still being called.
                completionListener.onCompletion(player);
            }
        }
    }

    /**
     * All three player fields end up null, so the next play call builds new players; the shared
     * instance itself stays.
     */
    public void releasePlayer() {
        /* Clear sound and listener queues so pending listeners are not called */
        soundList.clear();
        soundListSecondary.clear();
        soundListenerList.clear();
        soundListenerListSecondary.clear();

        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

        if (secondPlayer != null) {
            secondPlayer.stop();
            secondPlayer.release();
            secondPlayer = null;
        }

        if (notificationPlayer != null) {
            notificationPlayer.stop();
            notificationPlayer.release();
            notificationPlayer = null;
        }
    }

    public boolean isPlaying() {
        try {
            // A null player counts as not playing, as after releasePlayer.
            return player!= null ? player.isPlaying() : false;
        } catch (Exception e) {
            /* player is in an unusable state, so we release it and set player to null */
            player.release();
            player = null;
            return false;
        }
    }

    /**
     * With withLocale true and a current language outside NATIVE_LANGUAGES, the raw resource is
     * swapped for an mp3 in the pack named after the resource entry: a resource named hello
     * becomes hello.mp3, looked up by getFileFromStorage in that language's folder. Otherwise the
     * raw resource is kept.
     */
    public static SoundFile getFileFromRes(Context context, int res, boolean withLocale) {
        SoundFile file = new SoundFile(context, res);
        if (withLocale) {
            String lang = LanguageManager.getInstance(context).getCurrentLanguage();
            if (!LanguageManager.NATIVE_LANGUAGES.contains(lang)) {
                String filename = context.getResources().getResourceEntryName(res) + ".mp3";
                file = getFileFromStorage(context, filename, withLocale);
            }
        }
        return file;
    }

    public static SoundFile getFileFromRes(Context context, int res) {
        return getFileFromRes(context, res, false);
    }

    /**
     * The path is built from the language being learned, not the interface language: with code L,
     * word.mp3 becomes L/word.mp3 inside the assets.
     */
    public static SoundFile getLearnFileFromAssets(Context context, String nameWithExtension) {

        /* Get current language the user wants to learn */
        String loc = LanguageManager.getInstance(context).getCurrentLanguageToLearn();

        /* Get file from assets/languageCode/ */
        return new SoundFile(context, loc + "/" + nameWithExtension, loc);
    }

    /**
     * Builds a pack path, adding a language folder when withLocale is true.
     */
    public static SoundFile getFileFromStorage(Context context, String nameWithExtension, boolean withLocale) {

        String packDir = MainActivity.getPackPath(context);

        if (withLocale) {
            String lang = LanguageManager.getInstance(context).getCurrentLanguage();
            if (!LanguageManager.NATIVE_LANGUAGES.contains(lang)) {
                boolean languageDownloaded = LanguageManager.getInstance(context).isLanguageFullyDownloaded(lang);
                // The file check runs only for a language not yet fully downloaded; a fully
                // downloaded one is used without checking that the file exists.
                if (!languageDownloaded) {
                    /* Fall back to en_US when the sound is missing for the current language */
                    File directory = new File(packDir);
                    String soundPath = "/" + lang + "/" + nameWithExtension;
                    File file = new File(directory, soundPath);
                    if (!file.exists()) {
                        lang = "en_US";
                    }
                }
            }
            // lang may now be en_US, so with code L and a missing file the result is
            // packDir/en_US/name rather than packDir/L/name.
            packDir += "/" + lang;
        }

        /* Build full sound path */
        String soundPath = packDir + "/" + nameWithExtension;

        Log.i("SoundPlayer", "File location: " + soundPath);
        return new SoundFile(context, soundPath);
    }

    /**
     * Called once per sound by queued playback and playSoundAndNotify, and for each pending queue
     * entry that playSound or playSoundWithNewPlayer cuts short.
     */
    public interface SoundPlayerListener {
        public void onAllSoundsFinished();
    }
}
