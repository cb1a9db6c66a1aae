/*
 * Redirects each received broadcast intent, under a wake lock, to a service of this package.
 */
package com.fennelia.pushnotifications;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM's intents and hands each to PushIntentService, holding a wake lock until the service
 * calls completeWakefulIntent.
 */
public class PushBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The explicit component, built from the running package, keeps the start inside this app.
		ComponentName service = new ComponentName(context.getPackageName(), PushIntentService.class.getName());
		startWakefulService(context, intent.setComponent(service));
	}
}
