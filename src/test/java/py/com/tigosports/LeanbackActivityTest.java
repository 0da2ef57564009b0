/*
 * Starts LeanbackActivity directly with the extras that ExoPlayerPlugin.play would set, and checks
 * it from outside: the broadcasts it sends, the headers on its media requests, its views, its
 * watermark and how it responds to the session server. A local HTTP server on a free port serves a
 * one-segment HLS playlist, a one-period DASH manifest and the WebVTT segment both point to, and
 * records every request. A receiver on the local broadcast bus collects each event's extras in
 * order. Tests wait with Phone.stepUntil because media loads on real threads while the main looper
 * runs in fake time.
 */
package py.com.tigosports;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.video.VideoSize;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

import session.SessionServer;

/** The player as ExoPlayerPlugin.play opens it, against media served on this machine. */
@RunWith(RobolectricTestRunner.class)
public class LeanbackActivityTest {

  /**
   * One 1.0 s text segment followed by an end tag makes the stream finite and its duration 1000
   * ms.
   */
  private static final String MEDIA = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1.0,\ns.vtt\n#EXT-X-ENDLIST\n";
  /**
   * A static one-second presentation with a single text track, so DASH playback can reach its end.
   */
  private static final String DASH = "<MPD type=\"static\" mediaPresentationDuration=\"PT1S\"><Period><AdaptationSet mimeType=\"text/vtt\">"
      + "<Representation id=\"t\" bandwidth=\"1\"><BaseURL>s.vtt</BaseURL></Representation></AdaptationSet></Period></MPD>";

