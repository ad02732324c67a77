package com.tallelio.webcam;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import com.tallelio.comm.CommHandler;
import com.tallelio.comm.L;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * H.264 encoder fed through its input surface. Each encoded buffer goes to the PC as a video
 * packet, behind the same 28-byte header that StreamHandler builds.
 */
public class Encoder
{
	private static final String TAG = "Tallelio";
	private static final String MIME_TYPE = "video/avc";
	private static final int IFRAME_INTERVAL = 1;		// seconds between key frames

	private final MediaCodec codec;
	private final Surface inputSurface;
	private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	private boolean paused = false;

	public Encoder(int width, int height, int bitRate, int frameRate)
	{
		MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
		try {
			codec = MediaCodec.createEncoderByType(MIME_TYPE);
		} catch (IOException e) {
			throw new RuntimeException("no " + MIME_TYPE + " encoder", e);
		}
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		inputSurface = codec.createInputSurface();
		codec.start();
	}

	public Surface getInputSurface()
	{
		return inputSurface;
	}

	/**
	 * Sends what the encoder has put out. With endOfStream, waits up to 10 ms for each further
	 * buffer, so the frames still in the encoder go out before it is paused.
	 */
	public void drainEncoder(boolean endOfStream)
	{
		if (paused && !endOfStream)
		{
			setSuspended(false);
			paused = false;
		}
		while (true)
		{
			int index = codec.dequeueOutputBuffer(info, endOfStream ? 10000 : 0);
			if (index == MediaCodec.INFO_TRY_AGAIN_LATER)
				break;
			if (index < 0)
				continue;	// output format or buffers changed

			if (info.size > 0)
			{
				ByteBuffer data = codec.getOutputBuffer(index);
				data.position(info.offset);
				send(data, info.size, (int) (info.presentationTimeUs / 1000));
			}
			codec.releaseOutputBuffer(index, false);
			if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
				break;
		}
	}

	/** Stops taking frames from the input surface, until the next drainEncoder(false). */
	public void pause()
	{
		setSuspended(true);
		paused = true;
	}

	public void release()
	{
		codec.stop();
		codec.release();
		inputSurface.release();
	}

	private void setSuspended(boolean suspended)
	{
		Bundle params = new Bundle();
		params.putInt(MediaCodec.PARAMETER_KEY_SUSPEND, suspended ? 1 : 0);
		codec.setParameters(params);
	}

	private static void SetIntToBuf(int num, byte[] buffer, int idx)
	{
		buffer[idx+0] = (byte) (num & 0xff);
		buffer[idx+1] = (byte) (num >> 8 & 0xff);
		buffer[idx+2] = (byte) (num >> 16 & 0xff);
		buffer[idx+3] = (byte) (num >> 24 & 0xff);
	}

	private void send(ByteBuffer data, int size, int timeStamp)
	{
		// The running screen's link: MainActivity (and LiteActivity) or MainActivityWithoutAdvt.
		CommHandler commHandler = MainActivity.commHandler != null ? MainActivity.commHandler : MainActivityWithoutAdvt.commHandler;
		if (commHandler == null)
			return;
		CommHandler.DataBuffer dataBuffer = commHandler.GetBuffer(size + 28);
		if (dataBuffer == null)
		{
			L.i(TAG, "No free dataBuffer, skipping... sz=" + (size + 28));
			return;
		}
		byte[] buffer = dataBuffer.data;
		dataBuffer.size = size + 28;
		SetIntToBuf(0xdeadc0de, buffer, 0);
		SetIntToBuf(0xdeadc0de, buffer, 4);
		SetIntToBuf(0x00020002, buffer, 8);
		SetIntToBuf(size + 12, buffer, 12);
		SetIntToBuf(MainActivity.mirror, buffer, 16);
		SetIntToBuf(timeStamp, buffer, 20);
		SetIntToBuf(size, buffer, 24);
		data.get(buffer, 28, size);
		commHandler.sendQ(dataBuffer);
	}
}
