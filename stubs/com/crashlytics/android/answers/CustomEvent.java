/*
 * Stand-in for a crash and event reporting SDK that no registry here serves: it logs what it is
 * given and reports nothing.
 */
package com.crashlytics.android.answers;

public class CustomEvent
{
	final String eventName;

	public CustomEvent(String eventName)
	{
		this.eventName = eventName;
	}
}
