/*
 * Sets up EGL once per instance: the constructor initializes the default display, picks an 8-bit
 * RGB OpenGL ES 2 config (recordable when asked) and creates a context that may share objects with
 * sharedContext. WindowSurface reads display, config and context through package access to make
 * surfaces on them. release unbinds the context and tears everything down.
 */
package com.tallelio.webcam.gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

/**
 * An EGL display and an OpenGL ES 2 context on it, shared by the window surfaces made from it.
 */
public class EglCore
{
	/** The config can feed a MediaCodec input surface. */
	public static final int FLAG_RECORDABLE = 0x01;

	private static final int EGL_RECORDABLE_ANDROID = 0x3142;

	EGLDisplay display;
	EGLConfig config;
	EGLContext context;

	public EglCore(EGLContext sharedContext, int flags)
	{
		display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		// Writes the major EGL version into version[0] and the minor into version[1].
		if (!EGL14.eglInitialize(display, version, 0, version, 1))
			throw new RuntimeException("eglInitialize failed");

		int[] attribs = {
				EGL14.EGL_RED_SIZE, 8,
				EGL14.EGL_GREEN_SIZE, 8,
				EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				(flags & FLAG_RECORDABLE) != 0 ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
				EGL14.EGL_NONE
		};
		EGLConfig[] configs = new EGLConfig[1];
		int[] count = new int[1];
		if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0))
			throw new RuntimeException("eglChooseConfig failed");
		config = configs[0];

		int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
		context = EGL14.eglCreateContext(display, config,
				sharedContext != null ? sharedContext : EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
		if (context == null || context == EGL14.EGL_NO_CONTEXT)
			throw new RuntimeException("eglCreateContext failed");
	}

	public void release()
	{
		// Unbinds the context from this thread first, so that it can then be destroyed.
		EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		EGL14.eglDestroyContext(display, context);
		EGL14.eglReleaseThread();
		EGL14.eglTerminate(display);
	}
}
