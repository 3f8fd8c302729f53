package com.lorrorix.communications.inx;

/**
 * decode() calls only handleGoodData, and the receive buffer is reset after it returns.
 */
public abstract class InxInput2Event {

	/**
	 * Handle when a good packet is received - user's custom function
	 * \param inxIn - Receive buffer to be read from.
	 */
	abstract public void handleGoodData(InxInV11 inxIn);

	/**
	 * Handle system 'inbound network traffic - received packet processing'.
	 * \param inxIn - Receive buffer to be read from.
	 */
	abstract public void onInxInputDefault(InxInV11 inxIn);
	
}
