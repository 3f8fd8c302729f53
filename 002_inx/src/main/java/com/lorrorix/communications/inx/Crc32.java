package com.lorrorix.communications.inx;

/**
 * <p>
 * This class holds the lookup table of the CRC-32 used by the INX protocol:
 * the reflected CRC-32 of PPP in HDLC-Like Framing (RFC1662) and of GZIP
 * (RFC1952), polynomial 0xEDB88320.
 * </p>
 *
 */
public class Crc32 {

	/**
	 * CRC-32 value of each byte value, filled once when the class loads.
	 */
	static int[] lkup = new int[256];

	static {
		// Each entry takes eight shifts, one per bit, low bit first. lkup[0] stays 0 and lkup[1]
		// is 0x77073096.
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++)
				c = ((c & 1) != 0) ? (0xedb88320 ^ (c >>> 1)) : (c >>> 1);
			lkup[n] = c;
		}
	}

}
