/*
 * Handles start commands on the main thread. Each DOWNLOAD starts a worker thread that fetches the
 * zip, unpacks it and records the level, then posts its result back through a main-looper Handler.
 * Downloads and callbacks are tagged with the value of generation when they started, and CANCEL
 * raises that value. Workers with an older tag stop at their next check, and their progress and
 * result are never passed to the listener. running counts the downloads in flight, and the service
 * stops itself when the last one posts its result.
 */
package com.ralneria.android.learnenglish.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.ralneria.android.learnenglish.util.IoUtils;
import com.ralneria.android.learnenglish.util.LanguageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads language packs. DOWNLOAD fetches urlToDownloadFrom into temporaryPath, unzips it into
 * finalPath/langCode/ and marks the level downloaded; CANCEL stops every download under way. The
 * listener hears the progress on the main thread.
 */
public class DownloadLanguageService extends Service {
	public static final String ACTION_DOWNLOAD = "com.ralneria.android.learnenglish.services.DownloadLanguageService.DOWNLOAD";
	public static final String ACTION_CANCEL = "com.ralneria.android.learnenglish.services.DownloadLanguageService.CANCEL";

	public interface DownloadListener {
		void onDownloadProgress(int percent);

		void onDownloadFinished(boolean success);
	}

	/**
	 * Static, so callers can set it through setListener without binding; a null listener means
	 * nobody is told.
	 */
	private static volatile DownloadListener listener;
	/** Raised by each CANCEL; a download whose generation is older stops. */
	private static volatile int generation;
	/**
	 * Changed only in onStartCommand and in posts to the main looper, both on the main thread, so
	 * it needs no lock.
	 */
	private static int running;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static void setListener(DownloadListener downloadListener) {
		listener = downloadListener;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound; it works only through startService
		// commands.
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Example: two downloads started at generation 3; CANCEL makes it 4, both return
			// false, and their onDownloadFinished calls are dropped.
			generation++;
		} else if (intent != null && ACTION_DOWNLOAD.equals(intent.getAction())) {
			// Read on the main thread before the worker starts, so a CANCEL that arrives later
			// always makes this download out of date.
			final int myGeneration = generation;
			running++;
			new Thread(new Runnable() {
				@Override
				public void run() {
					final boolean success = download(intent, myGeneration);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (myGeneration == generation && listener != null)
								listener.onDownloadFinished(success);
							// Each worker posts exactly once, cancelled or not, so the count
							// reaches 0 and the service stops.
							if (--running == 0)
								stopSelf();
						}
					});
				}
			}).start();
		}
		// If the process is killed, the service is not restarted and unfinished downloads are not
		// resumed.
		return START_NOT_STICKY;
	}

	private boolean download(Intent intent, int myGeneration) {
		String langCode = intent.getStringExtra("langCode");
		String levelCode = intent.getStringExtra("levelCode");
		// The zip name includes the level code, so two levels of the same language do not
		// overwrite each other's temporary file.
		File zip = new File(intent.getStringExtra("temporaryPath"), langCode + "_" + levelCode + ".zip");
		// Every level of a language unpacks into the same langCode folder.
		File target = new File(intent.getStringExtra("finalPath"), langCode);
		InputStream in = null;
		OutputStream out = null;
		try {
			zip.getParentFile().mkdirs();
			URLConnection connection = new URL(intent.getStringExtra("urlToDownloadFrom")).openConnection();
			// Returns -1 when the server sends no length; in that case no progress is reported.
			int length = connection.getContentLength();
			in = connection.getInputStream();
			out = new FileOutputStream(zip);
			byte[] buffer = new byte[8192];
			long total = 0;
			int read;
			while ((read = in.read(buffer)) != -1) {
				// Checked before each write, so a cancel takes effect within one buffer of 8192
				// bytes.
				if (myGeneration != generation)
					return false;
				out.write(buffer, 0, read);
				total += read;
				// total is a long so that total*100 cannot overflow. Example: length 200000 and
				// total 50000 gives 25.
				if (length > 0)
					progress((int) (total * 100 / length), myGeneration);
			}
			// Closed before unzip so every byte is written to the file; the second close in
			// finally is ignored.
			out.close();
			if (myGeneration != generation)
				return false;
			unzip(zip, target);
			if (myGeneration != generation)
				return false;
			// Reached only when the download and the unzip finished and no CANCEL came in between.
			LanguageManager.getInstance(getApplicationContext()).onLanguageLevelDownloaded(langCode, levelCode);
			return true;
		} catch (Exception e) {
			Log.e("DownloadLanguageService", "Download of " + langCode + " failed", e);
			return false;
		} finally {
			IoUtils.closeSilently(in);
			IoUtils.closeSilently(out);
			// The temporary zip is deleted whether the download succeeds, fails or is cancelled;
			// files already unzipped stay in place.
			zip.delete();
		}
	}

	private void progress(final int percent, final int myGeneration) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Progress posted before a CANCEL is dropped when it runs after it.
				if (myGeneration == generation && listener != null)
					listener.onDownloadProgress(percent);
			}
		});
	}

	private static void unzip(File zip, File target) throws Exception {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(target, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parent folders are made for every file because an archive need not contain
				// entries for its directories.
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					// ZipInputStream reports end of stream at the end of the current entry, so
					// copy writes just this one file.
					IoUtils.copy(in, out);
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}
}
