package com.tallelio.webcam.gles;

import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL window surface on an Android Surface: a view's, or an encoder's input surface.
 */
public class WindowSurface
{
	private final EglCore eglCore;
	private final EGLSurface eglSurface;

	public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface)
	{
		this.eglCore = eglCore;
		int[] attribs = { EGL14.EGL_NONE };
		eglSurface = EGL14.eglCreateWindowSurface(eglCore.display, eglCore.config, surface, attribs, 0);
		if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE)
			throw new RuntimeException("eglCreateWindowSurface failed");
	}

	public void makeCurrent()
	{
		if (!EGL14.eglMakeCurrent(eglCore.display, eglSurface, eglSurface, eglCore.context))
			throw new RuntimeException("eglMakeCurrent failed");
	}

	public boolean swapBuffers()
	{
		return EGL14.eglSwapBuffers(eglCore.display, eglSurface);
	}

	public void release()
	{
		EGL14.eglDestroySurface(eglCore.display, eglSurface);
	}

	/** nsecs: the frame's time stamp, which an encoder surface passes on with the frame. */
	public void setPresentationTime(long nsecs)
	{
		EGLExt.eglPresentationTimeANDROID(eglCore.display, eglSurface, nsecs);
	}
}
