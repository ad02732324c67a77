/*
 * Captures mono 16-bit 44.1 kHz microphone audio, encodes it with the native library and queues it
 * as packets on a CommHandler. Start opens the AudioRecord and launches a worker thread. The
 * worker sends one configuration packet, then loops: it reads 2048-byte blocks, can replace each
 * block with mixBuffer data, encodes it and sends the result. Stop clears the worker's running
 * flag, then stops and releases the recorder.
 */
package com.tallelio.webcam.lib;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.tallelio.comm.CommHandler;
import com.tallelio.comm.L;

public class AudioRec
{
	private final static String TAG = "Tallelio";
	private final static int sampleRateInHz = 44100;
	private final static int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	private final static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	
	
	private boolean disableAudio = false;
	
	private CommHandler commHandler = null;
	AudioRecord audioRecord = null;
	/**
	 * Optional sample data that replaces each recorded block; null sends live microphone audio.
	 */
	byte[] mixBuffer;
	private AudioRecThread audioRecThread = null;
	
	public AudioRec(CommHandler commHandler, boolean disableAudio, byte[] mixBuffer)
	{
		this.commHandler = commHandler;
		this.disableAudio = disableAudio;
		this.mixBuffer = mixBuffer;
	}
	
	
	public boolean Start()
	{
		boolean result = true;

		L.i(TAG,"AudioRec.Start()");
		
		// A negative value is an error code, and it is the only case where Start returns false; an
		// exception from startRecording is just logged.
		int bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
		if (bufferSizeInBytes < 0)
			result = false;
		else
		{
			// Floor for the recorder's internal buffer, far above the 2048 bytes the worker reads
			// at a time.
			if (bufferSizeInBytes < 58960)
				bufferSizeInBytes = 58960;			
			
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
			try
			{
				audioRecord.startRecording();
				// The worker is created only after startRecording returns, so Stop, which tests
				// audioRecThread, acts only on a recorder that started.
				audioRecThread = new AudioRecThread();
				audioRecThread.start();
			}
			catch (Exception e)
			{
				L.e(TAG,"startRecording() exception\n" + e);
			}
		}
		
		return result;
	}
	
	public void Stop()
	{
		L.i(TAG,"AudioRec.Stop()");
		
		if (audioRecThread != null)
		{
			audioRecThread.running = false;
			audioRecord.stop();
			audioRecord.release();
		}
	}
	
	
	private class AudioRecThread extends Thread
	{
		public boolean running = true;
		
		/**
		 * Writes inputv little-endian: 0x01020304 becomes 04 03 02 01 at offset to offset+3.
		 */
		private void SetIntToBuf(int inputv, byte[] buffer, int offset)
		{
		    buffer[offset] = (byte) (inputv & 0x000000ff);
		    buffer[offset + 1] = (byte) ((inputv >> 8) & 0x000000ff);
		    buffer[offset + 2] = (byte) ((inputv >> 16) & 0x000000ff);
		    buffer[offset + 3] = (byte) ((inputv >> 24) & 0x000000ff);
		}
		
