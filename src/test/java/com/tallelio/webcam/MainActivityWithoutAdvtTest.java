package com.tallelio.webcam;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/** J3: the ad-free main screen finds the PC by IP and streams the front camera. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityWithoutAdvtTest
{
	@Test
	public void streamsTheFrontCameraOverIp() throws Exception
	{
		MainActivityWithoutAdvt.startstreaming = 0;
		Host host = new Host(true);
		try (Pc pc = new Pc(true))
		{
			host.open(MainActivityWithoutAdvt.class);
			MainActivityTest.streams(host, pc);
			assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
		}
		finally
		{
			host.finish();
		}
	}
}
