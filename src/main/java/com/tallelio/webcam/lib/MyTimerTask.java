/*
 * Timer task that, on each run, sends an empty message with the stored code to the given Handler.
 */
package com.tallelio.webcam.lib;

import android.os.Handler;

import java.util.TimerTask;

public class MyTimerTask extends TimerTask
{
	private Handler handler;
	private int message;

	public MyTimerTask(Handler handler, int msg)
	{
		this.handler = handler;
		message = msg;
	}
	
	public void run()
	{
		handler.sendEmptyMessage(message);
	}
}
