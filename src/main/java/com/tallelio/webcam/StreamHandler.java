/*
 * Reads encoder output from a local pipe, splits it into video frames, wraps each frame in a
 * 28-byte header and queues it on CommHandler. Start opens a LocalServerSocket named EpocCam and
 * starts EncodingThread. On API 19 and below the thread accepts a connection on that socket; above
 * 19 it reads MainActivity.mParcelFileDescriptors[0]. The thread skips input up to the first mdat
 * tag. It then splits frames by 4-byte length prefixes or by 00 00 01 start codes, pacing sends
 * with an adaptive interval. Stop clears the flag, closes the input to wake the read, and waits
 * briefly.
 */
package com.tallelio.webcam;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.tallelio.comm.CommHandler;
import com.tallelio.comm.L;
import com.tallelio.webcam.lib.NativeLib;

import java.io.IOException;
import java.io.InputStream;

public class StreamHandler
{
	private static final String TAG = "Tallelio";

	protected static byte sPipeApi = 0;
	public static final byte PIPE_API_LS  = 1;
	public static final byte PIPE_API_PFD = 2;
	static {
		// The mode is chosen once per process when the class loads; Stop and the thread both
		// branch on it.
		if (Build.VERSION.SDK_INT > 19) {
			sPipeApi = PIPE_API_PFD;
			} else {
			sPipeApi = PIPE_API_LS;
			}
	}

	private CommHandler commHandler = null;
	private EncodingThread encodingThread = null;
	private InputStream inputStream = null;
	private LocalSocket receiver = null;
	protected ParcelFileDescriptor mParcelRead;
	private LocalServerSocket lss = null;

	public StreamHandler (Handler callbacks, CommHandler ch)
	{
		commHandler = ch;
		// Created here so that Stop can close receiver even when the thread never replaces it, as
		// happens in descriptor mode.
		receiver = new LocalSocket();
	}
	
	public void setCommHandler(CommHandler ch) {
		commHandler = ch;
	}
	
	// videoType: 0: H.264 raw; 1: MP4 container
	public boolean Start (int videoType, int frameRate)
	{
		L.i(TAG, "StreamHandler.Start()");

		// Start a new LocalServerSocket
		try {
			// 3. Start a LocalServerSocket and link a LocalSocket to it
			lss = new LocalServerSocket("EpocCam");
		} catch (IOException e) {
			// If the socket cannot be created, no thread is started and the caller gets false.
			L.e(TAG, "lss exception");
			return false;
		}
		// frameRate must not be 0, because the thread's constructor divides 1000 by it.
		encodingThread = new EncodingThread(videoType, frameRate);
		encodingThread.start();

		return true;
	}
	
	public void Stop ()
	{
		L.i(TAG, "StreamHandler.Stop()");
		if (encodingThread != null)
			{
			// The thread checks this flag only between reads, so the streams are closed next to
			// wake a blocked read.
			encodingThread.running = false;
			}
		if (inputStream != null)
		{
			try
			{
				// 5. Close the LocalSocket and its streams when you're ready
				inputStream.close();
				receiver.close();
				if (sPipeApi != PIPE_API_LS) {
					mParcelRead.close();
				}
			} catch (IOException e) {
				L.e(TAG, "ERROR: StreamHandler::Stop() close exception");
			}
			inputStream = null;
		}
		
		if (lss != null)
		{
			try {
				lss.close();
				lss = null;
			} catch (IOException e) {
				L.e(TAG, "lss.close() exception");
			}
		}
		
		if (encodingThread != null) {
			try {
				encodingThread.join(500);
			} catch (InterruptedException e) {
				L.e(TAG, "encodingThread.join() exception");
			}
			encodingThread = null;
		}
	}
	
	private class EncodingThread extends Thread
	{
	    private boolean startCodeStream;
	    private int minDuration;
	    private long nominalDuration;

