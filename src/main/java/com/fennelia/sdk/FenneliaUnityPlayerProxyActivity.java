/*
 * Unity proxy activity that, on each resume, sends any push JSON found in its launching intent to
 * the Unity object "Fennelia" through AddNotification before the normal resume runs.
 */
package com.fennelia.sdk;

import android.os.Bundle;

import com.fennelia.pushnotifications.PushNotifications;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerProxyActivity;

public class FenneliaUnityPlayerProxyActivity extends UnityPlayerProxyActivity {
	
	private static String TAG = "FenneliaUnityPlayerProxyActivity";

	@Override
    protected void onCreate(Bundle bundle) {
    	
		super.onCreate(bundle);	
	
    }
	
	@Override
	protected void onResume() {
		
		// The intent keeps its extra, so every later resume of this activity sends the same JSON
		// again.
		String pushJson = getIntent().getStringExtra(PushNotifications.PUSH_EXTRA_DATA);
		
		if(pushJson != null && pushJson.length()>0){
			UnityPlayer.UnitySendMessage("Fennelia", "AddNotification", pushJson);
		}
			
		super.onResume();
	}
}
