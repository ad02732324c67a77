/*
 * Unit tests for the shared rules CommHandler's links rest on: a fixed pool of send buffers, a cap
 * on the send queue, a single MSG_CONNECTED when two connections succeed, and received TCP bytes
 * landing in recvQueue. The network tests use real loopback sockets on ports 5054 and 5055, and
 * the main looper is idled by hand so that posted messages reach the handler.
 */
package com.tallelio.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** The rules the links rest on: the buffer pool, the send queue, the first success taken, reading. */
@RunWith(RobolectricTestRunner.class)
public class CommHandlerTest
{
	private final List<Integer> messages = new ArrayList<>();
	private final CommHandler commHandler = new CommHandler(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(android.os.Message msg) {
			messages.add(msg.what);
		}
	});

	@Test
	public void bufferPoolHoldsThreeBuffersOf200000Bytes()
	{
		// One byte over the 200000-byte buffer size gets no buffer at all.
		assertNull(commHandler.GetBuffer(200001));
		CommHandler.DataBuffer first = commHandler.GetBuffer(200000);
		assertNotNull(first);
		assertNotNull(commHandler.GetBuffer(10));
		assertNotNull(commHandler.GetBuffer(10));
		// The fourth request fails while three buffers are out; returning one makes the next
		// request get that same object back.
		assertNull(commHandler.GetBuffer(10));
		commHandler.ReturnBuffer(first);
		assertEquals(first, commHandler.GetBuffer(10));
	}

	@Test
	public void sendQueueKeepsAtMost30()
	{
		CommHandler.DataBuffer buffer = commHandler.GetBuffer(10);
		for (int i = 0; i < 31; i++)
			commHandler.sendQ(buffer);
		// Queuing the same buffer 31 times is enough, since only the queue's length is checked: it
		// stays at 30.
		assertEquals(30, ReflectionHelpers.<List<?>>getField(commHandler, "sendQueue").size());
	}

	@Test
	public void onlyTheFirstSuccessWhileConnectingIsTaken() throws Exception
	{
		try (ServerSocket pc = new ServerSocket(5055, 1, InetAddress.getLoopbackAddress());
			 Socket otherPc = new Socket())
		{
			// The pc server accepts on 5055 and otherPc dials 5054, so two connections succeed at
			// once; the int address holds 127 in its low byte and 2 in its high byte.
			commHandler.connect("127.0.0.1", "", 127 | 2 << 24, null, null);
			otherPc.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), 5054));
			pc.accept();
			Thread.sleep(300);	// both successes are posted before the main thread handles either
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(List.of(CommHandler.MSG_CONNECTED), messages);
		}
		finally
		{
			commHandler.disconnect();
		}
	}

	/** Runs the main thread until the message has come, for at most 5 s. */
	private boolean receives(int message) throws InterruptedException
	{
		for (int i = 0; i < 100 && !messages.contains(message); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return messages.contains(message);
	}

	@Test
	public void whatThePcSendsIsQueuedAsReadAndItsCloseIsADisconnect() throws Exception
	{
		commHandler.connectToBonjour();
		Thread.sleep(300);	// the phone listens
		try (Socket pc = new Socket(InetAddress.getLoopbackAddress(), 5054))
		{
			assertTrue(receives(CommHandler.MSG_CONNECTED));
			pc.getOutputStream().write(new byte[] { 1, 2, 3 });
			assertTrue(receives(CommHandler.MSG_DATA_RECEIVED));
			assertArrayEquals(new byte[] { 1, 2, 3 }, commHandler.recvQueue.get(0));
		}
		// Leaving the try block closes the PC's socket, and that close is what makes the link
		// report the disconnect.
		assertTrue(receives(CommHandler.MSG_DISCONNECTED));
	}
}
