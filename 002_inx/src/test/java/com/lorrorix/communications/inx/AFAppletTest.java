package com.lorrorix.communications.inx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletStub;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Job 5: an applet derived from AFApplet, its parameters handed in by its stub.
 * Needs a display (xvfb-run where there is none).
 */
public class AFAppletTest {

	/** The smallest applet a caller derives: its thread runs until destroy(). */
	static class TestApplet extends AFApplet {
		private static final long serialVersionUID = 1L;
		/**
		 * Set only by quit(), so each test can tell whether the applet gave up.
		 */
		boolean quitCalled;

		TestApplet(Map<String, String> params) {
			setStub((AppletStub) Proxy.newProxyInstance(AppletStub.class.getClassLoader(),
					new Class<?>[] { AppletStub.class }, (proxy, method, args) -> params.get(args[0])));
		}

		protected void quit() { quitCalled = true; }

		/**
		 * Polls alive_ every 10 ms, so destroy() can end the thread by clearing it.
		 */
		public void run() {
			while (alive_) {
				try { Thread.sleep(10); } catch (InterruptedException e) { return; }
			}
		}
	}

	private final BlockingQueue<Short> pktIds = new ArrayBlockingQueue<>(8);

	private final InxInput2Event handler = new InxInput2Event() {
		public void handleGoodData(InxInV11 inxIn) { pktIds.add(inxIn.pktId()); }
		public void onInxInputDefault(InxInV11 inxIn) { }
	};

	@Test
	public void appletConnectsToPortPlusOffsetAndReceivesFrames() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Map<String, String> params = new HashMap<>();
			params.put("ip", "127.0.0.1");
			params.put("portOffset", "3");
			TestApplet applet = new TestApplet(params);
			// The port passed is three below the server's, so only adding portOffset 3 reaches it.
			applet.initNetwork(handler, server.getLocalPort() - 3);
			try (Socket station = server.accept()) {
				InxOutV11 out = new InxOutV11();
				out.outHead((short) 42, 0);
				// A header with no values is a complete frame, and its pktId 42 is what the
				// handler queues.
				station.getOutputStream().write(out.txbuf, 0, out.outEnd());

				assertEquals(Short.valueOf((short) 42), pktIds.poll(5, TimeUnit.SECONDS));
				assertTrue(applet.verifyNetwork());
				applet.stop();
				assertTrue(applet.suspend_);
				applet.start();
				assertFalse(applet.suspend_);

				applet.destroy();
				assertFalse(applet.t_.isAlive());
				assertFalse(applet.inxSocket().isAlive());
				assertFalse(applet.quitCalled);
			}
		}
	}

	@Test
	public void appletWithoutStationQuitsOnVerify() throws Exception {
		int port;
		// The port is released before use, so nothing listens there.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		// An empty map gives the stub null for every parameter.
		TestApplet applet = new TestApplet(new HashMap<>());
		applet.initNetwork(handler, port);
		assertFalse(applet.verifyNetwork());
		assertTrue(applet.quitCalled);
		applet.destroy();
		assertFalse(applet.t_.isAlive());
	}

}
