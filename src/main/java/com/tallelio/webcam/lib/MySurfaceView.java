/*
 * Draws a status screen: either a startup logo, or a connecting animation of two expanding, fading
 * rings around laptop and phone images. The constructor starts UpdateThread, which picks the image
 * from status and showLogo, calls postInvalidate and sleeps for an interval set by the state.
 * onDraw then renders that choice. SetStatus may be called from another thread, and status and
 * image are volatile because both the update thread and onDraw read them. Stop ends the thread
 * after its current sleep.
 */
package com.tallelio.webcam.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.tallelio.comm.L;
import com.tallelio.webcam.R;

import java.nio.ByteBuffer;

public class MySurfaceView extends SurfaceView
{
	// Status constants
	public final static int Calibrating = 0;
	public final static int Connecting = 1;
	public final static int Connected = 2;
	
  	private static final String TAG = "Tallelio";
	
	// Connecting animation
	private final static int CIRCLE_ANIM_SCALE = 4;
	private final static float IMAGE_SEGMENTS = 5.0f;
	private final static long CIRCLE_ANIM_DURATION = 3500;
	private final static int CONNECTED_CIRCLE_RED = 0;
	private final static int CONNECTED_CIRCLE_GREEN = 255;
	private final static int CONNECTED_CIRCLE_BLUE = 0;
	
	// Image types
	private enum StatusImage
	{
		ImgNone,
		ImgLogo,
		ImgConnecting
	};

	private UpdateThread updateThread = null;
	private volatile int status = Connecting;
	/**
	 * Last status seen by UpdateThread. It starts at -1 so that a first non-animated status counts
	 * as a change.
	 */
	private int currentStatus = -1;
	private volatile StatusImage image = StatusImage.ImgLogo;		// Image type
	private boolean showLogo = true;							// Show logo at next update request

	private Bitmap bmOverlay = null;
	private Canvas bmOverlayCanvas = null;
	private ByteBuffer copyBuffer = null;					// Pixels of the static overlay, restored before each animation frame

	/**
	 * Set by CreateBitmap; the ring diameter runs from this value to CIRCLE_ANIM_SCALE times it.
	 */
	private int scaledlaptopheight = 1;
	private Paint paint = null;
	private float[] time = new float[2];
	private RectF rect = new RectF();
	private RectF frame = new RectF();

