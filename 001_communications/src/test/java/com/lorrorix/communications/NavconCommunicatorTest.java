/*
 * These tests open a NavconCommunicator against a loopback server socket that stands in for the
 * station. They check that the link lands on port plus offset and that a frame built with outp()
 * and sent through inxSocket() arrives byte for byte. When the station echoes that frame back, the
 * handler receives it. Further tests check that close() ends the link even while it waits to
 * reconnect, and that a refused connection is printed and thrown as OpeningSocketException.
 */
package com.lorrorix.communications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.lorrorix.communications.inx.InxInV11;
import com.lorrorix.communications.inx.InxInput2Event;
import com.lorrorix.communications.inx.InxOutV11;
import com.lorrorix.communications.inx.OpeningSocketException;

/**
 * Jobs 3 and 4: NavconCommunicator opens the InxSocket link to a loopback station.
 */
public class NavconCommunicatorTest {

  /**
   * add() throws IllegalStateException if eight strings wait unread; each test polls them out one
   * at a time.
   */
  private final BlockingQueue<String> packets = new ArrayBlockingQueue<>(8);

  private final InxInput2Event handler = new InxInput2Event() {
    public void handleGoodData(InxInV11 inxIn) {
      // Turns each good frame into "pktId token text", reading at most 16 bytes of string; the
      // echoed status frame gives "-12 <token> status".
      packets.add(inxIn.pktId() + " " + inxIn.ackToken() + " " + inxIn.inpStr(16));
    }
    public void onInxInputDefault(InxInV11 inxIn) { }
  };

  /** A loopback server on a port that the parameters' short can hold. */
  private static ServerSocket station() {
    // Ports start at 20000 so the chosen one stays below 32767 and survives the cast to the
    // parameters' short without turning negative.
    for (int port = 20000; ; port++) {
      try {
        return new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
      } catch (IOException inUse) {
        // try the next port
      }
    }
  }

  @Test
  public void packetsTravelBothWaysAtPortPlusOffset() throws Exception {
    try (ServerSocket server = station()) {
      // The port passed is two below the server's and the offset is 2, so the connection only
      // reaches the server if the two are added; with a server on 20000 that is 19998 + 2.
      NavconCommunicator navcon = new NavconCommunicator(handler,
          new NavconCommunicationParameters(null, (short) (server.getLocalPort() - 2), (short) 2));
      try (Socket station = server.accept()) {
        InxOutV11 out = navcon.outp();
        // Asked before outHead, so the token goes into this frame's header and the echoed frame
        // reports it back.
        byte token = out.requestAck();
        out.outHead((short) -12, 0);
        out.outStr("status");
        int n = out.outEnd();
        navcon.inxSocket().send(out.txbuf, 0, n);

        byte[] received = new byte[n];
        // readFully blocks until exactly n bytes have come, so the comparison covers the whole
        // frame.
        new DataInputStream(station.getInputStream()).readFully(received);
        assertArrayEquals(Arrays.copyOf(out.txbuf, n), received);
        station.getOutputStream().write(received);
        assertEquals("-12 " + token + " status", packets.poll(5, TimeUnit.SECONDS));
      }
      // The station's socket is already closed here, yet the link still reports alive until
      // close() is called.
      assertTrue(navcon.inxSocket().isAlive());
      navcon.inxSocket().close();
      assertFalse(navcon.inxSocket().isAlive());
    }
  }

  /**
   * The timeout fails the test instead of hanging if close() blocks.
   */
  @Test(timeout = 10000)
  public void closeWhileReconnectingEndsTheLink() throws Exception {
    try (ServerSocket server = station()) {
      NavconCommunicator navcon = new NavconCommunicator(handler,
          new NavconCommunicationParameters(null, (short) server.getLocalPort()));
      server.accept().close();
      // The link drops; the reader waits 2 s before it connects again.
      navcon.inxSocket().dos_.close();
      // 500 ms lands inside the 2 s wait, so close() arrives while the reader is between
      // connections.
      Thread.sleep(500);
      navcon.inxSocket().close();
      assertFalse(navcon.inxSocket().isAlive());
      // A read of -1 shows the connection made after the wait is closed with no byte sent.
      try (Socket reopened = server.accept()) {
        assertEquals(-1, reopened.getInputStream().read());
      }
    }
  }

  @Test
  public void refusedConnectionIsPrintedAndThrown() throws Exception {
    int port;
    // Binding and then releasing a port gives one where nothing listens.
    try (ServerSocket free = station()) {
      port = free.getLocalPort();
    }
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Auto-flush makes the printed message reach the buffer before it is checked.
    System.setOut(new PrintStream(printed, true));
    try {
      new NavconCommunicator(handler, new NavconCommunicationParameters("127.0.0.1", (short) port));
      fail("no station listens at " + port);
    } catch (OpeningSocketException expected) {
      assertTrue(printed.toString(), printed.toString().contains("Opening socket: "));
    } finally {
      // Restored in finally so later tests print to the real console even when this one fails.
      System.setOut(stdout);
    }
  }

}
