/*
 * Stand-in for a crash and event reporting SDK that no registry here serves: it logs what it is
 * given and reports nothing.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers
{
	private static Answers instance;

	public Answers()
	{
		instance = this;
	}

	public static Answers getInstance()
	{
		return instance;
	}

	public void logCustom(CustomEvent event)
	{
		Log.i("Answers", event.eventName);
	}
}
