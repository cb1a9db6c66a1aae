/*
 * Runs one Facebook login round on the static session held by FenneliaSDKFacebook. onCreate starts
 * the request. The SDK's own screen answers through onActivityResult, which must reach the shared
 * session so it can move its state. The session then invokes call. call turns the outcome into a
 * small JSON message for FenneliaSDKFacebook.onStatus and closes this activity.
 */
package com.fennelia.sdk.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;

import org.json.JSONObject;

/**
 * Opens the shared session for the "permissions" extra, or asks the open session for them when
 * "reauthorize" is set; "type" "publish" asks for publish permissions, otherwise read ones. The
 * outcome reaches Unity as the "login" event, then the activity finishes.
 */
public class LoginActivity extends Activity implements Session.StatusCallback {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept in a static field of FenneliaSDKFacebook, so the latest login screen is reachable
		// from there.
		FenneliaSDKFacebook.facebookLoginActivity = this;

		String[] permissions = getIntent().getStringArrayExtra("permissions");
		boolean publish = "publish".equals(getIntent().getStringExtra("type"));
		Session session = FenneliaSDKFacebook.session;

		if (getIntent().getBooleanExtra("reauthorize", false)) {
			Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(this, permissions).setCallback(this);
			if (publish) session.requestNewPublishPermissions(request);
			else session.requestNewReadPermissions(request);
		} else {
			Session.OpenRequest request = new Session.OpenRequest(this).setPermissions(permissions).setCallback(this);
			if (publish) session.openForPublish(request);
			else session.openForRead(request);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding, the session never learns the SDK screen's outcome and call is
		// never reached.
		FenneliaSDKFacebook.session.onActivityResult(this, requestCode, resultCode, data);
	}

	/**
	 * States on the way, such as OPENING, are passed over. The callback is removed once it has
	 * reported, so later changes of the shared session are not reported as a login.
	 */
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		String message;
		// Worked cases: a cancel gives { "cancel": true }; an exception whose text is "denied"
		// gives { "error": "denied" }; one with no text gives "null" through String.valueOf; an
		// open session gives its token between quotes under params.
		if (exception instanceof FacebookOperationCanceledException) message = "{ \"cancel\": true }";
		else if (exception != null) message = "{ \"error\": " + JSONObject.quote(String.valueOf(exception.getMessage())) + " }";
		else if (state.isOpened()) message = "{ \"params\": \"" + session.getAccessToken() + "\" }";
		else return;

		session.removeCallback(this);
		FenneliaSDKFacebook.log("INFO - LoginActivity.call, " + state + " " + message);
		FenneliaSDKFacebook.onStatus("login", message);
		finish();
	}
}
