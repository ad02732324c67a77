/*
 * Opens LiteActivity under Host, with the test Pc dialing port 5054, and checks its ad banner,
 * three menu actions that open store pages, and its timer field. Host.pages gathers the opened
 * pages in order once a step has run. The timer is read by reflection: it is set once a hello has
 * arrived and back to null after START_STREAMING.
 */
package com.tallelio.webcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.ViewGroup;

import com.facebook.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The lite screen, with its banner, its menu and its data timer. */
@RunWith(RobolectricTestRunner.class)
public class LiteActivityTest
{
	@Test
	public void showsItsBannerOpensThePagesAndArmsItsTimer() throws Exception
	{
		Host host = new Host(true);
		try (Pc pc = new Pc(false))
		{
			LiteActivity lite = (LiteActivity) host.open(LiteActivity.class);
			ViewGroup ads = lite.findViewById(R.id.adViewContainer);
			// The AdView is expected as the container's last child.
			assertTrue(ads.getChildAt(ads.getChildCount() - 1) instanceof AdView);

			RoboMenu menu = new RoboMenu(lite);
			lite.onPrepareOptionsMenu(menu);
			assertEquals("EpocCam Pro", menu.findItem(4).getTitle());
			lite.onOptionsItemSelected(menu.findItem(4));
			// Items 5 and 6 are built from their ids alone rather than taken from the prepared
			// menu.
			lite.onOptionsItemSelected(new RoboMenuItem(5));
			lite.onOptionsItemSelected(new RoboMenuItem(6));
			host.step();
			assertEquals(Arrays.asList(Uri.parse("market://details?id=com.tallelio.webcampro"),
					Uri.parse("market://details?id=com.tallelio.barcode.trial"),
					Uri.parse("market://details?id=com.tallelio.remotedesktop")), host.pages);

			// A data batch arms the 2 s timer, whose message then ends it.
			assertTrue(host.runUntil(() -> pc.first(Pc.HELLO) != null, 10));
			assertNotNull(ReflectionHelpers.getField(lite, "timer"));
			pc.send(Pc.START_STREAMING);
			// Polls for up to 5 s for the field to return to null.
			assertTrue(host.runUntil(() -> ReflectionHelpers.getField(lite, "timer") == null, 5));
		}
		finally
		{
			// finish sits in finally so the screen closes even when an assertion fails; the Pc is
			// closed earlier by try-with-resources.
			host.finish();
		}
	}
}
