/*
 * Stand-in for the Vungle ad SDK: only the listener interface through which it reports ad events.
 */
package com.vungle.sdk;

public class VunglePub {

	public interface EventListener {
		void onVungleAdEnd();

		void onVungleAdStart();

		void onVungleView(double watched, double length);
	}
}
