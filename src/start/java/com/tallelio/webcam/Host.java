package com.tallelio.webcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.net.LocalServerSocket;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The phone's part that Android plays, under Robolectric: the user's answer to the permission
 * request, the Wi-Fi address 127.0.0.2, the cameras and their frames, starting the screens the
 * app asks for and giving them their surfaces. It prints what the app shows.
 */
public class Host
{
	/** The camera: remembers the texture the app gives it, so that frames can be put there. */
	@Implements(Camera.class)
	public static class CameraShadow extends ShadowCamera
	{
		static final List<CameraShadow> cameras = new ArrayList<>();
		SurfaceTexture preview;

		@Implementation
		protected void setPreviewTexture(SurfaceTexture texture)
		{
			preview = texture;
			cameras.add(this);
		}
	}

	/**
	 * The phone's H.264 encoder: a codec registered with Robolectric's MediaCodec shadow, fed
	 * through its input surface. It puts each frame out as one NAL unit behind a start code.
	 */
	@Implements(MediaCodec.class)
	public static class EncoderShadow extends ShadowMediaCodec
	{
		static final Map<Surface, MediaCodec> inputSurfaces = new HashMap<>();

		@RealObject
		private MediaCodec codec;

		@Implementation
		protected Surface createInputSurface()
		{
			Surface surface = new Surface(new SurfaceTexture(false));
			inputSurfaces.put(surface, codec);
			return surface;
		}

		static void encode(ByteBuffer frame, ByteBuffer out)
		{
			out.put(new byte[] { 0, 0, 0, 1, 0x65 });	// start code, IDR slice
			out.put(frame);
		}
	}

	/**
	 * The GPU: Robolectric's EGL shadow, with window surfaces told apart, so that a frame swapped
	 * onto an encoder's input surface reaches the encoder. GL draws do nothing.
	 */
	@Implements(EGL14.class)
	public static class GpuShadow extends ShadowEGL14
	{
		static final Map<EGLSurface, Object> windows = new HashMap<>();

		@Implementation
		protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs, int offset)
		{
			EGLSurface surface = ReflectionHelpers.callConstructor(EGLSurface.class, ClassParameter.from(long.class, windows.size() + 1L));
			windows.put(surface, window);
			return surface;
		}

