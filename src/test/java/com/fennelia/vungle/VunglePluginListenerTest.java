/*
 * Checks that the listener's three ad callbacks reach the VungleManager game object in call order.
 */
package com.fennelia.vungle;

import static org.junit.Assert.assertEquals;

import com.fennelia.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VunglePluginListenerTest {

	@Test
	public void adEventsReachVungleManager() {
		VunglePluginListener listener = VunglePluginListener.getInstance();
		listener.onVungleAdStart();
		listener.onVungleView(3.5, 10);
		listener.onVungleAdEnd();

		// The int 10 arrives as a double, so length is sent as the string "10.0"; watched stays
		// "3.5".
		assertEquals(Arrays.asList("VungleManager.vungleAdStart()",
				"VungleManager.vungleView({\"watched\":\"3.5\",\"length\":\"10.0\"})",
				"VungleManager.vungleAdEnd()"), Game.received());
	}
}
