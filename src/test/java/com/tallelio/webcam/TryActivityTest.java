/*
 * Runs TryActivity under Host with a listener on loopback port 5055. It expects the screen to
 * reach the PC there, open MainActivity, toast Connected and store FirstConnection 1 in its own
 * TryActivity preferences. The second test grants the camera permission before opening and checks
 * that the path still leads to the main screen.
 */
package com.tallelio.webcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

/** The try screen finds the PC by IP, then opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class TryActivityTest
{
	@Test
	public void findsThePcByIpAndOpensTheMainScreen() throws Exception
	{
		// Nothing ever calls accept on this socket; the phone's connect is expected to complete
		// against its listen queue.
		try (ServerSocket pc = new ServerSocket(5055, 1, InetAddress.getLoopbackAddress()))
		{
			Host host = new Host(true);
			host.open(TryActivity.class);
			assertTrue(host.runUntil(() -> host.isOpen(MainActivity.class), 10));
			// finish runs before the toast and preference checks, so they read what remains after
			// the screens close.
			host.finish();
			assertEquals("Connected", ShadowToast.getTextOfLatestToast());
			assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("TryActivity", Context.MODE_PRIVATE)
					.getInt("FirstConnection", 0));
		}
	}

	@Test
	public void withThePermissionGrantedEarlierItConnectsWithoutAsking() throws Exception
	{
		try (ServerSocket pc = new ServerSocket(5055, 1, InetAddress.getLoopbackAddress()))
		{
			// The grant goes on the application shadow, so the permission is already held when the
			// screen checks it.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
			Host host = new Host(true);
			host.open(TryActivity.class);
			assertTrue(host.runUntil(() -> host.isOpen(MainActivity.class), 10));
			host.finish();
		}
	}
}