		@Implementation
		protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface)
		{
			MediaCodec encoder = EncoderShadow.inputSurfaces.get(windows.get(surface));
			int index = encoder == null ? -1 : encoder.dequeueInputBuffer(0);
			if (index >= 0)
			{
				encoder.getInputBuffer(index).put(new byte[FRAME_BYTES]);	// GL draws nothing: a blank frame
				encoder.queueInputBuffer(index, 0, FRAME_BYTES, SystemClock.uptimeMillis() * 1000, 0);
			}
			return true;
		}
	}

	/**
	 * Android's local (abstract namespace) server socket, which Robolectric cannot open. The app
	 * makes one before it reads the recorder's pipe, and reads the pipe only (API over 19).
	 */
	@Implements(LocalServerSocket.class)
	public static class LocalServerSocketShadow
	{
		@Implementation
		protected void __constructor__(String name)
		{
		}

		@Implementation
		protected void close()
		{
		}
	}

	/** A surface view's surface: Robolectric's holder, with the surface's size (setFixedSize, or 640x480). */
	@Implements(SurfaceView.class)
	public static class SurfaceViewShadow extends ShadowSurfaceView
	{
		private final Rect frame = new Rect(0, 0, 640, 480);
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Rect getSurfaceFrame()
			{
				return frame;
			}

			@Override
			public void setFixedSize(int width, int height)
			{
				frame.set(0, 0, width, height);
			}
		};

		@Implementation
		protected SurfaceHolder getHolder()
		{
			return holder;
		}

		@Override
		public FakeSurfaceHolder getFakeSurfaceHolder()
		{
			return holder;
		}
	}

	static final int FRAME_BYTES = 1000;

	public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	/** What the app opened in other apps (a market page, a web page). */
	public final List<Uri> pages = new ArrayList<>();
	private final Application app = RuntimeEnvironment.getApplication();
	private final boolean grant;
	private final Set<Object> answered = new HashSet<>();
	private final Set<SurfaceHolder.Callback> created = new HashSet<>();
	private int toasts = 0;
	private int dialogs = 0;
	private long lastStep = System.currentTimeMillis();
	private long lastFrame = 0;

	public Host(boolean grant) throws Exception
	{
		this.grant = grant;
		if (Boolean.getBoolean("log")) org.robolectric.shadows.ShadowLog.stream = System.out;
		CameraShadow.cameras.clear();
		EncoderShadow.inputSurfaces.clear();
		GpuShadow.windows.clear();
		ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES + 5, EncoderShadow::encode));
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setInetAddress(InetAddress.getByAddress(new byte[] { 127, 0, 0, 2 }));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
		for (int facing : new int[] { Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT })
		{
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			ShadowCamera.addCameraInfo(facing, info);
		}
	}

	public Activity open(Intent intent) throws Exception
	{
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		System.out.println("screen: " + screen.getSimpleName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent);
		screens.add(controller);
		Activity activity = controller.setup().get();
		// The window manager shows the screen's window (Robolectric leaves it hidden).
		ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
				ClassParameter.from(boolean.class, true));
		return activity;
	}

	public Activity open(Class<? extends Activity> screen) throws Exception
	{
		return open(new Intent(app, screen));
	}

	/** Steps until done holds, for at most the given real seconds; false if it never held. */
	public boolean runUntil(java.util.function.BooleanSupplier done, int seconds) throws Exception
	{
		long end = System.currentTimeMillis() + 1000L * seconds;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				return false;
			step();
		}
		return true;
	}

	public boolean isOpen(Class<? extends Activity> screen)
	{
		for (ActivityController<? extends Activity> controller : screens)
			if (controller.get().getClass() == screen)
				return true;
		return false;
	}

	/** Lets the app run for the real time since the last step, and answers what it asks for. */
	public void step() throws Exception
	{
		long now = System.currentTimeMillis();
		idle(Duration.ofMillis(now - lastStep));
		lastStep = now;
		Thread.sleep(10);
	}

	/** Runs the app's main thread through the given time, then plays the host's part. */
	public void idle(Duration time) throws Exception
	{
		shadowOf(Looper.getMainLooper()).idleFor(time);
		for (ActivityController<? extends Activity> screen : new ArrayList<>(screens))
			answerPermission(screen);
		Intent next;
		List<ActivityController<? extends Activity>> finishing = new ArrayList<>();
		for (ActivityController<? extends Activity> screen : screens)
			if (screen.get().isFinishing())
				finishing.add(screen.pause());
		List<Intent> started = new ArrayList<>();
		while ((next = shadowOf(app).getNextStartedActivity()) != null)
			started.add(0, next);		// Robolectric gives the latest first
		for (Intent intent : started)
		{
			if (intent.getComponent() != null)
				open(intent);
			else if (intent.getData() != null)
			{
				System.out.println("opens: " + intent.getData());
				pages.add(intent.getData());
			}
		}
		for (ActivityController<? extends Activity> screen : finishing)
			close(screen);
		for (ActivityController<? extends Activity> screen : screens)
			createSurface(screen.get());
		if (System.currentTimeMillis() - lastFrame >= 33)
		{
			lastFrame = System.currentTimeMillis();
			for (CameraShadow camera : CameraShadow.cameras)
				if (camera.isPreviewing())
					ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
							ClassParameter.from(WeakReference.class, new WeakReference<>(camera.preview)));
		}
		printShown();
	}

	private void answerPermission(ActivityController<? extends Activity> screen)
	{
		// A screen that finishes goes away with its request unanswered.
		ShadowActivity.PermissionsRequest request = shadowOf(screen.get()).getLastRequestedPermission();
		if (screen.get().isFinishing() || request == null || !answered.add(request))
			return;
		int[] results = new int[request.requestedPermissions.length];
		for (int i = 0; i < results.length; i++)
			results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		if (grant)
			shadowOf(app).grantPermissions(request.requestedPermissions);
		System.out.println("permission " + String.join(",", request.requestedPermissions) + (grant ? " granted" : " denied"));
		// The permission dialog pauses the screen; it resumes once the user has answered.
		screen.pause();
		screen.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		screen.resume();
	}

	private void createSurface(Activity activity)
	{
		SurfaceView view = activity.findViewById(R.id.surface_view);
		if (view == null)
			return;
		FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
		{
			if (created.add(callback))
			{
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 480);
			}
		}
	}

	private void printShown()
	{
		if (ShadowToast.shownToastCount() > toasts)
		{
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (; dialogs < shown.size(); dialogs++)
		{
			Dialog dialog = shown.get(dialogs);
			if (dialog instanceof AlertDialog)
				System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage());
			else
				System.out.println("dialog: " + dialog.getClass().getSimpleName());
		}
	}

	private void close(ActivityController<? extends Activity> screen)
	{
		System.out.println("screen closed: " + screen.get().getClass().getSimpleName());
		screen.stop().destroy();
		screens.remove(screen);
	}

	/** Closes every screen still open, as Android does when the app is left. */
	public void finish()
	{
		for (ActivityController<? extends Activity> screen : new ArrayList<>(screens))
		{
			if (!screen.get().isFinishing())
				screen.pause();
			close(screen);
		}
	}
}
