package com.ralneria.android.learnenglish.util;

import android.content.Context;
import android.os.Build;

import com.google.android.gcm.GCMRegistrar;
import com.ralneria.android.learnenglish.R;

import java.io.IOException;
import java.util.Locale;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Helper class used to communicate with the server.
 */
public final class ServerUtilities {

    /**
     * Five attempts means at most four sleeps between them, because the last failure returns at
     * once.
     */
    private static final int MAX_ATTEMPTS = 5;
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random random = new Random();

    /**
     * Register this account/device pair within the server.
     * 
     * @return whether the registration succeeded or not.
     */
    public static boolean register(final Context context, final String regId) {

        String serverUrl = PurchasesManager.getInstance(context).getBaseDownloadURL()
                + context.getString(R.string.url_gcm_register) + "?regId=" + regId + "&lang=" + Locale.getDefault().getISO3Language()
                + "&os=android-" + Build.VERSION.SDK_INT + "&nombre=english";

        // The first wait is 2000 to 2999 ms and doubles after each failure. For example, 2500 ms
        // gives waits of 2500, 5000, 10000 and 20000 ms before attempts 2 to 5.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);

        for (int i = 1; i <= MAX_ATTEMPTS; i++) {

            try {
                get(serverUrl);
                // The local registered flag is set only after the server answered 200.
                GCMRegistrar.setRegisteredOnServer(context, true);
                return true;
            } catch (IOException e) {
                // Retry on any error until the last attempt
                if (i == MAX_ATTEMPTS) {
                    return false;
                }
                try {
                    Thread.sleep(backoff);

                } catch (InterruptedException ie) {
                    // Interrupted - stop retrying.
                    Thread.currentThread().interrupt();
                    // Restore the interrupt flag so the caller can still see the interruption.
                    return false;
                }

                // increase backoff
                backoff *= 2;
            }
        }
        return false;
    }

    /**
     * Unregister this account/device pair within the server.
     */
    public static void unregister(final Context context, final String regId) {

        String serverUrl = PurchasesManager.getInstance(context).getBaseDownloadURL()
                + context.getString(R.string.url_gcm_unregister) + "?regId=" + regId + "&nombre=classic";
        try {
            get(serverUrl);
            GCMRegistrar.setRegisteredOnServer(context, false);
        } catch (IOException e) {
            // The device stays registered in the server.
        }
    }

    /**
     * Issue a GET request to the server.
     * 
     * @throws IOException
     *             propagated from GET, or wrapping any other error of the request.
     */
    private static void get(String endpoint) throws IOException {
        try {

            DefaultHttpClient client = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(endpoint);

            HttpResponse httpResponse = client.execute(httpGet);
            int status = httpResponse.getStatusLine().getStatusCode();
            client.getConnectionManager().shutdown();

            // Any status other than 200 counts as a failure, so register() retries it like a
            // network error.
            if (status != HttpStatus.SC_OK) {
                throw new IOException("Post failed with error code " + status);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // A request that cannot be made, such as one with an invalid address, fails too.
            throw new IOException(e);
        }
    }
}
