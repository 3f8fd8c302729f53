package com.lorrorix.communications.inx;

/*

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
    CRC[0] = ~(((1 << 4) | (1 << 5)
               | (1 << 7) | (1 << 8) | (1 << 10) | (1 << 11) | (1 << 12)
               | (1 << 16) | (1 << 22) | (1 << 23) | (1 << 26)))
    ...

    Reference:
    PPP in HDLC-Like Framing - RFC1662,RFC1332
    CRC RFC1952 - STD010 - CRC32 required by GZIP

*/

public class InxInV11 {	//adapt version change!

	/**
	 * Value associated to PPP frame character.
	 */
	final static byte PPP_FRAME    = 0x7e;

	/**
	 * Value associated to PPP escape character.
	 */
	final static byte PPP_ESC      = 0x7d;

	/**
	 * Value associated to line feed character.
	 */
	final static byte PPP_LF       = 0x0a;

	/**
	 * Value associated to PPP escape bit mask.
	 */
	final static byte PPP_ESC_BIT  = 0x20;

	/**
	 * Value associated to INX character.
	 */
	final static byte INX_PROTOCOL	= 0x37;

	/**
	 * \brief Initial FCS (CRC) status.
	 *
	 * FCS value associated to a frame with no data. This is also the
	 * initial FCS value to start the calculation
	 * (corresponde refere ao valor inicial do FCS).
	 */
	final static int INIT_FCS      = 0xffffffff;

	/**
	 * Good final FCS (CRC) value after the received CRC has been run through
	 * the calculation. The calculated FCS (CRC) must be equal to this, or the
	 * packet will be discarded.
	 */
	final static int GOOD_FCS      = 0xdebb20e3;

	/**
	 * Simple checksum required when flag is set.
	 */
	final static byte PPP_SIMPLE_CSUM = 0x01;

	/**
	 * Protocol identification required when flag is set.
	 */
	final static byte PPP_IDFIELD  = 0x02;

	/**
	 * Acknowledgment required when flag is set.
	 */
	final static byte PPP_ACK_REQ  = 0x04;

	/**
	 * Acknowledgment reply when flag is set.
	 */
	final static byte PPP_ACK_REPLY = 0x08;

	/**
	 * Receive machine state: no activity.
	 */
	final static byte WAIT4PRTCL	= 0;

	/**
	 * Receive machine state: normal reception.
	 */
	final static byte WAIT4DATA	= 1;

	/**
	 * 0: Packet OK.
	 */
	final static byte OK			= 0;

	/**
	 * 1: Unexpected frame character.
	 */
	final static byte UNEXP_FRAME  = 1;

	/**
	 * 2: Bad length.
	 */
	final static byte BAD_LEN      = 2;

	/**
	 * 3: Silently discard (RFC1134).
	 */
	final static byte RFC_1134     = 3;

	/**
	 * 4: Bad protocol.  (unimplemented)
	 */
	final static byte BAD_PRTCL    = 4;

	/**
	 * 5: No room.
	 */
	final static byte NO_ROOM      = 5;

	/**
	 * Index of the start of the receive buffer.
	 */
	int     start_;

	/**
	 * Value assiciated to indicate buffer end.
	 */
	int     end_;

	/**
	 * Read index in the receive buffer.
	 */
	int     head_;

	/**
	 * Write index in the receive buffer.
	 */
	int     tail_;

	/**
	 * Pointer to the event function that handles good packets.
	 */
	InxInput2Event inp2evt_;

	/**
	 * Unique identifier for each input port.
	 */
	public byte portId_;

	/**
	 * Byte array used as buffer for the receiption of the packet's data.
	 */
	byte[] rxbuf;

	/**
	 * Hold the actual value of frame cyclic redundancy check (CRC).
	 */
	int fcs_;

	/**
	 * The state of the receive machine.
	 */
	byte state_;

