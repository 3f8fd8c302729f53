package com.lorrorix.communications.inx;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

/**
 * <p>
 * This class provides a generic mechanism for the Socket communication between 
 * Automata and Applets. Provides threaded mechanism to receive data through socket
 * and send it to the assigned buffer, also a method for sending Raw and encoded data.
 * </p>
 *
 */
public class InxSocket implements Runnable {

	/**
	 * Thread used to handle message input.
	 */
    private Thread  t = null;

	/**
	 * True while the socket is open and the reading thread keeps running.
	 */
    private volatile boolean alive_ = false;

	/**
	 * Set by close(): the reading thread then ends, even after reconnecting.
	 */
    private volatile boolean closed_ = false;
    
	/**
	 * Socket associated with the module at the other end of the link.
	 */
	private Socket          socket_;

	/**
	 * Station IP address.
	 */
	private String          ip_;

	/**
	 * Station Port number.
	 */
	private int             port_;

	/**
	 * This protocol handler deals with message reception and data extraction.
	 */
    private InxInV11		inProtp_;

	/**
	 * Socket's incoming byte buffer.
	 */
    private byte[]          rxbuf_ = new byte[256];
    
	/**
	 * Input stream associated with this socket.
	 */
    private DataInputStream dis_;
    
	/**
	 * Output stream associated with this socket.
	 */
    public DataOutputStream dos_;

	/* ---------- general routines ---------- */

    /**
     * This is constructor for connections using InxProtocol. It must be defined 
     * during protocol handler definition, associated with the input port.
     * \param ip	Remote station IP address.
     * \param port	Remote station Port number.
     * \param inProtp - The protocol handler for this connection.
     * \throws OpeningSocketException if error when opening the socket.
     */
    public InxSocket(String ip, int port, InxInV11 inProtp) throws OpeningSocketException {

        // The reading thread starts inside the constructor, so decode() can already run before the
        // constructor returns.
        init(ip, port, inProtp);
        
    }

	/**
     * The method to initialize variables must be called by the constructor.
	 * \param ip	Remote station IP address.
	 * \param port	Remote station Port number.
	 * \param inProtp - The protocol handler for this connection.
     * \throws OpeningSocketException if error when opening the socket.
	 */
    private void init(String ip, int port, InxInV11 inProtp) throws OpeningSocketException {
    
    	System.out.println("InxSocket: init");
    	ip_ = ip;
    	port_ = port;
    	inProtp_ = inProtp;

        // Opens the socket
		try {

			// The connection is made here and blocks until it succeeds or fails. Any failure
			// becomes OpeningSocketException, with the cause only printed.
			socket_ = new Socket(ip_, port_);
			socket_.setKeepAlive(true);
        	dis_ = new DataInputStream(socket_.getInputStream());
	        dos_ = new DataOutputStream(socket_.getOutputStream());
        	alive_ = true;
   			System.out.println("InxSocket: socket opened.");

		}
		catch (Exception e) {
			System.out.println("InxSocket: opening socket: " + e.toString());
			alive_ = false;
			throw new OpeningSocketException("Cannot connect to ESC\n");
		}

		// Start the thread that reads from the socket.
		t = new Thread(this, "InxSocket");
        // Started only after both streams are set, so run() never sees them null.
        t.start();
    
    }

	/**
	 * This function sends data through socket.
	 * \param data	The data to be transmitted.
	 * \param offset	Index of the first byte to send.
	 * \param length	The number of bytes.
	 */
    public void send(byte[] data, int offset, int length) {
   
   		try {
   			// Errors are not thrown. A failure clears alive_, which also ends the reading loop,
   			// and callers see it through isAlive().
   			dos_.write(data, offset, length);
		}
		catch (Exception e) {
	    	System.out.println("outEnd error: " + e.toString());
   			alive_ = false;
		}

    } 

 	/**
	 * This function monitors the input buffer (readings from
	 * socket) and hands the received bytes to the protocol handler.
	 */
    public void run() {

    int nbytes;
        
    

    	// Polls available() with 50 ms sleeps instead of a blocking read, so closed_ and alive_
    	// are rechecked regularly.
    	while (alive_ && !closed_) {

    		try {

    			if (dis_.available() > 0) {

					nbytes = dis_.read(rxbuf_, 0, rxbuf_.length);
					if (nbytes > 0) {	
						display(rxbuf_, nbytes); // Debugging display
						// decode runs on this thread, so handleGoodData runs here and not on the
						// applet's thread.
						inProtp_.decode(rxbuf_, nbytes);
					} 
					else { // Nothing read: write a zero byte.
						dos_.write(0);
					}
    			} else {
					Thread.sleep(50);
				}
    		}
    		catch (SocketException e) {
				// In case of lost of connection, or lost of station, inactivity, 
				// or some other problem, try to reconnect.
				System.out.println("InxSocket: Writing Socket: "+e.toString());
				// isAlive() reports false for the whole 2 s wait and the reconnect attempt.
				alive_ = false;
				try {
					// Try to re-connect socket
					Thread.sleep(2000);
					// One attempt per SocketException; if it fails, alive_ stays false and the
					// loop ends.
					socket_ = new Socket(ip_, port_);
		        	dis_ = new DataInputStream(socket_.getInputStream());
		        	dos_ = new DataOutputStream(socket_.getOutputStream());
		        	alive_ = true;
		   			System.out.println("InxSocket: Socket Reopened.");
				} catch (Exception e2) {
					System.out.println("InxSocket: Fail Reopening socket: "+e2.toString());
					alive_ = false;
				}
    		}
    		catch (Exception e) {
				// In case of lost of connection, or lost of station, inactivity, 
				// or some other problem, the reading thread finishes.
				System.out.println("InxSocket: Reading Socket: "+e.toString());
				System.out.println("Exception.printStackTrace():");
				e.printStackTrace();
				// Other exceptions end the reading thread without a reconnect.
				alive_ = false;
    		}
    	}
	}

	/**
    * This method who can be called by the drived class for the closing of the socket.
	*/
     public void close() {

		// Stops the thread that monitors socket and waits until it finishes.
		closed_ = true;
		// closed_ is set first so that a reconnect in progress, which sets alive_ true again,
		// cannot keep the loop running.
		alive_ = false;

		try {
			// Must not be called from the reading thread itself, for example inside
			// handleGoodData, since join would then never return.
			t.join();
		} catch (InterruptedException e) {
	    	System.out.println("InxSocket: Closing Socket: " + e.toString());
   			alive_ = false;
		}
		
        // Closes socket
    	try {
        	// Closed only after the thread ended, so the thread never reads a closed stream.
        	socket_.close();
        	System.out.println("InxSocket: socket closed.");
    	} catch (IOException e) {
	    	System.out.println("InxSocket: Closing socket: " + e.toString());
			alive_ = false;
    	} 
    	
    } 
    
    public boolean isAlive() {
    	// False after close() and while a reconnect is pending.
    	return alive_ && !closed_;
    }
    
	/**
	 * This simple procedure will present the received message in Hexadecimal
	 * instead of ASCII, making the message understandable by the user. 
	 * This method is for debugging.
	 * \param Data	The data to be incorporated to the message.
	 * \param ndata	The number of bytes received from the input buffer.
	 */
	public void display(byte[] Data, int ndata) {
	
	String s1 = "";
	
		for (int i=0; i < ndata; i++) {  
			s1 = s1 + "<0x" + Integer.toHexString(Data[i] & 0xFF) + ">";
		}

	}

}
