package py.com.tigosports;

import androidx.mediarouter.app.MediaRouteChooserDialog;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

/**
 * Casts the video that the page would play to a Cast device. The Cast context runs on the main
 * thread; where it can't start (no Google Play services) both methods reject with its message.
 */
@CapacitorPlugin(name = "Chromecast")
public class Chromecast extends Plugin {

  /** Opens the Cast device chooser, so the user can connect to a device. */
  @PluginMethod
  public void requestSession(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      try {
        MediaRouteChooserDialog dialog = new MediaRouteChooserDialog(getActivity());
        dialog.setRouteSelector(CastContext.getSharedInstance(getContext()).getMergedSelector());
        dialog.show();
        call.resolve();
      } catch (RuntimeException e) {
        call.reject(e.getMessage());
      }
    });
  }

  /** Loads url ("m3u8" HLS, else DASH) with its title on the connected device, autoplaying. */
  @PluginMethod
  public void launchMedia(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      try {
        CastSession session = CastContext.getSharedInstance(getContext()).getSessionManager().getCurrentCastSession();
        if (session == null || session.getRemoteMediaClient() == null) {
          call.reject("No Cast device is connected");
          return;
        }
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, call.getString("title", ""));
        MediaInfo media = new MediaInfo.Builder(call.getString("url"))
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("m3u8".equals(call.getString("type")) ? MimeTypes.APPLICATION_M3U8 : MimeTypes.APPLICATION_MPD)
                .setMetadata(metadata)
                .build();
        session.getRemoteMediaClient()
                .load(new MediaLoadRequestData.Builder().setMediaInfo(media).setAutoplay(true).build())
                .setResultCallback(result -> {
                  if (result.getStatus().isSuccess()) {
                    call.resolve();
                  } else {
                    call.reject(result.getStatus().getStatusMessage());
                  }
                });
      } catch (RuntimeException e) {
        call.reject(e.getMessage());
      }
    });
  }
}
