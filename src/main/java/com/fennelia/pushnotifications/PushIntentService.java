/*
 * Handles incoming GCM intents handed over by PushBroadcastReceiver. Each regular message becomes
 * a JSON object with "message" (the "alert" extra) and "payload" (every extra). When the app is in
 * the foreground, that JSON goes straight to the Unity object "Fennelia". When it is in the
 * background, a system notification is posted whose tap opens FenneliaPushHandlerActivity with the
 * JSON attached. Send-error and deleted messages also post a notification, but with no JSON.
 */
package com.fennelia.pushnotifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.fennelia.common.AppHelper;
import com.fennelia.common.Json;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class PushIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    private static final String TAG = "PushIntentService";
    private static final String module = PushIntentService.class
	    .getName();
    NotificationCompat.Builder builder;

    private NotificationManager mNotificationManager;

    public PushIntentService() {
	super("PushIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

	Bundle extras = intent.getExtras();
	GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

	String messageType = gcm.getMessageType(intent);

	// An intent with no extras is ignored, but it still reaches completeWakefulIntent below.
	if (!extras.isEmpty()) {

	    if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
		    .equals(messageType)) {
		// A null JSON means the notification is shown, but tapping it forwards no push data.
		sendNotification(intent, extras, null);
	    } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
		    .equals(messageType)) {
		sendNotification(intent, extras, null);
	    }
	    // If it's a regular GCM message, do some work.
	    else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
		    .equals(messageType)) {

		String message = intent.getExtras().getString("alert");

		// The payload copies every extra, including "alert" and any GCM bookkeeping keys, as
		// values of whatever type the Bundle holds.
		Map<String, Object> payload = new HashMap<String, Object>();

		for (String key : intent.getExtras().keySet()) {
		    payload.put(key, intent.getExtras().get(key));
		}

		Map<String, Object> notification = new HashMap<String, Object>();
		notification.put("message", message);
		notification.put("payload", payload);
		String json = Json.toJson(notification).toString();

		// The foreground flag is set by PushNotifications.resume and pause, so the app must call
		// those for this choice to be right.
		if (PushNotifications.isInForeground()) {

		    Log.d(module, "Send notification: "+json);
		    if(AppHelper.isRunningOnUnity())
		    	UnityPlayer.UnitySendMessage("Fennelia", "AddNotification", json);

		} else {
		    sendNotification(intent, extras, json);
		    Log.i(TAG, "Received: " + extras.toString());
		}

	    }
	}
	// Releases the wake lock held by the receiver. It runs for every message type, including the
	// ignored cases.
	PushBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(Intent intent, Bundle extras, String pushJson) {
	mNotificationManager = (NotificationManager) this
		.getSystemService(Context.NOTIFICATION_SERVICE);

	Resources appR = getResources();        
	 
	getString(appR.getIdentifier("app_name", "string", getPackageName()));
        int icon = appR.getIdentifier("gcm_icon", "drawable", getPackageName());
        // getIdentifier returns 0 when no resource has that name, so "app_icon" is used when
        // "gcm_icon" is absent.
        if ( icon == 0 ) icon = appR.getIdentifier("app_icon", "drawable", getPackageName());

	Intent notificationIntent = new Intent(this, FenneliaPushHandlerActivity.class);
	if (pushJson != null && pushJson.length() > 0) {
		Log.i(TAG, "Push Send Notif: "+pushJson);
		notificationIntent.putExtra(PushNotifications.PUSH_EXTRA_DATA, pushJson);
	}

	// These flags make an existing FenneliaPushHandlerActivity on top receive the intent in
	// onNewIntent instead of a new instance being created.
	notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

	// With request code 0 and FLAG_UPDATE_CURRENT, the one PendingIntent is reused and its extras
	// are replaced by the newest push.
	PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
		notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
		this)
		.setSmallIcon(icon)
		.setContentTitle(getApplicationName(getApplicationContext()))
		.setStyle(
			new NotificationCompat.BigTextStyle()
				.bigText(extras.getString("alert")))
		.setContentText(extras.getString("alert"));

	mBuilder.setContentIntent(contentIntent);
	Notification not = mBuilder.build();
	// Auto-cancel removes the notification once it is tapped.
	not.flags |= Notification.FLAG_AUTO_CANCEL;
	
	not.defaults |= Notification.DEFAULT_VIBRATE;
	not.defaults |= Notification.DEFAULT_SOUND;
	
	
	// The fixed id 1 means each new notification replaces the previous one rather than stacking.
	mNotificationManager.notify(NOTIFICATION_ID, not);


    }

    /**
     * Returns true for null or "" only; a string of spaces counts as not empty.
     */
    public static boolean isEmpty(String text)
    {
        if (text == null || text.equals("")) return true;
        return false;
    }

    private String getApplicationName(Context context) {
	int stringId = context.getApplicationInfo().labelRes;
	// The title comes from the manifest label resource.
	return context.getString(stringId);
    }

}
