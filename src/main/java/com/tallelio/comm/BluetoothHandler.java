/*
 * Opens an RFCOMM socket to one remote Bluetooth device, chosen by address, and exposes its two
 * streams. Connect builds the socket for the fixed service UUID, cancels discovery, connects and
 * then fetches both streams, returning 0 or one of the ERR_ codes. Disconnect later closes the
 * streams and then the socket.
 */
package com.tallelio.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothHandler
{	
	/**
	 * Return codes of Connect, where 0 means success. CommHandler adds them to MSG_BLUETOOTH_ERROR
	 * before posting them to its UI handler.
	 */
	public final static int			ERR_BT_SOCKET_FAIL = 1;
	public final static int			ERR_BT_CONNECT_FAIL = 2;
	public final static int			ERR_BT_STREAM_FAIL = 3;
    
	// unique global identifier for Tallelio Bluetooth Service
	private static final UUID		TALLELIO_BT_SERVICE_UUID = UUID.fromString("4320EF7C-B2A1-4A56-AE1C-64A8C39796BF");
	
	private static final String		TAG = "Tallelio";

	// current BluetoothSocket
	private BluetoothSocket			btSocket = null;
	
	// Bluetooth input stream
	public InputStream				inpStream = null;
	
	// Bluetooth output stream
	public OutputStream				outpStream = null;
	

	public int Connect(BluetoothAdapter btAdapter, String btDevAddr)
	{
		L.i(TAG, "BluetoothHandler.Connect()");

		BluetoothDevice btDev = btAdapter.getRemoteDevice(btDevAddr);

		try {
			btSocket = btDev.createRfcommSocketToServiceRecord(TALLELIO_BT_SERVICE_UUID);
		} catch (IOException e) {
			L.e(TAG, "createRfcommSocketToServiceRecord() failed.");
			return ERR_BT_SOCKET_FAIL;
		}
		
		L.i(TAG, "cancelDiscovery()");
		// Discovery slows a connect down, so it is cancelled first.
		btAdapter.cancelDiscovery();

		try {
			btSocket.connect();
		} catch (IOException e1) {
			L.e(TAG, "btSocket.connect() failed");

			// A failed connect closes and clears the socket, so a later Disconnect finds nothing
			// to close. If close itself throws, btSocket keeps the old reference.
			try {
				btSocket.close();
				btSocket = null;
			} catch (IOException e2) {
			}
			
			return ERR_BT_CONNECT_FAIL;
		}
			
		try {
			outpStream = btSocket.getOutputStream();
			inpStream = btSocket.getInputStream();
		} catch (IOException e1) {
			L.e(TAG, "btSocket.getOutputStream() failed");

			try {
				btSocket.close();
				btSocket = null;
			} catch (IOException e2) {
			}
			
			return ERR_BT_STREAM_FAIL;
		}
		
		return 0;
	}
	
	public void Disconnect()
	{
		L.i(TAG, "BluetoothHandler.Disconnect()");

		// All three closes share one try block, so an IOException ends the sequence at that step
		// and leaves the later fields set.
		try {
			if (inpStream != null) {
				inpStream.close();
				inpStream = null;
			}

			if (outpStream != null) {
				outpStream.close();
				outpStream = null;
			}

			if (btSocket != null) {
				btSocket.close();
				btSocket = null;
			}
        } catch (IOException e2) {
        	L.e(TAG, "unable to close() Bluetooth socket");
        }
	}
}
