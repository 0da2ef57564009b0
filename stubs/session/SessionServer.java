/*
 * Stand-in for the session server, which can't be had here. It listens on the port given on the
 * command line (8887, the app's session_server_url, by default) and sends each line typed on its
 * standard input to every connected player, which then closes.
 */
package session;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class SessionServer extends WebSocketServer {

  public SessionServer(int port) {
    super(new InetSocketAddress(port));
    setReuseAddr(true);
  }

  @Override
  public void onOpen(WebSocket conn, ClientHandshake handshake) {
    System.out.println("player connected: " + conn.getRemoteSocketAddress());
  }

  @Override
  public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    System.out.println("player left: " + conn.getRemoteSocketAddress());
  }

  @Override
  public void onMessage(WebSocket conn, String message) {}

  @Override
  public void onError(WebSocket conn, Exception ex) {
    ex.printStackTrace();
  }

  @Override
  public void onStart() {
    System.out.println("listening on " + getPort());
  }

  public static void main(String[] args) throws Exception {
    SessionServer server = new SessionServer(args.length > 0 ? Integer.parseInt(args[0]) : 8887);
    server.start();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      server.broadcast(line);
    }
    server.stop();
  }
}
