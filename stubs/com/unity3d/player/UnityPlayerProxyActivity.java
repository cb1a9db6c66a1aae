/*
 * Stand-in for Unity's player activity: like Unity's, it makes itself UnityPlayer.currentActivity
 * when created. It shows no game.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerProxyActivity extends Activity {

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		UnityPlayer.currentActivity = this;
	}
}
