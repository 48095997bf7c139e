package com.ralneria.android.learnenglish.util;

import android.content.Context;

public class CommonUtilities {
	/**
	 * The store's public key for this app. These sources do not hold it.
	 */
	public static String getPublicKey() {
		return "";
	}

	public static float dpToPixels(Context context, int dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
