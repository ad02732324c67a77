package com.tallelio.webcam.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

/** The startup logo, then the connecting animation; Stop ends its thread. */
@RunWith(RobolectricTestRunner.class)
public class MySurfaceViewTest
{
	/** What the view draws, as Robolectric's canvas describes it. */
	private static String shown(MySurfaceView view)
	{
		Canvas canvas = new Canvas(Bitmap.createBitmap(500, 200, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		return ShadowCanvas.visualize(canvas);
	}

	@Test
	public void showsTheLogoThenTheConnectingAnimation() throws Exception
	{
		MySurfaceView view = new MySurfaceView(RuntimeEnvironment.getApplication(), null);
		view.getHolder().setFixedSize(500, 200);
		Thread.sleep(200);
		assertTrue(shown(view).contains("drawable/startuplogo"));

		Thread.sleep(2500);
		String connecting = shown(view);
		assertTrue(connecting.contains("drawable/laptop"));
		assertTrue(connecting.contains("drawable/phone"));
		// Two rings round each, from the laptop's height (66 here) up to four times that.
		ShadowCanvas rings = shadowOf((Canvas) ReflectionHelpers.getField(view, "bmOverlayCanvas"));
		assertEquals(4, rings.getOvalPaintHistoryCount());
		for (int i = 0; i < 4; i++)
		{
			float diameter = rings.getDrawnOval(i).oval.width();
			assertTrue(diameter >= 66 && diameter <= 264);
		}
		shown(view);	// the next frame of the animation draws its rings too
		assertEquals(8, rings.getOvalPaintHistoryCount());

		view.Stop();
		Thread thread = ReflectionHelpers.getField(view, "updateThread");
		thread.join(3000);
		assertFalse(thread.isAlive());
	}
}
