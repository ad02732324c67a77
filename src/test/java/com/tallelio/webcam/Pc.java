package com.tallelio.webcam;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tallelio.comm.CommHandler;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The PC for the tests: connects to the phone on 5054 (or listens on 5055) and keeps its packets. */
class Pc extends Thread implements AutoCloseable
{
	static final int HELLO = 0x00020005, START_STREAMING = 0x00020003, VIDEO = 0x00020002, AUDIO = 0x00020004;

	final List<ByteBuffer> packets = Collections.synchronizedList(new ArrayList<>());
	private final ServerSocket server;
	private volatile Socket socket;
	private volatile boolean closed;

	Pc(boolean listen) throws IOException
	{
		server = listen ? new ServerSocket(5055, 1, InetAddress.getLoopbackAddress()) : null;
		setDaemon(true);
		start();
	}

	@Override
	public void run()
	{
		try
		{
			while (socket == null && !closed)
			{
				try
				{
					socket = server != null ? server.accept() : new Socket(InetAddress.getLoopbackAddress(), 5054);
				}
				catch (IOException e)
				{
					Thread.sleep(100);	// the phone is not listening yet
				}
			}
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true)
			{
				byte[] header = new byte[16];
				in.readFully(header);
				byte[] packet = new byte[16 + Integer.reverseBytes(ByteBuffer.wrap(header, 12, 4).getInt())];
				System.arraycopy(header, 0, packet, 0, 16);
				in.readFully(packet, 16, packet.length - 16);
				packets.add(ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN));
			}
		}
		catch (IOException | InterruptedException e)
		{
			// the link or the test is over
		}
	}

	/** A CommHandler linked the ZeroConf way to a new PC, for the parts that stream over it. */
	static Pc link(CommHandler commHandler) throws Exception
	{
		commHandler.connectToBonjour();
		Pc pc = new Pc(false);
		for (int i = 0; i < 100 && commHandler.connectionStatus != CommHandler.ConnectionStatus.CONNECTED; i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return pc;
	}

	/** Packets of the given type. */
	List<ByteBuffer> all(int type)
	{
		List<ByteBuffer> all = new ArrayList<>();
		synchronized (packets)
		{
			for (ByteBuffer packet : packets)
				if (packet.getInt(8) == type)
					all.add(packet);
		}
		return all;
	}

	/** The first packet of the given type, or null. */
	ByteBuffer first(int type)
	{
		List<ByteBuffer> all = all(type);
		return all.isEmpty() ? null : all.get(0);
	}

	void send(int type) throws IOException
	{
		OutputStream out = socket.getOutputStream();
		out.write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(0xdeadc0de).putInt(0xdeadc0de).putInt(type).putInt(0).array());
		out.flush();
	}

	@Override
	public void close() throws IOException
	{
		closed = true;
		if (server != null)
			server.close();
		if (socket != null)
			socket.close();
	}
}
