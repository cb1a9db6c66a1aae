package com.fennelia;

import com.unity3d.player.UnityPlayer;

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

	/** Waits, at most five seconds, for work on another thread to send a message. */
	public static List<String> awaitReceived() throws InterruptedException {
		for (int i = 0; i < 100 && received().isEmpty(); i++) Thread.sleep(50);
		return received();
	}
}