	// Constructor
	public MySurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		updateThread = new UpdateThread();
		updateThread.start();
	}
	
	// Set status message
	public void SetStatus(int status)
	{
		this.status = status;
	}

	// Stop update thread
	public void Stop()
	{
		updateThread.alive = false;
	}
	
	// Darken color
	private int FadeColor(int color, float ratio)
	{
		// Scales a channel down linearly: ratio 0 keeps it, 0.5 turns 255 into 127, and 1 gives 0.
		return (int)(color - color * ratio);
	}

	// Create connecting bitmap
	private void CreateBitmap()
	{
		Rect sf = this.getHolder().getSurfaceFrame();

		frame.left = sf.left;
		frame.top = sf.top;
		frame.right = sf.right;
		frame.bottom = sf.bottom;

		// Create bitmap canvas
		bmOverlay = Bitmap.createBitmap(sf.width(), sf.height(), Bitmap.Config.ARGB_8888);
		bmOverlayCanvas = new Canvas(bmOverlay);
		
		// Determine scale factor for all images
		float targetwidth = frame.width() / IMAGE_SEGMENTS;
		Bitmap laptop = BitmapFactory.decodeResource(this.getResources(), R.drawable.laptop);
		float scalefactor = targetwidth / laptop.getWidth();

		// Get scaled width and height for laptop image
		int scaledlaptopwidth = (int)(laptop.getWidth() * scalefactor);
		scaledlaptopheight = (int)(laptop.getHeight() * scalefactor);

		// Load phone image and get its scaled size
		Bitmap phone = BitmapFactory.decodeResource(this.getResources(), R.drawable.phone);
		int scaledphonewidth = (int)(phone.getWidth() * scalefactor);
		int scaledphoneheight = (int)(phone.getHeight() * scalefactor);
	 
		// Image drawing location
		rect.left = targetwidth + ((targetwidth - scaledlaptopwidth) / 2);
		rect.top = (Math.abs(frame.height()) - scaledlaptopheight) / 2;
		rect.right = rect.left + scaledlaptopwidth;
		rect.bottom = rect.top + scaledlaptopheight;

		// Draw laptop onto overlay bitmap
		bmOverlayCanvas.drawBitmap(laptop, null, rect, null);

		// The phone uses the laptop's scale factor and is centered in the fourth segment.
		rect.left = targetwidth*3 + ((targetwidth - scaledphonewidth) / 2);
		rect.top = (Math.abs(frame.height()) - scaledphoneheight) / 2;
		rect.right = rect.left + scaledphonewidth;
		rect.bottom = rect.top + scaledphoneheight;

		// Draw phone onto overlay bitmap
		bmOverlayCanvas.drawBitmap(phone, null, rect, null);
		
		// Put bitmap into copy buffer
		copyBuffer = ByteBuffer.allocate(sf.width() * sf.height() * 4);
		// Snapshot of the bare images, 4 bytes per ARGB_8888 pixel; the rewind lets each frame
		// copy it back from the start.
		bmOverlay.copyPixelsToBuffer(copyBuffer);
		copyBuffer.rewind();
		
		// Create reusable draw vars for connecting status
		paint = new Paint();  
        paint.setStyle(Paint.Style.STROKE);  
        paint.setStrokeWidth(2);  
        
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		Rect sf = this.getHolder().getSurfaceFrame();

		frame.left = sf.left;
		frame.top = sf.top;
		frame.right = sf.right;
		frame.bottom = sf.bottom;
		
		// Draw startup logo
		if (image == StatusImage.ImgLogo)
		{
			Bitmap bm = BitmapFactory.decodeResource(this.getResources(), R.drawable.startuplogo);
			canvas.drawBitmap(bm, null, frame, null);
		}
		else if (image == StatusImage.ImgConnecting)
		{
			// The overlay is built once, on the first connecting frame, from the surface size at
			// that time.
			if (bmOverlay == null) CreateBitmap();
			
			try
			{
				// Restoring the snapshot erases the previous frame's rings; if the copy throws,
				// this frame is skipped.
				copyBuffer.rewind();
				bmOverlay.copyPixelsFromBuffer(copyBuffer);
			}
			catch (RuntimeException e)
			{
				return;
			}
			
			// Determine scale factor for all images
			float targetwidth = frame.width() / IMAGE_SEGMENTS;
			int mindiameter = scaledlaptopheight;
			int maxdiameter = scaledlaptopheight * CIRCLE_ANIM_SCALE;
			
			// Phase within a 3500 ms cycle, with the second ring half a cycle behind. For example,
			// an uptime of 1750 ms gives 0.5 and 0.0, so one ring is mid-size while the other
			// restarts at the smallest size.
			time[0] =(float) (SystemClock.uptimeMillis() % CIRCLE_ANIM_DURATION) / (float) CIRCLE_ANIM_DURATION;

			if (time[0] < 0.5f)
				time[1] = time[0] + 0.5f;
			else
				time[1] = time[0] - 0.5f;

			for (int j = 0; j < 2; j++)
			{
				// The diameter grows linearly with phase while the color fades: with a 150-px
				// laptop, phase 0.5 gives 150 + 0.5 * 450 = 375 px in green 127.
				int diameter = (int) (mindiameter + time[j] * (maxdiameter - mindiameter));
				// status can change after UpdateThread chose this image; the rings are then
				// skipped but the bare overlay is still drawn.
				if (status == Connecting)
				{
					// Rings are centered at 1.5 and 3.5 segments, the middles of the laptop and
					// phone segments.
					rect.left   = (targetwidth*1.5f) - (diameter/2);
					rect.top    = (Math.abs(frame.height()) / 2) - (diameter/2);
					rect.right  = rect.left + diameter;
					rect.bottom = rect.top + diameter;
					
					paint.setARGB(255,
							FadeColor(CONNECTED_CIRCLE_RED, time[j]), 
							FadeColor(CONNECTED_CIRCLE_GREEN, time[j]), 
							FadeColor(CONNECTED_CIRCLE_BLUE, time[j])); 
					bmOverlayCanvas.drawOval(rect, paint);

					rect.left   = (targetwidth*3.5f) - (diameter/2);
					rect.top    = (Math.abs(frame.height()) / 2) - (diameter/2);
					rect.right  = rect.left + diameter;
					rect.bottom = rect.top + diameter;
					bmOverlayCanvas.drawOval(rect, paint);
				}
			}

			canvas.drawBitmap(bmOverlay, null, frame, null);

		}
	}

	
	// Thread to update animation
	private class UpdateThread extends Thread
	{
		public volatile boolean alive = true;
		
		@Override
		public void run()
		{
			L.i(TAG,"---- UpdateThread start ----");
			L.i(TAG,this.getName());

			long updateInterval = 1000;         // Default update interval (ms)

			// alive is only checked after each sleep, so Stop takes effect within at most 2500 ms.
			while (alive)
			{
				// showLogo is cleared on the first pass, so the logo stays up for 2500 ms before
				// status is considered.
				if (showLogo)
				{
					showLogo = false;
					image = StatusImage.ImgLogo;
					postInvalidate();
					updateInterval = 2500;
				}
				else if (status == Calibrating)
				{
					image = StatusImage.ImgLogo;
					postInvalidate();
					updateInterval = 200;				// Fast update
				}
				else if (status == Connecting)			// Animate connection status
				{
					image = StatusImage.ImgConnecting;	// Connecting animation
					postInvalidate();
					updateInterval = 70;				// Fast update
				}
				else if (status != currentStatus)		// Show empty image for single cycle
				{
					image = StatusImage.ImgNone;
					postInvalidate();
					updateInterval = 1000;
				}
				
				currentStatus = status;

				try
				{
					Thread.sleep(updateInterval);
				}
				catch (InterruptedException e)
				{
					L.e(TAG,"UpdateThread timeout exception");
					break;
				}
			}
			L.i(TAG,"---- UpdateThread end ----");
		}
	}
}
