package com.lorrorix.communications.inx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.zip.CRC32;

import org.junit.Test;

/**
 * Jobs 1 and 2: frames written by InxOutV11 and read back by InxInV11.
 */
public class InxCodecTest {

	/** What the handler read from each good frame. */
	private final List<List<Object>> got = new ArrayList<>();

	/**
	 * JUnit makes a new instance for each test, so the decoder, encoder and got start fresh each
	 * time.
	 */
	private final InxInV11 in = new InxInV11();

	private final InxOutV11 out = new InxOutV11();

	/** Starts the decoder with a handler that keeps what read() reads. */
	private void init(int rxbufSize, Function<InxInV11, List<Object>> read) {
		// rxbufSize limits the largest frame the decoder accepts; see the 32-byte test.
		in.init((byte) 0, rxbufSize, new InxInput2Event() {
			public void handleGoodData(InxInV11 inxIn) { got.add(read.apply(inxIn)); }
			public void onInxInputDefault(InxInV11 inxIn) { }
		});
	}

	/** Reads the header fields of a frame. */
	private static List<Object> header(InxInV11 p) {
		return Arrays.asList(p.protocol(), p.pktId(), p.pktLen(), p.ackToken());
	}

	/** A frame of pktId with one S16 value, as the encoder writes it. */
	private byte[] packet(int pktId, int value) {
		out.outHead((short) pktId, 0);
		out.outS16((short) value);
		// txbuf is reused by every packet, so only the first outEnd() bytes belong to this frame.
		return Arrays.copyOf(out.txbuf, out.outEnd());
	}

