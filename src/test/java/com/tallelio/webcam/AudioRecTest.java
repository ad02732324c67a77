/*
 * Feeds a synthetic tone into Robolectric's microphone shadow, runs AudioRec over a CommHandler
 * linked to the test Pc, and checks the packets it sends. The first audio packet is read as the
 * config and the fourth as an AAC frame. Both are read through Pc's little-endian view, where
 * offset 12 holds the length of what follows the 16-byte header.
 */
package com.tallelio.webcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallelio.comm.CommHandler;
import com.tallelio.webcam.lib.AudioRec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** AudioRec records, encodes AAC and sends the config packet, then audio packets. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecTest
{
	@Test
	public void sendsTheAudioConfigThenAacPackets() throws Exception
	{
		Class.forName(LiteActivity.class.getName());	// loads the native library, as the app does
		// The microphone: a 440 Hz tone, 1024 samples about every 23 ms.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int sample = 0;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Writes each 16-bit sample little-endian, low byte first. The i + 1 < offset +
				// size bound stops short of an odd trailing byte. Sample n is
				// 8000·sin(2π·440·n/44100), a 440 Hz tone at 44.1 kHz.
				for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
					short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 44100));
					data[i] = (byte) value;
					data[i + 1] = (byte) (value >> 8);
				}
				try { Thread.sleep(23); } catch (InterruptedException e) { }
				return size;
			}
		});
		CommHandler commHandler = new CommHandler(RuntimeEnvironment.getApplication(), new android.os.Handler());
		AudioRec audioRec = new AudioRec(commHandler, false, null);
		try (Pc pc = Pc.link(commHandler))
		{
			assertTrue(audioRec.Start());
			// Waits up to 100 × 50 ms = 5 s for at least four audio packets.
			for (int i = 0; i < 100 && pc.all(Pc.AUDIO).size() < 4; i++)
				Thread.sleep(50);
			ByteBuffer config = pc.all(Pc.AUDIO).get(0);
			// The length at 12 is the payload size at 24 plus 12, for the three ints at 16, 20 and
			// 24. Here that is 2 + 12 = 14, the payload being the two bytes at 28 and 29. The int
			// at 16 is 1 in the config and 0 in the AAC frame.
			assertEquals(14, config.getInt(12));
			assertEquals(1, config.getInt(16));
			assertEquals(2, config.getInt(24));
			assertArrayEquals(new byte[] { 0x12, 0x08 }, Arrays.copyOfRange(config.array(), 28, 30));
			ByteBuffer aac = pc.all(Pc.AUDIO).get(3);
			assertEquals(0, aac.getInt(16));
			assertTrue(aac.getInt(24) > 0);
			assertEquals(aac.getInt(24) + 12, aac.getInt(12));
		}
		finally
		{
			// Stop and disconnect run in finally, so a failed assertion still ends the recording
			// and the link.
			audioRec.Stop();
			commHandler.disconnect();
		}
	}
}
