package com.ralneria.android.learnenglish.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A file per key in the app's cache directory, so the level files outlive the process.
 */
public class CacheHelper {
	private static CacheHelper instance;
	private final File dir;

	private CacheHelper(Context context) {
		dir = new File(context.getCacheDir(), "levels");
		dir.mkdirs();
	}

	public static synchronized CacheHelper getInstance(Context context) {
		if (instance == null)
			instance = new CacheHelper(context.getApplicationContext());
		return instance;
	}

	public boolean contains(String key) {
		return new File(dir, key).exists();
	}

	/** Copies the stream under the key and closes it. A failed copy leaves no entry. */
	public void put(String key, InputStream in) throws IOException {
		File tmp = new File(dir, key + ".tmp");
		OutputStream out = new FileOutputStream(tmp);
		try {
			IoUtils.copy(in, out);
		} finally {
			IoUtils.closeSilently(out);
			IoUtils.closeSilently(in);
		}
		if (!tmp.renameTo(new File(dir, key)))
			throw new IOException("Cannot store " + key);
	}

	/** The text kept under the key, or null when there is none. */
	public String get(String key) {
		try {
			return new String(IoUtils.readAll(new FileInputStream(new File(dir, key))), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}
}
