/*
 * Holds one shared instance that reads screen size and navigation-button style from a stored
 * context, and shows or hides a Loader spinner. setContext must be called before any other method,
 * since each one uses the context; the screen-size methods also cast it to Activity. Creating and
 * dismissing the Loader are both posted to the UI thread of UnityPlayer.currentActivity, so they
 * can be called from any thread.
 */
package com.renlalor.BackgroundService;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.unity3d.player.UnityPlayer;

public class LoaderActivity
{
	private final static String TAG = "TestUnityProxy";
	static LoaderActivity INSTANCE = null;
	private Dialog mProgress;
	Context context;
	
	public LoaderActivity()
	{
		// Each new object replaces the shared instance, so instance() and GetWidth use the latest
		// one.
		INSTANCE = this;
		System.out.println("jus fr test");
	}
	
	public static int GetWidth()
	{
		// Precondition: an instance exists and its context has been set.
		return INSTANCE.GetScreenWidth();
	}
	
	public static LoaderActivity instance()
	{
		if (INSTANCE == null)
			INSTANCE = new LoaderActivity();
		return INSTANCE;
	}
	
	public void Destroy()
	{
		Log.i(TAG, "Destroyeing the loader activity");
		// Clears the shared slot only if it still points here, so destroying an older object keeps
		// a newer one reachable.
		if (INSTANCE == this)
		{
			INSTANCE = null;
		}
	}
	
	@SuppressLint("NewApi")
	public int GetButtonsType()
	{	    
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        int displayType;
        // 0 means neither a permanent menu key nor a back key exists; either key present gives 1.
        if (!hasMenuKey && !hasBackKey) {
            displayType = 0;        

        } else {
            displayType = 1;        
        }
		return displayType;		
	}
	
	@SuppressLint("NewApi")
	public int GetScreenWidth()
	{
		int sdkVersion = Build.VERSION.SDK_INT;	    
	    Log.i("", " name == "+sdkVersion);
	    int width = 0;
	    Display display = ((Activity) context).getWindowManager().getDefaultDisplay();  
	    // getRealSize, available from API 17, gives the full display including system bars; older
	    // versions fall back to the deprecated getWidth.
	    if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	        Point size = new Point();  
	        display.getRealSize(size);  
	        width = size.x;
	        Log.i("width", "if =>"+width);
	    } else {
	        width = display.getWidth(); 
	        Log.i("width", "else =>"+width);
	    }
	    return width;
	}
	
	@SuppressLint("NewApi")
	public int GetScreenHeight()
	{
		int sdkVersion = Build.VERSION.SDK_INT;	    
	    Log.i("", " name == "+sdkVersion);
	    int height = 0;
	    Display display = ((Activity) context).getWindowManager().getDefaultDisplay();  
	    // Same split as GetScreenWidth, reading the y size instead.
	    if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	        Point size = new Point();  
	        display.getRealSize(size);  
	        height = size.y;  
	        Log.i("height", "if =>"+height);
	    } else {
	        height = display.getHeight();     
	        Log.i("width", "else =>"+height);
	    }
	    return height;
	}
	
	public void ShowLoader()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Each call makes a new Loader and keeps only the latest in mProgress, so
				// HideLoader dismisses that one.
				mProgress = new Loader(context);
				mProgress.setCancelable(false);
				mProgress.setCanceledOnTouchOutside(false);
				mProgress.show();
			}
		});
	}
	
	public void HideLoader()
	{
		// Dismissed on the UI thread too, so a ShowLoader runnable still queued there runs first
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (mProgress != null)
					mProgress.dismiss();
			}
		});
	}
	
	public void setContext(Context con)
	{
		context = con;
		Log.i(TAG, "Application context set.");
	}
}
