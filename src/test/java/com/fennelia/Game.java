/*
 * Test helper that reads back, in order, what the UnityPlayer class logged, waits for enough of
 * it, and extracts a message's JSON.
 */
package com.fennelia;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What the game received through the UnityPlayer stand-in, as "gameObject.method(message)". */
public class Game {

	public static List<String> received() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) messages.add(item.msg);
		return messages;
	}

	/** Runs the main thread and waits, at most five seconds, for other threads until count messages arrived. */
	public static List<String> awaitReceived(int count) throws InterruptedException {
		// Each of at most 100 rounds idles the main looper and then sleeps 50 ms. On timeout the
		// shorter list is returned and no exception is thrown.
		for (int i = 0; i < 100 && received().size() < count; i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(50);
		}
		return received();
	}

	/** The JSON message of a received "gameObject.method(message)". */
	public static JSONObject argument(String received) throws Exception {
		// For example, "Fennelia.OnFacebookStatus({...})" yields the braces part; the last
		// character is taken as the closing parenthesis.
		return new JSONObject(received.substring(received.indexOf('(') + 1, received.length() - 1));
	}
}
