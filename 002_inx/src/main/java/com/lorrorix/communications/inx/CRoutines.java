package com.lorrorix.communications.inx;

/**
 * <p>
 * This class defines functions similar 
 * to C standard functions.
 * </p>
 *
 */
public class CRoutines {
	
	/**
	 * A negative len does nothing; a len beyond the array length throws.
	 */
	public static void memset(byte[] a, byte val, int len) {
		if (len < 0) return;
		for (int i = 0; i < len; i++)
			a[i] = val;
	}
	
	public static void memset(StringBuffer a, char val, int len) {
		if (len < 0) return;
		for (int i = 0; i < len; i++)
			a.setCharAt(i,val);
	}
	
}
