package py.com.tigosports;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.BridgeActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The phone's part of the start (README): launches the app as a launcher would and prints what
 * came up. Tests start the app through {@link #launch()} too.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

  /** Gives the phone a WebView package, then starts the manifest's launcher activity. */
  public static BridgeActivity launch() throws ClassNotFoundException {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return (BridgeActivity) activity;
  }

  /**
   * Steps the phone, in fake time on its main looper and in real time for the threads beside it
   * (plugins, media loading, sockets), until done holds or about five seconds have passed.
   */
  public static void stepUntil(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
  }

  @Test
  public void start() throws ClassNotFoundException {
    BridgeActivity activity = launch();
    System.out.println("activity: " + activity.getClass().getName());
    System.out.println("bridge URL: " + activity.getBridge().getAppUrl());
    for (String name : new String[] {"Chromecast", "ExoPlayerPlugin", "FirebaseAnalytics"}) {
      System.out.println("plugin " + name + ": " + activity.getBridge().getPlugin(name).getInstance().getClass().getName());
    }
  }
}
