/*
 * These tests check that formatDouble cuts digits rather than rounding and that formatHex pads
 * with zeros. printArrayToHex prints only the first count bytes, memset fills only the first len
 * items, and Time_t keeps the sign of a negative int.
 */
package com.lorrorix.communications.inx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Jobs 6, 7 and 8: PrintFormat, CRoutines and Time_t.
 */
public class PrintFormatTest {

	@Test
	public void formatsCutAndPad() {
		assertEquals("3.14", PrintFormat.formatDouble(3.14159, 2));
		// -7.9 gives -7, not -8: the fraction is dropped toward zero.
		assertEquals("-7", PrintFormat.formatDouble(-7.9, 0));
		assertEquals("12345678.9", PrintFormat.formatDouble(12345678.9, 1));
		assertEquals("NaN", PrintFormat.formatDouble(Double.NaN, 2));
		assertEquals("001A", PrintFormat.formatHex(0x1a, 4));

		// Only two of the three bytes are printed, each as two upper-case hex digits after "  0x".
		assertEquals("  0x0A  0xFE" + System.lineSeparator(),
				InxCodecTest.printed(() -> PrintFormat.printArrayToHex(new byte[] { 0x0a, (byte) 0xfe, 0x7e }, 2)));
	}

	@Test
	public void memsetFillsOnlyTheFirstLenItems() {
		byte[] bytes = { 1, 2, 3 };
		CRoutines.memset(bytes, (byte) 9, 2);
		// A negative length leaves the array unchanged.
		CRoutines.memset(bytes, (byte) 0, -1);
		assertArrayEquals(new byte[] { 9, 9, 3 }, bytes);

		StringBuffer text = new StringBuffer("abc");
		CRoutines.memset(text, '-', 2);
		assertEquals("--c", text.toString());
	}

	@Test
	public void timeTKeepsTheSignOfItsValue() {
		Time_t t = new Time_t();
		// Read back as -1L, not 4294967295: the int is sign-extended.
		t.fromInt(-1);
		assertEquals(-1L, t.toLong());
	}

}
