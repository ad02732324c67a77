/*
 * Runs MainActivity under Host against the test Pc, both the ZeroConf way, with Pc(false) dialing
 * 5054, and the IP way, with Pc(true) listening on 5055. streams, which the ad-free screen's test
 * shares, checks the exact hello packet, then sends START_STREAMING and checks the first video
 * packet's header and H.264 start. MainActivity.startstreaming is static, so setUp zeroes it
 * before each test, and tearDown finishes the Host and closes whichever Pc the test left in the
 * field. Other tests cover reconnection after a dropped link, a missing back camera, the timed
 * upgrade and rate dialogs, and the saved PC address.
 */
package com.tallelio.webcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;

/** The main screen connects, says hello, and streams the camera to the PC once asked. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private Host host;
	private Pc pc;

	@Before
	public void setUp() throws Exception
	{
		MainActivity.startstreaming = 0;
		host = new Host(true);
	}

	@After
	public void tearDown() throws Exception
	{
		host.finish();
		if (pc != null)
			pc.close();
	}

	static byte[] hello()
	{
		// 352 bytes: the 16-byte header whose length field says 336, then the body. The chained
		// putInt calls fill bytes 0 to 19. The indexed puts leave the position alone and set bytes
		// 27, 28, 32, 40 and 312; every other byte stays zero.
		ByteBuffer hello = ByteBuffer.allocate(352).order(ByteOrder.LITTLE_ENDIAN);
		hello.putInt(0xdeadc0de).putInt(0xdeadc0de).putInt(Pc.HELLO).putInt(336).putInt(700);
		hello.put(27, (byte) 1).putInt(28, 2).putInt(32, 0x11e0280).putInt(40, 0x11e0280).put(312, (byte) 1);
		return hello.array();
	}

	/** The hello, then, once the PC asks, video packets behind the header StreamHandler builds. */
	static void streams(Host host, Pc pc) throws Exception
	{
		assertTrue(host.runUntil(() -> pc.first(Pc.HELLO) != null, 10));
		assertArrayEquals(hello(), pc.first(Pc.HELLO).array());
		pc.send(Pc.START_STREAMING);
		assertTrue(host.runUntil(() -> pc.first(Pc.VIDEO) != null, 10));
		ByteBuffer video = pc.first(Pc.VIDEO);
		// size is the payload length. The length field at 12 adds 12 for the ints at 16, 20 and
		// 24, and the whole buffer adds 28 for everything before the payload.
		int size = video.getInt(24);
		assertEquals(0xdeadc0de, video.getInt(0));
		assertEquals(0xdeadc0de, video.getInt(4));
		assertEquals(size + 12, video.getInt(12));
		assertEquals(MainActivity.mirror, video.getInt(16));
		assertEquals(size + 28, video.capacity());
		// The payload opens with the four-byte start code 0 0 0 1 and 0x65, an H.264 NAL header of
		// type 5, an IDR slice.
		assertArrayEquals(new byte[] { 0, 0, 0, 1, 0x65 }, Arrays.copyOfRange(video.array(), 28, 33));
	}

	@Test
	public void streamsTheCameraToThePc() throws Exception
	{
		host.open(MainActivity.class);
		pc = new Pc(false);
		streams(host, pc);
	}

	@Test
	public void onlyTheStartStreamingMessageStartsStreaming() throws Exception
	{
		host.open(MainActivity.class);
		pc = new Pc(false);
		assertTrue(host.runUntil(() -> pc.first(Pc.HELLO) != null, 10));
		// An AUDIO-typed message from the PC must not start streaming; a second of running gives
		// the phone time to handle it before the check.
		pc.send(Pc.AUDIO);
		host.runUntil(() -> false, 1);
		assertEquals(0, MainActivity.startstreaming);
		pc.send(Pc.START_STREAMING);
		assertTrue(host.runUntil(() -> MainActivity.startstreaming == 1, 5));
	}

	@Test
	public void aDroppedLinkShowsTheDialogAndReconnects() throws Exception
	{
		host.open(MainActivity.class);
		pc = new Pc(false);
		streams(host, pc);
		// Closing the Pc drops the link. The phone must toast and show the lost-connection dialog,
		// and then a new Pc must receive a fresh hello.
		pc.close();
		assertTrue(host.runUntil(() -> "Disconnected from Server".equals(ShadowToast.getTextOfLatestToast()), 10));
		assertEquals("Connection to server lost", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		pc = new Pc(false);
		assertTrue(host.runUntil(() -> pc.first(Pc.HELLO) != null, 10));
		host.runUntil(() -> false, 6);		// past the start-streaming poll that follows the drop
		assertTrue(pc.all(Pc.VIDEO).isEmpty());	// the new PC has not asked yet
		pc.send(Pc.START_STREAMING);
		assertTrue(host.runUntil(() -> pc.first(Pc.VIDEO) != null, 12));
	}

	@Test
	public void afterTheIpFallbackADroppedLinkReconnects() throws Exception
	{
		host.open(MainActivity.class);
		// One step and 15 s of idle time with no PC are expected to move the screen to the IP way,
		// which is why the Pc here listens on 5055.
		host.step();
		host.idle(Duration.ofSeconds(15));
		pc = new Pc(true);
		assertTrue(host.runUntil(() -> pc.first(Pc.HELLO) != null, 10));
		pc.close();
		assertTrue(host.runUntil(() -> "Disconnected from Server".equals(ShadowToast.getTextOfLatestToast()), 10));
		pc = new Pc(true);
		assertTrue(host.runUntil(() -> pc.first(Pc.HELLO) != null, 10));
	}

	@Test
	public void withoutABackCameraItSaysSoAndStillConnects() throws Exception
	{
		// Replaces the shadow camera list with a single front-facing camera at id 0.
		ShadowCamera.clearCameraInfo();
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		host.open(MainActivity.class);
		host.step();	// the surface comes
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to Open Camera"));
		pc = new Pc(false);
		assertTrue(host.runUntil(() -> pc.first(Pc.HELLO) != null, 10));
	}

	private AlertDialog shownDialog(String title)
	{
		// Searches every dialog shown so far, not just the latest, matching by title. On no match
		// it returns null, and the caller's getButton then throws.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
				return (AlertDialog) dialog;
		return null;
	}

	@Test
	public void upgradeDialogAtTwoMinutesAndRateDialogAtFive() throws Exception
	{
		host.open(MainActivity.class);
		// 121 s of idle time passes the two-minute mark; the three further minutes below reach the
		// five-minute rate dialog.
		host.idle(Duration.ofSeconds(121));
		shownDialog("Like the free version ?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle(Duration.ofMinutes(3));
		shownDialog("Rate this app").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The step lets the started activities reach host.pages, which holds the market links in
		// click order.
		host.step();
		assertEquals(Arrays.asList(Uri.parse("market://details?id=com.tallelio.webcampro"), Uri.parse("market://details?id=com.tallelio.webcam")),
				host.pages);
	}

	@Test
	public void learnMoreOpensTheWebPageWhereNoMarketAppAnswers() throws Exception
	{
		// With checkActivities(true), starting an activity that nothing resolves throws. Only the
		// https page is registered here, so the market link fails and the browser page is expected
		// instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.tallelio.webcampro"));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(browser, new android.content.pm.ResolveInfo());
		host.open(MainActivity.class);
		host.idle(Duration.ofSeconds(121));
		shownDialog("Like the free version ?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
		assertEquals(Arrays.asList(browser.getData()), host.pages);
	}

	@Test
	public void theIpWaySavesThePcAddressOnDestroy() throws Exception
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("ipadressworked", 1).commit();
		host.open(MainActivity.class);
		pc = new Pc(true);
		assertTrue(host.runUntil(() -> pc.first(Pc.HELLO) != null, 10));
		host.finish();
		assertEquals("127.0.0.1", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("lastIpAddress", ""));
	}
}
