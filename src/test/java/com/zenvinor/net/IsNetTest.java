/*
 * Sets network states on Robolectric's ConnectivityManager shadow and checks IsNet.IsConnect. It
 * must be false while WIFI and MOBILE are both disconnected, and true when either one is
 * connected.
 */
package com.zenvinor.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class IsNetTest {

	private static NetworkInfo network(int Type, boolean Connected) {
		// The detailed state and the plain state always agree, so the network reads the same
		// whichever state IsNet looks at.
		return ShadowNetworkInfo.newInstance(
				Connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				Type, 0, true,
				Connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	@Test
	public void connectedOnlyWithConnectedWifiOrMobile() {
		Context ctx = RuntimeEnvironment.getApplication();
		ShadowConnectivityManager cm = shadowOf(
				(ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE));
		IsNet net = new IsNet(ctx);

		// Both types are set as disconnected, so neither keeps a state from the shadow's defaults.
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
		assertFalse(net.IsConnect());

		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, true));
		assertTrue(net.IsConnect());

		// WIFI is dropped first, so the last assertion holds only through the connected MOBILE
		// network.
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, true));
		assertTrue(net.IsConnect());
	}
}
