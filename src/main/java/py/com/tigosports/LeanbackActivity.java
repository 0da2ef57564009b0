/*
 * Plays one video stream full screen and reports on it to the rest of the app. initplayer reads
 * the launch extras, and prepareplay builds an ExoPlayer for HLS or for Widevine-protected DASH,
 * optionally wrapped with IMA ads. onStart or onResume builds the player, and onPause, onStop and
 * onBackPressed stop and release it. Play, pause, finish, failure, close and DRM outcomes go out
 * as synchronous local broadcasts, and an "exitPlayer" broadcast closes the screen. When the
 * launch carries a watermark id, a Timer moves that id to new spots over the video while
 * MyDrawable blinks it on and off.
 */
package py.com.tigosports;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.getcapacitor.JSObject;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.ui.TrackNameProvider;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/** An activity that plays video using {@link ExoPlayer}. */
public class LeanbackActivity extends FragmentActivity implements Player.Listener{

  StyledPlayerView playerView;
  ImageView fullscreen;
  ImageView exo_quality;
  TextView titleVideo;
  TextView descriptionVideo;
  /**
   * True after each prepareplay, which always locks landscape. The fullscreen button flips it on
   * each tap, so the first tap goes to portrait.
   */
  boolean isfullscreen=true;
  boolean isDrm=false;
  /**
   * Counts first content plays and is never set back to zero, so after a player rebuild within the
   * same activity the next play is reported as "Video Resumed" rather than "Video Started".
   */
  private int contPlay=0;
  /**
   * Last video height seen, sent as "quality" with each event; it holds 720 until the first size
   * change arrives.
   */
  private int videoQuality=720;
  ExoPlayer player;
  /**
   * Interval in ms from the watermark's "jump" key, used as the Timer period between moves.
   */
  private Integer period;

  JSObject watermarkingbody=null;
  private ImageView fingerPrintView;

  /**
   * uuid is the drawn text, timeOn and timeOff are the lengths in seconds of the visible and
   * hidden phases, and font is the Paint text size in pixels.
   */
  private String uuid;
  private int timeOn;
  private int timeOff;
  private int font;

  private Timer timer;
  /**
   * Start time in ms of the current show/hide cycle; draw resets it when a cycle ends.
   */
  private long fechaOff;
  /**
   * Holds "x" and "y" for the watermark text; the timer replaces it on the UI thread and draw
   * reads it there, so a frame never sees it half updated.
   */
  private Map<String, Integer> currentPositions;
  private TimerTask task;
  private Context context;
  private ImaAdsLoader imaAdsLoader = null;
  /**
   * Set by onConfigurationChanged but read only when the watermark is set up, so a rotation
   * changes the bounds only at the next prepareplay.
   */
  private Boolean isHorizontal= true;
  private Dialog trackDialog = null;
  DefaultTrackSelector trackSelector;

  /**
   * Lets the exit receiver act once per player, so repeated "exitPlayer" broadcasts call finish
   * only once; prepareplay sets it back to 0.
   */
  private int countUserSession=0;

  private WebSocket webSocketCliente=null;
  private BroadcastReceiver validateSesion;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Window window = getWindow();

