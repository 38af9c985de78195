/*
 * Single shared facade over native helpers. It registers and unregisters a connectivity-change
 * receiver, passes network-availability and number-formatting calls to DeviceHelper and
 * NumberFormatter, and URL-decodes strings. The receiver field links the register and destroy
 * calls.
 */
package com.alnolia.framework;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class PluginInterface {
	private static final PluginInterface instance_ = new PluginInterface();
	public PluginInterface() {
	}

	public static PluginInterface getInstance() {
		return instance_;
	}

	private NetworkChangedReceiver networkReceiver_;

	/**
	 * Returns false if building the filter or registering throws, true otherwise.
	 */
	public boolean registerNetworkReceiver(Context ctx) {
		try {
			IntentFilter networkFilter = new IntentFilter();
			networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

			networkReceiver_ = new NetworkChangedReceiver();
			ctx.registerReceiver(networkReceiver_, networkFilter);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true when no receiver was ever created, and false if unregistering throws.
	 */
	public boolean destroyNetworkReceiver(Context ctx) {
		if (networkReceiver_ != null) {
			try {
				ctx.unregisterReceiver(networkReceiver_);
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	public boolean isNetworkAvailable(Context ctx) {
		return DeviceHelper.isNetworkAvailable(ctx);
	}

	public void setLocale(Context ctx) {
		NumberFormatter.setLocale(ctx);
	}

	public String formatNumber(long number) {
		return NumberFormatter.formatNumber(number);
	}
	
	/**
	 * Decodes as UTF-8, so "a%20b+c" becomes "a b c"; returns null only if that charset is
	 * rejected.
	 */
	public String decodeUrl(String encodedString) {
		String text = null;
		try {
			text = URLDecoder.decode(encodedString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return text;
	}
}
