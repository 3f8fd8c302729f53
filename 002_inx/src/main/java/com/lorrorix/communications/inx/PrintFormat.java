package com.lorrorix.communications.inx;

/**
 * <p>
 * This class defines differed functions to print
 * few types and formats like C standard function printf.
 * </p>
 *
 */
public class PrintFormat {

	/**
	* Print double values with the desired number of decimal digits (0 means none; the decimal
	* point is included).
	* \param num Value to print.
	* \param decimal Number of decimal digits wanted.
	*/
 	static public String formatDouble(double num, int decimal) {
    
		String s = ""+num;
		// For example, 1.0E10 becomes "10000000000.0" and 1.0E-5 becomes "0.000010".
		if (s.indexOf("E") > 0)	s = new java.math.BigDecimal(s).add(new java.math.BigDecimal("0.0")).toPlainString(); // Exponent spelled out, decimal point kept
		if (s.indexOf(".") < 0)	return s; // NaN or Infinity
		// Truncates without rounding, and the padding allows up to 12 decimals: (2.5, 3) gives
		// "2.500" and (2.99, 1) gives "2.9".
		s = s+"000000000000"; // Be careful... end of the string is important, it has to guarantee enough space
	
	    if (decimal == 0)	return s.substring(0, s.indexOf("."));
	    return s.substring(0, s.indexOf(".")+decimal+1);
	    
	}
	
	/**
	* Print a Hex value, with a desired number of "free" Hex characters;
	* this is similar to JAVA.integer.toString, but allows the user to have
	* leading zeros.
	* \param num Value to print.
	* \param free Number of free hex-characters wanted.
	*/
 	static public String formatHex(int num, int free) {

		// For example, (255, 4) gives "00FF". A negative num yields 8 digits, and free below 8
		// drops the high ones; free above the padded length throws.
		String s ="0000000000000000" + Integer.toHexString(num).toUpperCase();
		return s.substring(s.length() - free, s.length());

	}

   /**
	 * This simple procedure will present the received message in Hexadecimal instead of ASCII, making
	 * the message understandable by the user. This method is for debugging.
	 * \param Data Array of received data.
	 * \param ndata Size of received data.
	 */
   public static void printArrayToHex(byte[] Data, int ndata)
    {
       StringBuffer s1 = new StringBuffer("");
         // ndata must not exceed the array length; each byte prints as two uppercase hex digits,
         // -1 as 0xFF.
         for (int i=0; i < ndata; i++) {
			s1.append("  0x");
			s1.append(Integer.toHexString((Data[i]>>4)&0x0F).toUpperCase());
			s1.append(Integer.toHexString(Data[i]&0x0F).toUpperCase());             
         }
		System.out.println(s1);       
    }
  	
}