		@Override
		public void run()
		{
			L.i(TAG,"---- AudioRecThread start ----");
			L.i(TAG,this.getName());

			int bufferSizeInBytes = 2048;		// 1024 16-bit values
			
			byte[] audioData = new byte[bufferSizeInBytes];
			byte[] encodeInput = new byte[bufferSizeInBytes];
			byte[] encodeOutput = new byte[10000];
			byte[] aacData = new byte[50000];
			
			NativeLib native_lib = new NativeLib();
			if (native_lib.AudioOpen() != 0)
				L.e(TAG,"AudioOpen() FAILED");
			else
			{
				// Only the first two bytes of this output are sent, and the returned length is
				// ignored.
				native_lib.AudioConfigData(aacData, aacData.length);
				
				// Send audio config packet to server
				int packetSize = 28 + 2;
				// The header is seven ints (28 bytes): preamble twice, type, length, then three
				// ints. Length counts those last 12 bytes plus payload, so 12 + 2 = 14, and the
				// last int is the payload size. The first of the three ints is 1 here and 0 in
				// audio packets.
				CommHandler.DataBuffer dataBuffer = commHandler.GetBuffer(packetSize);
				// Without this packet the worker closes the encoder and ends before recording
				// anything.
				if (dataBuffer == null)
				{
					L.i(TAG,"No free dataBuffer, skipping... sz=" + packetSize);
					native_lib.AudioClose();
					return;
				}

				dataBuffer.size = packetSize;
				byte[] buffer = dataBuffer.data;
				int idx = 0;
				int preamble = 0xdeadc0de;
				int messageType = 131076;
				int messageLength = 14;
				SetIntToBuf(preamble, buffer, idx); idx+=4;
				SetIntToBuf(preamble, buffer, idx); idx+=4;
				SetIntToBuf(messageType, buffer, idx); idx+=4;
				SetIntToBuf(messageLength, buffer, idx); idx+=4;
				SetIntToBuf(1, buffer, idx); idx+=4;
				SetIntToBuf(0, buffer, idx); idx+=4;
				SetIntToBuf(2, buffer, idx); idx+=4;

				System.arraycopy(aacData, 0, buffer, idx, 2);
				
				commHandler.sendQ(dataBuffer);
				
				int mixOffset = 0;
				while (running)
				{
					// A negative count is an AudioRecord error code; either it or a short read
					// ends the loop and closes the encoder.
					int bytes = audioRecord.read(audioData, 0, bufferSizeInBytes);
					if (bytes < 0)
					{
						L.e(TAG,"audioRecord.read() ERROR: " + bytes);
						break;
					}
					if (bytes != bufferSizeInBytes)
					{
						L.e(TAG,"bytes != bufferSizeInBytes");
						break;
					}
	
					// Blocks are still read, so the loop keeps its pace and its running check
					// while nothing is sent.
					if (disableAudio)
						continue;
					
					// Replace recorded audio with the supplied sample data, looping over it
					if (mixBuffer != null)
					{
						// mixBuffer must hold at least 2048 bytes. The offset wraps early: with 10000
						// bytes it reads from 0, 2048, 4096 and 6144, then returns to 0, and the
						// last 1808 bytes are never used.
						System.arraycopy(mixBuffer, mixOffset, audioData, 0, bytes);
						mixOffset += bytes;
						if (mixOffset + bytes >= mixBuffer.length)
							mixOffset = 0;
					}

					int offset = 0;
					int outputAacBytes = 0;
					// bytes is always 2048 here, so this runs once per block. If encoding fails,
					// outputAacBytes stays 0 and a 28-byte header-only packet is still prepared.
					while (offset < bytes)		// Loop for each AAC frame
					{
						System.arraycopy(audioData, offset, encodeInput, 0, bufferSizeInBytes);
						int outputBytes = native_lib.AudioEncode(encodeInput, bufferSizeInBytes, encodeOutput, encodeOutput.length);
						if (outputBytes <= 0)
						{
							L.e(TAG,"AudioEncode() FAILED");
							break;
						}

						System.arraycopy(encodeOutput, 0, aacData, outputAacBytes, outputBytes);
						outputAacBytes += outputBytes;
						offset += bufferSizeInBytes;
					}
	
					// Send encoded AAC data to server
					packetSize = 28 + outputAacBytes;
					// Same header with length 12 + outputAacBytes: for example, 371 encoded bytes
					// give length 383 and a 399-byte packet. A missing buffer drops only this
					// block.
					dataBuffer = commHandler.GetBuffer(packetSize);
					if (dataBuffer == null)
						L.i(TAG,"No free dataBuffer, skipping... sz=" + packetSize);
					else
					{
						dataBuffer.size = packetSize;
						buffer = dataBuffer.data;
						idx = 0;
						messageLength = 12 + outputAacBytes;
						SetIntToBuf(preamble, buffer, idx); idx+=4;
						SetIntToBuf(preamble, buffer, idx); idx+=4;
						SetIntToBuf(messageType, buffer, idx); idx+=4;
						SetIntToBuf(messageLength, buffer, idx); idx+=4;
						SetIntToBuf(0, buffer, idx); idx+=4;
						SetIntToBuf(0, buffer, idx); idx+=4;
						SetIntToBuf(outputAacBytes, buffer, idx); idx+=4;

						System.arraycopy(aacData, 0, buffer, idx, outputAacBytes);
						
						commHandler.sendQ(dataBuffer);
					}
				}
			
				native_lib.AudioClose();
				L.i(TAG,"---- AudioRecThread end ----");
			}
		}
	}
}
