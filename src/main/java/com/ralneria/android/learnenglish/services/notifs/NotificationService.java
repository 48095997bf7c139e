package com.ralneria.android.learnenglish.services.notifs;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ralneria.android.learnenglish.util.IoUtils;
import com.ralneria.android.learnenglish.util.PurchasesManager;

import java.net.URL;

/**
 * Downloads the popups JSON from the server and keeps it for BuyIncentivePopup. An AsyncTask runs
 * once, so reset() makes a fresh singleton; the JSON last downloaded stays.
 */
public class NotificationService extends AsyncTask<Context, Void, String> {
	private static NotificationService instance;
	private static volatile String jsonLocal = "{}";

	public static synchronized NotificationService getInstance() {
		if (instance == null)
			instance = new NotificationService();
		return instance;
	}

	public static synchronized void reset() {
		instance = new NotificationService();
	}

	public String getJSONLocal() {
		return jsonLocal;
	}

	@Override
	protected String doInBackground(Context... contexts) {
		try {
			URL url = new URL(PurchasesManager.getInstance(contexts[0]).getBaseDownloadURL() + "popups.json");
			jsonLocal = new String(IoUtils.readAll(url.openStream()), "UTF-8");
		} catch (Exception e) {
			Log.w("NotificationService", "Cannot download the popups: " + e);
		}
		return jsonLocal;
	}
}
