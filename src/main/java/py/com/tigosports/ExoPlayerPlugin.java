/*
 * Links the page and the player activity only through intents and the app-local broadcast bus,
 * never through direct references. play validates its options and puts them into the launch intent
 * as extras. One receiver, registered when the plugin loads and dropped when it is destroyed,
 * turns the player's two broadcast actions into page events. exitPlayer posts the broadcast that
 * an open player listens for.
 */
package py.com.tigosports;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The web page's way to LeanbackActivity: play opens it, its events come back to the page's
 * listeners under the broadcast's name, and exitPlayer closes it.
 */
@CapacitorPlugin(name = "ExoPlayerPlugin")
public class ExoPlayerPlugin extends Plugin {

  /**
   * One receiver serves both actions, and the action string becomes the event name, so page
   * listeners must subscribe with those exact strings.
   */
  private final BroadcastReceiver relay = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      JSObject data = new JSObject();
      Bundle extras = intent.getExtras();
      // An intent with no extras still reaches the page, as an empty object.
      if (extras != null) {
        for (String key : extras.keySet()) {
          // Extras are copied unchanged, so a Long position arrives on the page as a JSON number.
          data.put(key, extras.get(key));
        }
      }
      notifyListeners(intent.getAction(), data);
    }
  };

  @Override
  public void load() {
    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
    // The same receiver is registered under two filters so it catches both actions; the single
    // unregister call in handleOnDestroy removes both.
    manager.registerReceiver(relay, new IntentFilter("evenPlayExoplayer"));
    manager.registerReceiver(relay, new IntentFilter("drmStatusExoPlayer"));
  }

  @Override
  protected void handleOnDestroy() {
    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(relay);
  }

  /** Starts the player with the extras that LeanbackActivity.initplayer reads. */
  @PluginMethod
  public void play(PluginCall call) {
    // Only url and type are required, and url is checked first; a missing option rejects before
    // any activity starts, e.g. "Missing option: url".
    for (String required : new String[] {"url", "type"}) {
      if (call.getString(required) == null) {
        call.reject("Missing option: " + required);
        return;
      }
    }
    Intent intent = new Intent(getContext(), LeanbackActivity.class);
    // Absent string options are still put, as null extras.
    for (String key : new String[] {"url", "title", "type", "token", "user", "licenseToken", "wServer"}) {
      intent.putExtra(key, call.getString(key));
    }
    intent.putExtra("isDrm", call.getBoolean("isDrm", false));
    intent.putExtra("isVecima", call.getBoolean("isVecima", false));
    // Objects travel as JSON text, and a missing one becomes "{}".
    intent.putExtra("objectwm", call.getObject("objectwm", new JSObject()).toString());
    intent.putExtra("adsbody", call.getObject("adsbody", new JSObject()).toString());
    getActivity().startActivity(intent);
    // Resolves as soon as the start is requested, not once playback begins.
    call.resolve();
  }

  /** Closes an open player, e.g. when the session that VideoValidateSession asks about is over. */
  @PluginMethod
  public void exitPlayer(PluginCall call) {
    // Resolves without knowing whether any player was open to receive the broadcast.
    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("exitPlayer"));
    call.resolve();
  }
}