	/**
	 * True when receiving an escape character, so that the next is
	 * un-escaped.
	 */
	boolean isEsc_;

	/**
	 * Stored protocol byte for current frame.
	 */
	public byte protocol_;

	/**
	 * Stored AckToken for current frame.
	 */
	byte ackToken_;

	/**
	 * Stored Packet Id for current frame.
	 */
	public short pktId_;

	/**
	 * Stored Packet Length for current frame.
	 */
	short pktLen_;

	/**
	 * Stored IdField for current frame, as an integer array.
	 */
	int[] idField_ = new int[2];
	
	public byte portId() { return portId_; }

	public byte protocol() { return protocol_; }

	public short pktLen() { return pktLen_; }

	public short pktId() { return pktId_; }

	public byte ackToken() { return ackToken_; }

	/**
	 * Index 0 is the high word and 1 the low word; any other index throws.
	 */
	public int idField(byte i) { return idField_[i]; }
	
	/* ---------- general routines ---------- */

	/**
	 * Initialisation routine, that sets the pointer to the pointer
	 * of the event function associated with this protocol
	 * handler - that is, sets the function that deals with good
	 * packets.
	 * \param portId - Unique identifier for each input port.
	 * \param rxbufSize - Size of receive buffer.
	 * \param func - Event function that must be triggered when a good message is received
	 * (one that trasfers control from protocol handler to applet).
	 */
	public void init(byte portId, int rxbufSize, InxInput2Event func) {
	
		portId_ = portId;
    	start_  = 0;
    	rxbuf   = new byte[rxbufSize];
    	head_   = start_;
    	tail_   = start_;
    	// end_ is the last index, and add() never fills it, so rxbufSize-1 bytes fit: 2048 gives
    	// 2047.
    	end_    = start_ + rxbufSize -1;
    	inp2evt_ = func;
    	fcs_    = INIT_FCS;
    	state_  = WAIT4PRTCL;
    	isEsc_  = false;
       
	}

	/**
	 * Called to dump message with numbered reason.
	 * \param reason - Error code.
	 */
	void abort(byte reason) {
	
    	String rsn;
    	// The buffer and CRC are reset so the next frame starts clean; isEsc_ is left unchanged.
    	tail_    = start_;
    	head_    = start_;
    	fcs_     = INIT_FCS;
    	state_   = WAIT4PRTCL;
    
		if (reason == RFC_1134) //3
		{	rsn = "Silently discard (RFC 1134)";	}
		else if (reason == NO_ROOM) //5
		{	rsn = "No room";	}
		else if (reason == UNEXP_FRAME) //1
		{	rsn = "Unexpected frame char";	}
		else if (reason == BAD_LEN) //2
		{	rsn = "Bad length";	}
		else
		{	rsn = "Unknown reason, error byte = 0x" + Byte.toString(reason);	}
		
		System.out.println("Packet aborted. Received bad data --> " + rsn);
		// Always dumps the first 24 buffer bytes, stale ones included, so rxbuf must hold at least
		// 24 bytes.
		PrintFormat.printArrayToHex(rxbuf, 24);

	}

	/**
	 * Insert a character to buffer.
	 * \param byte Byte to be stored.
	 */
	void add(byte byteChar) {

		// On overflow the whole frame is dropped and the following bytes are read as the start of
		// a new frame.
		if (tail_ < end_) {
			rxbuf[tail_++] = byteChar;
		}
		else
			abort(NO_ROOM);
			
	}

