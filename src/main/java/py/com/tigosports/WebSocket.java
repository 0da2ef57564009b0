package py.com.tigosports;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * The player's connection to the session server. While a video is open the server can end the
 * viewing: any message from it sends the "exitPlayer" broadcast that closes LeanbackActivity.
 */
public class WebSocket {

  private WebSocketClient client;

  /**
   * Connects in the background to R.string.session_server_url. A server that cannot be reached is
   * only logged, and the player plays on.
   */
  public void config(Context context) {
    client = new WebSocketClient(URI.create(context.getString(R.string.session_server_url))) {
      @Override
      public void onOpen(ServerHandshake handshake) {
        Log.d("WebSocket", "connected to " + getURI());
      }

      @Override
      public void onMessage(String message) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("exitPlayer"));
      }

      @Override
      public void onClose(int code, String reason, boolean remote) {
        Log.d("WebSocket", "closed: " + reason);
      }

      @Override
      public void onError(Exception ex) {
        Log.e("WebSocket", "session server error", ex);
      }
    };
    client.connect();
  }

  public void removeWebSocketClient() {
    if (client != null) {
      client.close();
    }
  }
}
