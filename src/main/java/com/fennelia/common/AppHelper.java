/*
 * Gives plugin code Unity's current activity and tells, by loading the player class by name,
 * whether Unity is present.
 */
package com.fennelia.common;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * Access to the Unity host: the game's current activity, and whether Unity's player is there at all.
 */
public class AppHelper {

	public static Activity getActivity() {
		return UnityPlayer.currentActivity;
	}

	/**
	 * True when Unity's player class can be loaded, so UnitySendMessage can be called.
	 */
	public static boolean isRunningOnUnity() {
		try {
			Class.forName("com.unity3d.player.UnityPlayer");
			return true;
		} catch (ClassNotFoundException e) {
			// No Unity on the classpath gives false rather than an exception.
			return false;
		}
	}
}