    // FLAG_SECURE makes the system treat the window as secure, so screenshots and non-secure
    // displays don't show its content.
    window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    // The exit receiver is registered before any player exists, so an "exitPlayer" broadcast
    // closes the activity at any point until onDestroy unregisters it.
    sessionValidateUser();
    webSocketCliente= new WebSocket();
    webSocketCliente.config(getApplicationContext());
    super.onCreate(savedInstanceState);
  }

  /**
   * Reads the launch extras and turns on the watermark only when the objectwm JSON has a non-empty
   * "id". It then parses the ads JSON, releases any old player and hands everything to
   * prepareplay. A parse failure in either JSON is only logged: the watermark stays off, or
   * adsbodyJson stays null and no ads play.
   */
  private void initplayer(){
    Boolean isDraw=false;
    Bundle extras=getIntent().getExtras();
    String url = extras.getString("url");
    String title = extras.getString("title");
    String type= extras.getString("type");
    String token= extras.getString("token");
    String user= extras.getString("user");
    isDrm=extras.getBoolean("isDrm");
    String licenseToken=extras.getString("licenseToken");
    String wServer=extras.getString("wServer");
    String objectwm=extras.getString("objectwm");
    String adsbody=extras.getString("adsbody");
    Boolean isVecima=extras.getBoolean("isVecima");

    this.context =getApplicationContext();

    try {
      watermarkingbody= new JSObject(objectwm);
      String watermarkId = watermarkingbody.getString("id","");
      if(!Objects.equals(watermarkId, "")){
        isDraw=true;
        // The casts expect "jump", "timeOn", "timeOff" and "font" to be whole numbers and "id" to
        // be a string.
        period = (Integer)watermarkingbody.get("jump");
        uuid = (String) watermarkingbody.get("id");
        timeOn = (Integer) watermarkingbody.get("timeOn");
        timeOff = (Integer) watermarkingbody.get("timeOff");
        font = (Integer) watermarkingbody.get("font");
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    JSObject adsbodyJson = null;
    try  {
      adsbodyJson  = new JSObject(adsbody);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // The old instance is released before prepareplay builds a new one, so two players never hold
    // decoders at once.
    if (player != null) {
      player.release();
    }

    prepareplay(
            token,
            user,
            type,
            url,
            licenseToken,
            wServer,
            isDraw,
            adsbodyJson,
            title,
            isVecima
    );

  }

  /**
   * The layout is inflated again on every call, so the view fields and click listeners are bound
   * fresh to the new views. The method then builds the track selector and the player, picks a
   * source by type and starts playback.
   */
  private void prepareplay(String token, String user, String type, String url, String licenseToken, String wServer, boolean isDraw, JSObject adsbodyJson, String title,boolean isVecima){
    int trackerId=0;
    String adsUrl= "";
    Boolean adsStatus=false;
    DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
    // Unless isVecima is set, every HTTP request made through this factory carries the "tts" token
    // and "cts" user headers.
    if (!isVecima) {
      Map<String, String> requestHeaders = new HashMap<>();
      requestHeaders.put("tts", token);
      requestHeaders.put("cts", user);
      dataSourceFactory.setDefaultRequestProperties(requestHeaders);
    }

    setContentView(R.layout.activity_leanback);
    playerView = findViewById(R.id.player_view);
    fullscreen= findViewById(R.id.exo_fullscreeN);
    exo_quality=findViewById(R.id.exo_quality);
    titleVideo=findViewById(R.id.titleVideo);
    descriptionVideo=findViewById(R.id.descriptionVideo);

    fullscreen.setOnClickListener(view -> {

      if(isfullscreen){
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

      }else{

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

      }
      isfullscreen=!isfullscreen;
    });
    exo_quality.setOnClickListener(view -> {
      setUpQualityList();
    });
    titleVideo.setText(title);
    Window window = getWindow();
    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


    // The selector is kept in a field because setUpQualityList checks it before showing the
    // dialog. Adaptive selection lets the player change height with bandwidth until a fixed track
    // is picked.
    trackSelector = new DefaultTrackSelector(this,  new AdaptiveTrackSelection.Factory());


    player = new ExoPlayer.Builder(/* context= */ this).setTrackSelector(trackSelector).build();
    playerView.setPlayer(player);


    // Read the ads configuration; without it playback goes on without ads.
    if (adsbodyJson != null) {
      try {
        // "status" must be a JSON boolean and "url" a string; a missing key throws JSONException,
        // which is logged and leaves ads off.
        adsStatus = (Boolean) adsbodyJson.get("status");
        adsUrl=(String) adsbodyJson.get("url");
        Log.d("STATUSADS", String.valueOf(adsStatus));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    DataSpec dataSpec=null;
    // The ad tag URL becomes the DataSpec handed to AdsMediaSource, and any earlier loader is
    // released before a new one replaces it.
    if (adsStatus) {

       dataSpec = new DataSpec(Uri.parse(adsUrl));
       ImaSdkSettings imaSdkSettings = ImaSdkFactory.getInstance().createImaSdkSettings();

      if (imaAdsLoader != null) {
        imaAdsLoader.release();
      }
      imaAdsLoader = new ImaAdsLoader.Builder(this)
              .setImaSdkSettings(imaSdkSettings)
              .build();
       // The ads loader needs to know the current player.
       imaAdsLoader.setPlayer(player);
    }

    // Only "m3u8", "dash" and "mpd" get a media source, and any other type leaves the player with
    // none set. HLS is played without a DRM configuration.
    if(type.equals("m3u8")) {

      HlsMediaSource hlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory)
              .setExtractorFactory(new DefaultHlsExtractorFactory())
              .createMediaSource(MediaItem.fromUri(url));
      if (adsStatus) {
        // trackerId is the ads id and is 0 here; playerView is the view over which IMA draws its
        // ad UI.
        AdsMediaSource adsMediaSource = new AdsMediaSource(hlsMediaSource,dataSpec,trackerId, new DefaultMediaSourceFactory(this),imaAdsLoader,playerView);

        player.setMediaSource(adsMediaSource);
      } else {
        player.setMediaSource(hlsMediaSource);
      }


    }else{
      if(type.equals("dash") ||type.equals("mpd")){

        Map<String, String> requestHeaders = new HashMap<>();
        // The license server at wServer receives licenseToken as the Authorization header, and the
        // Widevine scheme UUID selects the DRM system.
        requestHeaders.put("Authorization",licenseToken);
        // DASH content.

        DashMediaSource dashMediaSource=  new DashMediaSource.Factory(dataSourceFactory).createMediaSource(new MediaItem.Builder()
                .setUri(url).setDrmConfiguration(new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                        .setLicenseUri(wServer)
                        .setLicenseRequestHeaders(requestHeaders)
                        .build())
                .setMimeType(MimeTypes.APPLICATION_MPD)
                .setTag(null)
                .build());
        if (adsStatus) {
          AdsMediaSource adsMediaSource = new AdsMediaSource(dashMediaSource,dataSpec,trackerId, new DefaultMediaSourceFactory(this),imaAdsLoader,playerView);
          player.setMediaSource(adsMediaSource);
        } else {
          player.setMediaSource(dashMediaSource);
        }

      }
    }


    // Playback always starts in landscape, so the next fullscreen tap goes to portrait.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    isfullscreen=true;


    // Setting playWhenReady before prepare makes playback start as soon as enough is buffered, and
    // countUserSession is re-armed for this player.
    player.setPlayWhenReady(true);
    countUserSession=0;
    player.prepare();

    // isDrawFingerPrint runs last because it needs the drawLineImageView from the layout inflated
    // above.
    TrackSegment(player);
    isDrawFingerPrint(isDraw);
  }

  /**
   * Attaches two listeners. One maps each new video height to a label in descriptionVideo and
   * stores the height in videoQuality. The other turns play-state changes and errors into
   * "evenPlayExoplayer" broadcasts with event, position, duration and quality. sendBroadcastSync
   * runs the receivers before it returns, so they run inside the player callback.
   */
  public void TrackSegment(ExoPlayer exoPlayer){
    exoPlayer.addAnalyticsListener(new AnalyticsListener() {
              @Override
              public void onVideoSizeChanged(EventTime eventTime, VideoSize videoSize) {
                  int height =videoSize.height;
                  videoQuality=height;
                  String resolution="";
                   // Worked mapping: 2160 or any height above 1080 gives "4K", 1080 gives "FHD"
                   // and 720 gives "HD". Anything from 144 to 520, such as 480, gives "STANDARD",
                   // and anything else, such as 540 or 900, falls through to "HD".
                   if(height==2160){
                     resolution = "4K";
                   } else if(height>1080) {
                     resolution = "4K";
                   } else if(height==1080) {
                     resolution = "FHD";
                   } else if(height==720) {
                     resolution = "HD";
                   } else if(height>=144 && height<=520) {
                     resolution = "STANDARD";
                   }else{
                     resolution = "HD";
                   }
                    descriptionVideo.setText(resolution);

              }
            }

    );

      exoPlayer.addListener(new Player.Listener()  {
          @Override
          public void onIsPlayingChanged(boolean isPlaying) {

              // At the end of the stream isPlaying turns false with state ENDED, so "Video
              // Finished" is sent here before the pause branch below runs.
              if(exoPlayer.getPlaybackState()== Player.STATE_ENDED){
                  Intent intentComm = new Intent("evenPlayExoplayer");
                  Bundle bundle = new Bundle();
                  bundle.putString("event", "Video Finished");
                  bundle.putLong("position", exoPlayer.getCurrentPosition());
                  bundle.putLong("duration", exoPlayer.getDuration());
                  bundle.putLong("quality", videoQuality);
                  intentComm.putExtras(bundle);
                  LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(intentComm);
              }
              if (isPlaying) {

                  playerView.setKeepScreenOn(true);
                  Log.d("ISADPLAY", String.valueOf(exoPlayer.isPlayingAd()));
                  // Plays of an ad send nothing, so "Video Started" and "Video Resumed" refer to
                  // the content and not to a preroll.
                  if(!exoPlayer.isPlayingAd()){
                      if (contPlay== 0) {
                          //Video Started
                          Intent intentComm = new Intent("evenPlayExoplayer");
                          Bundle bundle = new Bundle();
                          bundle.putString("event", "Video Started");
                          bundle.putLong("position", 0);
                          bundle.putLong("duration", exoPlayer.getDuration());
                          bundle.putLong("quality", videoQuality);
                          intentComm.putExtras(bundle);
                          LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(intentComm);
                          // For launches flagged isDrm, the first content play is also broadcast
                          // as drmStatusExoPlayer with satus true.
                          if( isDrm){
                              Intent intentLicense = new Intent("drmStatusExoPlayer");
                              Bundle bundle2 = new Bundle();
                              bundle2.putBoolean("satus", true);
                              intentLicense.putExtras(bundle2);
                              LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(intentLicense);
                          }
                          contPlay = contPlay+1;
                      }else {
                          //Video Resumed
                          Intent intentComm = new Intent("evenPlayExoplayer");
                          Bundle bundle = new Bundle();
                          bundle.putString("event", "Video Resumed");
                          bundle.putLong("position", exoPlayer.getCurrentPosition());
                          bundle.putLong("duration", exoPlayer.getDuration());
                          bundle.putLong("quality", videoQuality);
                          intentComm.putExtras(bundle);
                          LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(intentComm);
                      }

                  }

              } else {
                  // The pause is skipped only when position equals duration, so a stop exactly at
                  // the end is not counted. Any other loss of playing, including a stall for
                  // buffering, is reported as "Video Paused".
                  if(exoPlayer.getCurrentPosition()!= exoPlayer.getDuration()){
                      //Video Paused
                      Intent intentComm = new Intent("evenPlayExoplayer");
                      Bundle bundle = new Bundle();
                      bundle.putString("event", "Video Paused");
                      bundle.putLong("position", exoPlayer.getCurrentPosition());
                      bundle.putLong("duration", exoPlayer.getDuration());
                      bundle.putLong("quality", videoQuality);
                      intentComm.putExtras(bundle);
                      LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(intentComm);
                  }
              }
          }

          @Override
          public void onPlayerError(PlaybackException error) {
            //Video Error
            Intent intentComm = new Intent("evenPlayExoplayer");
            Bundle bundle = new Bundle();
            bundle.putString("event", "Video Failed");
            // Failures report position 0 and not the current position.
            bundle.putLong("position", 0);
            bundle.putLong("duration", exoPlayer.getDuration());
            bundle.putLong("quality", videoQuality);
            intentComm.putExtras(bundle);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(intentComm);

            // A failed license request is also broadcast, as drmStatusExoPlayer with satus false.
            if(error.getErrorCodeName().equals("ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED")){
              Log.e("Errr", "Error al obtener la licencia" );
              Intent intentLicense = new Intent("drmStatusExoPlayer");
              Bundle bundle2 = new Bundle();
              bundle2.putBoolean("satus", false);
              intentLicense.putExtras(bundle2);
              LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(intentLicense);
            }
          }

      });
  }

  /**
   * Offers the player's video tracks with adaptive selection off, so a pick pins one height.
   * Any failure here is only logged.
   */
  public void setUpQualityList() {
    try {
        if (trackSelector != null) {
          // Builds a dialog titled "Calidad" over the player's video tracks.
          TrackSelectionDialogBuilder builder = new TrackSelectionDialogBuilder(this, "Calidad", player, C.TRACK_TYPE_VIDEO);
          builder.setAllowAdaptiveSelections(false);
          builder.setTrackNameProvider(new TrackNameProvider() {
            @Override
            public String getTrackName(Format format) {
              // A track 720 lines high is listed as "720P".
              return format.height + "P";
            }
          });
          builder.setTheme(R.style.TintTheme);
          // The dialog is kept in trackDialog so that onPause and onDestroy can close it.
          trackDialog = builder.build();
          trackDialog.show();

        }
    } catch (Exception e) {
      Log.d("Error", "error");
    }
  }

  /**
   * With isDraw false nothing happens and no timer starts. Otherwise it opens the first visible
   * phase now, puts a MyDrawable in drawLineImageView, picks a first position and starts the timer
   * that moves it. In landscape the height value is the first bound and the width the second; in
   * portrait they swap, and the first bound gains 10.
   */
  public void isDrawFingerPrint(boolean isDraw) {
    if(isDraw){
      fechaOff = System.currentTimeMillis();
      fingerPrintView = findViewById(R.id.drawLineImageView);
      fingerPrintView.setImageDrawable(new MyDrawable());

      // The map must hold modifiedScreenHeight and modifiedScreenWidth, because requireNonNull
      // throws if either one is missing.
      Map<String, Integer> mapOrientations = FingerPrintUtils.calculateDimensions(context.getResources().getDisplayMetrics());
      currentPositions = FingerPrintUtils.generateUUIDPosition(
              Objects.requireNonNull(isHorizontal? mapOrientations.get("modifiedScreenHeight"): mapOrientations.get("modifiedScreenWidth")),
              Objects.requireNonNull(isHorizontal? mapOrientations.get("modifiedScreenWidth"): mapOrientations.get("modifiedScreenHeight"))
      );

      setTimer(
              Objects.requireNonNull(isHorizontal
                      ? mapOrientations.get("modifiedScreenHeight")
                      : mapOrientations.get("modifiedScreenWidth")+10),
              Objects.requireNonNull(isHorizontal
                      ? mapOrientations.get("modifiedScreenWidth")
                      : mapOrientations.get("modifiedScreenHeight")
              )
      );
    }
  }

  /**
   * Runs at once and then every period ms on the Timer's own thread, which hands the move to the UI
   * thread. period must be set, which only happens when the watermark id is non-empty.
   */
  private void setTimer(int maxWidth, int maxHeight){
    // Each tick picks a new position and invalidates the view, which then calls MyDrawable.draw.
    task = new TimerTask() {
            public void run() {
                runOnUiThread(() -> {
                    currentPositions = FingerPrintUtils.generateUUIDPosition(maxWidth, maxHeight);
                    fingerPrintView.invalidate();
                });
            }
        };

    timer = new Timer();
    // Timer.schedule with a Date and a period runs the first tick at once, then repeats with a
    // fixed delay of period ms.
    timer.schedule(task, new Date(), period);
  }

  /**
   * Draws uuid in white antialiased text at currentPositions. It redraws only when the view is
   * invalidated, so the show/hide phases are checked once per period.
   */
  class MyDrawable extends Drawable {

    private ColorFilter colorFilter;

    @Override
    public void draw(Canvas canvas) {
         long fechaFin=System.currentTimeMillis();
         // Integer division truncates, so 5999 ms counts as 5 seconds. With timeOn 5 and timeOff
         // 3, seconds 0 to 5 draw and 6 to 8 stay blank; at 9 fechaOff resets, that frame stays
         // blank, and the next frame starts a new cycle at 0.
         long segundos=(fechaFin-fechaOff)/1000; //diff in seconds

          Paint paint = new Paint();
          paint.setTextSize(font); // set font size here
          paint.setColor(Color.WHITE); // set font color here
          paint.setAntiAlias(true);

          // Hidden while timeOn < segundos <= timeOn + timeOff; the cycle restarts after that.
          if (segundos <= timeOn || segundos > (timeOn + timeOff)) {
            if (segundos >  (timeOn + timeOff)) {
              fechaOff = System.currentTimeMillis();
            }else{
              canvas.drawText(uuid, Objects.requireNonNull(currentPositions.get("x")), Objects.requireNonNull(currentPositions.get("y")), paint);
            }
          }

    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
      // TRANSLUCENT, since only the text pixels are painted.
      return PixelFormat.TRANSLUCENT;
    }
  }

  /**
   * Listens for "exitPlayer". On the first broadcast it unlocks the orientation that prepareplay
   * set, closes the socket client and finishes the activity.
   */
  private void sessionValidateUser(){
     validateSesion = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(countUserSession==0){
              setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
              countUserSession=countUserSession+1;
              webSocketCliente.removeWebSocketClient();
              finish();
            }
        }
    };
    LocalBroadcastManager.getInstance(this).registerReceiver(validateSesion, new IntentFilter("exitPlayer"));
  }

  @Override
  public void onStart() {
      super.onStart();
      // On API 24 and up the player is built here and released in onStop; older versions use
      // onResume and onPause. On a first launch on API 30, onStart builds it, and onResume then
      // finds player set and skips.
      if (Util.SDK_INT > Build.VERSION_CODES.M) {
          initplayer();
      }
  }

  @Override
  public void onResume() {

      //Update Event
      Intent intentComm = new Intent("evenPlayExoplayer");
      Bundle bundle = new Bundle();
      bundle.putString("event", "VideoValidateSession");
      bundle.putBoolean("validate", true);
      intentComm.putExtras(bundle);
      LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(intentComm);

      super.onResume();
      // onPause releases the player, so a pause that isn't followed by onStop leaves player null
      // and this rebuilds it. On API 23 and below, every resume rebuilds the player.
      if (Util.SDK_INT <= Build.VERSION_CODES.M || player == null) {
        initplayer();
      }



  }

  @Override
  public void onStop() {
      super.onStop();
      // onPause has usually released the player already, and releasePlayer does nothing when
      // player is null.
      if (Util.SDK_INT > Build.VERSION_CODES.M) {
          releasePlayer();
      }
  }

  @Override
  public void onBackPressed(){

    // An exception anywhere in this block is only printed, and the steps after it, including
    // super.onBackPressed, are skipped.
    try{
        webSocketCliente.removeWebSocketClient();

         //Video Closed
         Intent intentComm = new Intent("evenPlayExoplayer");
         Bundle bundle = new Bundle();
         bundle.putString("event", "Video Closed");
         // The position is read before stopPlayer seeks to 0; if it were read after, "Video
         // Closed" would report 0.
         bundle.putLong("position", player.getCurrentPosition());
         bundle.putLong("duration", player.getDuration());
         bundle.putLong("quality", videoQuality);
         intentComm.putExtras(bundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(intentComm);

        if (imaAdsLoader != null) {
          imaAdsLoader.release();
        }
        super.onBackPressed();
        stopPlayer();
        releasePlayer();
    }catch (Exception e){
      e.printStackTrace();
    }
  }

  @Override
  protected void onPause() {
    try{
        super.onPause();
        // Cancelling the timer and its task and purging stops the watermark ticks; setTimer makes
        // a new Timer and task at the next prepareplay.
        if(timer!=null && task!=null){
          timer.cancel();
          task.cancel();
          timer.purge();
          task=null;
        }
        if(trackDialog != null){
          trackDialog.dismiss();
        }

        // Stopping before releasing also clears keep-screen-on on the view.
        stopPlayer();
        releasePlayer();
    }catch (Exception e){
      e.printStackTrace();
    }
  }

  @Override
  protected void onDestroy() {
    try{
        // Unregistering here ends the "exitPlayer" listening that began in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(validateSesion);
        webSocketCliente.removeWebSocketClient();

        if (imaAdsLoader != null) {
          imaAdsLoader.release();
        }
        if(trackDialog != null){
          trackDialog.cancel();
          trackDialog = null;
        }

        super.onDestroy();
        playerView.setKeepScreenOn(false);
        releasePlayer();
    }catch (Exception e){
      e.printStackTrace();
    }

  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // Any other orientation, such as undefined, leaves isHorizontal as it was.
      if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        isHorizontal= true;

      } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
          isHorizontal= false;
      }

  }

  // Internal methods.
  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  private void stopPlayer() {
    if(player != null){
      // stop followed by seekTo(0) puts the position back at the start if this instance is used
      // again before it is released.
      player.setPlayWhenReady(false);
      player.stop();
      player.seekTo(0);
      playerView.setKeepScreenOn(false);
    }
  }
}
