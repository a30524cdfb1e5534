/*
 * Runs a single-threaded TCP registry: main parses the arguments, run accepts connections one by
 * one, and processRequest answers each before the next is accepted. Pairs live only in the
 * in-memory table, shared across connections, and are lost when the process exits.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

/**
 * Registration server: one request line per connection, then the socket is closed.
 * "REGISTER <name> <address>" stores the pair and answers OK; "LOOKUP <name>" answers the address
 * or NOT FOUND; anything else answers ERROR.
 */
public class RegSvr {

  private int port;
  private String host;
  /**
   * Maps names to addresses; a repeated REGISTER for the same name replaces the earlier address.
   */
  private Hashtable registry = new Hashtable();

  public RegSvr(String host, int port)
  {
    this.port = port;
    this.host = host;
  }

  public void processRequest(Socket socket){
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
      String line = in.readLine();
      // Trimming and then splitting on runs of whitespace lets "  LOOKUP bob " yield two words; a
      // stream closed before any line gives no words, so it falls to ERROR.
      String[] words = (line == null) ? new String[0] : line.trim().split("\\s+");
      if (words.length == 3 && words[0].equals("REGISTER")) {
        registry.put(words[1], words[2]);
        out.println("OK");
      } else if (words.length == 2 && words[0].equals("LOOKUP")) {
        String address = (String)registry.get(words[1]);
        out.println(address == null ? "NOT FOUND" : address);
      } else {
        out.println("ERROR");
      }
      socket.close();
    } catch (Exception e) {
      e.printStackTrace(System.err);
    }
  }

  public void run() {
    try {
      ServerSocket serverSocket = new ServerSocket(this.port);
      Socket socket;

      // accept blocks until a client connects; an exception here ends the loop and the process.
      while ((socket = serverSocket.accept()) != null) {
        processRequest(socket);
      }
    } catch (Exception e) {
      e.printStackTrace(System.err);
      System.exit(1);
    }
  }

  public static void main(String[] argv) {
    if (argv.length != 2) {
      System.err.println("usage: java RegSvr <host> <port>");
      System.exit(1);
    }
    new RegSvr(argv[0], Integer.parseInt(argv[1])).run();
  }

}
