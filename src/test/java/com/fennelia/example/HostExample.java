/*
 * Walks one scripted session through push registration, a Facebook init and graph call, a push
 * that arrives while paused and is tapped, and three Vungle ad events. Each step calls show with
 * the running total of messages expected so far. The shown field, shared across steps, makes each
 * step print only its own arrivals. Robolectric does not start services or activities by itself.
 * The test therefore builds each one from the intent the previous step recorded, in the order they
 * were started.
 */
package com.fennelia.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fennelia.Game;
import com.fennelia.pushnotifications.FenneliaPushHandlerActivity;
import com.fennelia.pushnotifications.PushIntentService;
import com.fennelia.pushnotifications.PushNotifications;
import com.fennelia.sdk.FenneliaUnityPlayerProxyActivity;
import com.fennelia.sdk.social.FenneliaSDKFacebook;
import com.fennelia.vungle.VunglePluginListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Plays the host's part, as a Unity game on Android would, and prints every message the game
 * receives. Run it with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	/**
	 * Count of messages already printed; show advances it, so the next step starts after them.
	 */
	private int shown;

	/** Lets the main thread and background work run until the game has count messages, then prints them. */
	private void show(String step, int count) throws InterruptedException {
		// Counts are totals since the test began, which is why the steps pass 1, 2, 3 and 6.
		List<String> received = Game.awaitReceived(count);
		System.out.println("== " + step);
		for (; shown < received.size(); shown++) System.out.println("game got: " + received.get(shown));
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// An activity is running before any plugin call, as in a live game.
		Robolectric.buildActivity(FenneliaUnityPlayerProxyActivity.class).setup();

		PushNotifications.resume();
		PushNotifications.registerForRemoteNotifications("1234567890");
		show("registerForRemoteNotifications", 1);

		FenneliaSDKFacebook.init("1234567890", null);
		System.out.println("== FenneliaSDKFacebook.init: session open " + FenneliaSDKFacebook.isSessionOpen());
		FenneliaSDKFacebook.requestWithGraphPath("me", null, "GET", "OnMe");
		// The graph answer arrives off the main thread, so show waits for the second message
		// rather than reading at once.
		show("requestWithGraphPath", 2);

		// Paused, the push below becomes a notification instead of a message to the game.
		PushNotifications.pause();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "Your crops are ready");
		app.sendBroadcast(push);
		// Idling delivers the broadcast to the receiver. Robolectric then only records the service
		// start, so the next line runs the service by hand.
		shadowOf(getMainLooper()).idle();
		Robolectric.buildIntentService(PushIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		System.out.println("== push while paused: notifications posted " + notifications.getActiveNotifications().length);

		// Sending the content intent records the handler activity start. Building it records the
		// game activity start, which the next line consumes.
		shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
		Robolectric.buildActivity(FenneliaPushHandlerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		Robolectric.buildActivity(FenneliaUnityPlayerProxyActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		PushNotifications.resume();
		// Creating the game activity from the tap hands it the stored push, the third message.
		show("notification tapped", 3);

		VunglePluginListener.getInstance().onVungleAdStart();
		VunglePluginListener.getInstance().onVungleView(3.5, 10);
		VunglePluginListener.getInstance().onVungleAdEnd();
		// The three ad callbacks add three messages, for six in all.
		show("Vungle ad", 6);
	}
}
