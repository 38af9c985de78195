/*
 * Each intent is handled on IntentService's single worker thread, one after another. Network
 * failures are only logged; they are not retried and not reported back to the caller.
 */
package com.renlalor.BackgroundService;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts "post_data" to "post_url", as StartService.setBkGrndRequestUrlData hands them on, off the
 * main thread, logs the answer's status and stops.
 */
public class ServerService extends IntentService
{
	private final static String TAG = "ServerService";

	public ServerService()
	{
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String url = intent.getStringExtra("post_url");
		// getBytes uses the platform's default charset. A missing post_data extra throws
		// NullPointerException here, before any connection is opened.
		byte[] bytes = intent.getStringExtra("post_data").getBytes();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			// Fixed-length mode sends a Content-Length of bytes.length and streams the body
			// instead of buffering it.
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			// getResponseCode waits for the server's answer, so the log line only appears once the
			// exchange has finished.
			Log.i(TAG, "Posted to " + url + ", status " + conn.getResponseCode());
		} catch (IOException e) {
			Log.e(TAG, "Post to " + url + " failed", e);
		} finally {
			// conn stays null when building the URL or opening the connection threw, so disconnect
			// only runs on a connection that exists.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
