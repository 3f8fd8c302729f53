package com.lorrorix.communications.inx;

/**
 * <p>
 * This class defines a 'OpeningSocketException' Exception:
 * an exception for cases when opening a socket gone just wrong...
 * </p>
 *
 */
public class OpeningSocketException extends Exception {
	
	/**
	 * ID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Empty constructor.
	 */
	public OpeningSocketException() { }

	/**
	 * Constructor with debug message.
	 * \param s Message to debug
	 */
	public OpeningSocketException(String s)	{ super(s); }

}