	/** Wraps a packet body in frame characters with its CRC-32 (LS byte first). */
	private static byte[] frame(int... body) {
		CRC32 crc = new CRC32();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0x7e);
		for (int v : body) {
			crc.update(v);
			b.write(v);
		}
		long fcs = crc.getValue();
		for (int i = 0; i < 4; i++)
			b.write((int) (fcs >> (8 * i)));
		b.write(0x7e);
		return b.toByteArray();
	}

	/** Runs the action and returns what it printed. */
	static String printed(Runnable action) {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			action.run();
		} finally {
			System.setOut(stdout);
		}
		return printed.toString();
	}

	/** Decodes each piece in turn and returns what was printed. */
	private String decode(byte[]... pieces) {
		return printed(() -> {
			for (byte[] piece : pieces)
				in.decode(piece, piece.length);
		});
	}

	@Test
	public void everyTypedValueComesBackThroughTheFrame() {
		init(2048, p -> Arrays.asList(p.protocol(), p.pktId(), p.pktLen(), p.inpS8(), p.inpU8(),
				p.inpS16(), p.inpU16i(), p.inpS24(), p.inpS32(), p.inpU32(), p.inpF32(), p.inpF64(),
				p.inpStr(10), p.inpStr(85)));
		// Multibyte characters, ended by the zero and by the count: the text has 85 bytes in 84 characters.
		String text = "\u00e9" + new String(new char[83]).replace('\0', 'x');

		// Both bytes of the id, 0x7e and 0x7d, need escaping in the frame.
		out.outHead((short) 0x7e7d, 0);
		out.outS8((byte) 0x7e);
		out.outU8((byte) 0xfe);
		out.outS16((short) -2);
		out.outU16((char) 0xfe0a);
		out.outS24(-100000);
		out.outS32(0x7d7e0a01);
		out.outU32(0xfffffffeL);
		out.outF32(1.5f);
		out.outF64(-Math.PI);
		out.outStr(new byte[] { 0x7d, 0x7e, 0x0a, (byte) 0xc3, (byte) 0xa9 });
		out.outStr(text);
		// pktLen 0x7d = 125 is flags, length and id (4 bytes) plus 121 value bytes, each string
		// counting its zero.
		int n = out.outEnd();
		// The length, 0x7d, is escaped in the frame.
		assertArrayEquals(new byte[] { 0x7e, 0x37, 0x00, 0x7d, 0x5d }, Arrays.copyOfRange(out.txbuf, 1, 6));

		decode(Arrays.copyOf(out.txbuf, n));
		// U8 and U16 come back as int, so 0xfe and 0xfe0a keep their positive values.
		assertEquals(Arrays.asList(Arrays.<Object>asList((byte) 0x37, (short) 0x7e7d, (short) 0x7d,
				(byte) 0x7e, 0xfe, (short) -2, 0xfe0a, -100000, 0x7d7e0a01, 0xfffffffeL, 1.5f, -Math.PI,
				"}~\n\u00e9", text)), got);
	}

	@Test
	public void ackRequestAndReplyCarryTheirToken() {
		init(2048, InxCodecTest::header);
		byte token = out.requestAck();
		byte[] request = packet(-1, 0);
		byte[] plain = packet(-2, 0);
		out.replyToAck((byte) 0x7e);
		byte[] reply = packet(3, 0);

		decode(request, plain, reply);
		// The token goes only into the next packet: its length is 7 with the token byte and 6
		// without.
		assertEquals(Arrays.asList(Arrays.<Object>asList((byte) 0x37, (short) -1, (short) 7, token),
				Arrays.<Object>asList((byte) 0x37, (short) -2, (short) 6, (byte) 0),
				Arrays.<Object>asList((byte) 0x37, (short) 3, (short) 7, (byte) 0x7e)), got);
		// The token counter never hands out 0.
		for (int i = 0; i < 256; i++)
			assertNotEquals(0, out.requestAck());
	}

	@Test
	public void idFieldIsReadWhenItsFlagIsSet() {
		init(2048, p -> Arrays.asList(p.pktId(), p.idField((byte) 0), p.idField((byte) 1), p.inpU8()));
		// Flag 0x20 adds two 4-byte id fields, read MS byte first: 1,2,3,4 gives 0x01020304.
		// Length 0x0d = 13 = 4 + 8 + 1.
		decode(frame(0x37, 0x20, 0x0d, 0x00, 0x05, 1, 2, 3, 4, 0xff, 0xff, 0xff, 0xfe, 9));
		assertEquals(Arrays.asList(Arrays.<Object>asList((short) 5, 0x01020304, -2, 9)), got);
	}

	@Test
	public void badFramesAreDroppedAndTheNextFrameStillDecodes() {
		init(2048, InxCodecTest::header);
		byte[] corrupted = packet(1, 0x1234);
		// Flipping one body bit leaves the framing intact, so only the CRC check can reject the
		// frame.
		corrupted[8] ^= 0x01;

		// Frames that are too short for their length, an escape followed by a frame char, and a
		// CRC error are each dropped, and the packet after each one still decodes.
		String printed = decode(corrupted, packet(2, 0),
				frame(0x37), frame(0x37, 0x00, 0x05), frame(0x37, 0x20, 0x0b, 0x00, 0x05), packet(3, 0),
				new byte[] { 0x7e, 0x37, 0x00, 0x7d, 0x7e }, packet(4, 0));
		assertEquals(Arrays.asList(Arrays.<Object>asList((byte) 0x37, (short) 2, (short) 6, (byte) 0),
				Arrays.<Object>asList((byte) 0x37, (short) 3, (short) 6, (byte) 0),
				Arrays.<Object>asList((byte) 0x37, (short) 4, (short) 6, (byte) 0)), got);
		assertTrue(printed, printed.contains("Unexpected frame char"));
		assertEquals(printed, 3, printed.split("Bad length", -1).length - 1);
		assertTrue(printed, printed.contains("Silently discard"));
	}

	@Test
	public void frameLargerThanTheReceiveBufferIsDropped() {
		// 32 bytes is less than this frame, which holds a 41-byte string.
		init(32, InxCodecTest::header);
		out.outHead((short) 1, 0);
		out.outStr("a string too long for the receive buffer");
		byte[] large = Arrays.copyOf(out.txbuf, out.outEnd());

		String printed = decode(large, packet(2, 0));
		assertEquals(Arrays.asList(Arrays.<Object>asList((byte) 0x37, (short) 2, (short) 6, (byte) 0)), got);
		assertTrue(printed, printed.contains("No room"));
	}

}