	    protected EncodingThread(int videoType, int frameRate)
	    {
		    // Type 0 is a raw start-code stream; any other value is read as length-prefixed.
		    if (videoType == 0)
				startCodeStream = true;
		    else
		    	startCodeStream = false;
		    // Integer division: 30 fps gives 33 ms and 25 fps gives 40 ms. This value is both the
		    // starting pacing interval and the nominal one.
		    minDuration = 1000/frameRate;
		    nominalDuration = minDuration;
	    }

		public boolean running= true;
		long[] durations = new long[35];
		int durationIdx = 0;
		
		/**
		 * Writes num little-endian; for example, 131074 (0x00020002) lands as bytes 02 00 02 00.
		 */
		private void SetIntToBuf (int num, byte[] buffer, int idx)
		{
			buffer[idx+0] = (byte) (num & 0x000000FF);
			buffer[idx+1] = (byte) ((num>>8) & 0x000000FF);
			buffer[idx+2] = (byte) ((num>>16) & 0x000000FF);
			buffer[idx+3] = (byte) ((num>>24) & 0x000000FF);
		}

		/**
		 * Returns the first index at or after startIdx where 00 00 01 begins, or -1 if there is
		 * none. The last index checked is size-3, so i+2 stays inside size.
		 */
		public int FindStartCode (byte[] buffer, int startIdx, int size)
	    {
	    	int scIdx = -1;
	    	for (int i=startIdx; i<size-2; i++) {
	    		if (buffer[i] == 0 && buffer[i+1] == 0 && buffer[i+2] == 1) {
	    			scIdx = i;
	    			break;
	    		}
	    	}

	    	return scIdx;
	    }

		
		/**
		 * Collects 35 samples, then on the next call takes the window maximum (counting that
		 * call's dur, which is not stored) and starts a new window. A maximum below twice nominal
		 * lowers minDuration by 1 toward nominal. A maximum above four times nominal adds
		 * (max-nominal)/30, capped at twice nominal. In between, nothing changes. Example with
		 * nominal 33: a maximum of 200 adds 5, giving 38.
		 */
		void AdjustMinDuration (long dur)
		{
			if (durationIdx == durations.length)
			{
				durationIdx = 0;
				long maxi = dur;
				for (int i=0; i<durations.length; i++)
				{
					if (durations[i] > maxi) 
						maxi = durations[i];
				}

				if (maxi < nominalDuration*2)
				{
					if (minDuration > nominalDuration)
						minDuration--;
				}
				else
				{
					if (maxi > nominalDuration*4)
					{
						minDuration += (maxi-nominalDuration)/30;
						if (minDuration > nominalDuration*2)
							minDuration = (int) (nominalDuration*2);
					}
				}
			}
			else
			{
				durations[durationIdx] = dur;
				durationIdx++;
			}
		}
		
