/*
 * Checks MainActivityWithoutAdvt with the test Pc listening on 5055, reusing
 * MainActivityTest.streams for the hello and the first video packet. It zeroes the static
 * startstreaming first and checks that the front camera is the one opened. After finish it reads
 * the mEncoder field by reflection to see that its input surface is no longer valid. A second test
 * leaves only a back camera and expects the failure toast, followed by a hello anyway.
 */
package com.tallelio.webcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The ad-free main screen finds the PC by IP and streams the front camera. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityWithoutAdvtTest
{
	@Test
	public void streamsTheFrontCameraOverIp() throws Exception
	{
		// startstreaming is static and outlives each test, so it is zeroed before the screen
		// opens.
		MainActivityWithoutAdvt.startstreaming = 0;
		Host host = new Host(true);
		Activity screen;
		try (Pc pc = new Pc(true))
		{
			screen = host.open(MainActivityWithoutAdvt.class);
			MainActivityTest.streams(host, pc);
			assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
		}
		finally
		{
			// screen is assigned before streams runs, so the encoder check after finally has the
			// closed instance to inspect.
			host.finish();
		}
		// The closed screen let go of its encoder.
		assertFalse(((Encoder) ReflectionHelpers.getField(screen, "mEncoder")).getInputSurface().isValid());
	}

	@Test
	public void withoutAFrontCameraItSaysSoAndStillConnects() throws Exception
	{
		Host host = new Host(true);
		ShadowCamera.clearCameraInfo();
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		try (Pc pc = new Pc(true))
		{
			host.open(MainActivityWithoutAdvt.class);
			host.step();	// the surface comes
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to Open Camera"));
			assertTrue(host.runUntil(() -> pc.first(Pc.HELLO) != null, 10));
		}
		finally
		{
			host.finish();
		}
	}
}
