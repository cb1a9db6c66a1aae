/*
 * Static entry point for push setup and state, shared with the push service and activities.
 * registerForRemoteNotifications reuses a GCM registration id cached in SharedPreferences, which
 * is valid only while the stored app versionCode matches the current one. Otherwise it registers
 * on a background thread, saves the id and version, and reports the token to Unity. The same call
 * also delivers any push that FenneliaPushHandlerActivity stored while Unity was not ready. pause
 * and resume set the foreground flag that PushIntentService reads to choose between sending to
 * Unity and posting a system notification.
 */
package com.fennelia.pushnotifications;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.fennelia.common.AppHelper;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class PushNotifications

{
	public final static String PUSH_EXTRA_DATA = "com.fennelia.PushData";
	
    static String SENDER_ID;
    static String TAG = "PushNotifications";
    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    static final String PROPERTY_APP_VERSION = "appVersion";
    static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String module = PushNotifications.class.getName();

    static GoogleCloudMessaging gcm;
    static String regid;
    /**
     * A counter handed out by getNotificationId and reset to 0 by clearNotifications.
     */
    private static int _count;
    private static boolean _isInForeground;
    /**
     * Holds at most one pending push JSON. A newer one overwrites an older one that was not yet
     * delivered.
     */
    private static String lastNotification = null;

    public static void registerForRemoteNotifications(String senderId) {

	Log.i(module, "registerForRemoteNotifications");

	SENDER_ID = senderId;

	gcm = GoogleCloudMessaging.getInstance(AppHelper.getActivity());
	regid = getRegistrationId(AppHelper.getActivity());

	if (regid == null || regid.equals("")) {
	    // Registration finishes later, so the token reaches Unity from storeRegistrationId, not
	    // from here.
	    registerInBackground();
	} else {
	    Log.i(module, "Already registered: registrationId = " + regid);
	    if(AppHelper.isRunningOnUnity())
	    	UnityPlayer.UnitySendMessage("Fennelia", "SetDeviceTokenForRemoteNotifications", regid);
	}

	Log.i(module,"_Push = "+lastNotification);
	if (lastNotification != null && lastNotification.length()>0) {
		Log.i(module,"Push = "+lastNotification);
		UnityPlayer.UnitySendMessage("Fennelia", "AddNotification", lastNotification);
		// Cleared after sending, so the stored push is delivered only once.
		lastNotification = null;
	}
	
    }

    public static void clearNotifications() {
	NotificationManager n = (NotificationManager) AppHelper.getActivity()
		.getSystemService(Context.NOTIFICATION_SERVICE);

	n.cancelAll();

	_count = 0;
    }

    public static void pause() {
	Log.i(module, "pause");

	_isInForeground = false;
    }

    public static void resume() {
	Log.i(module, "resume");
	_isInForeground = true;
    }

    public static boolean isInForeground() {
	return _isInForeground;
    }

    public static int getNotificationId() {
	// Post-increment: the first call returns 0, the next returns 1, and so on.
	return _count++;
    }

 
	protected static String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId == null || registrationId.equals("")) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		
		// Integer.MIN_VALUE stands in when no version was saved, so a missing entry is treated
		// like a version change and forces registration again.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		
		return registrationId;
	}

	private static SharedPreferences getGCMPreferences(Context context) {
		// The preference file is named after the current activity's simple class name, so a saved
		// id is found only when the same activity class is current.
		return AppHelper.getActivity()
		.getSharedPreferences(AppHelper.getActivity().getClass().getSimpleName(),
		Context.MODE_PRIVATE);
	}
	
	private static int getAppVersion(Context context)
	{
		try {
			PackageInfo packageInfo = context.getPackageManager()
			.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Reading the app's own package is expected to succeed, so a failure is rethrown
			// unchecked.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	protected static void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(AppHelper
								.getActivity());
					}
					// register blocks on the network, which is why it runs in doInBackground and
					// not on the UI thread.
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regid;

					// Persist the regID - no need to register again.
					storeRegistrationId(AppHelper.getActivity(), regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
					Log.e(TAG, msg);
				} catch (Exception e) {
					// Any other failure leaves msg as "" and nothing is stored, so the next
					// registerForRemoteNotifications call tries again.
					Log.e(TAG, e.getMessage());
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
			}
		}.execute(null, null, null);
	}

	private static void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously, which is acceptable here because this runs on the
		// background thread.
		editor.commit();
		
		if (AppHelper.isRunningOnUnity()) {
			 // The static regid was set just before this call, so it equals regId.
			 UnityPlayer.UnitySendMessage("Fennelia", "SetDeviceTokenForRemoteNotifications", regid);
		}
	}

	static void storeLastNotification(String pushJson) {
		lastNotification = pushJson;		
	}
    
}
