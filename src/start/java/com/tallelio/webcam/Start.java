package com.tallelio.webcam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric for -Dseconds (60), from the launcher screen as
 * Android starts it (or -Dscreen, e.g. TryActivity), and prints each screen, toast and dialog it
 * shows. -Ddeny=true has the user deny the camera permission.
 *
 *   mvn test -Dtest=Start -Dseconds=60
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void run() throws Exception
	{
		Host host = new Host(!Boolean.getBoolean("deny"));
		host.open(Class.forName("com.tallelio.webcam." + System.getProperty("screen", "LaunchActivity"))
				.asSubclass(android.app.Activity.class));
		host.runUntil(() -> false, Integer.getInteger("seconds", 60));
		host.finish();
	}
}
