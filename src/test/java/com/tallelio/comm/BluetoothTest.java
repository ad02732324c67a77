/*
 * Tests CommHandler's Bluetooth path under Robolectric's Bluetooth shadows. Each test calls
 * connect with the adapter and the PC's address, then waitFor idles the main looper until a
 * message code posted by the link threads appears in messages. setUp grants BLUETOOTH_CONNECT,
 * resets the device shadow and turns the adapter off, so the first test also checks that
 * connecting turns it on; tearDown disconnects whatever is left.
 */
package com.tallelio.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** CommHandler's Bluetooth link, and BluetoothThread's error branches. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest
{
	/** The PC's device, which can refuse to make the RFCOMM socket (robolectric.properties). */
	@Implements(BluetoothDevice.class)
	public static class PcDeviceShadow extends ShadowBluetoothDevice
	{
		/**
		 * Static, so every device shadow sees the same value; setUp puts it back to false before
		 * each test.
		 */
		static boolean refuse;

		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException
		{
			if (refuse)
				throw new IOException("no socket");
			return super.createRfcommSocketToServiceRecord(uuid);
		}
	}

	private static final String PC = "00:11:22:33:AA:BB";

	private final List<Integer> messages = new ArrayList<>();
	private final CommHandler commHandler = new CommHandler(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(android.os.Message msg) {
			messages.add(msg.what);
		}
	});
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private BluetoothSocket socket;

	@Before
	public void setUp() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		ShadowBluetoothDevice.reset();
		PcDeviceShadow.refuse = false;
		// Made before connect so that the test holds a socket it can read the link's output from
		// and feed input into.
		socket = adapter.getRemoteDevice(PC).createRfcommSocketToServiceRecord(UUID.randomUUID());	// the one the shadow gives
		shadowOf(adapter).setEnabled(false);
	}

	@After
	public void tearDown()
	{
		commHandler.disconnect();
	}

	private boolean waitFor(BooleanSupplier done) throws InterruptedException
	{
		// At most 100 rounds of 50 ms, about 5 s in all; idling the looper each round delivers the
		// messages the link threads posted to the handler.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return done.getAsBoolean();
	}

	@Test
	public void linksOverBluetoothBothWays() throws Exception
	{
		// Passes no host and a zero network address, only the adapter and the PC's address.
		commHandler.connect("", "", 0, adapter, PC);
		assertTrue(waitFor(() -> messages.contains(CommHandler.MSG_CONNECTED)));
		assertTrue(adapter.isEnabled());

		CommHandler.DataBuffer out = commHandler.GetBuffer(3);
		System.arraycopy(new byte[] { 1, 2, 3 }, 0, out.data, 0, 3);
		out.size = 3;
		commHandler.sendQ(out);
		byte[] sent = new byte[3];
		// The output sink holds what the link wrote to the socket, here the three queued bytes.
		assertTrue(shadowOf(socket).getOutputStreamSink().read(sent) > 0);
		assertArrayEquals(new byte[] { 1, 2, 3 }, sent);

		shadowOf(socket).getInputStreamFeeder().write(new byte[] { 4, 5, 6 });
		assertTrue(waitFor(() -> messages.contains(CommHandler.MSG_DATA_RECEIVED)));
		// Only the first three bytes of the first queued chunk are compared, through a copy of
		// that length.
		assertArrayEquals(new byte[] { 4, 5, 6 }, Arrays.copyOf(commHandler.recvQueue.get(0), 3));

		commHandler.disconnect();
		assertTrue(waitFor(() -> messages.contains(CommHandler.MSG_DISCONNECTED)));
		assertFalse(socket.isConnected());
	}

	@Test
	public void aSocketThatCannotBeMadeReachesTheUiAs101() throws Exception
	{
		PcDeviceShadow.refuse = true;
		commHandler.connect("", "", 0, adapter, PC);
		assertTrue(waitFor(() -> messages.contains(CommHandler.MSG_BLUETOOTH_ERROR + BluetoothHandler.ERR_BT_SOCKET_FAIL)));
	}

	@Test
	public void aFailedConnectRetriesWithoutAMessage() throws Exception
	{
		socket.close();		// the shadow's socket fails to connect once closed
		shadowOf(socket).setConnectException(new IOException("no PC"));
		commHandler.connect("", "", 0, adapter, PC);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// After a failed connect the status stays CONNECTING and nothing reaches the handler, so
		// the retry is silent to the UI.
		assertEquals(CommHandler.ConnectionStatus.CONNECTING, commHandler.connectionStatus);
		assertTrue(messages.isEmpty());
		ShadowBluetoothDevice.reset();	// the next socket connects
		assertTrue(waitFor(() -> messages.contains(CommHandler.MSG_CONNECTED)));
		// Exactly one message in all: the later success, with no error before it.
		assertEquals(Arrays.asList(CommHandler.MSG_CONNECTED), messages);
	}
}
