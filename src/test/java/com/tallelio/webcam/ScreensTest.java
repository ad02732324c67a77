package com.tallelio.webcam;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each screen opens with its layout. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
	private static void opens(Class<? extends Activity> screen, int viewId) throws InterruptedException
	{
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
		assertNotNull(controller.get().findViewById(viewId));
		// Lets a first connect attempt (100 ms on) get listening, so that closing the screen ends it.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(100);
		controller.pause().stop().destroy();
	}

	@Test
	public void screensOpenWithTheirLayouts() throws Exception
	{
		new Host(false);	// the phone's Wi-Fi address, 127.0.0.2, for the screens that scan
		opens(LaunchActivity.class, R.id.chronometer1);
		opens(MainActivity.class, R.id.surface_view);
		opens(MainActivityWithoutAdvt.class, R.id.surface_view);
		opens(TryActivity.class, android.R.id.content);
	}
}
