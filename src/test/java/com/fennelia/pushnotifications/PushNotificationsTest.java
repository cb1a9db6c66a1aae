/*
 * Exercises push registration, foreground and background delivery, the tapped-notification path
 * and clearing, all through the real receiver, service and activities. Before each test, the
 * static PushNotifications state is reset and a game activity is created. The registration task is
 * made to run on the calling thread, so every outcome can be asserted straight after the call.
 * deliver mimics the system: it broadcasts a GCM intent, lets the receiver run, then runs the
 * service it started. Results are read both from messages the game logged and from notifications
 * Robolectric recorded.
 */
package com.fennelia.pushnotifications;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fennelia.Game;
import com.fennelia.sdk.FenneliaUnityPlayerProxyActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

	/**
	 * GoogleCloudMessaging.register here returns the package name, a colon and the sender id, so
	 * com.fennelia and 1234 give this token.
	 */
	private static final String TOKEN = "Fennelia.SetDeviceTokenForRemoteNotifications(com.fennelia:1234)";
	private Application app;
	private Activity game;
	private ShadowNotificationManager notifications;

	@Before
	public void startGame() {
		// The background registration runs at once, so each test sees its outcome.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Both calls reset static state left by an earlier test: pause makes the background the
		// starting state, and null drops any stored push.
		PushNotifications.pause();
		PushNotifications.storeLastNotification(null);
		app = RuntimeEnvironment.getApplication();
		game = Robolectric.setupActivity(FenneliaUnityPlayerProxyActivity.class);
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Registration data lives in a private preferences file named after the game activity's simple
	 * class name; the tests read registration_id and appVersion from it.
	 */
	private SharedPreferences registration() {
		return game.getSharedPreferences(game.getClass().getSimpleName(), Context.MODE_PRIVATE);
	}

	/** GCM's broadcast, as the system delivers it, then the service the receiver started. */
	private void deliver(String... extras) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// Extras come in key, value pairs; an odd count throws, since extras[i + 1] is read
		// unchecked.
		for (int i = 0; i < extras.length; i += 2) push.putExtra(extras[i], extras[i + 1]);
		app.sendBroadcast(push);
		shadowOf(getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// handleIntent runs the service's work synchronously on this thread, so its effects are
		// visible on return.
		Robolectric.buildIntentService(PushIntentService.class, started).create().handleIntent();
	}

	private Notification posted() {
		// Exactly one notification is required, so repeated pushes must replace each other under
		// NOTIFICATION_ID.
		assertEquals(1, notifications.size());
		return notifications.getNotification(PushIntentService.NOTIFICATION_ID);
	}

	@Test
	public void registerSendsTheNewIdThenTheStoredOneAtOnce() {
		PushNotifications.registerForRemoteNotifications("1234");
		assertEquals(Arrays.asList(TOKEN), Game.received());
		// The stored version is the app's version code, 1 under this runner.
		assertEquals(1, registration().getInt("appVersion", 0));

		// Any background task now fails the test, so the second registration must answer from the
		// stored id alone.
		ShadowPausedAsyncTask.overrideExecutor(command -> fail("registered again"));
		PushNotifications.registerForRemoteNotifications("1234");
		assertEquals(Arrays.asList(TOKEN, TOKEN), Game.received());
	}

	@Test
	public void newVersionCodeRegistersAgainAndEmptySenderIdStoresNothing() {
		// A stored version 0 differs from the app's 1, so the old id is not sent and registration
		// runs again, giving TOKEN.
		registration().edit().putString("registration_id", "old").putInt("appVersion", 0).commit();
		PushNotifications.registerForRemoteNotifications("1234");
		assertEquals(Arrays.asList(TOKEN), Game.received());

		registration().edit().clear().commit();
		// An empty sender id is refused by register, so the game gets nothing new and no id is
		// stored.
		PushNotifications.registerForRemoteNotifications("");
		assertEquals(Arrays.asList(TOKEN), Game.received());
		assertFalse(registration().contains("registration_id"));
	}

	@Test
	public void pushInForegroundGoesToTheGame() throws Exception {
		PushNotifications.resume();
		// In the foreground, the message field mirrors alert and the payload keeps every extra as
		// a string, as level "3" shows.
		deliver("alert", "Hello", "level", "3");

		assertEquals(1, Game.received().size());
		assertTrue(Game.received().get(0).startsWith("Fennelia.AddNotification("));
		JSONObject push = Game.argument(Game.received().get(0));
		assertEquals("Hello", push.getString("message"));
		assertEquals("Hello", push.getJSONObject("payload").getString("alert"));
		assertEquals("3", push.getJSONObject("payload").getString("level"));
		assertEquals(0, notifications.size());
	}

	@Test
	public void pushInBackgroundPostsOneNotificationWithTheJson() throws Exception {
		// Two background pushes leave a single notification showing the later one.
		deliver("alert", "First");
		deliver("alert", "Hello");

		Notification notification = posted();
		assertEquals("Fennelia", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		// The tap intent carries the push as JSON under PUSH_EXTRA_DATA, which the handler path
		// below relies on.
		String json = shadowOf(notification.contentIntent).getSavedIntent().getStringExtra(PushNotifications.PUSH_EXTRA_DATA);
		assertEquals("Hello", new JSONObject(json).getString("message"));
		assertTrue(Game.received().isEmpty());
	}

	@Test
	public void deletedOrFailedMessagesPostNoJson() {
		for (String type : new String[] { "deleted_messages", "send_error" }) {
			// The second pass still expects one notification, so these types replace the earlier
			// one too.
			deliver("message_type", type, "alert", type);
			assertEquals(type, posted().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			assertNull(shadowOf(posted().contentIntent).getSavedIntent().getStringExtra(PushNotifications.PUSH_EXTRA_DATA));
		}
	}

	@Test
	public void tappedNotificationOpensTheGameWithThePushThenRegisterDeliversItOnce() throws Exception {
		deliver("alert", "Hello");
		// The handler activity finishes at once and starts the game activity, which hands it the
		// push on creation.
		posted().contentIntent.send();
		FenneliaPushHandlerActivity handler = Robolectric.buildActivity(FenneliaPushHandlerActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		assertTrue(handler.isFinishing());
		Robolectric.buildActivity(FenneliaUnityPlayerProxyActivity.class, shadowOf(app).getNextStartedActivity()).setup();

		String push = Game.received().get(0);
		assertEquals("Hello", Game.argument(push).getString("message"));
		// Two registrations add three messages in all, one of them the push again; the next line
		// pins the order.
		PushNotifications.registerForRemoteNotifications("1234");
		PushNotifications.registerForRemoteNotifications("1234");
		assertEquals(Arrays.asList(push, TOKEN, push, TOKEN), Game.received());
	}

	@Test
	public void clearNotificationsCancelsAllAndRestartsTheCount() {
		deliver("alert", "Hello");
		// The id counter is advanced once here, so the asserts below show that clearing restarts
		// it at 0, then 1.
		PushNotifications.getNotificationId();
		PushNotifications.clearNotifications();

		assertEquals(0, notifications.size());
		assertEquals(0, PushNotifications.getNotificationId());
		assertEquals(1, PushNotifications.getNotificationId());
	}
}
