package com.lorrorix.communications.inx;

/**
    Interface to the Automata Inx protocol
    The format for INX messages is:
    <Start Inx> <Start IP> <packet size> <packet> <crc32> <End IP>

    <Start Inx> could be any value.  We reccommend using those
    ASCII values that will make it easier the decoding of the
    packet from a stream of ASCII data.  To indicate the begining 
    of an INX packet, we use <LF> (ASCII 0xa).
    
    <Start IP> indicates the beginning of the IP packet.  This 
    value is 126 ('~' or 'tilde').

    <packet size> is 16 bits: (high order byte, low order byte)
    IP specifies big endian byte ordering, where most significant
    byte is sent first.  This variables is actually made of two
    different fields:
    bits 0 to 11 contain the length of the pkt agterwards, and
    bits 12 to 15 indicate if <pktId> and/or <idField> are present
    in the packet. It also indicates if an ACK is being requested
    or replied.
    <packet>
    The first byte is a protocol number (this code is in charge 
    of this protocol 1..127)
    The 2nd and 3rd bytes define a packet ID (<pktIU>), that can range from
    1 to 2^15 (negative is command, positive response!)
    The 4th to 7th bytes define an identifier field (<idField>)
    The following (<pktLen>-7) bytes define data fields.
    
    <crc32> 
    The CRC-32 is composed by bytes 0 to <packet size>+1
    Bitorder is bit 0 to 31, so the first CRC byte
    will be (LS byte):
    CRC[0] = ~(( (1 << 4) | (1 << 5)
               | (1 << 7) | (1 << 8) | (1 << 10) | (1 << 11) | (1 << 12)
               | (1 << 16) | (1 << 22) | (1 << 23) | (1 << 26))) ...

    Reference: PPP in HDLC-Like Framing - RFC1662,RFC1332
    		   CRC RFC1952 - STD010 - CRC32 required by GZIP
*/

public class InxOutV11  {

    // Protocol-specific fields used for message handling.

	/**
	 * Value associated to Protocol Frame character.
	 */
	final static byte PPP_FRAME 	= 0x7e;

	/**
	 * Value associated to Protocol Escape character.
	 */
	final static byte PPP_ESC 		= 0x7d;

	/**
	 * Value associated to Protocol Line Feed character.
	 */
	final static byte PPP_LF 		= 0x0a;

	/**
	 * Value associated to Protocol Escape bit mask.
	 */
	final static byte PPP_ESC_BIT 	= 0x20;

	/**
	 * Value associated to INX character.
	 */
	final static byte INX_PROTOCOL	= 0X37;
	
	/**
	 * \brief Intial CRC (FCS) value.
	 *
	 * FCS value associated to a frame with no data; this is also the initial FCS value to
	 * start the calculation.
	 */
	final static int INIT_FCS 		= 0xffffffff;

	/**
	 * Good final FCS (CRC) value.
	 */
	final static int GOOD_FCS 		= 0xdebb20e3;

	/**
	 * Acknowledgment request allowed.
	 */
	final static byte PPP_ACK_REQ 	= 0x04;

	/**
	 * Acknowledgment reply allowed.
	 */
	final static byte PPP_ACK_REPLY = 0x08;


    /**
	 * Transmit buffer.
	 */
	public byte txbuf[] = new byte[4 * 1024];
	
	/**
	 * Tail of packet data in txbuf.
	 */
	int tail_; 
	
	/**
	 * Counter to generate the next ackToken.
	 */
	byte ackCounter_;

	/**
	 * Counter to the length of the outgoing packet.
	 */
	int len_;

	/**
	 * Control bits for packet data field.
	 */
	byte flags_;

	/**
	 * Must generate an ACK in the next outgoing packet.
	 */
	boolean isAckReq_;

	/**
	 * Do not put this default, only added if ACK/NAK are needed.
	 */
	int idField_[] = new int[2];

	/**
	 * Acknowledgment identifier for received packet.
	 */
	public byte ackToken_;

	/* ---------- variable access ---------- */

	/**
	 * Notify remote end of this packet and request an answer.
	 * \return The value of the acknowledgment token.
	 */
	public byte requestAck() {
    
		// Zero is skipped because a token of 0 means "no token" on both sides; the byte counter
		// wraps from -1 to 1.
		if (++ackCounter_ == 0) ackCounter_++;
		isAckReq_ = true;
		return ackCounter_;
    
	}

