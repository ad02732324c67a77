/*
 * Works as a TCP transport with a fixed port: listening and dialing both use 5054, the port that
 * ZeroConf advertises. doListen waits in accept for a host, then exposes that socket's streams.
 * doConnect dials the given address instead. Either path stores its streams in the public inStream
 * and outStream fields that callers read and write. doDisconnect closes those streams, the
 * accepted socket and any listening socket.
 */
package com.tallelio.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class InetHandlerBonjour
{
	private static final int DEFAULT_INET_PORT = 5054;

	private static final String TAG = "Tallelio";

	private ServerSocket serverSocket = null;
	private Socket inetSocket = null;
	private Socket connectSocket = null;
	public InputStream inStream = null;
	public OutputStream outStream = null;
	
	// Listen to the socket and wait for a connection from the host
	public void doListen(int portNumber) throws IOException {
		serverSocket = new ServerSocket(DEFAULT_INET_PORT);
		try {
			L.i(TAG, "Listening port " + DEFAULT_INET_PORT);
			// accept blocks until a connection arrives. If CancelListen closes serverSocket first,
			// accept throws and the exception reaches the caller.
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

		InetSocketAddress remoteAddr = new InetSocketAddress(inetAddr, DEFAULT_INET_PORT);

		connectSocket = new Socket();
		try
		{
			// A failed or timed-out connect closes the socket and returns false; a good one
			// replaces both stream fields.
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
