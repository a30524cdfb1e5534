import java.net.ServerSocket;
import java.net.Socket;

public class RegSvr {

  private int port;
  private String host;

  public RegSvr(String host, int port)
  {
    this.port = port;
    this.host = host;
  }

  public void processRequest(Socket socket){
    
  }

  public void run() {
    try {
      ServerSocket serverSocket = new ServerSocket(this.port);
      Socket socket;

      // accept() never returns null; the loop ends only by exception, serving one connection at a
      // time.
      while ((socket = serverSocket.accept()) != null) {
        processRequest(socket);
      }
    } catch (Exception e) {
      // Any failure, including binding the port, exits with status 1.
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
