/*
 * Stand-in for a crash and event reporting SDK that no registry here serves: it logs what it is
 * given and reports nothing.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics
{
	public static void log(String msg)
	{
		Log.i("Crashlytics", msg);
	}
}
