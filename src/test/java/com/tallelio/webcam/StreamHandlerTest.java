/*
 * Feeds StreamHandler a byte stream through a pipe kept in the static
 * MainActivity.mParcelFileDescriptors, and checks the video packets the linked Pc receives. Each
 * input starts with head(), then either length-prefixed units, when Start's first argument is 1,
 * or units split by start codes, when it is 0. receives waits for the expected count and checks
 * that each packet carries 00 00 01 plus the unit, with the int at 20 stepping by 33 per packet.
 * The last test calls the private EncodingThread's AdjustMinDuration directly by reflection.
 */
package com.tallelio.webcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.ParcelFileDescriptor;

import com.tallelio.comm.CommHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/** StreamHandler cuts a recorder's output into NAL units and sends each as a video packet. */
@RunWith(RobolectricTestRunner.class)
public class StreamHandlerTest
{
	private final CommHandler commHandler = new CommHandler(RuntimeEnvironment.getApplication(), new android.os.Handler());
	private StreamHandler streamHandler;
	private OutputStream recorder;
	private Pc pc;

	/** Robolectric's pipe is a file: what is written before the first read is all there is. */
	@Before
	public void setUp() throws Exception
	{
		Class.forName(LiteActivity.class.getName());	// loads the native library, as the app does
		pc = Pc.link(commHandler);
		// The pipe reaches StreamHandler through this static field, which is set here before any
		// test calls Start.
		MainActivity.mParcelFileDescriptors = ParcelFileDescriptor.createPipe();
		recorder = new ParcelFileDescriptor.AutoCloseOutputStream(MainActivity.mParcelFileDescriptors[1]);
		streamHandler = new StreamHandler(null, commHandler);
	}

	@After
	public void tearDown() throws Exception
	{
		recorder.close();
		streamHandler.Stop();
		commHandler.disconnect();
		pc.close();
	}

	/** What a recorder writes before its NAL units: a header, then the mdat box tag. */
	private static byte[] head()
	{
		// 104 bytes: 'x' filler at 0 to 99, then mdat at 100 to 103, so unit data begins at offset
		// 104.
		byte[] head = new byte[104];
		Arrays.fill(head, (byte) 'x');
		System.arraycopy("mdat".getBytes(), 0, head, 100, 4);
		return head;
	}

	private static byte[] unit(int nalType, int size)
	{
		byte[] unit = new byte[size];
		Arrays.fill(unit, (byte) 7);
		unit[0] = (byte) nalType;
		return unit;
	}