		public void run()
		{
			L.i(TAG, "---- EncodingThread start ----");
			L.i(TAG, getName());
			try
			{
				// readIdx counts the bytes carried at the front from the last pass, and the next
				// read appends after them.
				byte[]  readBuffer = new byte[4*100000];
		    	int readIdx = 0;	    	
		    	boolean findMdat = true;
		    	// The search for the next start code begins at 3, past the start code that the
		    	// current frame begins with.
		    	int startIdx = 3;
		    	long timeStamp = 0;
		    	NativeLib nl = new NativeLib();
				
				try
				{
					//4. A single read on the LocalSocket's InputStream
					if (sPipeApi == PIPE_API_LS) {
						receiver  = lss.accept();
						receiver.setReceiveBufferSize(500000);
						receiver.setSendBufferSize(1000);
						inputStream = receiver.getInputStream();
					} else {
						mParcelRead  = new ParcelFileDescriptor(MainActivity.mParcelFileDescriptors[0]);
						inputStream = new ParcelFileDescriptor.AutoCloseInputStream(mParcelRead);
					}
				} catch (IOException e) {
					// nothing
					return;
				}
				while (running) {
					// lastTime is reset on each read, so the first frame from each read measures 0
					// elapsed and sleeps a full minDuration.
					long lastTime = 0;
					int bytes;
					
					try {
						bytes =  inputStream.read(readBuffer, readIdx, readBuffer.length-readIdx);
					}
					catch (IOException e){
						L.i(TAG, "EncodingThread inputStream.read interrution"); 
						break;
					}

					if (bytes < 0)
					{
						L.i(TAG, "The end of the stream has been reached");
						break;
					}
					
					if (bytes == 0)
					{
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							L.i(TAG, "EncodingThread sleep interrution");
						}
					}
					
					// From here on, bytes is the total valid length at the front of readBuffer:
					// carried bytes plus new ones.
					bytes += readIdx;
					if (findMdat)
					{
				    	if (bytes < 100) {
				    		readIdx = bytes;
				    		continue;
				    	}

				    	// Look for the "mdat" box tag and drop everything up to its end
				    	for (int i=3; i<bytes; ++i)
						{
						    if ((readBuffer[i-3] == (byte)0x6d) && (readBuffer[i-2] == (byte)0x64) && (readBuffer[i-1] == (byte)0x61)  && (readBuffer[i] == (byte)0x74))
				    		{
				    			System.arraycopy(readBuffer, i+1, readBuffer, 0, bytes-i-1);
				    			bytes = bytes-i-1;
				    			findMdat = false;
				    			break;
				    		}
				    	}
				    	
				    	if (findMdat)
				    	{
				    		// When no tag is found, the last 3 bytes are kept, because a tag split
				    		// across reads starts at most 3 bytes back; the loop from i=3 then
				    		// covers it.
				    		System.arraycopy(readBuffer, bytes-3, readBuffer, 0, 3);
				    		readIdx = 3;
				    		continue;
				    	}
					}

			    	while (running)
			    	{
				    	if (bytes < 4) {
				    		readIdx = bytes;
				    		break;
				    	}
				    	int payloadSize;
				    	if (startCodeStream == false) {
				    		// Reads a big-endian frame length; adding 4 makes payloadSize include
				    		// the prefix.
				    		payloadSize = ((readBuffer[0] & 0xFF)<<24) | ((readBuffer[1] & 0xFF)<<16)
									    | ((readBuffer[2] & 0xFF)<<8) | (readBuffer[3] & 0xFF);
					        payloadSize += 4;
					    	if (payloadSize > 250000)
					    	{
					    		L.i(TAG, "payloadSize too big");
					    		int i;
					    		// Resync by dropping the bytes before the first pair of zero
					    		// bytes. A length whose top two bytes are zero is at most 65535,
					    		// so the retry cannot land here again.
					    		for (i=0; i<bytes-1; i++) {
					    			if (readBuffer[i] == 0 && readBuffer[i+1] == 0) {
					    				bytes -= i;
					    				System.arraycopy(readBuffer, i, readBuffer, 0, bytes);
					    	    		L.i(TAG, i+"bytes removed");
					    				break;
					    			}
					    		}
					    		if (i == bytes-1) {
					    			// No two zero bytes: only the last byte is kept, and more is read.
					    			readBuffer[0] = readBuffer[i];
					    			readIdx = 1;
					    			break;
					    		}
					    		continue;
					    	}
				    	} else {
				    		// A frame must begin at index 0, so any bytes before the first start
				    		// code are dropped and the loop retries.
				    		int scIdx = FindStartCode(readBuffer, 0, bytes);
				    		if (scIdx > 0) {
					    		L.i(TAG, "remove extra stuff");
				    			bytes -= scIdx;
				    			System.arraycopy(readBuffer, scIdx, readBuffer, 0, bytes);
				    			continue;
				    		}
				    		if (scIdx < 0) {
					    		L.i(TAG, "no start code at all");
				    			// With no start code anywhere, only the last 2 bytes are kept,
				    			// since they could begin one.
				    			readBuffer[0] = readBuffer[bytes-2];
				    			readBuffer[1] = readBuffer[bytes-1];
				    			readIdx = 2;
				    			break;
				    		}
				    		scIdx = nl.FindSC(readBuffer, startIdx, bytes);
				    		if (scIdx < 0) {
					    		// A full buffer with no second start code cannot grow, so all of
					    		// it is discarded. Otherwise the bytes are kept and the next
					    		// search begins at bytes-2.
					    		if (bytes == readBuffer.length) {
					    			L.e(TAG, "ERROR: buffer is full");
					    			readIdx = 0;
					    			startIdx = 3;
					    			break;
					    		}
					    		readIdx = bytes;
					    		startIdx = bytes-2;
					    		break;
				    		}
				       		startIdx = 3;
				    		payloadSize = scIdx;
				    	}
				    	
				    	if (bytes < payloadSize) {
				    		readIdx = bytes;	//not enough data to form a NAL
				    		break;
				    	}

				    	// The 28 header bytes are the seven 4-byte fields written below.
				    	CommHandler.DataBuffer dataBuffer = commHandler.GetBuffer(payloadSize + 28);
						if (dataBuffer == null)
						{
				    		// With no free buffer, the frame is still consumed and dropped, so
				    		// parsing keeps moving.
				    		L.i(TAG, "No free dataBuffer, skipping... sz="+(payloadSize + 28));
			    			System.arraycopy(readBuffer, payloadSize, readBuffer, 0, bytes-payloadSize);
			    			bytes -= payloadSize;
			    			continue;
						}
						dataBuffer.size = payloadSize + 28;
					
						// EPOC2
						byte[] buffer = dataBuffer.data; 
						SetIntToBuf(-559038242, buffer, 0); //0xDEADC0DE
						SetIntToBuf(-559038242, buffer, 4); //0xDEADC0DE
						SetIntToBuf(131074, buffer, 8); //payload type=2; header length=2
						SetIntToBuf(payloadSize+12, buffer, 12);
						SetIntToBuf(MainActivity.mirror, buffer, 16);
						SetIntToBuf((int)timeStamp, buffer, 20);
						// Timestamps advance by the current minDuration for each frame, not by
						// measured time.
						timeStamp += minDuration;
						SetIntToBuf(payloadSize, buffer, 24);

						if (startCodeStream == true) {
					    	System.arraycopy (readBuffer, 0, buffer, 28, payloadSize);
						} else {
							// The 4-byte prefix is replaced by the 3-byte start code 00 00 01, so
							// the output is one byte shorter. Example: a length of 1000 gives
							// payloadSize 1004, a 1003-byte NAL and a size of 1031.
							dataBuffer.size--;
							SetIntToBuf((payloadSize+12-1), buffer, 12);
							SetIntToBuf((payloadSize-1), buffer, 24); //remove the first byte (length)
							buffer[28] = 0;
							buffer[29] = 0;
							buffer[30] = 1;
					    	System.arraycopy (readBuffer, 4, buffer, 31, payloadSize-4);
						}
						
						System.arraycopy(readBuffer, payloadSize, readBuffer, 0, bytes-payloadSize);
			    		bytes -= payloadSize;
			    		
			    		long time = SystemClock.uptimeMillis();
			            if (lastTime == 0)
			            	lastTime = time;
			            
			            AdjustMinDuration (time - lastTime);
						// Sleeps out the rest of minDuration since the previous frame; for
						// example, minDuration 33 with 10 ms elapsed sleeps 23 ms.
						long sleepTime = minDuration - (time - lastTime);
						if (sleepTime > 0)
						{
			            	try
							{
				            	Thread.sleep(sleepTime);
				        	}
				        	catch (InterruptedException e)
				        	{
								break;
							}
			            }
			            
			            lastTime = time;
						
			    		commHandler.sendQ(dataBuffer);
			    	}
				}
			}
			catch (Exception e)
			{
				// nothing
			}
			// Any exception inside run also ends up here, after the catch above logs nothing.
			L.i(TAG, "---- EncodingThread end ----");
		}
	}
}