	/**
	 * Notify remote end that a packet was received.
	 * \param token - The value of the acknowledgment token.
	 */
	public void replyToAck(byte token) {
    
		// A pending reply takes precedence over a request in outHead, since a packet carries only
		// one token byte.
		ackToken_ = token;
	  
	}

    /**
	 * Sets the value of idField of outgoing packet.
	 * \param idField The value of idField of the next packet (array of 2 ints). 
	 * This values should only depend on the hardware or software device processing the packet.
	 */
	void setIdField(int[] idField) {
    
		idField_[0] = idField[0];
		idField_[1] = idField[1];
	  
	}

	/* ---------- check & encode ---------- */

	/**
	 * Prepare a new packet getting ready for writing data.
	 * \param pktId - The packet Id of the incoming message after dividing by 2 (32767 max, negative is command to automata, 
	 * positive response to automata).
	 * \param length - Final length of message: must be equal the sum of all data-block sizes covered 
	 * since the beginning of the protocol up to the checksum (not included, of course);
	 * NOT USED YET
	 */
	public void outHead(short pktId, int length) {

		// Reserves six bytes: LF, LF, FRAME, protocol and the unescaped two-byte length. outEnd
		// shifts the header left into this gap when the length needs escaping, overwriting LFs.
		tail_ = 6;		// Reserves space for LF, LF and unrepeated FRAME and protocol
	   	len_ = 2;      	// Length is 2 + packet data (pktId,id,data...).
	    flags_ = 0;

	    addEsc((byte)( pktId >> 8));
	    addEsc((byte)(pktId & 0xff));

		if (ackToken_ != 0) {

			flags_ |= PPP_ACK_REPLY;
	    	addEsc(ackToken_);
	      	// Cleared so the reply is sent only once.
	      	ackToken_=0;

	    } else if (isAckReq_) {
	      
	    	flags_ |= PPP_ACK_REQ;
	   	
	    	addEsc(ackCounter_);
	    	isAckReq_ = false;
   	
	    }
    
	}

	/**
	 * Finish the packet: writes frame, protocol and length in front of the
	 * packet data and appends the CRC and the closing characters.
	 * \return The length of the packet (counted from the start of txbuf).
	 */
	public int outEnd() {

		int right;         // Original value of tail.
		int fcs;
		int fcsLen;
		int pos = 5;       // Last byte reserved in front of the packet data.
		// len_ must stay below 0x1000 or it runs into the flag bits. For example, len_ 9 with ACK
		// request gives 0x4009.
		int len = len_ | flags_ << 12;
		
	    right = tail_;

	    txbuf[0] = txbuf[1] = PPP_LF;
	    tail_= 2;
	    addEsc((byte)(len >> 8));
	    addEsc((byte)(len & 0xff));

	    // Move the escaped length so that it ends right before the packet data.
	    tail_--;
	    // The copy runs from the end backwards because source and target may overlap, with pos
	    // never below tail_.
	    while (tail_ >= 2)
	    	txbuf[pos--] = txbuf[tail_--];

	    // Add protocol and first frame in front of the length.
	    tail_ = pos;
	    // tail_ now marks the protocol byte, where the CRC starts; the opening FRAME lies outside
	    // the CRC.
	    txbuf[pos--] = INX_PROTOCOL;
	    txbuf[pos] = PPP_FRAME;

	    // A raw span including escapes; calcfcs unescapes as it reads.
	    fcsLen = right - tail_;
	    fcs = calcfcs(tail_, fcsLen);
	    tail_ += fcsLen;
    	// The complemented CRC goes out LS byte first, each byte escaped; running the decoder's
    	// CRC over data plus these bytes yields GOOD_FCS.
    	addEsc((byte)(fcs & 0xff));
    	addEsc((byte)((fcs >> 8) & 0xff));
    	addEsc((byte)((fcs >> 16) & 0xff));
    	addEsc((byte)((fcs >> 24) & 0xff));
    
    	// Add final frame character and a line feed.
    	txbuf[tail_++]= PPP_FRAME;
    	txbuf[tail_++]= PPP_LF;
    
    	// Index past the last byte; the bytes to send are txbuf[0] up to here.
    	return tail_;

	}

