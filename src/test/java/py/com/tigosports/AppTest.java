/*
 * Drives the launched app through its JavaScript bridge under Robolectric. Each test posts a
 * message the way the page would, then steps the phone until the web view's last evaluated script
 * carries that message's callback id, and parses the JSON argument out of it. For player tests,
 * Robolectric only records the intent the plugin starts, so the test builds LeanbackActivity from
 * that intent itself. The Cast test depends on the Cast context failing to start in this
 * environment.
 */
package py.com.tigosports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The app as the web page sees it: messages posted to the bridge and the answers handed back. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

  /**
   * Rebuilt before every test, so no bridge state carries over from one test to the next.
   */
  private BridgeActivity app;

  @Before
  public void launch() throws ClassNotFoundException {
    app = Phone.launch();
  }

  /** Posts the page's message to the bridge, as the web view's androidBridge interface does. */
  private void post(String id, String plugin, String method, String options) {
    ((MessageHandler) shadowOf(app.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(
        "{callbackId:'" + id + "',pluginId:'" + plugin + "',methodName:'" + method + "',options:" + options + ",type:'message'}");
  }

  /** Steps the phone until the bridge hands the page its answer to call id. */
  private JSObject answer(String id) throws Exception {
    ShadowWebView webView = shadowOf(app.getBridge().getWebView());
    // Only the latest evaluated script is checked, so the wanted answer must still be the last one
    // sent when a poll runs.
    Phone.stepUntil(() -> String.valueOf(webView.getLastEvaluatedJavascript()).contains("\"callbackId\":\"" + id + "\""));
    String script = webView.getLastEvaluatedJavascript();
    // The answer is the JSON argument of the script's call, taken from the first '(' to the last
    // ')'.
    return new JSObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
  }

  private LeanbackActivity play(String options) throws Exception {
    post("play", "ExoPlayerPlugin", "play", options);
    // The plugin resolves before any activity runs, so success here only shows that the options
    // passed validation.
    assertTrue(answer("play").getBool("success"));
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(LeanbackActivity.class.getName(), intent.getComponent().getClassName());
    // setup() runs the activity through its start-up lifecycle, so its views are filled in when
    // this returns.
    return Robolectric.buildActivity(LeanbackActivity.class, intent).setup().get();
  }

  @Test
  public void launcherBringsUpTheBridgeWithItsPlugins() {
    assertTrue(app instanceof MainActivity);
    assertNotNull(app.getBridge().getAppUrl());
    // Each of the three plugins must be registered with the bridge and have a live instance.
    for (String name : new String[] {"Chromecast", "ExoPlayerPlugin", "FirebaseAnalytics"}) {
      assertNotNull(app.getBridge().getPlugin(name).getInstance());
    }
  }

  @Test
  public void playOpensThePlayerWithTheOptions() throws Exception {
    LeanbackActivity player = play("{url:'http://localhost:9/v.m3u8',title:'Final',type:'m3u8',objectwm:{id:''}}");
    Intent intent = player.getIntent();
    assertEquals("http://localhost:9/v.m3u8", intent.getStringExtra("url"));
    // objectwm comes back as compact JSON text, and the absent adsbody as "{}", the default in
    // ExoPlayerPlugin.play.
    assertEquals("{\"id\":\"\"}", intent.getStringExtra("objectwm"));
    assertEquals("{}", intent.getStringExtra("adsbody"));
    // The title appearing in the view shows that the activity read its extra.
    assertEquals("Final", ((TextView) player.findViewById(R.id.titleVideo)).getText().toString());
  }

  @Test
  public void playWithoutUrlIsRejected() throws Exception {
    // type is given but url is not, so the required-option check rejects on url.
    post("1", "ExoPlayerPlugin", "play", "{title:'Final',type:'m3u8'}");
    JSObject answer = answer("1");
    assertFalse(answer.getBool("success"));
    assertEquals("Missing option: url", answer.getJSObject("error").getString("message"));
  }

  @Test
  public void playerEventsReachThePageListeners() throws Exception {
    post("2", "ExoPlayerPlugin", "addListener", "{eventName:'evenPlayExoplayer'}");
    post("3", "ExoPlayerPlugin", "addListener", "{eventName:'drmStatusExoPlayer'}");
    // Waits until the second listener is saved, so both listeners are in place before any
    // broadcast goes out.
    Phone.stepUntil(() -> app.getBridge().getSavedCall("3") != null);
    LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
    // sendBroadcastSync delivers on this thread at once, so the relay has already forwarded the
    // event when the answer is polled.
    broadcasts.sendBroadcastSync(new Intent("evenPlayExoplayer").putExtra("event", "Video Paused").putExtra("position", 1500L));
    JSObject event = answer("2").getJSObject("data");
    assertEquals("Video Paused", event.getString("event"));
    // The Long extra arrives as a JSON number that reads back as an int.
    assertEquals(1500, event.getInt("position"));
    broadcasts.sendBroadcastSync(new Intent("drmStatusExoPlayer").putExtra("satus", true));
    // The relay keeps extra keys unchanged, so the page reads the same key the broadcast carried.
    assertTrue(answer("3").getJSObject("data").getBool("satus"));
  }

  @Test
  public void exitPlayerClosesThePlayer() throws Exception {
    LeanbackActivity player = play("{url:'http://localhost:9/v.m3u8',type:'m3u8'}");
    post("4", "ExoPlayerPlugin", "exitPlayer", "{}");
    assertTrue(answer("4").getBool("success"));
    // The open player reacted to the exitPlayer broadcast by finishing.
    assertTrue(player.isFinishing());
  }

  @Test
  public void castCallsComeBackWithTheCastFrameworksAnswer() throws Exception {
    // Here CastContext.getSharedInstance throws, so both methods reject from their catch with the
    // framework's own message.
    for (String method : new String[] {"requestSession", "launchMedia"}) {
      // launchMedia never reaches its session check, because getting the Cast context fails first.
      post(method, "Chromecast", method, "{url:'http://localhost:9/v.m3u8',title:'Final',type:'m3u8'}");
      JSObject answer = answer(method);
      assertFalse(answer.getBool("success"));
      assertTrue(answer.getJSObject("error").getString("message").contains("cast.framework"));
    }
  }

  @Test
  public void analyticsCallsReachFirebase() throws Exception {
    post("5", "FirebaseAnalytics", "logEvent", "{name:'video_play',params:{title:'Final'}}");
    // Only success is checked; nothing about the event inside Firebase is.
    assertTrue(answer("5").getBool("success"));
  }
}
