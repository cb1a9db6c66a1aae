/*
 * Drives FenneliaSDKFacebook against the real Facebook SDK under Robolectric and reads the
 * statuses the game gets as OnFacebookStatus messages. Each test starts with a fresh game activity
 * and no cached token or active session. initWithOldToken plants a token where the old SDK kept
 * it. Login and reauthorize paths are followed through LoginActivity and the SDK's login screen,
 * which is answered with a cancel. Dialogs are built from their started intents and completed
 * either through their WebView or by calling onComplete directly.
 */
package com.fennelia.sdk.social;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.fennelia.Game;
import com.fennelia.sdk.FenneliaUnityPlayerProxyActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FenneliaSDKFacebookTest {

	/**
	 * A made-up token used only to show it moved from old storage into the open session.
	 */
	private static final String TOKEN = "OLDTOKEN";
	private Application app;
	private Activity game;

	@Before
	public void startGame() {
		app = RuntimeEnvironment.getApplication();
		game = Robolectric.setupActivity(FenneliaUnityPlayerProxyActivity.class);
		// The SDK keeps its token cache (in the first test's context) and its active session in static
		// fields: clear what an earlier test left.
		new Session.Builder(game).setApplicationId("123").build().closeAndClearTokenInformation();
		Session.setActiveSession(null);
	}

	/** init with a token saved by the old SDK under "facebook-session". */
	private void initWithOldToken() {
		game.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit().putString("access_token", TOKEN).commit();
		FenneliaSDKFacebook.init("123", null);
		// Idling runs the main-thread work that init posts, so the session state is settled before
		// asserting.
		shadowOf(getMainLooper()).idle();
	}

	private static JSONObject status(int index) throws Exception {
		String received = Game.received().get(index);
		// The failure text is the received message itself, which makes a wrong prefix easy to
		// read.
		assertTrue(received, received.startsWith("Fennelia.OnFacebookStatus("));
		return Game.argument(received);
	}

	@Test
	public void initMigratesTheOldTokenThenOpensTheCachedOne() {
		initWithOldToken();
		assertTrue(FenneliaSDKFacebook.isSessionOpen());
		assertEquals(TOKEN, FenneliaSDKFacebook.getAccessToken());
		// Migration must remove the old entry, so a later init reads only the SDK's cache.
		assertNull(game.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).getString("access_token", null));

		Session migrated = FenneliaSDKFacebook.session;
		FenneliaSDKFacebook.init("123", null);
		// A second init builds a new Session object, yet it still opens from the cached token.
		assertNotSame(migrated, FenneliaSDKFacebook.session);
		assertTrue(FenneliaSDKFacebook.isSessionOpen());
		// No started activity means the cached token opened the session without any login screen.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** Starts LoginActivity as the game's call did, and answers the SDK's login activity with a cancel. */
	private void loginCancelled() throws Exception {
		// The intent that openSessionWithPermissions or reauthorize started is consumed here to
		// build LoginActivity.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals(login, FenneliaSDKFacebook.facebookLoginActivity);
		Intent sdkLogin = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(com.facebook.LoginActivity.class.getName(), sdkLogin.getComponent().getClassName());

		// A cancel result travels through onActivityResult to the session, whose callback reports
		// the cancel.
		shadowOf(login).receiveResult(sdkLogin, Activity.RESULT_CANCELED, null);
		shadowOf(getMainLooper()).idle();
		// Reads the newest message, since earlier steps of the calling test may already have sent
		// some.
		JSONObject status = status(Game.received().size() - 1);
		assertEquals("login", status.getString("eventName"));
		assertEquals("{ \"cancel\": true }", status.getString("message"));
		assertTrue(login.isFinishing());
	}

	@Test
	public void loginStartsTheSdkLoginAndReportsTheOutcome() throws Exception {
		FenneliaSDKFacebook.init("123", null);
		// With no cached token, init leaves the session closed, so opening must go through
		// LoginActivity.
		assertFalse(FenneliaSDKFacebook.isSessionOpen());
		FenneliaSDKFacebook.openSessionWithPermissions(new String[] { "email" }, "read");
		loginCancelled();
	}

	@Test
	public void reauthorizeAsksTheOpenSessionForMorePermissions() throws Exception {
		initWithOldToken();
		FenneliaSDKFacebook.reauthorizeSessionWithPermissions(new String[] { "publish_actions" }, "publish");
		loginCancelled();
		// A cancelled reauthorization leaves the already open session open.
		assertTrue(FenneliaSDKFacebook.isSessionOpen());
	}

	@Test
	public void logoutClosesAndBuildsAFreshSession() {
		initWithOldToken();
		Session open = FenneliaSDKFacebook.session;
		FenneliaSDKFacebook.closeSessionAndClearTokenInformation();
		// Logging out closes the old session object and puts an unopened one in its place, so
		// identity and state are both checked.
		assertTrue(open.isClosed());
		assertNotSame(open, FenneliaSDKFacebook.session);
		assertFalse(FenneliaSDKFacebook.isSessionOpen());
	}

	@Test
	public void graphRequestReportsTheSdkErrorOrABadHttpMethod() throws Exception {
		initWithOldToken();
		FenneliaSDKFacebook.requestWithGraphPath("me", null, "GET", "onMe");
		// awaitReceived is used because the graph answer arrives from another thread.
		Game.awaitReceived(1);
		assertEquals("onMe", status(0).getString("eventName"));
		// The outcome text comes from the SDK, so only that it is non-empty is checked.
		assertTrue(status(0).getString("message"), status(0).getString("message").length() > 0);

		// FETCH is not a constant of com.facebook.HttpMethod, so the game gets Enum.valueOf's
		// message under the request's event name.
		FenneliaSDKFacebook.requestWithGraphPath("me", "{\"fields\":\"id\"}", "FETCH", "onFetch");
		Game.awaitReceived(2);
		assertEquals("onFetch", status(1).getString("eventName"));
		assertEquals("No enum constant com.facebook.HttpMethod.FETCH", status(1).getString("message"));
	}

	private DialogActivity openDialog(String method, String parameters) {
		FenneliaSDKFacebook.dialog(method, parameters, "onDialog");
		return Robolectric.buildActivity(DialogActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	/**
	 * Depth-first search of a view tree for the first WebView; null when there is none.
	 */
	private static WebView webView(View view) {
		if (view instanceof WebView) return (WebView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = webView(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void feedDialogReportsThePostId() throws Exception {
		initWithOldToken();
		DialogActivity activity = openDialog("feed", "{\"name\":\"Fennelia\",\"limit\":5}");
		// The parameters JSON arrives as a Bundle extra under extraPrefix + ".parameters", with
		// the number 5 kept as an int.
		assertEquals(5, activity.getIntent().getBundleExtra(DialogActivity.extraPrefix + ".parameters").getInt("limit"));
		WebView web = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// Feeding the success redirect to the WebViewClient ends the dialog as the page would;
		// post_id 42_7 becomes the params.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "fbconnect://success?post_id=42_7");

		assertEquals("onDialog", status(0).getString("eventName"));
		assertEquals("{ \"params\": \"42_7\" }", status(0).getString("message"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void dialogOutcomesOfOtherMethodsAndErrors() throws Exception {
		initWithOldToken();
		Bundle values = new Bundle();
		values.putString("request", "12");
		values.putString("to", "a b");
		// apprequests passes the dialog's values on URL-encoded, so the space in "a b" reaches the
		// game as +.
		openDialog("apprequests", null).onComplete(values, null);
		// share with values, and feed without a post_id, are both reported as a cancel.
		openDialog("share", null).onComplete(values, null);
		openDialog("feed", null).onComplete(new Bundle(), null);
		// An exception becomes an error message holding its text.
		openDialog("feed", null).onComplete(null, new FacebookException("denied"));

		String request = status(0).getString("message");
		assertTrue(request, request.contains("request=12") && request.contains("to=a+b"));
		assertEquals("{ \"cancel\": true }", status(1).getString("message"));
		assertEquals("{ \"cancel\": true }", status(2).getString("message"));
		assertEquals("{ \"error\": \"denied\" }", status(3).getString("message"));
	}
}