	/**
	 * Add one byte to the next manually with escape.
	 * \param v The value of the byte to be added.
	 */
	void addEsc(byte v)	{

		// len_ counts unescaped bytes: 0x7e is stored as 0x7d 0x5e but counts once. Writing past
		// the 4096-byte txbuf throws.
		len_ ++;

 		// LF is escaped as well, because the decoder drops every raw LF.
 		if (v == PPP_FRAME || v == PPP_ESC 
	        || v == PPP_LF) {

	        txbuf[tail_++] = PPP_ESC;
    	    txbuf[tail_++] = (byte) 
            	(v ^ PPP_ESC_BIT);
    	}
	  	else
	    	txbuf[tail_++] = v;

	}

	/**
	 * Calculates the cyclic redundancy check (CRC) forward (CRC32).
	 * \param pos Index of the first byte to be included on CRC.
	 * \param length Size of data to be used for CRC.
	 * \return CRC value.
 	 */
	int calcfcs(int pos, int length) {
	
    	byte ch;
		int fcs = INIT_FCS;
    	int end = pos + length;

    	while (pos < end) {
    		ch = txbuf[pos++];
            if (ch == PPP_ESC)
            	ch = (byte)(txbuf[pos++] ^ PPP_ESC_BIT);
            // Same CRC step as InxInV11.decode, so both ends agree.
            fcs = (0x00ffffff & (fcs >> 8)) ^ Crc32.lkup[(0x000000ff & (fcs ^ ch))];
    	}

    	// Return 1's compliment of FCS without escape characters and returns the value.
    	return ~fcs;
	  
	}
  
	/* ---------- put ---------- */

	public void outS8(byte v) {

		addEsc(v);

	}

	/**
	 * Only 8 bits are sent, the same as outS8.
	 */
	public void outU8(byte v) {

		addEsc(v);
	
	}

	public void outS16(short v) {

		addEsc((byte)(v >> 8));
		addEsc((byte)v);

	}

	/**
	 * char covers 0..65535 without sign.
	 */
	public void outU16(char v) {

		addEsc((byte)(v >> 8));
		addEsc((byte)v);

	}

	public void outS24(int v) {

		addEsc((byte)(v >> 16));
		addEsc((byte)(v >> 8));
		addEsc((byte)(v));

	}

	/* ---------- put (raw) ---------- */

	public void outS32(int v) {

		addEsc((byte)(v >> 24));
		addEsc((byte)(v >> 16));
		addEsc((byte)(v >> 8));
		addEsc((byte)v);

	}

	/**
	 * Only the low 32 bits are sent; 0x100000001 goes out as 00 00 00 01.
	 */
	public void outU32(long v) {

		addEsc((byte)(v >> 24));
		addEsc((byte)(v >> 16));
		addEsc((byte)(v >> 8));
		addEsc((byte)v);
	
	}

	void outBlk(byte blk[], int len)	{

		for(int i=0; i < len; )
			addEsc(blk[i++]);
	
	}

    public void outStr(String v) {

    	// Uses the platform default charset. Output stops at the first zero byte, then one
    	// terminator is always added: "AB" gives 41 42 00.
    	byte[] bytes = v.getBytes();
    	byte c;
    	int i = 0;
		
    	while (i < bytes.length && (c = bytes[i++]) != 0) 	
        	addEsc(c);
    	
    	// After writing string, send null to terminate the string.
        addEsc((byte)0);
    	
    }

    public void outStr(byte[] bytes) {

    	// Zero bytes inside the array are sent as they are, and inpStr ends the string at the
    	// first one.
    	for (int i = 0; i < bytes.length; ) 	
        	addEsc(bytes[i++]);
    	
    	// After writing string, send null to terminate the string.
        addEsc((byte)0);
    	
    }

	public void outF32(float v) {
		
        // Big-endian IEEE bits, as read back by inpF32.
        int sp = Float.floatToIntBits(v);
	    addEsc((byte)(sp >> 24));
	    addEsc((byte)(sp >> 16));
	    addEsc((byte)(sp >> 8));
	    addEsc((byte)(sp));
        
	}

	public void outF64(double v) {
		
        // High byte first, matching inpF64, which reads the high word first.
        long dp = Double.doubleToLongBits(v);
        addEsc((byte)(dp >> 56));
	    addEsc((byte)(dp >> 48));
	    addEsc((byte)(dp >> 40));
	    addEsc((byte)(dp >> 32));
	    addEsc((byte)(dp >> 24));
	    addEsc((byte)(dp >> 16));
	    addEsc((byte)(dp >> 8));
	    addEsc((byte)(dp));
        
	}

}
