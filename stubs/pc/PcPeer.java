/*
 * Stand-in for the PC side (the PC's webcam driver), which this project does not have. It plays
 * the PC on loopback: it connects to the phone on 127.0.0.1:5054 (the ZeroConf way) or listens on
 * 127.0.0.1:5055 (the IP way), reads the phone's packets and prints each one's type and length,
 * and answers the phone's first hello with the start-streaming message. When the phone drops the
 * link, or sends nothing for 3 s, it waits for the next one. JDK only:
 *
 *   java stubs/pc/PcPeer.java connect     (or: listen)
 */
package pc;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PcPeer
{
	static final int MAGIC = 0xdeadc0de;
	static final int HELLO = 0x00020005;
	static final int START_STREAMING = 0x00020003;

	public static void main(String[] args) throws Exception
	{
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		if (args.length > 0 && args[0].equals("listen"))
		{
			try (ServerSocket server = new ServerSocket(5055, 1, loopback))
			{
				System.out.println("listening on 127.0.0.1:5055");
				while (true)
					session(server.accept());
			}
		}
		while (true)
		{
			try
			{
				session(new Socket(loopback, 5054));
			}
			catch (IOException e)
			{
				Thread.sleep(1000);		// the phone is not listening yet
			}
		}
	}

	static int readInt(DataInputStream in) throws IOException
	{
		return Integer.reverseBytes(in.readInt());		// little-endian
	}

	/** Reads packets (16-byte header: magic twice, type, length of what follows) until the link drops. */
	static void session(Socket socket) throws IOException
	{
		System.out.println("connected to the phone " + socket.getRemoteSocketAddress());
		boolean started = false;
		try (Socket s = socket)
		{
			s.setSoTimeout(3000);	// the phone's hello comes about once a second: none for 3 s is a drop
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true)
			{
				if (readInt(in) != MAGIC || readInt(in) != MAGIC)
					throw new IOException("out of step");
				int type = readInt(in);
				int length = readInt(in);
				in.skipNBytes(length);
				System.out.printf("packet type 0x%08x length %d%n", type, length);
				if (type == HELLO && !started)
				{
					// in one write: the phone takes each read as one message
					out.write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
							.putInt(MAGIC).putInt(MAGIC).putInt(START_STREAMING).putInt(0).array());
					out.flush();
					started = true;
					System.out.println("sent start-streaming");
				}
			}
		}
		catch (IOException e)
		{
			System.out.println("link dropped: " + e.getMessage());
		}
	}
}
