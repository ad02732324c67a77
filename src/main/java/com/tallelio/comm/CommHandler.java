/*
 * Manages one data link to a peer over Bluetooth or WiFi: worker threads do the blocking work, and
 * msgHandler switches the shared state on the thread that built this object. connect starts either
 * a BluetoothThread, or a ListenThread plus eight ConnectThreads that scan the local subnet. The
 * first success posts to msgHandler, which sets CONNECTED, takes the winning streams and starts
 * RecvThread and SendThread. RecvThread queues incoming chunks in recvQueue, and SendThread drains
 * sendQueue of pooled buffers from GetBuffer. disconnect stops every thread and then sets
 * DISCONNECTED.
 */
package com.tallelio.comm;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CommHandler								
{
	public enum ConnectionStatus {
		DISCONNECTED,
		CONNECTING,
		CONNECTED
	};
	
	public enum ConnectionType {
		BLUETOOTH,
		WIFI,
		USB
	};
	
	/**
	 * Codes posted to the UI handler given to the constructor. MSG_BLUETOOTH_ERROR is a base to
	 * which a BluetoothHandler error code is added.
	 */
	public final static int			MSG_CONNECTED = 1;
	public final static int			MSG_DISCONNECTED = 2;
	public final static int			MSG_DATA_RECEIVED = 3;
	public final static int			MSG_KEEPALIVE_TIMEOUT = 4;
	
	public final static int			MSG_BLUETOOTH_ERROR = 100;

	
	/**
	 * Codes exchanged only between the worker threads and msgHandler. They overlap the public
	 * values in number but travel on a different Handler. MSG_USB_CONNECTED is only recorded and
	 * changes no state.
	 */
	private static final int		MSG_WIFI_ACCEPTED = 1;
	private static final int		MSG_WIFI_CONNECTED = 2;
	private static final int		MSG_USB_CONNECTED = 3;
	private static final int		MSG_BT_CONNECTED = 4;	
	private static final int		MSG_BT_ERROR = 5;	
	
	/**
	 * CONNECT_THREAD_COUNT is also the stride of the subnet scan. MAX_SENDQ_SIZE caps how many
	 * buffers may wait in sendQueue.
	 */
	private static final int		CONNECT_THREAD_COUNT = 8;
	private static final int		MAX_SENDQ_SIZE = 30;
	
	private static final String		TAG = "Tallelio";

	/**
	 * Pooled outgoing buffer: id indexes bufferPool, isFree tells GetBuffer whether it may hand
	 * the buffer out, and size is the count of bytes of data that SendThread writes.
	 */
	public class DataBuffer {
		int 					id;
		boolean					isFree;
		public byte[]			data;
		public int				size;
	}

	/**
	 * Holds three buffers of 200000 bytes each, allocated once in the constructor and reused for
	 * every send.
	 */
	private DataBuffer[]			bufferPool;	
	
	// current receive queue
	public List<byte[]> 		recvQueue = Collections.synchronizedList(new ArrayList<byte[]>());

	// last connected address
	public String					lastIpAddr = null;
	
	// reference to UI thread handler
	protected Handler				handler = null;
	
	// current UI context
	protected Context				context = null;
	
	// current input stream
	private InputStream				inputStream = null;
	
	// current output stream
	private OutputStream			outputStream = null;
	
	// current sending queue
	private ArrayList<DataBuffer> 	sendQueue = new ArrayList<DataBuffer>();
	
	// current connection status
	public ConnectionStatus			connectionStatus = ConnectionStatus.DISCONNECTED;
	
	// current connection type		
	public ConnectionType			connectionType;
	
	// receiver thread
	private RecvThread				recvThread = null;
	
	// sender thread
	private SendThread				sendThread = null;

	// USB listen thread
	private ListenThread			usbListenThread = null;

	// WiFi listen thread
	private ListenThread			listenThread = null;
	
	// WiFi connection threads
	private ConnectThread[]			connectThread;

	// Bluetooth connection thread
	private BluetoothThread			bluetoothThread = null;

	private BluetoothHandler		bluetoothHandler = null;
	
	/**
	 * True while the ConnectThreads should keep scanning. All of them read this one field, so
	 * clearing it anywhere stops every scan at its next check.
	 */
	private boolean					connecting = false;
	
	/**
	 * Last result of BluetoothHandler.Connect. BluetoothThread writes it, and the MSG_BT_ERROR
	 * case reads it and resets it.
	 */
	private int						btError = 0;
	
	/**
	 * connect sets it to 0 and connectToBonjour sets it to 1.
	 */
	public static int				bonjouron=0;

	// handler for messages from worker threads
	private final Handler msgHandler = new Handler()
	{
        @Override
        public void handleMessage(Message msg) {

        	// The no-argument Handler constructor binds msgHandler to the Looper of the
        	// constructing thread, so every state change below runs on that one thread. Each
        	// success case checks for CONNECTING first, so a success arriving after disconnect, or
        	// after another path has won, is ignored.
        	switch (msg.what)
			{
	        	case MSG_WIFI_ACCEPTED:
					L.i(TAG, "MSG_WIFI_ACCEPTED");
					if (connectionStatus == ConnectionStatus.CONNECTING)
					{
						connectionStatus = ConnectionStatus.CONNECTED;
						connecting = false;
						// The accepted link's streams come from the listener's own InetHandler.
						inputStream = listenThread.inet.inStream;
						outputStream = listenThread.inet.outStream;
						recvThread = new RecvThread();
						recvThread.start();
						sendThread = new SendThread();
						sendThread.start();
						connectionType = ConnectionType.WIFI;
						handler.obtainMessage(MSG_CONNECTED).sendToTarget();
					}
					break;
					
	        	case MSG_USB_CONNECTED:
					L.i(TAG, "MSG_USB_CONNECTED");
					break;
					
	        	case MSG_WIFI_CONNECTED:
					L.i(TAG, "MSG_WIFI_CONNECTED");
					if (connectionStatus == ConnectionStatus.CONNECTING)
					{
						connectionStatus = ConnectionStatus.CONNECTED;
						// An outgoing success cancels the listener, so no second link is accepted.
						listenThread.Cancel();
						for (int i=0; i<CONNECT_THREAD_COUNT; i++)
						{
							connecting = false;
							// Takes the streams of the last ConnectThread whose inStream is set.
							// When a single thread has connected, that thread is the winner.
							if (connectThread[i].inet.inStream != null)
							{
								inputStream = connectThread[i].inet.inStream;
								outputStream = connectThread[i].inet.outStream;
							}
						}
						recvThread = new RecvThread();
						recvThread.start();
						sendThread = new SendThread();
						sendThread.start();
						connectionType = ConnectionType.WIFI;
						handler.obtainMessage(MSG_CONNECTED).sendToTarget();
					}
					break;
				
	        	case MSG_BT_CONNECTED:
					L.i(TAG, "MSG_BT_CONNECTED");
					if (connectionStatus == ConnectionStatus.CONNECTING)
					{
						connectionStatus = ConnectionStatus.CONNECTED;
						connecting = false;
						inputStream = bluetoothHandler.inpStream;
						outputStream = bluetoothHandler.outpStream;
						recvThread = new RecvThread();
						recvThread.start();
						sendThread = new SendThread();
						sendThread.start();
						connectionType = ConnectionType.BLUETOOTH;
						handler.obtainMessage(MSG_CONNECTED).sendToTarget();
					}
					break;
	
	        	case MSG_BT_ERROR:
					L.i(TAG, "MSG_BT_ERROR");
					// For example, ERR_BT_SOCKET_FAIL (1) reaches the UI as 101 and
					// ERR_BT_STREAM_FAIL (3) as 103. ERR_BT_CONNECT_FAIL is never posted here,
					// because BluetoothThread does not send MSG_BT_ERROR for it.
					handler.obtainMessage(MSG_BLUETOOTH_ERROR + btError).sendToTarget();
					btError = 0;

					break;
	
        	}
        }
    };
	
    public CommHandler(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
      
		//init Pool of buffers
		
		bufferPool = new DataBuffer[3];

		for (int i = 0; i < 3; i++)
		{
			bufferPool[i] = new DataBuffer();
			bufferPool[i].id = i;
			bufferPool[i].isFree = true;
			bufferPool[i].data = new byte[200000]; //200 Kbytes
		}
		
		// Bluetooth handler
		bluetoothHandler = new BluetoothHandler();
		
		// connect threads
		connectThread = new ConnectThread[CONNECT_THREAD_COUNT];
	}

	public DataBuffer GetBuffer(int size)
	{
		int 				i, j, idx;
		
		DataBuffer 			dataBuf = null;

		// A request above the 200000-byte capacity gets null at once. Otherwise up to 10 scans are
		// made with a 10 ms sleep after each miss, so a caller waits about 100 ms at most before
		// getting null; an interrupt also yields null. The size field is left as it was, and the
		// caller sets it before sendQ.
		if (size <= 200000)
		{
			for (j = 0; j < 10; j++)
			{
				idx = -1;
				
				for (i = 0; i < 3; i++)
				{
					if (bufferPool[i].isFree == true)
					{
						idx = i;
						break;
					}
				}
	
				if (idx >= 0)
				{
					bufferPool[idx].isFree = false;
					dataBuf = bufferPool[idx];
					break;
				}
				else
				{
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		}
		
		return dataBuf;
	}
	
	/**
	 * Frees the slot found by id without touching the data. Returning a buffer that is already
	 * free changes nothing.
	 */
	public void ReturnBuffer(DataBuffer dataBuf)
	{
		bufferPool[dataBuf.id].isFree = true;
	}
	
	public final void clearQ()
	{
		// clear receive queue
		synchronized (recvQueue)
		{
			recvQueue.clear();
		}
		
		// clear send queue
		synchronized (sendQueue)
		{
			sendQueue.clear();
		}
	}

	public final void sendQ(DataBuffer data)
	{
		// sendQueue is guarded by its own monitor: sendQ, clearQ and SendThread all lock it, and
		// SendThread waits on it.
		synchronized (sendQueue)
		{
			// When MAX_SENDQ_SIZE entries are already waiting, data is not added.
			if (sendQueue.size() != MAX_SENDQ_SIZE)
			{
				// if queue is empty, need to signal the send thread in case it went to sleep
				if (sendQueue.size() == 0)
				{
					sendQueue.add(data);
					sendQueue.notify();
				}
				else
				{
					sendQueue.add(data);
				}
			}
		}
	}
	
	public void connect(String userIpAddress, String lastIpAddress, int wifiIpAddress, BluetoothAdapter btAdapter, String btDevAddr)
	{
		synchronized (connectionStatus)
		{
			// Acts only from DISCONNECTED, so a call made while connecting or connected does
			// nothing.
			if (connectionStatus == ConnectionStatus.DISCONNECTED)
			{
				// clear receive queue
				synchronized (recvQueue)
				{
					recvQueue.clear();
				}
				
				// clear send queue
				synchronized (sendQueue)
				{
					sendQueue.clear();
				}
				
				connectionStatus = ConnectionStatus.CONNECTING;
				
				lastIpAddr = lastIpAddress;
				
				// if there are Bluetooth parameter, connect over Bluetooth
				if ((btAdapter != null) && (btDevAddr != null))
				{
					// connect on Bluetooth
					bluetoothThread = new BluetoothThread(btAdapter, btDevAddr);
					bluetoothThread.start();
				}
				else
				{
					// connect on WiFi
					bonjouron = 0;
					// start listenting for other devices
					listenThread = new ListenThread(5055);
					// Both directions run at once: this device listens on port 5055 while the
					// connect threads dial out. Whichever side links first wins in msgHandler.
					listenThread.start();
				
					// start trying to connect to other devices
					connecting = true;
					for (int i=0; i<CONNECT_THREAD_COUNT; i++)
					{
						connectThread[i] = new ConnectThread(i, userIpAddress, wifiIpAddress);
						connectThread[i].start();
						// The threads start 20 ms apart, so all eight are running after about 160
						// ms.
						try {Thread.sleep(20);} catch (InterruptedException e) {}
					}
				}
			}
		}
	}

	

	public void connectToBonjour()
	{
		synchronized (connectionStatus)
		{
			// Same guard and queue reset as connect, but it only listens, on port 5054, and starts
			// no ConnectThreads, so a link forms only when the peer dials in.
			if (connectionStatus == ConnectionStatus.DISCONNECTED)
			{
				// clear receive queue
				synchronized (recvQueue)
				{
					recvQueue.clear();
				}
				
				// clear send queue
				synchronized (sendQueue)
				{
					sendQueue.clear();
				}
				
				connectionStatus = ConnectionStatus.CONNECTING;
				
				// connect on WiFi
                bonjouron = 1;
				
				// start listenting for other devices
				listenThread = new ListenThread(5054);
				listenThread.start();
				
				// mark as connecting
				connecting = true;
			}
		}
	}
	
	
	public void disconnect()
	{
		L.i(TAG, "CommHandler.disconnect()");
		
		// Threads are stopped in a fixed order. Each has its alive flag cleared where it has one,
		// is interrupted to break out of waits and sleeps, and gets up to 1000 ms to finish.
		if (sendThread != null)
		{
			sendThread.alive = false;
			sendThread.interrupt();

			try {
				sendThread.join(1000);
			} catch (InterruptedException e) {
				L.e(TAG, "sendThread join exception");
			}
			sendThread = null;
		}
		
		if (recvThread != null)
		{
			recvThread.alive = false;
			recvThread.interrupt();
			
			try {
				recvThread.join(1000);
			} catch (InterruptedException e) {
				L.e(TAG, "recvThread join exception");
			}
			recvThread = null;
		}
		
		if (bluetoothThread != null)
		{
			// The Bluetooth socket and streams are closed before the thread is stopped. The
			// interrupt and join are skipped when the thread has already ended and cleared alive.
			bluetoothHandler.Disconnect();
			
			if (bluetoothThread.alive == true)
			{
				bluetoothThread.alive = false;
				bluetoothThread.interrupt();
				
				try {
					bluetoothThread.join(1000);
				} catch (InterruptedException e) {
					L.e(TAG, "bluetoothThread join exception");
				}
			}
			bluetoothThread = null;
		}
		
		if (usbListenThread != null)
		{
			usbListenThread.interrupt();
			usbListenThread = null;
		}
	
		for (int i=0; i<CONNECT_THREAD_COUNT; i++)
		{
			if (connectThread[i] != null)
			{
				// Cancel also clears the shared connecting flag and disconnects this thread's
				// InetHandler before the interrupt.
				connectThread[i].Cancel();
				connectThread[i].interrupt();
			
				try {
					connectThread[i].join(1000);
				} catch (InterruptedException e) {
					L.e(TAG, "connectThread.join() exception");
				}
				connectThread[i] = null;
			}
		}
		
		if (listenThread != null)
		{
			listenThread.Cancel();
			listenThread.interrupt();
			
			try {
				listenThread.join(1000);
			} catch (InterruptedException e) {
				L.e(TAG, "listenThread.join() exception");
			}
			listenThread = null;
		}
		
		// MSG_DISCONNECTED is posted here only from CONNECTED. When RecvThread or SendThread has
		// already set DISCONNECTED after a failure, that thread has posted the message itself.
		if (connectionStatus == ConnectionStatus.CONNECTED)
			handler.obtainMessage(MSG_DISCONNECTED).sendToTarget();
		
		connectionStatus = ConnectionStatus.DISCONNECTED;
	}
	
	/**
	 * Runs until alive is cleared, the stream is null, or a read fails or ends. Each chunk is queued
	 * as a copy of the bytes read.
	 */
	private class RecvThread extends Thread
	{
		public boolean			alive = true;
		
		@Override
		public void run() {
			L.i(TAG, "---- RecvThread start ----");
			L.i(TAG, getName());

			int len;
			// Every read lands in this one 1000-byte array, so a chunk is never larger than 1000
			// bytes. The copy made below keeps the queued chunk from being overwritten by the next
			// read.
			byte[] data = new byte[1000];

			while (alive && inputStream != null)
			{
				try {
					// The read blocks until data arrives. A result of -1 at end of stream, when the
					// peer has closed the link, is handled as a failed read.
					len = inputStream.read(data);
					if (len < 0)
						throw new EOFException();
					
					if (len > 0)
					{
						// save to receive queue
						recvQueue.add(Arrays.copyOf(data, len));
						
						// notify UI thread
						handler.obtainMessage(MSG_DATA_RECEIVED).sendToTarget();
					}
					else
					{
						// A zero-length read backs off for 200 ms, and an interrupt from
						// disconnect ends the loop here.
						try
						{
							Thread.sleep(200);
						}
						catch (InterruptedException e)
						{
							L.i(TAG, "RecvThread timeout exception");
							break;
						}
					}
				} catch (IOException e) {
					L.i(TAG, "inputStream.read() exception");
					
					// Only the first failing worker moves the status from CONNECTED to
					// DISCONNECTED and posts the message.
					if (connectionStatus == ConnectionStatus.CONNECTED)
					{
						connectionStatus = ConnectionStatus.DISCONNECTED;
						handler.obtainMessage(MSG_DISCONNECTED).sendToTarget();
					}
					
					break;
				}
            }
			
			L.i(TAG, "---- RecvThread end ----");
		}
	}

	private class SendThread extends Thread
	{
		public boolean			alive = true;
		
		@Override
		public void run() {
			L.i(TAG, "---- SendThread start ----");
			L.i(TAG, getName());

			DataBuffer sendData;

			while (alive)
			{
				synchronized (sendQueue)
				{
					// With nothing queued, the thread waits up to 1000 ms. sendQ notifies only
					// when it adds to an empty queue, which is the only case in which this thread
					// waits.
					if (sendQueue.size() == 0)
					{
						try {
							sendQueue.wait(1000);
						} catch (InterruptedException e) {
							L.i(TAG, "SendThread exception");
							break;
						}
						// if woke up because of timeout, send MSG_KEEPALIVE_TIMEOUT
						if (sendQueue.size() == 0)
						{
							handler.obtainMessage(MSG_KEEPALIVE_TIMEOUT).sendToTarget();
							// While the link stays idle, this yields one MSG_KEEPALIVE_TIMEOUT to
							// the UI handler each second.
							continue;
						}
					}
					// The item is taken under the lock but written outside it, so sendQ is not
					// blocked during a slow write.
					sendData = sendQueue.remove(0);
				}

				// Every exit path, whether success, no stream or a write error, gives the buffer
				// back through ReturnBuffer.
				if (outputStream == null)
				{
					ReturnBuffer(sendData);
					break;
				}
				
				try {
					outputStream.write(sendData.data, 0, sendData.size);
				} catch (IOException e) {
					L.i(TAG, "outputStream.write() exception");
					ReturnBuffer(sendData);
					if (connectionStatus == ConnectionStatus.CONNECTED)
					{
						connectionStatus = ConnectionStatus.DISCONNECTED;
						handler.obtainMessage(MSG_DISCONNECTED).sendToTarget();
					}
					break;
				}
				
				ReturnBuffer(sendData);
			}

			L.i(TAG, "---- SendThread end ----");
		}
	}

	/**
	 * One of eight scanners. offset selects which last-octet steps this thread tries, and inet
	 * holds the socket once a dial-out succeeds.
	 */
	private class ConnectThread extends Thread
	{
		public  InetHandler		inet = new InetHandler();
		
		private String				userIpAddr;
		private int					wifiIpAddr;
		private byte[]				ipAddress;
		private int					offset;
	
		public ConnectThread(int threadNumber, String newIpAddr, int wifiIp)
		{
			offset = threadNumber;
			userIpAddr = newIpAddr;
			wifiIpAddr = wifiIp;
			ipAddress = new byte[4];
		}
		
		/**
		 * connecting is shared, so cancelling any one thread stops the scan in all of them.
		 */
		public void Cancel()
		{
			connecting = false;
			inet.doDisconnect();
		}
		
		private boolean ConnectToAddr(byte[] ipAddress, int timeOut)
		{
			boolean result = false;
			
			if (!connecting) return false;
			
			// wifiIpAddr holds the first octet in its lowest byte, so its bytes are compared from
			// low to high against octets 0 to 3.
			try {
				// skip own address
				if (	((byte)(wifiIpAddr & 0xFF) == ipAddress[0]) &&
						((byte)(wifiIpAddr >> 8 & 0xFF) == ipAddress[1]) &&
						((byte)(wifiIpAddr >> 16 & 0xFF) == ipAddress[2]) &&
						((byte)(wifiIpAddr >> 24 & 0xFF) == ipAddress[3]))
				{
					L.i(TAG, "skip own address");
					return false;
				}
				
				InetAddress addr = InetAddress.getByAddress(ipAddress);

				// The status is checked again just before dialing, because another thread or the
				// listener may already have connected.
				if (connectionStatus != ConnectionStatus.CONNECTING) return false;

				// try to connect to that address
				if (inet.doConnect(addr, timeOut))
				{
					result = true;
					// lastIpAddr keeps the dotted text form, which a later connect can pass back
					// as lastIpAddress.
					lastIpAddr = addr.getHostAddress();
					msgHandler.obtainMessage(MSG_WIFI_CONNECTED).sendToTarget();
				}
			} catch (IOException e1) {
				L.i(TAG, "doConnect() failed");
			}
			
			return result;
		}

		@Override
		public void run()
		{
			L.i(TAG, "---- ConnectThread start ----");
			L.i(TAG, getName());
			
			// Only the thread with offset 0 first tries userIpAddr and then lastIpAddr in each
			// round, with a 1000 ms timeout each. The other threads go straight to the scan.
			InetAddress addr;
			
			// try to connect up to 300 times, until a connection is made or connecting is cancelled
			for (int x=0; (x<300) && connecting; x++)
			{
				// try connecting to user IP Address
				if ((offset == 0) && !"".equals(userIpAddr))
				{
					L.i(TAG, "Connect to userIpAddr");
					
					try {
						addr = InetAddress.getByName(userIpAddr);
						ipAddress = addr.getAddress();
						if (ConnectToAddr(ipAddress, 1000))
						{
							connecting = false;
							break;
						}
					} catch (UnknownHostException e) {
						L.i(TAG, "Unknown userIpAddr");
					}
				}

				// then connect to the last known address
				if ((offset == 0) && !"".equals(lastIpAddr))
				{
					L.i(TAG, "Connect to lastIpAddr");
					
					try {
						addr = InetAddress.getByName(lastIpAddr);
						ipAddress = addr.getAddress();
						if (ConnectToAddr(ipAddress, 1000))
						{
							connecting = false;
							break;
						}
					} catch (UnknownHostException e) {
						L.i(TAG, "Faulty lastIpAddr");
					}
				}
					
				// The first three octets come from this device's own address, lowest byte first.
				// Only the last octet varies in the scan.
				ipAddress[0] = (byte) (wifiIpAddr & 0xFF);
				ipAddress[1] = (byte) (wifiIpAddr >> 8 & 0xFF);
				ipAddress[2] = (byte) (wifiIpAddr >> 16 & 0xFF);
				int startNum = wifiIpAddr >> 24 & 0xFF;

				// try to connect to hosts with IP addresses close to our own
				for (int i=offset; (i<128) && connecting; i += CONNECT_THREAD_COUNT)
				{
					// Across the eight threads, i takes every value from 0 to 127. Downward
					// candidates therefore cover startNum to startNum-127 and upward ones
					// startNum+1 to startNum+128, which is all 256 last octets modulo 256.
					// Example: with own octet 20 and offset 3, the first pair is 17 and 24; at
					// i=123 the downward value is -103, which wraps to 153.
					int num = startNum - i;
					if (num < 0) num += 256;
					ipAddress[3] = (byte)num;
					if (ConnectToAddr(ipAddress, 500))
					{
						connecting = false;
						break;
					}
					
					num = startNum + i + 1;
					// The byte cast keeps only the low eight bits, so subtracting 256 leaves the
					// octet unchanged: 24 becomes -232, which casts back to the byte for 24.
					if (num > 0) num -= 256;
					ipAddress[3] = (byte)num;
					if (ConnectToAddr(ipAddress, 500))
					{
						connecting = false;
						break;
					}
				}

				// When no peer answers, the count of 300 rounds, with a 1000 ms pause after each,
				// limits how long scanning continues.
				if (connecting)
				{
					// sleep for 1 second
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						L.i(TAG, "ConnectThread timeout exception");
						break;
					}
				}
			}
			
			L.i(TAG, "---- ConnectThread end ----");
		}
	}
	
	private class BluetoothThread extends Thread
	{
		public boolean			alive = true;

		private BluetoothAdapter btAdapter = null;
		private String btDevAddr = null;
	
		public BluetoothThread(BluetoothAdapter adapter, String address)
		{
			btAdapter = adapter;
			btDevAddr = address;
		}

		@Override
		public void run()
		{
			L.i(TAG, "---- BluetoothThread start ----");
			L.i(TAG, getName());

			long sleep = 400;
			int btState = 0;

			while (alive)
			{
				// enable Bluetooth
				
			    L.i(TAG, "btAdapter.enable()");
			    if (btAdapter.isEnabled() == false)
			    	btAdapter.enable();
			    
			    if (alive == false) break;
			    
			    // wait for the Bluetooth adapter to be turned ON
			    for (int x=0; x<20; x++)
			    {
			    	// Polls the state up to 20 times, 400 ms apart, for about 8 s in all, waiting
			    	// for STATE_ON. An interrupt clears alive, so the check after the loop exits.
			    	btState = btAdapter.getState();
			    	if (btState == BluetoothAdapter.STATE_ON)
			    	{
			    		L.i(TAG, "BluetoothAdapter.STATE_ON");
			    		break;
			    	}
			    	
					// sleep before polling the state again
					try {
						Thread.sleep(400);
					} catch (InterruptedException e) {
						L.i(TAG, "BluetoothThread timeout exception");
						alive = false;
						break;
					}
			    }

			    if (alive == false) break;
			    
			    // make sure Bluetooth is ON
			    if (btAdapter.getState() != BluetoothAdapter.STATE_ON)
			    {
			    	// When the adapter is not ON, the outer loop retries at once, with no back-off
			    	// sleep.
			    	L.e(TAG, "Bluetooth not ON.");
			    }
			    else
			    {
			    	// try to connect to the Tallelio service of the paired device
			    	btError = bluetoothHandler.Connect(btAdapter, btDevAddr);
				    
					// A result of 0 means bluetoothHandler's streams are ready for msgHandler to
					// take.
					if (btError == 0)
					{
						msgHandler.obtainMessage(MSG_BT_CONNECTED).sendToTarget();
						break;
					}
	
					// don't send MSG_BT_ERROR for this error
					if (btError != BluetoothHandler.ERR_BT_CONNECT_FAIL)
					{
						msgHandler.obtainMessage(MSG_BT_ERROR).sendToTarget();
					}
					
				    if (alive == false) break;
				    
					// in case of error, disable Bluetooth for next iteration
				    L.i(TAG, "btAdapter.disable()");
				    // After a failed attempt, the adapter is switched off and then polled for
				    // about 8 s at most for STATE_OFF before the next enable.
				    btAdapter.disable();
				    
				    // wait for the Bluetooth adapter to be turned OFF
				    for (int x=0; x<20; x++)
				    {
				    	btState = btAdapter.getState();
				    	if (btState == BluetoothAdapter.STATE_OFF)
				    	{
				    		L.i(TAG, "BluetoothAdapter.STATE_OFF");
				    		break;
				    	}
				    	
						// sleep before polling the state again
						try {
							Thread.sleep(400);
						} catch (InterruptedException e) {
							L.i(TAG, "BluetoothThread timeout exception");
							alive = false;
							break;
						}
				    }

				    if (alive == false) break;
				    
				    // make sure Bluetooth is OFF
				    if (btAdapter.getState() != BluetoothAdapter.STATE_OFF)
				    {
				    	L.e(TAG, "Bluetooth not OFF.");
				    }
				    else
				    {
				    	// sleep for an increasingly larger timeout before next iteration
						try {
							// The pause doubles after each use, giving 400, 800, 1600 and 3200 ms.
							// The next doubling gives 6400, which exceeds 5000, so the pause
							// restarts at 400.
							Thread.sleep(sleep);
							sleep *= 2;
							if (sleep > 5000) sleep = 400;
						} catch (InterruptedException e) {
							L.i(TAG, "BluetoothThread timeout exception");
							break;
						}
				    }
			    }
			}
			
			// end BluetoothThread
			alive = false;
			
			// alive has been cleared on every exit path, which lets disconnect tell that the
			// thread has ended.
			L.i(TAG, "---- BluetoothThread end ----");
		}
	}
	
	private class ListenThread extends Thread
	{
		public  InetHandler		inet = new InetHandler();
		
		int portNumber;
		public ListenThread(int number)
		{
			portNumber = number;
		}
		
		public void Cancel()
		{
			inet.CancelListen();
		}
		
		@Override
		public void run()
		{
			L.i(TAG, "---- ListenThread start ----");
			L.i(TAG, getName());
		
			try {
				// This call returns once a connection has been accepted on portNumber. Only a
				// normal return posts MSG_WIFI_ACCEPTED, and an IOException ends the thread
				// without posting anything.
				inet.doListen(portNumber);
				msgHandler.obtainMessage(MSG_WIFI_ACCEPTED).sendToTarget();
			} catch (IOException e) {
				L.i(TAG, "doListen() failed");
			}
			
			L.i(TAG, "---- ListenThread end ----");
		}
	}
	

	/**
	 * Works like ListenThread, but also sets bonjouron to 1 before posting MSG_WIFI_ACCEPTED.
	 */
	private class ListenThreadBonjour extends Thread
	{
		public  InetHandler		inet = new InetHandler();
		int portNumber;
		
		public ListenThreadBonjour(int number)
		{
			portNumber = number;
		}

		public void Cancel()
		{
			inet.CancelListen();
		}

		@Override
		public void run()
		{
			L.i(TAG, "---- ListenThread start ----");
			L.i(TAG, getName());

			try {
				inet.doListen(portNumber);
                CommHandler.bonjouron=1;
				msgHandler.obtainMessage(MSG_WIFI_ACCEPTED).sendToTarget();
			} catch (IOException e) {
				L.i(TAG, "doListen() failed");
			}

			L.i(TAG, "---- ListenThread end ----");
		}
	}
	
}