	/**
	 * Parse data input and decode it. Handles protocol INX version 1.1.
	 * \param buffer Received data.
	 * \param nbytes Received data size.
	 * \return Always 0.
	 */
	int decode(byte[] buffer, int nbytes) {

 		// Byte-by-byte state machine. Its state persists across calls, so a frame may be split
 		// over several socket reads.
 		int i=0;
 		byte ch;

       	while (nbytes-- > 0) {
			
			// Get next char (skipping line feeds).
			ch = buffer[i++];
			// A raw LF is dropped even inside a frame, so a 0x0a in the data must arrive escaped,
			// as addEsc sends it.
			if (ch == PPP_LF) continue;

			// Process character.
			if (isEsc_) {
				// Insert un-escaped character as a part of current frame.
				isEsc_ = false;
				if (ch == PPP_FRAME) {
					// An escape followed by a frame character throws away the frame in progress.
					abort(RFC_1134);
					continue;
				}
				// Restores the original byte, e.g. 0x5e becomes 0x7e.
				ch ^= PPP_ESC_BIT;
			}
			else if (ch == PPP_FRAME) {
				// Close current frame and process it (decode payload, calls event function).
				if (fcs_ == GOOD_FCS) { // Good CRC value, then process received data.
					// The frame must hold at least the CRC, protocol and length.
					if (tail_ - start_ < 4 + 3) {
						abort(BAD_LEN);
						continue;
					}
					head_ = start_; // Read from the start of the buffer.
					// The CRC bytes were stored like data, since add() runs after the CRC update.
					tail_ -= 4;		// Remove the CRC from the buffer.

					// Get protocol 1 byte
					protocol_ = inpS8();

					// Get packet length (12 bits), flags (4 bits)
					short hi = inpU16();
					// For example, hi 0x4012 gives length 18 and flags 4 (ACK request). The shift
					// sign-extends, but the low four flag bits stay intact for the tests below.
					pktLen_ = (short) (hi & 0xfff);
					short flags = (short) (hi >> 12);

					// The frame must hold every header field announced by the flags.
					int needed = 5;
					if ((flags & (PPP_ACK_REPLY | PPP_ACK_REQ)) != 0) needed += 1;
					if ((flags & PPP_IDFIELD) != 0) needed += 8;
					if (tail_ - start_ < needed) {
						abort(BAD_LEN);
						continue;
					}

					// Get id number (16)
					pktId_ = inpS16();

					// Get ACK token, if exists
					ackToken_ = 0;
					// A request and a reply share the single token byte.
					if ((flags & (PPP_ACK_REPLY | PPP_ACK_REQ)) != 0)
						{	ackToken_= inpS8();	}
					
					// Get idField (32), if exists
					idField_[1] = idField_[0] = 0;
					if ((flags & PPP_IDFIELD) != 0) {
						idField_[0] = inpS32();	// high word
						idField_[1] = inpS32();	// low word
					}

					// Process this packet!
					inp2evt_.handleGoodData(this);
				}
				else {
					// Here the CRC is bad. Between frames (WAIT4PRTCL) this is just the opening
					// frame character and is ignored; inside a frame the frame is aborted.
					if (state_ !=  WAIT4PRTCL) abort(UNEXP_FRAME);
					continue;
				}
				// Reset decoding status variables.
				tail_ = start_;
				// handleGoodData has returned by now; any payload it did not read is discarded.
				fcs_   = INIT_FCS;
				state_ = WAIT4PRTCL;
				continue;
			}
			else if (ch == PPP_ESC) {
				isEsc_ = true;
				continue;
			}
			// Reflected table-driven CRC-32 step. The mask undoes the sign extension of the int
			// shift, and the same step runs in InxOutV11.calcfcs.
			fcs_ = (0x00ffffff & (fcs_ >> 8))  ^ Crc32.lkup[(0x000000ff & (fcs_ ^ ch))];

			// At this point, ch contains the char, that will now be processed (decide where it goes).
			if (state_ == WAIT4PRTCL) {
				// A frame starts only on a byte with bit 0 set; INX_PROTOCOL 0x37 has it.
				if ((ch & PPP_SIMPLE_CSUM) != 0) {
					add(ch);
					state_ = WAIT4DATA;
				}
			}
			else // State WAIT4DATA
				add(ch);
		}
		return 0;

	}

	/* ---------- get ---------- */

