/*
 * Registers the Chromecast, ExoPlayer and Firebase Analytics plugins with the Capacitor bridge
 * before its own onCreate runs, so the web layer can call them.
 */
package py.com.tigosports;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.community.firebaseanalytics.FirebaseAnalytics;

public class MainActivity extends BridgeActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(Chromecast.class);
        registerPlugin(ExoPlayerPlugin.class);
        registerPlugin(FirebaseAnalytics.class);
        super.onCreate(savedInstanceState);
    }

}
