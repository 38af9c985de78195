/*
 * Sends one HTTP GET per install or user event, carrying device, app, referrer and token data in a
 * signed query string. notifyInstall and notifyUser build paramsToSend, then wait for two
 * callbacks before executeTask sends. advertisingIdCallback arrives asynchronously through Helper,
 * or immediately when the ID is cached. locationCallback is called synchronously with fixed "0.0"
 * coordinates. The singleton's paramsToSend, installReferrerTask and the two static flags are
 * shared by every request. waitingTasks holds requests whose location arrived before their
 * advertising ID. Outcomes persist in SharedPreferences, so a successful install notification is
 * not repeated unless forced.
 */
package com.alnolia.installreferernotifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class InstallReferrerNotifier {
	/**
	 * SharedPreferences file holding the stored referrer and the install and user notified flags.
	 */
	static final String PREFS_PRIVATE = "REFERRERS";
	
	private static final String INSTALL_REFERRERS_KEY = "com.alnolia.installreferernotifier.referrers";
	private static final String INSTALL_REFERRERS_USER_KEY = "com.alnolia.installreferernotifier.user";

	/**
	 * The single %s receives the whole query string; executeTask lets the system property
	 * install.notify.url replace this template.
	 */
	private static final String NOTIFY_URL 		= "https://iconnect.acmegames.example/it.php?%s";
	private static final String SERVER_NOTIFIED_KEY = "install_notified";	

	private static final InstallReferrerNotifier notifier_ = new InstallReferrerNotifier();
	private static final String NO_REFERRER = "NO_REF";	
	private static final String PLATFORM = "android";		

	private static String signatureKey = "";
	private static String userIds = "";
    /**
     * Sent as it_version in both request kinds.
     */
    private static String installTrackVersion = "2.0";

	
	/**
	 * Static, and reset at the start of every notifyInstall and notifyUser; executeTask runs as
	 * soon as both are true.
	 */
	private static boolean isLocationCallbackReceived = false;
	private static boolean isAdvIdCallbackReceived = false;
	
	/**
	 * Used only to read ANDROID_ID as the signature key in executeTask.
	 */
	private Context context_;
	private InstallNotifyTask installReferrerTask;
	// notifications waiting for their advertising id lookup, oldest first
	private Vector<InstallNotifyTask> waitingTasks = new Vector<InstallNotifyTask>();
	
	/**
	 * The query string under construction; each callback appends to it, and executeTask appends
	 * sig last.
	 */
	private String paramsToSend = "";
	/**
	 * Cached advertising ID; once it is non-empty, later requests apply it synchronously instead
	 * of starting a lookup, as long as nothing is waiting.
	 */
	private String advertisingId = "";
	
	public static InstallReferrerNotifier getInstance() {
		return notifier_;
	}
	
	private String getStoredReferrer(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
		return prefs.getString(INSTALL_REFERRERS_KEY, "");
	}
	
	private boolean isServerNotified(Context context){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
		return prefs.getBoolean(SERVER_NOTIFIED_KEY, false);
	}

	private boolean isUserNotifiedOnServer(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
		return prefs.getBoolean(INSTALL_REFERRERS_USER_KEY, false);
	}
	
	private void setNotifiedServer(Context context, boolean notified){
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE).edit();
		editor.putBoolean(SERVER_NOTIFIED_KEY, notified);
		// commit writes synchronously, so the flag is on disk before the next isServerNotified
		// check.
		editor.commit();
	}

	private void setUserNotifiedOnServer(Context context, boolean notified){
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE).edit();
		editor.putBoolean(INSTALL_REFERRERS_USER_KEY, notified);
		editor.commit();
	}
	
	private void storeReferrer(Context context, String referrer) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE).edit();
		editor.putString(INSTALL_REFERRERS_KEY, referrer);
		editor.commit();
	}
	
	/**
	 * Pairs an arriving ID with a request. If requests are waiting, the oldest is dequeued and its
	 * saved params restored; since its location already arrived, it sends immediately. Example:
	 * with no cached ID, notifyInstall starts a lookup, locationCallback queues the task, and this
	 * callback sends "...&lat=0.0&long=0.0&advid=X". If nothing waits, the ID is appended to the
	 * current request and sending waits for locationCallback.
	 */
	void advertisingIdCallback(String advId){
		if(!waitingTasks.isEmpty()) {
			// a lookup's answer: it completes the oldest notification waiting for it
			installReferrerTask = waitingTasks.remove(0);
			paramsToSend = installReferrerTask.params;
			isLocationCallbackReceived = true;
		}
		// Lets the following locationCallback send at once when this call came synchronously from
		// a notify method with a cached ID.
		isAdvIdCallbackReceived = true;
		this.advertisingId = advId;
		//update paramsToSend and set the advId value 
		paramsToSend = String.format("%s&advid=%s", paramsToSend, advId);
			
		if(isLocationCallbackReceived) {
			executeTask();
		}
	}

	void executeTask() {
		//notify server
		String signature = Helper.getSignature(Helper.getAndroidId(this.context_), paramsToSend);
		paramsToSend = String.format("%s&sig=%s", paramsToSend,  Uri.encode(signature));
		
		Log.e("InstallTracker", "AcmeInstallNotifier data send");
		//send http request to the notify url
		installReferrerTask.doExecute(String.format(System.getProperty("install.notify.url", NOTIFY_URL), paramsToSend));
	}

	/**
	 * The shown callers always call this after the advertising ID step, with "0.0" for both
	 * coordinates.
	 */
	void locationCallback(String lat, String lng) {
		isLocationCallbackReceived = true;
		
		//update paramsToSend and set the location value start
		paramsToSend = String.format("%s&lat=%s&long=%s", paramsToSend,  lat, lng);
		//update paramsToSend and set the location value end
		
		if(isAdvIdCallbackReceived) { 
			executeTask();
		} else {
			// Snapshots the params into the task before queueing, because a later request may
			// overwrite paramsToSend and installReferrerTask before this ID arrives.
			installReferrerTask.params = paramsToSend;
			waitingTasks.add(installReferrerTask);
		}
	}
	
	/**
	 * Uses force=false, so nothing is sent once an install notification has succeeded; NO_REFERRER
	 * replaces a blank stored referrer.
	 */
	public void notifyInstall(Context context, String source){
		notifyInstall(context, source, Helper.getApplicationName(context.getApplicationContext()));
	}

	public void notifyInstall(Context context, String source, String appName){
		String install_referrers = getStoredReferrer(context);
		notifyInstall(context, Helper.isStringNullOrEmpty(install_referrers) ? NO_REFERRER : install_referrers, source, appName, false);
	}
	
	public void notifyUser(Context context, String userReferral, String userId, String fbToken){
		notifyUser(context, Helper.getApplicationName(context.getApplicationContext()), userReferral, userId, fbToken);
	}
	
	public void notifyUser(Context context, String application, String userReferral, String userId, String fbToken){
		// tokenType is "facebook" when a non-blank token is given, otherwise "guest".
		notifyUser(context, application, userReferral, userId, fbToken, !Helper.isStringNullOrEmpty(fbToken) ? "facebook" : "guest");
	}
	
	/*
	 *  tokenType = facebook or guest
	 *  token = the facebook access token, or for a guest the md5 of the userId in the guest format
	 */
	public void notifyUser(Context context, String application, String userReferral, String userId, String facebookToken, String tokenType){
		
		// Only null is replaced; an empty application name is sent as is.
		if(null == application){
			application = Helper.getApplicationName(context.getApplicationContext());
		}

		this.context_ = context;
		String fbToken = "";
		String guestToken = "";
		isAdvIdCallbackReceived = false;
		isLocationCallbackReceived = false;
		String tokenValue = "";
		
		if(!Helper.isStringNullOrEmpty(facebookToken)) {
			fbToken = facebookToken;
			tokenValue = facebookToken;
		} else {
			// Guest users get the MD5 of userId wrapped in a fixed format, so the same userId
			// always yields the same token.
			guestToken = Helper.calculateMD5Hash(String.format("acmegames%sguest", userId));
			tokenValue = guestToken;
		}
		
		Context appContext = context.getApplicationContext();

		String deviceId = Helper.getDeviceId(appContext);
		String androidId = Helper.getAndroidId(appContext);

        String allowedPermissions = Helper.getAllowedPermissions(context);
		
		// notify only if we have network
		if(Helper.isNetworkAvailable(appContext)) {
			installReferrerTask = new InstallNotifyTask();
			installReferrerTask.addInstallNotifyTaskListener(new InstallNotifyTaskListener() {
				
				@Override
				public void onCompleted(boolean result) {
					// Persists whether the user request got HTTP 200, under the user flag key.
					setUserNotifiedOnServer(appContext, result);
				}
			});
			
			try {
				// Only these two values use URLEncoder; every other field is escaped with
				// Uri.encode.
				deviceId = URLEncoder.encode(deviceId, "UTF-8");
				userId = URLEncoder.encode(userId, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The referral field is always sent empty here; userReferral goes out as source.
			paramsToSend = String.format(
					"deviceId=%s&dev_id_2=%s&dev_id_type=%s&user_ids=%s&app=%s&user=%s&fbToken=%s&guestToken=%s" +
					"&token_type=%s&token=%s" +
					"&operator=%s&platform=%s&source=%s" +
					"&version=%s&referral=%s" +
					"&device_oem=%s&device_model=%s&device_osver=%s" +
					"&ntype=%s&allPermissions=%s&it_version=%s",
					deviceId, Uri.encode(androidId), Uri.encode("androidId"), Uri.encode(userIds), 
					Uri.encode(application), userId, Uri.encode(fbToken), Uri.encode(guestToken),
					Uri.encode(tokenType), Uri.encode(tokenValue),
					Uri.encode(Helper.getOperator(appContext)), Uri.encode(PLATFORM), Uri.encode(userReferral), 
					Uri.encode(Helper.getAppVersionName(appContext)), Uri.encode(""), 
					Uri.encode(Helper.getDeviceOEM()), Uri.encode(Helper.getDeviceModel()), Uri.encode(Helper.getDeviceOSVersion()), 
					Uri.encode(Helper.getNetworkType(appContext)), Uri.encode(allowedPermissions), Uri.encode(installTrackVersion));
			
			// Starts a fresh lookup when no ID is cached or older requests still wait, so every
			// queued request gets its own callback. Otherwise the cached ID is applied
			// synchronously, before the location step.
			if(Helper.isStringNullOrEmpty(advertisingId) || !waitingTasks.isEmpty()) {
				Helper.getAdvertisingId(appContext);
			}
			else {
				advertisingIdCallback(advertisingId);
			}
			
			String lat = "0.0";
			String lng = "0.0";

			locationCallback(lat, lng);
		}
	}
	
	void notifyInstall(Context applicationContext, String referral, String source, boolean force) {
		notifyInstall(applicationContext, referral, source, Helper.getApplicationName(applicationContext.getApplicationContext()), force);
	}
	
	void notifyInstall(Context context, String referrer, String source, String application, boolean force) {
		Context applicationContext = context.getApplicationContext();
		this.context_ = context;
		
		String deviceId = Helper.getDeviceId(applicationContext);
		String androidId = Helper.getAndroidId(applicationContext);
		
		isAdvIdCallbackReceived = false;
		isLocationCallbackReceived = false;

		Log.e("InstallTracker", "notifyInstall 1 ");
		// Sends when the server was never successfully notified or when forced. The referrer is
		// stored first so the two-argument notifyInstall can reuse it later.
		if(!isServerNotified(applicationContext) || force) {
			Log.e("InstallTracker", "notifyInstall 2 ");
			storeReferrer(applicationContext, referrer);
			// notify only if we have network
			if(Helper.isNetworkAvailable(applicationContext)) {
				Log.e("InstallTracker", "notifyInstall 4 ");	
				installReferrerTask = new InstallNotifyTask();
				installReferrerTask.addInstallNotifyTaskListener(new InstallNotifyTaskListener() {
					
					@Override
					public void onCompleted(boolean result) {
						setNotifiedServer(applicationContext, result);
					}
				});
				
				try {
					deviceId = URLEncoder.encode(deviceId, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				paramsToSend = String.format(
                        "deviceId=%s&dev_id_2=%s&dev_id_type=%s&user_ids=%s&referral=%s&app=%s&operator=%s&source=%s&platform=%s&version=%s&device_oem=%s&device_model=%s&device_osver=%s" +
                        "&ntype=%s&token=%s&token_type=%s&it_version=%s&allPermissions=%s",
						deviceId, Uri.encode(androidId), Uri.encode("androidId"), Uri.encode(userIds), Uri.encode(referrer), Uri.encode(application), 
						Uri.encode(Helper.getOperator(applicationContext)), Uri.encode(source), Uri.encode(PLATFORM), Uri.encode(Helper.getAppVersionName(applicationContext))
						, Uri.encode(Helper.getDeviceOEM()), Uri.encode(Helper.getDeviceModel()), Uri.encode(Helper.getDeviceOSVersion()), Uri.encode(Helper.getNetworkType(applicationContext)),
                        Uri.encode(""), Uri.encode(""), Uri.encode(installTrackVersion), Uri.encode(Helper.getAllowedPermissions(context)));
				// Adds empty user, fbToken and guestToken so install requests carry the same keys
				// as user requests.
				paramsToSend = String.format("%s&%s=%s&%s=%s&%s=%s", paramsToSend, "user", "", "fbToken", "", "guestToken", "");
				
				//add advertisingId
				if(Helper.isStringNullOrEmpty(advertisingId) || !waitingTasks.isEmpty()) {
					Helper.getAdvertisingId(applicationContext);
				}
				else {
					advertisingIdCallback(advertisingId);
				}
				
				String lat = "0.0";
				String lng = "0.0";
				locationCallback(lat, lng);
			}	 
			else {
				Log.e("InstallTracker", "notifyInstall 3 ");
				// Records false without sending, so a later call is not skipped by
				// isServerNotified.
				setNotifiedServer(applicationContext, false);
			}
		} else {
			Log.e("InstallTracker", "notifyInstall return ");
		}
	}
	
	private interface InstallNotifyTaskListener {
		void onCompleted(boolean result);
	}
	
	/**
	 * Sends one GET, reports true to its listeners only on HTTP 200, and fires each listener once.
	 */
	private class InstallNotifyTask extends AsyncTask<String, Integer, Boolean> {
		private Vector<InstallNotifyTaskListener> listeners_ = new Vector<InstallNotifyTaskListener>();
		private boolean isExecuting_ = false;
		private String params = "";

		public InstallNotifyTask() {
			super();
		}

		public void addInstallNotifyTaskListener(InstallNotifyTaskListener listener) {
			if(null != listener && !listeners_.contains(listener)) {
				listeners_.add(listener);
			}
		}
		
		/**
		 * Returns false instead of starting the task again while a run is still in flight.
		 */
		public boolean doExecute(String... params) {
			boolean result = true;
			
			if(isExecuting_){
				result = false;
			}
			else {
				isExecuting_ = true;
				execute(params);
			}
			
			return result;
		}
		
		private void FireInstallNotifyTaskListener(boolean result) {
			for(InstallNotifyTaskListener listener : listeners_) {
				listener.onCompleted(result);
			}
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			// Any exception yields false; the connection manager is shut down in every case.
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpGet httpGet = new HttpGet(params[0]);
				HttpResponse response = httpClient.execute(httpGet);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					result = true;
				} else {
					// Closes the body of a non-200 response so its connection is released before
					// shutdown.
					response.getEntity().getContent().close();
				}
			} catch (Exception e) {
				// do nothing
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			FireInstallNotifyTaskListener(result);
			// Clearing after firing keeps each listener from being notified more than once.
			listeners_.clear();
			// Reset only after the listeners run.
			isExecuting_ = false;
		}
	}
}
