/*
 * Gathers device, app and network facts for the install notifier and builds its request signature.
 * Each static method queries one platform service (PackageManager, Settings.Secure,
 * TelephonyManager, ConnectivityManager, AccountManager or the advertising ID client). It turns
 * failures into a fallback such as "", null, -1, 11 or "NA", so callers can put the result
 * straight into a query string. The advertising ID is the only value delivered asynchronously:
 * getAdvertisingId starts an AsyncTask whose result reaches
 * InstallReferrerNotifier.advertisingIdCallback. The phone-backed values, device ID and operator,
 * are read only when isTargetingMarshmallow is false.
 */
package com.alnolia.installreferernotifier;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

import com.alnolia.framework.PermissionResponseCallback;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONObject;

class Helper implements PermissionResponseCallback {
	/**
	 * Manifest meta-data key that getApplicationName reads first as a string, then as a string
	 * resource ID.
	 */
	private static final String APP_NAME_KEY = "com.alnolia.InstallReferrerNotifier.app_name";

    /**
     * Compared against both the app's target SDK and the running device SDK in
     * isTargetingMarshmallow.
     */
    private static final int MARSHMALLOW_SDK_VERSION = 23; 
	
	/**
	 * Fetches the advertising ID off the main thread and passes it to the notifier singleton in
	 * onPostExecute, which runs on the main thread.
	 */
	static class AdvertisingId extends AsyncTask<Context, Void, String> {
		@Override
		protected String doInBackground(Context... params) {
			Context context = params[0];
			AdvertisingIdClient.Info adInfo = null;
			try {
				adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			} catch (GooglePlayServicesNotAvailableException e) {
				e.printStackTrace();
			} catch (GooglePlayServicesRepairableException e) {
				e.printStackTrace();
				// Encountered a recoverable error connecting to Google Play services. 
			} catch (IOException e) {
				e.printStackTrace();
				// Unrecoverable error connecting to Google Play services (e.g., the
				// old version of the service doesn't support getting AdvertisingId).
			}

			// When any of the three exceptions above is caught, adInfo stays null, getId throws
			// NullPointerException, and the catch below leaves id as "". The callback therefore
			// still fires once per execute, with "" as the ID.
			String id = "";
			try {
				id = adInfo.getId();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			return id;
		}

		@Override
		protected void onPostExecute(String advertisingId) {
			InstallReferrerNotifier.getInstance().advertisingIdCallback(advertisingId);
		}
	}
	
