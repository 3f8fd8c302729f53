/*
 * A caller of the library: connects to a station, sends a few INX packets and
 * prints each packet that comes back. Run after the build, with a station (or
 * the stand-in stubs/Automata.java) listening:
 *
 *   java -cp 002_inx/target/classes:001_communications/target/classes \
 *     examples/NavconExample.java [ip] [port] [portOffset]
 */
import com.lorrorix.communications.NavconCommunicationParameters;
import com.lorrorix.communications.NavconCommunicator;
import com.lorrorix.communications.inx.InxInV11;
import com.lorrorix.communications.inx.InxInput2Event;
import com.lorrorix.communications.inx.InxOutV11;
import com.lorrorix.communications.inx.OpeningSocketException;

public class NavconExample {

  static final short POSITION = -1;
  static final short NAME = -2;

  public static void main(String[] args) throws Exception {
    // Short.parseShort throws for ports above 32767, and a null ip is passed through as is.
    NavconCommunicationParameters params = new NavconCommunicationParameters(
        args.length > 0 ? args[0] : null,
        args.length > 1 ? Short.parseShort(args[1]) : NavconCommunicationParameters.DEFAULT_PORT,
        args.length > 2 ? Short.parseShort(args[2]) : NavconCommunicationParameters.DEFAULT_PORT_OFFSET);

    NavconCommunicator navcon;
    try {
      navcon = new NavconCommunicator(new InxInput2Event() {
        public void handleGoodData(InxInV11 in) {
          // Values are read in the order they were sent: two F64 and an S16 for POSITION.
          String values = in.pktId() == POSITION
              ? "x=" + in.inpF64() + " y=" + in.inpF64() + " heading=" + in.inpS16()
              : "name=" + in.inpStr(64);
          System.out.println("got packet " + in.pktId() + " ackToken=" + in.ackToken() + ": " + values);
        }
        public void onInxInputDefault(InxInV11 in) { }
      }, params);
    } catch (OpeningSocketException e) {
      // The constructor has already printed the failure. The return keeps navcon definitely
      // assigned for the compiler.
      System.exit(1);
      return;
    }

    // The same encoder serves every packet, and each outHead starts a new one in txbuf.
    InxOutV11 out = navcon.outp();
    out.outHead(POSITION, 0);
    out.outF64(12.5);
    out.outF64(-3.25);
    out.outS16((short) 270);
    navcon.inxSocket().send(out.txbuf, 0, out.outEnd());

    // The token goes into the NAME packet only, since it is requested before that outHead.
    System.out.println("asking for ACK with token " + out.requestAck());
    out.outHead(NAME, 0);
    out.outStr("navcon example");
    navcon.inxSocket().send(out.txbuf, 0, out.outEnd());

    // Gives the echoed packets time to reach the handler before close.
    Thread.sleep(500);
    navcon.inxSocket().close();
  }
}
