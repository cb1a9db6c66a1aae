/*
 * Stand-in for the Unity engine's player (Unity is the host program and no registry serves it).
 * It holds the game's current activity and logs each message the game would receive under the
 * tag "Unity", as "gameObject.method(message)".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	public static final String TAG = "Unity";

	public static Activity currentActivity;

	/**
	 * Unity would deliver this to the game object; this only logs it.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + "." + method + "(" + message + ")");
	}
}
