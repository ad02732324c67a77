/*
 * Provides one TCP link for the comm layer, as either server or client, and publishes that link's
 * streams in the public inStream and outStream fields. doListen blocks until a host connects on
 * port 5054. doConnect dials out with a timeout. Both write the same stream fields, so the fields
 * hold the most recent link. CancelListen can run on another thread to end a pending accept, and
 * doDisconnect closes what was opened.
 */
package com.tallelio.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class InetHandler
{
	private static final int DEFAULT_INET_PORT = 5054;

	private static final String TAG = "Tallelio";

	private ServerSocket serverSocket = null;
	private Socket inetSocket = null;
	private Socket connectSocket = null;
	public InputStream inStream = null;
	public OutputStream outStream = null;
	
	int portnumber;

	// Listen to the socket and wait for a connection from the host
	public void doListen(int portNumber) throws IOException {
		// If CancelListen closes serverSocket on another thread, the blocked accept throws, and
		// the rethrow below passes that to the caller.
		serverSocket = new ServerSocket(DEFAULT_INET_PORT);
		try {
			L.i(TAG, "Listening port " + DEFAULT_INET_PORT);
			inetSocket = serverSocket.accept();
			L.i(TAG, "WiFi connection ACCEPTED");
			inetSocket.setReceiveBufferSize(30000);
			inetSocket.setSendBufferSize(30000);
		}
		catch(IOException e) {
			throw e;
		}
		try {
			inStream = inetSocket.getInputStream();
			outStream = inetSocket.getOutputStream();
		}
		catch(IOException e) {
			throw e;
		}
	}
	
	protected void CancelListen ()
	{
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				L.e(TAG, "serverSocket.close() exception");
			}
			serverSocket = null;
		}
	}
	
	protected boolean doConnect (InetAddress inetAddr, int timeout)
	{
		boolean connected = false;
		// When CommHandler.bonjouron is 0 the host is dialed on 5055; any other value uses 5054.
		if (CommHandler.bonjouron == 0)
			portnumber = 5055;
		else
			portnumber = DEFAULT_INET_PORT;

		InetSocketAddress remoteAddr = new InetSocketAddress(inetAddr, portnumber);

		connectSocket = new Socket();
		try
		{
			// timeout is in milliseconds, and 0 waits without limit. On failure the unconnected
			// socket is closed and false is returned, leaving the stream fields unchanged.
			connectSocket.connect(remoteAddr, timeout);
			inStream = connectSocket.getInputStream();
			outStream = connectSocket.getOutputStream();
			connected = true;
		}
		catch (IOException e)
		{
			try {
				connectSocket.close();
			} catch (IOException e2) {
			}
		}
		return connected;
	}
	
	protected void doDisconnect () {
		try {
			// Closing a socket's stream also closes that socket, which is how a link made by
			// doConnect is released. The first close that throws skips the closes after it.
			if (inStream != null)
			{
				inStream.close();
				inStream = null;
			}
			if (outStream != null)
			{
				outStream.close();
				outStream = null;
			}
			if (inetSocket != null) {
				inetSocket.close();
				inetSocket = null;
			}
			if (serverSocket != null)
			{
				serverSocket.close();
				serverSocket = null;
			}
		} catch (IOException e) {
			L.e(TAG, "doDisconnect() exception");
		}
	}
}
