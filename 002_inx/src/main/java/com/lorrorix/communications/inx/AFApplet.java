package com.lorrorix.communications.inx;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

/**
 * <p>
 * This class provides a generic mechanism for the communication between 
 * Automata and Applets. Provides threaded mechanism to respond to Automata messages, functions to 
 * estabilish communication between Applet and automata through Socket, it also
 * encode outcoming messages and decode incoming ones (default encoding: INX).
 * It must be derived to add application specific data.
 * This class may be derived to fit and adapt to other protocols.
 * </p>
 *
 */
abstract public class AFApplet extends JApplet implements Runnable {

	/**
	 * ID.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Default Connection IP (default loop-back '127.0.0.1').
	 */
    private static final String DEFAULT_IP          = "127.0.0.1";
    
	/**
	 * Default Connection Port Offset(default '0').
	 */
    private static final int DEFAULT_PORT_OFFSET      = 0;

	/**
	 * Thread used to handle message input.
	 */
	protected Thread t_ = new Thread(this);

	/**
	 * Control request for thread to suspend activity.
	 */
	protected boolean suspend_ = false;

	/**
	 * Flag informing if applet is active.
	 */
	protected volatile boolean alive_ = false;

	/**
	 * Remote station IP address.
	 */
	protected String ip_;

	/**
	 * Networking base port.
	 */
	protected int port_;

	/**
	 * Networking port offset. Final port number is the sum of port and port offset. 
	 */
	protected String portOffset_;

	/**
	 * Pointer to the active socket used for communications.
	 */
	protected InxSocket inxSocket_;

	/**
	 * This protocol handler deals with message reception and data extraction.
	 */
	protected InxInV11 inProtp_ = new InxInV11();
	
	/**
	 * Pointer to the function that handles good data packets (defined by user).
	 */
	protected InxInput2Event inp_;

	/**
	 * This protocol handler deals with message emission (generation and delivery).
	 */
	protected InxOutV11 outp_ = new InxOutV11();

	/**
	 * Networking users additional initialisation code, common to all derived classes
	 * groups a set of features and variables that are common to all derived classes:
	 * this way, for each derived class, we only need to define IP, port and portOffset
	 * parameters and call this routine (instead of performing this initialisation for
	 * each independent class).
	 * \param input	Pointer to the function that handles good data packets (defined by user).
	 * \param port	Port number associated with this application.
	 */
	protected void initNetwork(InxInput2Event input, int port) {

		// Absent applet parameters make getParameter return null, so the defaults below apply and
		// only the base port is required.
		inp_ = input;
    	port_            = port;
     	ip_              = getParameter("ip");
       	portOffset_      = getParameter("portOffset");
    	
    	if (ip_              == null) ip_              = DEFAULT_IP;
    	if (portOffset_      == null) portOffset_      = Integer.toString(DEFAULT_PORT_OFFSET);
    	
	    try {
			// A failed connection and a non-numeric portOffset both end in the catch below with
			// inxSocket_ left null; verifyNetwork() then reports it.
			inxSocket_     = new InxSocket(ip_, port_ + Integer.parseInt(portOffset_), inProtp_);
	    }
		catch (Exception e) {
			// The socket stays unset; the applet goes on without a connection.
		}
		
	    // Port id 0 and a 2048-byte receive buffer, of which at most 2047 bytes hold one unescaped
	    // frame; a longer frame is aborted with NO_ROOM.
	    inProtp_.init((byte)0, 2048, inp_);
        alive_ = true;
		// t_ is created once per applet, so calling initNetwork twice makes start() throw
		// IllegalThreadStateException.
		t_.start();

	}

	/**
	 * Verify socket connection. If it is inactive, this applet will quit.
	 * \return True if connected.
	 */
	protected boolean verifyNetwork() {
		
		// A null socket, left by a failed connection, counts as disconnected.
		boolean socketOk = inxSocket_ != null && inxSocket_.isAlive();
		if (socketOk == false) {
			quit();
			System.out.println("Applet needs to quit because of socket error.");
		}
		return socketOk;
		
	}
	
	/**
	 * Overrides default start().
	 */
	public void start() {

		System.out.println("AFApplet::start()");
		// Only the flag changes; the thread keeps running, and the derived run() decides what
		// suspend_ means.
		suspend_ = false;

	}

	/**
	 * Overrides default stop().
	 */
	public void stop() {

		System.out.println("AFApplet::stop()");
		suspend_ = true;

	}

	/**
	 * Overrides default destroy(): stops the applet thread and closes the socket.
	 */
	public void destroy() {

		System.out.println("AFApplet::destroy()");
		// The derived run() must return once it sees alive_ false, or the join below never
		// returns. If initNetwork was never called, the thread is unstarted and join returns at
		// once.
		alive_ = false;
		// Wait until the applet thread finishes.
		try {
			t_.join();
		} catch (InterruptedException e) {
			Object[] options = {"Exit"};			
			JOptionPane.showOptionDialog(null, "Error closing config applet: "+e.toString(), "Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null,options, options[0]);
		}
		
	    // A socket whose reading thread has already ended is left as it is.
	    if (inxSocket_ != null && inxSocket_.isAlive())
	    	inxSocket_.close();

	}

	/**
	 * Deploys error message to screen and then calls quit().
	 * \param e		Exception object describing occurred error.
	 * \param msg	Specific message generated when error is issued.
	 */
	protected void errorQuit(Exception e, String msg) {
		
		System.out.println(e.toString());
		Object[] options = {"Exit"};
		// The dialog is modal, so quit() only runs after the user dismisses it.
		JOptionPane.showOptionDialog(null, msg, "Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
		quit();
	}

	/**
	 * Deploys error message to screen.
	 * \param msg	Specific message generated when error is issued.
	 */
	protected void error(String msg) {
		
		Object[] options = {"Ok"};
		JOptionPane.showOptionDialog(null, msg, "Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
	}

	/**
	 * Procedure called when application runs into an exception condition; this procedure
	 * must ensure proper finalizing conditions.
	 */
	protected abstract void quit();

	/* ---------- main reactive thread ---------- */

	/**
	 * Overrides default run(), providing a loop for message reception
	 * and deployment. User must provide the core (the loop content)
	 * of this function. Every derived class must override this.
	 */
	public abstract void run();
	
	/* ---------- accessor ---------- */

	public String ip() { return ip_; }

	public int port() { return port_; }

	/**
	 * Parses on every call; a non-numeric parameter throws NumberFormatException here.
	 */
	public int portOffset() { return Integer.parseInt(portOffset_); }

	public InxSocket inxSocket() { return inxSocket_; }

	public InxInV11 inProtp() { return inProtp_; }

	public InxOutV11 outp() { return outp_; }

}
