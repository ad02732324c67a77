package com.tallelio.comm;

import android.util.Log;

/**
 * The project's logger: writes through android.util.Log.
 */
public class L
{
	public static void i(String tag, String text)
	{
		Log.i(tag, text);
	}

	public static void e(String tag, String text)
	{
		Log.e(tag, text);
	}
}
