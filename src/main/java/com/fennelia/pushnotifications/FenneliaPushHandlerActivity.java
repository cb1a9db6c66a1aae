/*
 * Receives the tap on a push notification and hands the push on. It stores the push JSON from the
 * launching intent with PushNotifications.storeLastNotification, starts the Unity proxy activity
 * with the same JSON as an extra, and then closes itself. A fresh launch and a reuse through
 * onNewIntent both go through handlePush.
 */
package com.fennelia.pushnotifications;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fennelia.sdk.FenneliaUnityPlayerProxyActivity;

public class FenneliaPushHandlerActivity extends Activity {
	
	private static String TAG = "FenneliaPushHandlerActivity";

	@Override
    public void onCreate(Bundle savedInstanceState) { 	
        super.onCreate(savedInstanceState);
        handlePush();
    }
    
    private void handlePush() {
    	onHandlePush();
    	// Finishing right after relaying removes this activity, since it has no screen of its own.
    	finish();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // To be able to extract the string that represent the push via "getIntent" later
        setIntent(intent);
        handlePush();
    }

	private void onHandlePush()
	{
		String pushJson = getIntent().getStringExtra(PushNotifications.PUSH_EXTRA_DATA);
		// The JSON can be null when the notification was posted without push data, and it is
		// stored as it is.
		PushNotifications.storeLastNotification(pushJson);
		
		Intent intent = new Intent(this, FenneliaUnityPlayerProxyActivity.class);		
		intent.putExtra(PushNotifications.PUSH_EXTRA_DATA, pushJson);		
		try{
			// Extras added to this intent are read in FenneliaUnityPlayerProxyActivity.onResume.
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
		}
	
	}
    
}
