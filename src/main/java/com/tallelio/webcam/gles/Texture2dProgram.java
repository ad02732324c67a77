/*
 * Compiles a vertex shader that multiplies each texture coordinate by uTexMatrix and a fragment
 * shader that samples an external OES texture, then links them. The program handle and its uniform
 * and attribute locations go into package-visible fields, which FullFrameRect reads when it draws.
 * Any compile or link failure throws with GL's info log.
 */
package com.tallelio.webcam.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * The GL program that draws a texture through a texture matrix.
 */
public class Texture2dProgram
{
	public enum ProgramType {
		/** An external (camera) texture. */
		TEXTURE_EXT
	}

	private static final String VERTEX_SHADER =
			"uniform mat4 uTexMatrix;\n" +
			"attribute vec4 aPosition;\n" +
			"attribute vec4 aTextureCoord;\n" +
			"varying vec2 vTextureCoord;\n" +
			"void main() {\n" +
			"    gl_Position = aPosition;\n" +
			"    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
			"}\n";

	private static final String FRAGMENT_SHADER_EXT =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"uniform samplerExternalOES sTexture;\n" +
			"void main() {\n" +
			"    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
			"}\n";

	final int program;
	final int textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
	final int texMatrixLoc;
	final int positionLoc;
	final int textureCoordLoc;

	public Texture2dProgram(ProgramType programType)
	{
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER_EXT));
		GLES20.glLinkProgram(program);
		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] != GLES20.GL_TRUE)
			throw new RuntimeException("glLinkProgram failed: " + GLES20.glGetProgramInfoLog(program));
		// These look up the names used in the shader sources above, so renaming a variable there
		// means renaming it here too.
		texMatrixLoc = GLES20.glGetUniformLocation(program, "uTexMatrix");
		positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
		textureCoordLoc = GLES20.glGetAttribLocation(program, "aTextureCoord");
	}

	private static int loadShader(int type, String source)
	{
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0)
			throw new RuntimeException("glCompileShader failed: " + GLES20.glGetShaderInfoLog(shader));
		return shader;
	}
}
