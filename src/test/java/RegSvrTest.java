/*
 * Starts RegSvr on a free port in a daemon thread. It then checks the one-line replies to
 * registering, looking up an unknown name and malformed requests, sending each over its own
 * connection.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** RegSvr over its socket: register, look up, unknown names and bad requests. */
public class RegSvrTest {

  /**
   * Sends one line with autoflush and returns the first reply line; try-with-resources closes the
   * socket afterwards.
   */
  static String ask(int port, String line) throws Exception {
    try (Socket socket = new Socket("127.0.0.1", port)) {
      new PrintWriter(socket.getOutputStream(), true).println(line);
      return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
    }
  }

  @Test
  public void registersAndLooksUpNames() throws Exception {
    int port;
    // Binding port 0 gets a free port from the system, which is released so the server can bind
    // it.
    try (ServerSocket probe = new ServerSocket(0)) { port = probe.getLocalPort(); }
    Thread server = new Thread(new RegSvr("127.0.0.1", port)::run);
    server.setDaemon(true);
    server.start();
    // Tries up to 50 times, 100 ms apart, until a connection succeeds, so no request goes out
    // before the server listens.
    for (int i = 0; i < 50; i++) {
      try { new Socket("127.0.0.1", port).close(); break; } catch (Exception e) { Thread.sleep(100); }
    }
    assertEquals("OK", ask(port, "REGISTER alice host-a:80"));
    assertEquals("host-a:80", ask(port, "LOOKUP alice"));
    assertEquals("NOT FOUND", ask(port, "LOOKUP bob"));
    assertEquals("ERROR", ask(port, "REGISTER bob"));
    assertEquals("ERROR", ask(port, "HELLO"));
  }
}