  private HttpServer media;
  /**
   * Written from the server's thread and read from the test's thread, so a thread-safe list is
   * used.
   */
  private final List<HttpExchange> requests = new CopyOnWriteArrayList<>();
  private final List<Bundle> events = new CopyOnWriteArrayList<>();
  private final BroadcastReceiver listener = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Keeps the whole extras bundle; names() reads the event key out of each one later.
      events.add(intent.getExtras());
    }
  };

  @Before
  public void serve() throws IOException {
    // Port 0 lets the system pick a free port, which open() reads back.
    media = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    media.createContext("/", exchange -> {
      requests.add(exchange);
      String path = exchange.getRequestURI().getPath();
      // Any other path, such as /missing.m3u8 or /license, gets no body and a 404.
      String body = Map.of("/s.m3u8", MEDIA, "/s.mpd", DASH, "/s.vtt", "WEBVTT\n").get(path);
      byte[] bytes = body == null ? new byte[0] : body.getBytes(UTF_8);
      // A length of -1 tells HttpServer that no body follows, which is the case for every 404.
      exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    media.start();
    // Registered before any activity opens, so the first event is not missed.
    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
    manager.registerReceiver(listener, new IntentFilter("evenPlayExoplayer"));
    manager.registerReceiver(listener, new IntentFilter("drmStatusExoPlayer"));
  }

  @After
  public void stop() {
    media.stop(0);
    // Drops the receiver so that it does not outlive the test.
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(listener);
  }

  /** Opens the player with the extras that ExoPlayerPlugin.play sets. */
  private ActivityController<LeanbackActivity> open(String path, String type, boolean isVecima, String objectwm, String adsbody) {
    // Every URL points at the local server, including the license path under wServer.
    String server = "http://127.0.0.1:" + media.getAddress().getPort();
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), LeanbackActivity.class)
        .putExtra("url", server + path).putExtra("title", "Final").putExtra("type", type)
        .putExtra("token", "T").putExtra("user", "U").putExtra("isVecima", isVecima)
        .putExtra("licenseToken", "L").putExtra("wServer", server + "/license")
        .putExtra("objectwm", objectwm).putExtra("adsbody", adsbody);
    // setup() runs create, start and resume, so the player already exists when this returns.
    return Robolectric.buildActivity(LeanbackActivity.class, intent).setup();
  }

  private LeanbackActivity open(String path, String type) {
    return open(path, type, false, "{}", "{}").get();
  }

  private List<String> names() {
    List<String> names = new ArrayList<>();
    for (Bundle event : events) {
      names.add(event.getString("event"));
    }
    return names;
  }

  /** Steps the phone until the event has been sent; the media loads in real time meanwhile. */
  private Bundle waitFor(String event) throws InterruptedException {
    // stepUntil gives up quietly after about five seconds, so the assert that follows reports the
    // missing event together with the names that were seen.
    Phone.stepUntil(() -> names().contains(event));
    assertTrue(event + " not sent: " + names(), names().contains(event));
    // Returns the first event with that name.
    return events.get(names().indexOf(event));
  }

  @Test
  public void hlsPlaysAndSendsItsEvents() throws InterruptedException {
    LeanbackActivity activity = open("/s.m3u8", "m3u8");
    Bundle started = waitFor("Video Started");
    // The playlist's 1.0 s segment is reported as a duration of 1000 ms.
    assertEquals(1000, started.getLong("duration"));
    assertEquals(720, started.getLong("quality"));
    // Pausing and playing the player directly must each send its own event, in that order.
    activity.player.pause();
    activity.player.play();
    Bundle finished = waitFor("Video Finished");
    // The duration at the end may differ from 1000 ms by up to 10 ms.
    assertEquals(1000, finished.getLong("duration"), 10);
    // subList(0, 5) ignores anything sent after Video Finished; VideoValidateSession comes before
    // Video Started.
    assertEquals(Arrays.asList("VideoValidateSession", "Video Started", "Video Paused", "Video Resumed", "Video Finished"),
        names().subList(0, 5));
  }

  @Test
  public void unloadableUrlSendsVideoFailed() throws InterruptedException {
    open("/missing.m3u8", "m3u8");
    // The 404 makes loading fail before any playback, so the reported position is 0.
    assertEquals(0, waitFor("Video Failed").getLong("position"));
  }

  @Test
  public void dashPlaysWithWidevine() throws InterruptedException {
    LeanbackActivity activity = open("/s.mpd", "dash");
    // The dash type makes the player attach a DRM configuration to the media item.
    MediaItem.DrmConfiguration drm = activity.player.getCurrentMediaItem().localConfiguration.drmConfiguration;
    assertEquals(C.WIDEVINE_UUID, drm.scheme);
    assertTrue(drm.licenseUri.toString().endsWith("/license"));
    // The licenseToken extra is sent as the Authorization header on license requests.
    assertEquals("L", drm.licenseRequestHeaders.get("Authorization"));
    waitFor("Video Finished");
    // Without a pause, the event list goes straight from Video Started to Video Finished.
    assertEquals(Arrays.asList("VideoValidateSession", "Video Started", "Video Finished"), names().subList(0, 3));
  }

  @Test
  public void fullscreenButtonFlipsTheOrientationPortraitFirst() {
    LeanbackActivity activity = open("/s.m3u8", "m3u8");
    // The first click must give portrait and the second landscape.
    activity.findViewById(R.id.exo_fullscreeN).performClick();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    activity.findViewById(R.id.exo_fullscreeN).performClick();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
  }

  @Test
  public void qualityButtonOpensTheQualityDialog() {
    LeanbackActivity activity = open("/s.m3u8", "m3u8");
    activity.findViewById(R.id.exo_quality).performClick();
    // The appcompat alertTitle id finds the title inside the AppCompat dialog.
    TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertEquals("Calidad", title.getText().toString());
  }

  @Test
  public void resolutionLabelFollowsTheVideoHeight() {
    LeanbackActivity activity = open("/s.m3u8", "m3u8");
    int[] heights = {2160, 1440, 1080, 720, 576, 520, 480, 144, 100};
    // Read in pairs by index: 576 gives HD and 520 gives STANDARD, so the HD band reaches below
    // 720, while 100, under 144, gives HD again.
    String[] labels = {"4K", "4K", "FHD", "HD", "HD", "STANDARD", "STANDARD", "STANDARD", "HD"};
    for (int i = 0; i < heights.length; i++) {
      // Feeding the analytics collector directly imitates a video size change without any real
      // video.
      activity.player.getAnalyticsCollector().onVideoSizeChanged(new VideoSize(1920, heights[i]));
      assertEquals(labels[i], ((TextView) activity.findViewById(R.id.descriptionVideo)).getText().toString());
    }
  }

  @Test
  public void backSendsVideoClosedAndLeaves() {
    LeanbackActivity activity = open("/s.m3u8", "m3u8");
    activity.onBackPressed();
    // Checked right after the call, without stepping the phone.
    assertTrue(names().contains("Video Closed"));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void pauseReleasesThePlayerAndResumeRebuildsIt() {
    ActivityController<LeanbackActivity> controller = open("/s.m3u8", "m3u8", false, "{}", "{}");
    controller.pause();
    // Pausing must set the player field to null; resuming builds a new player and sends
    // VideoValidateSession again, which is why the count below is 2.
    assertNull(controller.get().player);
    controller.resume();
    assertEquals("Final", ((TextView) controller.get().findViewById(R.id.titleVideo)).getText().toString());
    assertEquals(2, names().stream().filter("VideoValidateSession"::equals).count());
    assertTrue(controller.get().player != null);
    controller.pause().stop().destroy();
    // After destroy, the activity's receiver must be gone, so this exitPlayer broadcast must not
    // finish it.
    LocalBroadcastManager.getInstance(controller.get()).sendBroadcastSync(new Intent("exitPlayer"));
    assertFalse("a destroyed player still takes exitPlayer", controller.get().isFinishing());
  }

  @Test
  public void mediaRequestsCarryTheSessionHeadersUnlessVecima() throws InterruptedException {
    open("/s.m3u8", "m3u8");
    waitFor("Video Started");
    // token and user reach the first media request as the tts and cts headers.
    assertEquals("T", requests.get(0).getRequestHeaders().getFirst("tts"));
    assertEquals("U", requests.get(0).getRequestHeaders().getFirst("cts"));
    // Cleared so that the second player's first request and events are read on their own.
    requests.clear();
    events.clear();
    open("/s.m3u8", "m3u8", true, "{}", "{}");
    waitFor("Video Started");
    // With isVecima set, neither header is sent.
    assertNull(requests.get(0).getRequestHeaders().getFirst("tts"));
    assertNull(requests.get(0).getRequestHeaders().getFirst("cts"));
  }

  @Test
  public void adsOnWrapsTheContentWithTheAdsLoaderAndPlaysIt() throws Exception {
    // An adsbody with status true and a url makes the activity create an ImaAdsLoader.
    LeanbackActivity activity = open("/s.m3u8", "m3u8", false, "{}", "{\"status\":true,\"url\":\"/ads\"}").get();
    // The field is private, so it is read through reflection.
    Field adsLoader = LeanbackActivity.class.getDeclaredField("imaAdsLoader");
    adsLoader.setAccessible(true);
    assertTrue(adsLoader.get(activity) instanceof ImaAdsLoader);
    // AdsMediaSource holds the content back until the loader it started reports the ads.
    waitFor("Video Started");
    // No request for /ads reaches the media server.
    for (HttpExchange request : requests) {
      assertNotEquals("/ads", request.getRequestURI().getPath());
    }
  }

  @Test
  public void watermarkDrawsTheIdAndMovesIt() throws InterruptedException {
    // The id is the text that gets drawn, and the mark is expected to move within the 600 ms slept
    // below.
    LeanbackActivity activity = open("/s.m3u8", "m3u8", false, "{\"id\":\"abc-123\",\"jump\":500,\"timeOn\":5,\"timeOff\":3,\"font\":30}", "{}").get();
    ImageView mark = activity.findViewById(R.id.drawLineImageView);
    ShadowCanvas first = draw(mark);
    assertEquals("abc-123", first.getDrawnTextEvent(0).text);
    // Real time passes for the timer thread while the main looper stays still.
    Thread.sleep(600);
    // The timer moves the mark on the main thread, which draws it.
    assertEquals(at(first), at(draw(mark)));
    // Idling the main looper runs the posted move, so the next draw lands at a new position.
    shadowOf(Looper.getMainLooper()).idle();
    assertNotEquals(at(first), at(draw(mark)));

    LeanbackActivity plain = open("/s.m3u8", "m3u8");
    // With objectwm of "{}", no watermark drawable is set.
    assertNull(((ImageView) plain.findViewById(R.id.drawLineImageView)).getDrawable());
  }

  private static ShadowCanvas draw(ImageView mark) {
    // A small bitmap is enough, because the shadow canvas records draw calls rather than pixels.
    Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
    mark.getDrawable().draw(canvas);
    return shadowOf(canvas);
  }

  private static String at(ShadowCanvas canvas) {
    // The position of the first text drawn, as "x,y", so two draws can be compared.
    return canvas.getDrawnTextEvent(0).x + "," + canvas.getDrawnTextEvent(0).y;
  }

  @Test
  public void watermarkBoundsKeepAFifthOfEachSideAsMargin() {
    DisplayMetrics metrics = new DisplayMetrics();
    metrics.widthPixels = 1000;
    metrics.heightPixels = 2000;
    Map<String, Integer> bounds = FingerPrintUtils.calculateDimensions(metrics);
    // 1000 less 1000/5 gives 800, and 2000 less 2000/5 gives 1600.
    assertEquals(800, (int) bounds.get("modifiedScreenWidth"));
    assertEquals(1600, (int) bounds.get("modifiedScreenHeight"));
    // 200 random draws probe the ranges: x in [0, 800), and y from 1600/4 = 400 up to, but not
    // including, 1600.
    for (int i = 0; i < 200; i++) {
      Map<String, Integer> position = FingerPrintUtils.generateUUIDPosition(800, 1600);
      assertTrue(position.get("x") >= 0 && position.get("x") < 800);
      assertTrue(position.get("y") >= 400 && position.get("y") < 1600);
    }
  }

  @Test
  public void sessionServerEndsTheViewing() throws Exception {
    CountDownLatch listening = new CountDownLatch(1);
    // The fixed port 8887 is the one the app connects to, and the onStart override signals when
    // the server is listening.
    SessionServer server = new SessionServer(8887) {
      @Override
      public void onStart() {
        listening.countDown();
      }
    };
    // start() runs the server on its own thread, so the latch waits for it to listen.
    server.start();
    assertTrue(listening.await(10, TimeUnit.SECONDS));
    try {
      LeanbackActivity activity = open("/s.m3u8", "m3u8");
      // The activity connects by itself as it opens; this waits for that connection.
      Phone.stepUntil(() -> !server.getConnections().isEmpty());
      // Any message ends the viewing, whatever its text.
      server.broadcast("end");
      Phone.stepUntil(activity::isFinishing);
      assertTrue(activity.isFinishing());
      // The finished player must also close its connection.
      Phone.stepUntil(() -> server.getConnections().isEmpty());
      assertTrue(server.getConnections().isEmpty());
    } finally {
      // Stopped in finally so the fixed port is freed even when an assert fails.
      server.stop();
    }
  }
}
