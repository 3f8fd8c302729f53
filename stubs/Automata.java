/*
 * Stand-in for the Automata station, which is a device that cannot be had here.
 * It is not the station: it listens on the loopback address only, serves each
 * client that connects, and sends every byte a client sends straight back to it,
 * so each INX packet that a caller writes comes back to the caller.
 *
 * Run: java stubs/Automata.java [port]   (default 6702)
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Automata {

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 6702;
    try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
      System.out.println("Automata stand-in: listening on 127.0.0.1:" + port);
      while (true) {
        Socket client = server.accept();
        new Thread(() -> echo(client), "client " + client.getPort()).start();
      }
    }
  }

  private static void echo(Socket client) {
    System.out.println("Automata stand-in: client connected from port " + client.getPort());
    try (Socket s = client) {
      InputStream in = s.getInputStream();
      OutputStream out = s.getOutputStream();
      byte[] buf = new byte[4096];
      for (int n; (n = in.read(buf)) > 0; ) {
        out.write(buf, 0, n);
        out.flush();
      }
    } catch (Exception e) {
      System.out.println("Automata stand-in: " + e);
    }
    System.out.println("Automata stand-in: client from port " + client.getPort() + " left");
  }
}
