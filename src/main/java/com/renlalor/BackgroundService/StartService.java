/*
 * Keeps a shared instance whose context, set through setContext, is needed by every other method.
 * It reports the network country code, shows and hides a plain OK/cancel dialog alongside a toast,
 * and hands a URL and body to ServerService by starting it with both as Intent extras. Nothing
 * here switches threads, so the dialog and toast calls must come from a thread with a Looper, such
 * as the UI thread.
 */
package com.renlalor.BackgroundService;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

public class StartService
{
	private final static String TAG = "TestUnityProxy";
	static StartService INSTANCE = null;
	private Dialog mProgress;
	Context context;
	public static String bkGrndRequestURL = "";
	public static String bkGrndRequestData = "";

	public StartService()
	{
		INSTANCE = this;
		
	}

	public static StartService instance()
	{
		if (INSTANCE == null)
			INSTANCE = new StartService();
		return INSTANCE;
	}
	
	public String GetCountryCode()
	{
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// ISO country code of the registered network; it can be an empty string when no network is
		// registered.
		String countryCode = telephonyManager.getNetworkCountryIso();
		
		Log.i(TAG, "in GetCountryCode....."+"countrycode..."+countryCode);
		return countryCode;
	}
	

	public void ShowLoader()
	{
		Log.i(TAG, "In application LoaderInterface show loader 1111111");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Both handlers are empty; AlertDialog closes itself on either click, while mProgress
		// still refers to it.
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing. The user clicked a button
			}
		});
		builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing. The user clicked a button
			}
		});
		Log.i(TAG, "In application LoaderInterface show loader 2222");

		Toast.makeText(context, "toast is working", Toast.LENGTH_LONG).show();
		
		mProgress = builder.create();
		mProgress.show();
		
		Log.i(TAG, "In application LoaderInterface show loader 33333");

	}
	
	public void HideLoader()
	{
		if (mProgress != null)
			mProgress.dismiss();
	}

	public void setBkGrndRequestUrlData(String url, String data)
	{
		Log.i(TAG, "setting url and data "+ url);
		bkGrndRequestData = data;
		bkGrndRequestURL = url;
		// URL and data travel as extras under post_url and post_data; the static fields are
		// cleared right after startService, so they hold values only during this call.
		Intent i = new Intent(context, ServerService.class);
			i.putExtra("post_url", bkGrndRequestURL);
			i.putExtra("post_data", bkGrndRequestData);
			context.startService(i);
			bkGrndRequestData = "";
			bkGrndRequestURL = "";
	}
	
	public void setContext(Context con)
	{
		context = con;
		Log.i(TAG, "Application context set.");
	}
}
