/*
 * Advertises this device over multicast DNS from a background thread. The thread registers an
 * _epoccam._tcp service on port 5054 with TXT properties, and browses _epoccamsvc._tcp through a
 * listener that ignores all events. Start launches the thread. Stop only clears its flag; the
 * thread then unregisters and closes JmDNS on its next 100 ms poll.
 */
package com.tallelio.comm;

import java.io.IOException;
import java.util.HashMap;
import java.util.Random;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class ZeroConf
{
	private static final String TAG = "Tallelio";

	class SampleListener implements ServiceListener {
		public void serviceAdded(ServiceEvent event) {
		}

		public void serviceRemoved(ServiceEvent event) {
		}

		public void serviceResolved(ServiceEvent event) {
		}
	}

	private ZeroConfThread zeroConfThread = null;

	public void Start ()
	{
		zeroConfThread = new ZeroConfThread();
		zeroConfThread.start();
	}
	
	public void Stop ()
	{
		if (zeroConfThread != null)
		{
			zeroConfThread.waitConnection = false;
		}
	}

	private class ZeroConfThread extends Thread	{
		/**
		 * This is volatile so that the false written by Stop on the caller's thread is seen by the
		 * polling loop.
		 */
		public volatile boolean waitConnection = true;
		public void run()
		{
			L.i(TAG, "---- ZeroConfThread start ----");
			L.i(TAG, getName());
			try
			{
				JmDNS jmdns = JmDNS.create();
				ServiceListener listener = new SampleListener();
				jmdns.addServiceListener("_epoccamsvc._tcp.local.", listener);

				// A random value from 0 to 99999 gives each run its own DvNm device name.
				int id = new Random().nextInt(100000);

				HashMap<String, String> values=new HashMap<String, String>();
				values.put("DvNm","Android-"+id);
				values.put("RemV","30000");
				values.put("DvTy","iPod");
				values.put("RemN","Remote");
				values.put("txtvers","1");

				ServiceInfo serviceInfo = ServiceInfo.create("_epoccam._tcp.local.", "mobile", 5054, 0, 0, values);

				jmdns.registerService(serviceInfo);
				while (waitConnection)
				{
					try	{
						Thread.sleep(100);
					} catch (InterruptedException e) {
						L.i(TAG, "ZeroConfThread timeout exception");
						break;
					}
				}
				L.i(TAG, "Closing JmDNS...");
				jmdns.unregisterAllServices();
				jmdns.close();
			}
			catch (IOException e)
			{
				L.e(TAG, "ZeroConf failed");
			}
			L.i(TAG, "---- ZeroConfThread end ----");
		}
	}
}
