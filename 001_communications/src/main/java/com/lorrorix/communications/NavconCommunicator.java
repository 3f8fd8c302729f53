/*
 * Opens an InxSocket to the configured host and exposes that socket with its input and output
 * protocol objects. The constructor calls initCommunications at once. That method opens the socket
 * on port plus offset, passing the InxInV11 handler, and then initializes the handler with the
 * caller's InxInput2Event. If opening fails, the exception is printed and rethrown, leaving the
 * handler uninitialized.
 */
package com.lorrorix.communications;

import com.lorrorix.communications.inx.InxInV11;
import com.lorrorix.communications.inx.InxInput2Event;
import com.lorrorix.communications.inx.InxOutV11;
import com.lorrorix.communications.inx.InxSocket;
import com.lorrorix.communications.inx.OpeningSocketException;

public class NavconCommunicator {

  // -------------------  Communications ---------------------
  private InxSocket inxSocket_;
  private InxInV11 inProtp_ = new InxInV11();
  private InxInput2Event inp_;

  private InxOutV11 outp_ = new InxOutV11();

  private NavconCommunicationParameters comParameters_ ;

  public NavconCommunicator(InxInput2Event inputEvent,
                            NavconCommunicationParameters nccparams)
          throws OpeningSocketException {
    inp_ = inputEvent;
    comParameters_ = nccparams;
    initCommunications();
  }

  /**
   * A repeat call replaces inxSocket_ with a new socket and initializes the same inProtp_ again.
   */
  public void initCommunications() throws OpeningSocketException {
    // ---- Start connection
    try {
      // The two shorts are summed as an int, so port 6702 with offset 2 opens 6704.
      inxSocket_ = new InxSocket(comParameters_.ip(),
                                 comParameters_.port() + comParameters_.portOffset(), 
                                 inProtp_ ) ;
    } catch (OpeningSocketException ose) {
      System.out.println("Opening socket: " + ose.toString()) ;
      throw ose ;
    }
    // The input manager is started only once the socket is open.
    inProtp_.init((byte) 0, 2048, inp_);
  }

  public InxSocket inxSocket() {
    return inxSocket_;
  }

  public InxInV11 inProtp() {
    return inProtp_;
  }

  public InxOutV11 outp() {
    return outp_;
  }
}