	/**
	 * Read the next byte of the current frame; bytes past the end of the
	 * frame read as zero.
	 * \return The next byte of the current frame.
	 */
	private byte next() {
		// Reading past the frame end yields zeros instead of throwing, so a short payload decodes
		// as zeros.
		return (head_ < tail_) ? rxbuf[head_++] : 0;
	}

	/**
	 * Get or read an S8 value from the receive buffer.
	 * \return The value read from the receive buffer.
	 */
	public byte inpS8() { return next(); }

	/**
	 * Get or read a U8 value from the receive buffer.
	 * \return The value read from the receive buffer.
	 */
	public int inpU8() { return (next() & 0xff); }

	public short inpS16() {

		byte[] tmp = new byte[2];
    	tmp[0] = next();
    	tmp[1] = next();
    	// The cast keeps 16 bits, e.g. 0xFF,0x01 gives -255.
    	return  (short) ((tmp[0] << 8) | (tmp[1] & 0xff));
    
	}

	/**
	 * Returns a short, so values above 0x7fff come out negative (0x80,0x00 gives -32768); inpU16i
	 * returns 32768.
	 */
	public short inpU16() {

		short[] tmp = new short[2];
	    tmp[0] = (short) ((next()&0xFF) << 8) ;
	    tmp[1] = (short) ((next()&0xFF));
	    return  (short) (tmp[0] | tmp[1]);

	}

    public int inpU16i() {

    	int tmp = (next()&0xFF) *0x100;
	    return  (tmp + (next()&0xFF));
	    
    }

    public int inpS24() {

	    byte[] tmp = new byte[3];
	    tmp[0] = next();
	    tmp[1] = next();
	    tmp[2] = next();
	    // The top byte sign-extends, e.g. 0xFF,0xFF,0xFE gives -2.
	    return   ((tmp[0] << 16) | (((tmp[1] << 8)&0xff00) | (tmp[2]&0xff)));

    }

    public int inpS32() {

    	byte[] tmp = new byte[4];
	    tmp[0] = next();
	    tmp[1] = next();
	    tmp[2] = next();
	    tmp[3] = next();
	    return      ((tmp[0] << 24) | (((tmp[1] << 16)&0xff0000)
	    		| ((tmp[2] << 8)&0xff00) | (tmp[3]&0xff)));

    }

    public long inpU32() {

   	    long[] tmp = new long[4];
	    tmp[0] = (next()&0xFF);
	    tmp[1] = (next()&0xFF);
	    tmp[2] = (next()&0xFF);
	    tmp[3] = (next()&0xFF);
	    // Long arithmetic keeps the full 0..4294967295 range.
	    return  ((tmp[0] << 24)
	    		|  ((tmp[1] << 16)&0xff0000)
	    		|  ((tmp[2] << 8)&0xff00)
	    		|  (tmp[3]&0xff));

    }

    public long inpS64() {

	    
	    // Java evaluates the left operand first, so the high word is read first; the masks keep
	    // the low word from sign-extending.
	    return  ((inpS32()&0xffffffffL) << 32
	    				| (inpS32()&0xffffffffL));

    }


	/**
	 * Get or read an F32 value from the receive buffer.
	 * \return The value read from the receive buffer.
	 */
	public float inpF32() {
		
		return Float.intBitsToFloat(inpS32());
    
	}

	/**
	 * Get or read an F64 value from the receive buffer.
	 * \return The value read from the receive buffer.
	 */
	public double inpF64() {
		
		return Double.longBitsToDouble(inpS64());
        
	}

    public String inpStr(int nchar) {

    	// nchar is an upper bound. The string ends at the first zero, which is consumed, matching
    	// outStr; bytes are decoded with the platform default charset.
    	byte[] tmp = new byte[nchar];
        for (int i=0; i < nchar; i++) {
        	if ((tmp[i] = next()) == 0) {
        		return new String(tmp, 0, i);
        	}
        }

	    return new String(tmp);

    }

}