	private static byte[] join(byte[]... parts) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part);
		return out.toByteArray();
	}

	private static byte[] lengthPrefixed(byte[] unit)
	{
		// ByteBuffer's default big-endian order makes a four-byte big-endian length; 500 becomes
		// 00 00 01 F4.
		return ByteBuffer.allocate(4 + unit.length).putInt(unit.length).put(unit).array();
	}

	private static final byte[] START_CODE = { 0, 0, 1 };

	private void receives(byte[]... units) throws Exception
	{
		// Waits up to 5 s for the count, then asserts the exact count, so extra packets fail too.
		for (int i = 0; i < 100 && pc.all(Pc.VIDEO).size() < units.length; i++)
			Thread.sleep(50);
		assertEquals(units.length, pc.all(Pc.VIDEO).size());
		for (int i = 0; i < units.length; i++)
		{
			ByteBuffer video = pc.all(Pc.VIDEO).get(i);
			byte[] payload = join(START_CODE, units[i]);
			// The payload is 3 bytes plus the unit, 503 for a 500-byte unit, so the length at 12
			// is 515 and the whole packet is 531 bytes.
			assertEquals(payload.length + 12, video.getInt(12));
			assertEquals(MainActivity.mirror, video.getInt(16));
			// Timestamps go 0, 33, 66 for the first, second and third packets.
			assertEquals(33 * i, video.getInt(20));
			assertEquals(payload.length, video.getInt(24));
			assertArrayEquals(payload, Arrays.copyOfRange(video.array(), 28, video.capacity()));
		}
	}

	@Test
	public void sendsEachLengthPrefixedUnitBehindAStartCode() throws Exception
	{
		recorder.write(join(head(), lengthPrefixed(unit(0x65, 500)), lengthPrefixed(unit(0x41, 300))));
		assertTrue(streamHandler.Start(1, 30));
		receives(unit(0x65, 500), unit(0x41, 300));
	}

	@Test
	public void aLengthOver250000ResynchronisesAtTwoZeroBytes() throws Exception
	{
		// 0x7f010203 read as a length is far over 250000. The first two zero bytes after it are
		// the top of the 500-byte unit's prefix 00 00 01 F4, which is where reading is expected to
		// pick up.
		recorder.write(join(head(), new byte[] { 0x7f, 1, 2, 3, 4 }, lengthPrefixed(unit(0x65, 500))));
		assertTrue(streamHandler.Start(1, 30));
		receives(unit(0x65, 500));
	}

	@Test
	public void aLengthOver250000WithNoTwoZeroBytesReadsOn() throws Exception
	{
		// The first read fills the 400000-byte buffer with bytes 9: a length of 0x09090909.
		byte[] noZeros = new byte[400000 - head().length];
		// 400000 minus the 104-byte head leaves 399896 bytes of 9, so the first buffer holds no
		// pair of zero bytes; the real unit's prefix only comes in a later read.
		Arrays.fill(noZeros, (byte) 9);
		recorder.write(join(head(), noZeros, lengthPrefixed(unit(0x65, 500))));
		assertTrue(streamHandler.Start(1, 30));
		receives(unit(0x65, 500));
	}

	@Test
	public void startCodeUnitsDropWhatComesBeforeTheFirstStartCode() throws Exception
	{
		// The three bytes of 9 before the first start code are dropped, and the trailing start
		// code marks the end of the 300-byte unit.
		recorder.write(join(head(), new byte[] { 9, 9, 9 }, START_CODE, unit(0x65, 500), START_CODE, unit(0x41, 300), START_CODE));
		assertTrue(streamHandler.Start(0, 30));
		receives(unit(0x65, 500), unit(0x41, 300));
	}

	@Test
	public void withoutAStartCodeTheLastTwoBytesAreKept() throws Exception
	{
		// The first read fills the 400000-byte buffer, with no start code but the 00 00 at its end.
		byte[] noStartCode = new byte[400000 - head().length];
		// Only the last two bytes stay zero. Together with the 1 written next, they form 00 00 01
		// across the read boundary, which is found only if those two bytes are carried into the
		// next read.
		Arrays.fill(noStartCode, 0, noStartCode.length - 2, (byte) 9);
		recorder.write(join(head(), noStartCode, new byte[] { 1 }, unit(0x65, 500), START_CODE));
		assertTrue(streamHandler.Start(0, 30));
		receives(unit(0x65, 500));
	}

	@Test
	public void minDurationFollowsTheSlowestOf35Units() throws Exception
	{
		// EncodingThread is an inner class, so the StreamHandler instance is its first constructor
		// argument; the ints 1 and 30 match the Start arguments used above.
		Object thread = ReflectionHelpers.callConstructor(Class.forName(StreamHandler.class.getName() + "$EncodingThread"),
				ClassParameter.from(StreamHandler.class, streamHandler), ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 30));
		int[] expected = { 43, 42, 66, 66 };	// up (333 - 33) / 30, down 1, up but at most twice 33, kept between 2x and 4x
		// Each duration is applied 36 times before minDuration is read. The expected 43 is 33 +
		// (333 − 33) / 30 = 33 + 10, 42 is one less, 66 is twice 33, and for 100 it stays at 66.
		long[] durations = { 333, 10, 10000, 100 };
		for (int step = 0; step < expected.length; step++)
		{
			for (int i = 0; i <= 35; i++)
				ReflectionHelpers.callInstanceMethod(thread, "AdjustMinDuration", ClassParameter.from(long.class, durations[step]));
			assertEquals(expected[step], (int) ReflectionHelpers.getField(thread, "minDuration"));
		}
	}
}
