/*
 * Sends a device's GCM registration id to a push server as a form-encoded POST, to "/register" or
 * "/unregister" under the base URL from system property "push.server.url". After a successful post
 * it records the outcome with GCMRegistrar.setRegisteredOnServer. register retries with growing,
 * jittered delays, while unregister tries once. post does blocking network I/O and register sleeps
 * between tries, so both need a background thread; Android rejects network calls on the main
 * thread.
 */
package com.alnolia.framework;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Helper class used to register the device with the server.
 */
public final class ServerUtilities {

    /**
     * Total tries including the first, so at most four sleeps happen.
     */
    private static final int MAX_ATTEMPTS = 5;
    /**
     * Base delay; random jitter adds 0–999 ms, so the first sleep lies between 2000 and 2999 ms.
     */
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random random = new Random();

    /**
     * Issue a POST request to the server.
     *
     * @param endpoint POST address.
     * @param params   request parameters.
     * @throws IOException propagated from POST.
     */
    private static void post(String endpoint, Map<String, String> params)
            throws IOException {
        URL url;
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            // Turned into an unchecked exception, which register's IOException handler doesn't
            // catch, so a bad URL escapes register without retries.
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            // Keys and values are appended as given, without URL encoding; {regId=abc} gives
            // "regId=abc".
            bodyBuilder.append(param.getKey()).append('=')
                    .append(param.getValue());
            // '&' goes only between entries, so there is no trailing separator, and an empty map
            // gives an empty body.
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        Log.v("trade", "Posting '" + body + "' to " + url);
        // Uses the platform default charset, which on Android is UTF-8, matching the declared
        // content type.
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Sets Content-Length to the byte count and streams without buffering, so exactly
            // these bytes must be written.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // handle the response
            int status = conn.getResponseCode();
            // Only 200 counts as success; any other status, including other 2xx codes, throws
            // IOException, so register retries.
            if (status != 200) {
                throw new IOException("Post failed with error code " + status);
            }
        } finally {
            // Runs on success and failure alike, releasing the connection.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Register this account/device pair within the server.
     *
     * @return whether the registration succeeded or not.
     */
    static boolean register(final Context context, final String regId) {
        Log.i("trade", "registering device (regId = " + regId + ")");
        // Without the system property, the default base is used.
        String serverUrl = System.getProperty("push.server.url", "http://www.google.com") + "/register";
        Map<String, String> params = new HashMap<String, String>();
        params.put("regId", regId);
        // With jitter 500 and four failures, the sleeps are 2500, 5000, 10000 and 20000 ms; a
        // failed fifth try returns false without sleeping.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        // retry with exponential backoff
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            Log.d("trade", "Attempt #" + i + " to register");
            try {
                post(serverUrl, params);
                // The registered flag is set only after the post returns without an exception.
                GCMRegistrar.setRegisteredOnServer(context, true);
                return true;
            } catch (IOException e) {
                Log.e("trade", "Failed to register on attempt " + i, e);
                // No sleep follows the last try.
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Log.d("trade", "Sleeping for " + backoff + " ms before retry");
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    Log.d("trade", "Thread interrupted: abort remaining retries!");
                    // Restores the interrupt status so code further up can see it, then abandons
                    // the remaining tries.
                    Thread.currentThread().interrupt();
                    return false;
                }
                backoff *= 2;
            }
        }
        return false;
    }

    /**
     * Unregister this account/device pair within the server.
     */
    static void unregister(final Context context, final String regId) {
        Log.i("trade", "unregistering device (regId = " + regId + ")");
        String serverUrl = System.getProperty("push.server.url", "http://www.google.com") + "/unregister";
        Map<String, String> params = new HashMap<String, String>();
        params.put("regId", regId);
        try {
            post(serverUrl, params);
            // The flag is cleared only when the post succeeds; on IOException it keeps its value
            // and the caller isn't told.
            GCMRegistrar.setRegisteredOnServer(context, false);
        } catch (IOException e) {
        }
    }

}
