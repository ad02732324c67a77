/*
 * Drives LaunchActivity through Host and checks its two ways of reaching the PC. In one, the PC
 * connects to the phone's port 5054, as after a ZeroConf find. In the other, once the launch
 * screen's wait passes with no PC, the phone dials a listener on loopback port 5055. Each test
 * stores its Host, and pcConnects stores its socket, in fields so tearDown can close them whatever
 * the outcome. Saved preferences record whether a first connection was made and whether the IP way
 * worked; a stored FirstConnection of 1 goes straight to the main screen.
 */
package com.tallelio.webcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

/** The launch screen connects to the PC, then opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest
{
	private final Context app = RuntimeEnvironment.getApplication();
	private Host host;
	private Socket pc;

	@After
	public void tearDown() throws IOException
	{
		// Every test assigns host, so finish runs unconditionally; pc is set only when pcConnects
		// succeeded.
		host.finish();
		if (pc != null)
			pc.close();
	}

	/** The PC's ZeroConf way: it connects to the phone on 5054. */
	private boolean pcConnects()
	{
		try
		{
			// Opening the socket is the whole check: a refused connect means the phone is not
			// listening on 5054 yet, and runUntil keeps calling this. A socket that does connect
			// stays open in the field, holding the link until tearDown.
			pc = new Socket(InetAddress.getLoopbackAddress(), 5054);
			return true;
		}
		catch (IOException e)
		{
			return false;	// not listening
		}
	}

	@Test
	public void pcConnectingOverZeroConfOpensTheMainScreen() throws Exception
	{
		host = new Host(true);
		host.open(LaunchActivity.class);
		assertTrue(host.runUntil(this::pcConnects, 10));
		assertTrue(host.runUntil(() -> host.isOpen(MainActivity.class), 10));
		assertEquals("Connected", ShadowToast.getTextOfLatestToast());
		// FirstConnection becomes 1 on the first link, while ipadressworked stays 0 because the IP
		// way was not the one used.
		assertEquals(1, app.getSharedPreferences("LaunchActivity", Context.MODE_PRIVATE).getInt("FirstConnection", 0));
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("ipadressworked", 0));
	}

	@Test
	public void after14SecondsWithoutPcItFindsThePcByIp() throws Exception
	{
		// Nothing ever calls accept on this socket; the phone's connect is expected to complete
		// against its listen queue, which has a backlog of 1.
		try (ServerSocket pc = new ServerSocket(5055, 1, InetAddress.getLoopbackAddress()))
		{
			host = new Host(true);
			host.open(LaunchActivity.class);
			host.step();
			// Moves the clock 15 s on with no PC connected, so the timed fallback to the IP way
			// comes due.
			host.idle(Duration.ofSeconds(15));
			assertTrue(host.runUntil(() -> host.isOpen(MainActivity.class), 10));
			assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("ipadressworked", 0));
		}
	}

	@Test
	public void aLaterStartGoesStraightToTheMainScreen() throws Exception
	{
		// commit writes synchronously, so the flag is stored before the activity reads it.
		app.getSharedPreferences("LaunchActivity", Context.MODE_PRIVATE).edit().putInt("FirstConnection", 1).commit();
		host = new Host(true);
		Activity launch = host.open(LaunchActivity.class);
		host.step();
		assertTrue(host.isOpen(MainActivity.class));
		// The closed launch screen let go of its multicast lock and its ZeroConf advert.
		assertFalse(ReflectionHelpers.<WifiManager.MulticastLock>getField(launch, "lock").isHeld());
		// The advert runs on ZeroConf's zeroConfThread; joining for up to 10 s and then checking
		// isAlive shows that it ended, not that the join timed out.
		Thread zeroConf = ReflectionHelpers.getField(ReflectionHelpers.getField(launch, "zeroConf"), "zeroConfThread");
		zeroConf.join(10000);
		assertFalse(zeroConf.isAlive());
	}

	@Test
	public void aDeniedPermissionLeavesItUnconnected() throws Exception
	{
		host = new Host(false);
		host.open(LaunchActivity.class);
		host.step();
		host.idle(Duration.ofSeconds(15));
		// Only 2 s of tries: with the permission denied, the phone must not be listening on 5054,
		// so runUntil has to come back false.
		assertFalse(host.runUntil(this::pcConnects, 2));
	}

	@Test
	public void aDeniedPermissionThatWantsARationaleExplainsBeforeAskingAgain() throws Exception
	{
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		host = new Host(false);
		Activity launch = host.open(LaunchActivity.class);
		// Keeps the request made on open; getting the same object back after the steps shows no
		// second request was made while the rationale dialog waits.
		Object asked = shadowOf(launch).getLastRequestedPermission();
		host.step();
		host.step();
		assertEquals("Important permission required", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		assertSame(asked, shadowOf(launch).getLastRequestedPermission());	// asks again only on OK
	}
}
