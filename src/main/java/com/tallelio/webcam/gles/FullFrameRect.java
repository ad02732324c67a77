/*
 * Draws a GL texture across the whole viewport. createTextureObject makes a texture on the
 * program's target and sets its filtering and wrapping, and drawFrame binds it, loads the caller's
 * texture matrix and the two fixed vertex buffers into the Texture2dProgram's locations, draws one
 * triangle strip, then unbinds everything. Both calls need a GL context current on the calling
 * thread.
 */
package com.tallelio.webcam.gles;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A rectangle that covers the whole viewport, drawn with a texture through a Texture2dProgram.
 */
public class FullFrameRect
{
	/**
	 * Corners in strip order bottom-left, bottom-right, top-left, top-right, so four vertices make
	 * two triangles covering clip space from -1 to 1.
	 */
	private static final FloatBuffer VERTICES = floats(-1, -1, 1, -1, -1, 1, 1, 1);
	private static final FloatBuffer TEX_COORDS = floats(0, 0, 1, 0, 0, 1, 1, 1);

	private final Texture2dProgram program;

	public FullFrameRect(Texture2dProgram program)
	{
		this.program = program;
	}

	private static FloatBuffer floats(float... values)
	{
		// Direct and in native byte order because GL reads this memory outside the Java heap; each
		// float takes 4 bytes.
		FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		fb.put(values).position(0);
		return fb;
	}

	/** Makes a texture for the program's target, the external one that a camera's SurfaceTexture fills. */
	public int createTextureObject()
	{
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		GLES20.glBindTexture(program.textureTarget, textures[0]);
		GLES20.glTexParameteri(program.textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(program.textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(program.textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(program.textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		return textures[0];
	}

	/** Draws the texture textureId, its coordinates moved by texMatrix (the SurfaceTexture's). */
	public void drawFrame(int textureId, float[] texMatrix)
	{
		GLES20.glUseProgram(program.program);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(program.textureTarget, textureId);
		GLES20.glUniformMatrix4fv(program.texMatrixLoc, 1, false, texMatrix, 0);
		GLES20.glEnableVertexAttribArray(program.positionLoc);
		// Stride 8 is one vertex's two floats of 4 bytes each.
		GLES20.glVertexAttribPointer(program.positionLoc, 2, GLES20.GL_FLOAT, false, 8, VERTICES);
		GLES20.glEnableVertexAttribArray(program.textureCoordLoc);
		GLES20.glVertexAttribPointer(program.textureCoordLoc, 2, GLES20.GL_FLOAT, false, 8, TEX_COORDS);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(program.positionLoc);
		GLES20.glDisableVertexAttribArray(program.textureCoordLoc);
		GLES20.glBindTexture(program.textureTarget, 0);
		GLES20.glUseProgram(0);
	}
}
