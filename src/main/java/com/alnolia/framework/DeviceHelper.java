/*
 * Static helpers that read app version, device identity and model, camera features, network state
 * and store presence from a given Context or from Build. Each call is independent and holds no
 * state. Null handling differs: the version lookups return -1 or null for a null context, the
 * network checks throw NullPointerException, and the rest dereference the context directly.
 */
package com.alnolia.framework;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.List;

public class DeviceHelper{
  
  /**
   * Returns -1 when the context is null or the package lookup fails.
   */
  public static int getAppVersionCode(Context ctx)
  {
    int verCode = -1;
    
    if (ctx != null)
    {
      try
      {
        verCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
      }
      catch (PackageManager.NameNotFoundException e)
      {
        e.printStackTrace();
      }
    }
    
    return verCode;
  }

  /**
   * Package-private; returns null on a null context or a failed lookup.
   */
  static String getAppVersionName(Context ctx)
  {
    String verName = null;
    
    if (ctx != null)
    {
      try
      {
        verName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
      }
      catch (PackageManager.NameNotFoundException e)
      {
        e.printStackTrace();
      }
    }
    
    return verName;
  }
  
  /**
   * Tries the telephony device ID, then Settings.Secure.ANDROID_ID, then the first Google account
   * name. Null or whitespace-only values count as missing, so the result can still be null.
   * Exceptions from the telephony call, such as a missing permission, are swallowed so the
   * fallbacks still run.
   */
  public static String getDeviceId(Context ctx) {
	  String deviceId = null;

	  try{
			TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			if(telephonyManager != null){
				deviceId = telephonyManager.getDeviceId();
			}
	  } catch (Exception e) { }

	  // Fall back to the Android ID, then to the primary Google account name
	  if (deviceId == null || deviceId.trim().equals("")) {
		  deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		  
	      if (deviceId == null || deviceId.trim().equals("")) {
	    	  deviceId = getPrimaryAccount(ctx);
	      }
	  }
      
      return deviceId;
  }

  /**
   * Returns an empty string if reading Build.MODEL throws; getDeviceOEM does the same for the
   * manufacturer.
   */
  public static String getDeviceModel(){
	  String model = "";
	  
	  try{
		  model = Build.MODEL;
	  } catch (Exception e) {}
	  
	  return model;
  }
  
  public static String getDeviceOEM(){
	  String manufacturer = "";
	  
	  try{
		  manufacturer = Build.MANUFACTURER;
	  } catch (Exception e) {}
	  
	  return manufacturer;
  }
  
  public static int getDeviceSupportedApiVersion(){
	    return android.os.Build.VERSION.SDK_INT;
  }
  
  /**
   * Takes the first account of type com.google in the order AccountManager returns them, or null
   * when there are none.
   */
  private static String getPrimaryAccount(Context ctx) {
	    AccountManager manager = AccountManager.get(ctx);
	    Account[] accounts = manager.getAccountsByType("com.google");

	    if(accounts != null && accounts.length > 0){
	        return accounts[0].name;
	    } else {
	    	return null;
	    }
  }

  public static boolean hasCamera(Context ctx){
	  return hasRearCamera(ctx) || hasFrontCamera(ctx);
  }

  public static boolean hasFrontCamera(Context ctx){
	  return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
  }

  /**
   * Scans every network, not just the active one, matching the type name case-insensitively; the
   * first connected MOBILE entry makes the result true. A null context throws
   * NullPointerException.
   */
  public static boolean hasMobileNetworkConnection(Context ctx) {
      boolean isMobile = false;
      
      if(ctx != null) {
          ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
          NetworkInfo[] netInfo = cm.getAllNetworkInfo();
          for (NetworkInfo ni : netInfo) {
              if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
                  if (ni.isConnected()) {
                      isMobile = true;
                      break;
                  }
              }
          }
      } else {
          throw new NullPointerException("Context is Null");
      }
      
      return isMobile;
  }
  
  public static boolean hasRearCamera(Context ctx){
	  return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
  }
  
  /**
   * Same scan as hasMobileNetworkConnection, using the WIFI type name.
   */
  public static boolean hasWifiNetworkConnection(Context ctx){
      boolean isWifi = false;
      
      if(ctx != null) {
          ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
          NetworkInfo[] netInfo = cm.getAllNetworkInfo();
          for (NetworkInfo ni : netInfo) {
              if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
                  if (ni.isConnected()) {
                	  isWifi = true;
                      break;
                  }
              }
          }
      } else {
          throw new NullPointerException("Context is Null");
      }
      
	  return isWifi;
  }

  public static boolean isADMSupported()
  {
    return false;
  }

  /**
   * True when at least one installed activity resolves a view intent for the amzn apps URI.
   */
  public static boolean isAmazonDevice(Context ctx){
      Uri uri = Uri.parse("amzn://apps/android?s=dummy");
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);

      List<ResolveInfo> list = ctx.getPackageManager().queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);

      return list.size() > 0;
  } 
  
  /**
   * Only the active network counts; having no active network gives false.
   */
  public static boolean isNetworkAvailable(Context ctx) {
      if(ctx == null)
    	  throw new NullPointerException("Context is Null");
          
      boolean isAvailable = false;
      ConnectivityManager conn_manager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo info = conn_manager.getActiveNetworkInfo();
      if(info != null && info.isConnected())
    	  isAvailable = true;
      
      return isAvailable;
  }
    
  /**
   * Reads the telephony network type. Only EDGE, GPRS and CDMA count as slow, and every other
   * type, including unknown, returns false. The type comes from telephony even when another
   * network is the active one.
   */
  public static boolean isSlowNetwork(Context ctx){
      if(ctx == null){
    	  throw new NullPointerException("Context is Null");
      }
      
	  TelephonyManager teleMan = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		
	  int networkType = teleMan.getNetworkType();
			
	  boolean slowNetwork = (networkType == TelephonyManager.NETWORK_TYPE_EDGE || 
	      networkType == TelephonyManager.NETWORK_TYPE_GPRS ||
	      networkType == TelephonyManager.NETWORK_TYPE_CDMA);
	  
	  return slowNetwork;
  }
}
