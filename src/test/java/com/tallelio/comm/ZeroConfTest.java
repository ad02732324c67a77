package com.tallelio.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/** ZeroConf advertises the phone on loopback until it is stopped. */
@RunWith(RobolectricTestRunner.class)
public class ZeroConfTest
{
	private static final String TYPE = "_epoccam._tcp.local.";

	@Test
	public void advertisesTheWebcamUntilStopped() throws Exception
	{
		CountDownLatch removed = new CountDownLatch(1);
		ZeroConf zeroConf = new ZeroConf();
		try (JmDNS pc = JmDNS.create(InetAddress.getByName("127.0.0.1")))
		{
			pc.addServiceListener(TYPE, new ServiceListener() {
				public void serviceAdded(ServiceEvent event) { }
				public void serviceRemoved(ServiceEvent event) { removed.countDown(); }
				public void serviceResolved(ServiceEvent event) { }
			});
			zeroConf.Start();
			ServiceInfo info = null;
			// getServiceInfo can return an entry before its TXT record has arrived, so this
			// retries up to 20 times with a 500 ms wait each, about 10 s at most, until DvNm is
			// present.
			for (int i = 0; i < 20 && (info == null || info.getPropertyString("DvNm") == null); i++)
				info = pc.getServiceInfo(TYPE, "mobile", 500);		// until its TXT values are resolved too
			assertNotNull(info);
			assertEquals(5054, info.getPort());
			assertTrue(info.getPropertyString("DvNm").matches("Android-\\d{1,5}"));
			assertEquals("iPod", info.getPropertyString("DvTy"));
			assertEquals("Remote", info.getPropertyString("RemN"));
			assertEquals("30000", info.getPropertyString("RemV"));
			assertEquals("1", info.getPropertyString("txtvers"));

			zeroConf.Stop();
			// The latch can only reach zero through serviceRemoved, so this passes only if Stop
			// makes the advert go away within 10 s.
			assertTrue(removed.await(10, TimeUnit.SECONDS));
		}
	}
}