	/**
	 * Returns the MD5 of the string's bytes in the platform default charset as 32 lowercase hex
	 * digits, or null if MD5 is unavailable.
	 */
	static String calculateMD5Hash(String string) 
	{             
        MessageDigest digest;
        String hash = null;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(string.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, giving "ff" rather
                // than the sign-extended "ffffffff".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads single-digit values, so byte 0x0A becomes "0a" rather than "a", which keeps
                // every byte at two characters.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            hash = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return hash;
    }
	
	/**
	 * Returns nothing; the ID arrives later through advertisingIdCallback. A new task is created
	 * per call because an AsyncTask instance can run only once.
	 */
	static void getAdvertisingId(Context context) {
		AdvertisingId advertisingId = new AdvertisingId();
		advertisingId.execute(context);
	}

    /**
     * Returns JSON such as {"allowedPermissions":["android.permission.CAMERA"]}, listing which
     * entries of permissionArray the caller or this app holds. If an exception occurs, whatever
     * the object holds so far is returned, possibly "{}".
     */
    public static String getAllowedPermissions(Context context){

        JSONObject allPermObject = new JSONObject();
        JSONArray allowedPermissionArray = new JSONArray();

        try {
            for(String s: permissionArray){
                if(context.checkCallingOrSelfPermission(s) == PackageManager.PERMISSION_GRANTED ){
                    allowedPermissionArray.put(s);
                }
            }

            if(allowedPermissionArray.length() >= 0) {
                allPermObject.put("allowedPermissions", allowedPermissionArray);
            }
        } catch (Exception e){
            // Do nothing
        }

        return allPermObject.toString();
    }


	/**
	 * Never returns null: both an exception and a null lookup result fall back to "".
	 */
	static String getAndroidId(Context context) {
		String androidId = "";
		
		try {
			androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
		} catch (Exception e) {
			// do nothing
		}
		
		if(androidId == null) 
    		androidId = "";
		
		return androidId;
	}
	
	/**
	 * Returns -1 when the context is null or the package lookup fails.
	 */
	static int getAppVersionCode(Context context) {
		int versionCode = -1;
		if(null != context) {
			PackageInfo pInfo;
			try {
				pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				versionCode = pInfo.versionCode;
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return versionCode;
	}

	static String getAppVersionName(Context context) {
		String version = null;
		if(null != context) {
			PackageInfo pInfo;
			try {
				pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				version = pInfo.versionName;
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return version;
	}
		
	/**
	 * Resolves the name in this order: the meta-data string under APP_NAME_KEY, then the same key
	 * read as a string resource ID, then the package label. A missing or non-int entry makes
	 * getInt return 0, the resource lookup then throws, and appName resets to null so the label is
	 * used. Returns null for a null context or an unknown package.
	 */
	static String getApplicationName(Context context) {
		String appName = null;
        if(null != context) {
            try {
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null && applicationInfo.metaData != null) {
                    appName = applicationInfo.metaData.getString(APP_NAME_KEY);
                    if (isStringNullOrEmpty(appName)) {
                        try {
                            appName = context.getResources().getString(applicationInfo.metaData.getInt(APP_NAME_KEY));
                        } catch (Exception e) {
                            //do nothing
                            appName = null;
                        }
                    }
                }
                if (isStringNullOrEmpty(appName)) {
                    PackageManager packageManager = context.getPackageManager();
                    ApplicationInfo info = packageManager.getApplicationInfo(context.getPackageName(), 0);
                    appName = (String) packageManager.getApplicationLabel(info);
                }
            } catch (NameNotFoundException e) {
                appName = null;
                e.printStackTrace();
            }
        }
		return appName;
	}
	
	static String getApplicationPackageName(Context context) {
		return context.getApplicationContext().getPackageName();
	}
	
	/**
	 * Returns "" when the context is null, when isTargetingMarshmallow is true, or when
	 * READ_PHONE_STATE is not granted. Otherwise it returns the telephony device ID, then
	 * ANDROID_ID, then the first Google account name, and the result can end up null.
	 */
	static String getDeviceId(Context context) {
		String telDeviceId = "";

		if (null != context) {
			if (isTargetingMarshmallow(context)) { // Marshmallow handling
				telDeviceId = "";
			}
			else {
				String permission = "android.permission.READ_PHONE_STATE";
						
		    	int res = context.checkCallingOrSelfPermission(permission);
		        if (res == PackageManager.PERMISSION_GRANTED) {
		        	try {
		        		TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		        		if (null != telephonyManager) {
		        			telDeviceId = telephonyManager.getDeviceId();
		        		}
					} catch (Exception e) {
						// do nothing
						telDeviceId = null;
					}
		        	
		        	//if null, use androidId, if that's also null use google account name
		        	if (isStringNullOrEmpty(telDeviceId)) {
		        		// Unlike getAndroidId, this read has no try/catch, so an exception here
		        		// propagates to the caller.
		        		telDeviceId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
		        		if (isStringNullOrEmpty(telDeviceId)) {
		        			telDeviceId = getPrimaryAccount(context);
		        		} 
		        	}
		        }
			}
        }
		
		return telDeviceId;
	}
	
	/**
	 * Like the OEM and OS version getters below, this reads a static Build field and returns "" if
	 * the read throws.
	 */
	static String getDeviceModel() {
		String model = "";
		
		try {
			model = android.os.Build.MODEL;
		} catch (Exception e) {
			// do nothing
		}
		
		return model;
	}
	
	static String getDeviceOEM() {
		String manufacturer = "";
		
		try {
			manufacturer = android.os.Build.MANUFACTURER;
		} catch (Exception e) {
			// do nothing
		}
		
		return manufacturer;
	}
	
	static String getDeviceOSVersion() {
		String osVersion = "";
		
		try {
			osVersion = android.os.Build.VERSION.RELEASE;
		} catch (Exception e) {
			// do nothing
		}
		
		return osVersion;
	}
	
	/**
	 * Maps the active network to "WIFI", "2G", "3G", "4G" or "NA". A disconnected or missing
	 * network, other network types and unlisted mobile subtypes all give "NA". Example: a
	 * connected mobile network with subtype NETWORK_TYPE_HSPA gives "3G".
	 */
	private static String getMobileNetworkType(Context context) {
		String networkType = "NA";
		NetworkInfo info = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

		if (info != null && info.isConnected()) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				networkType = "WIFI";
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        networkType = "2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        networkType = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        networkType = "4G";
                        break;
                    default:
                        networkType = "NA";
                        break;
				}
			}
		}
		return networkType;
	}
	
	private static NetworkInfo getNetworkInfo(Context context) {
		return ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}
	
	/**
	 * Always returns one of the labels produced by getMobileNetworkType.
	 */
	static String getNetworkType(Context context) {
		if(isConnectedWifi(context)) 
			return "WIFI";
		return getMobileNetworkType(context);
	}
	
	/**
	 * Returns the carrier display name. It returns "" for a null context, when targeting
	 * Marshmallow, or when the lookup throws.
	 */
	static String getOperator(Context context) {
		String operator = "";
		
		if (null != context) {
			if (isTargetingMarshmallow(context)) { // Marshmallow handling
				operator = "";
			} else {
				try {
					TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					if (null != manager) {
						operator = manager.getNetworkOperatorName();
					}
				} catch (Exception e) {
					// do nothing
				}
			}
		}
		
		return operator;
	}
	
	/**
	 * Returns the name of the first account of type "com.google", or null when there is none.
	 */
	private static String getPrimaryAccount(Context context) {

		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");

		if (accounts != null && accounts.length > 0) {            
			return accounts[0].name;
		}
		return null;
	}
	
	/**
	 * The signature is MD5(paramsToSend + appKey), and the notifier passes ANDROID_ID as appKey.
	 * Example: params "a=1" with key "k" hashes the string "a=1k".
	 */
	static String getSignature(String appKey, String paramsToSend) {
		return calculateMD5Hash(paramsToSend + appKey);
	}
	
	static int getTargetSdkVersion(Context context) {

		// Fallback used for a null context or a failed lookup; it is below 23, which keeps
		// isTargetingMarshmallow false.
		int targetSdkVersion = 11;
		if (null != context) {
			PackageInfo pInfo;
			try {
				// get the package info for the context
				pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

				// get the target SDK version of the context
				targetSdkVersion = pInfo.applicationInfo.targetSdkVersion;
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}

		}

		return targetSdkVersion;
	}
	
	/**
	 * Used by getNetworkType; returns false when there is no active network.
	 */
	private static boolean isConnectedWifi(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		
		return(null != info && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * Throws NullPointerException for a null context instead of returning false; returns false
	 * when there is no active network.
	 */
	static boolean isNetworkAvailable(Context context) {
		if(context == null) {
			throw new NullPointerException("Context is Null");
		}
		
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if(ni == null) {
			return false;
		}
		return ni.isConnected();
	}
	
	static boolean isStringNullOrEmpty(String string) {
		// True for null, "" and whitespace-only strings such as "  ".
		return(null == string || string.length() < 1 || string.trim().length() < 1);
	}
	
	static boolean isTargetingMarshmallow(Context context) {
		// Both the app's target SDK and the device SDK must be at least 23. An app targeting 22 on
		// a device running 23 gets false, so phone-state reads still happen.
		return (getTargetSdkVersion(context) >= MARSHMALLOW_SDK_VERSION) && android.os.Build.VERSION.SDK_INT >= MARSHMALLOW_SDK_VERSION; // Marshmallow handling
	}

    /**
     * The permissions reported by getAllowedPermissions; the last entry is a literal string rather
     * than a Manifest constant.
     */
    private static final String[] permissionArray= {android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
        android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CAMERA, "android.permission.FLASHLIGHT"};

    /**
     * Required by PermissionResponseCallback; every result is ignored.
     */
    @Override
    public void isPermissionGranted(Context context, String permission, boolean isGranted) {
        //do nothing, not required
    }
}
