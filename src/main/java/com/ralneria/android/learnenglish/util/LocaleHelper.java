package com.ralneria.android.learnenglish.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocaleHelper {
	/**
	 * Makes the locale the one the context's resources are read in. The default locale stays the
	 * device's, which the language prediction and the server registration read.
	 */
	public static void setLocale(Context context, Locale locale) {
		Resources resources = context.getResources();
		Configuration config = new Configuration(resources.getConfiguration());
		config.setLocale(locale);
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}
}
