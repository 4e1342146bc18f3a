/*
 * Runs a full-screen live-TV and video-on-demand player that works with phones and D-pad remotes,
 * built on ExoPlayer, with channel, category and options popups fed from the shared ChannelStore
 * groups. Picking a channel stores the choice in Preferences, sets the static stream fields and
 * re-sends this activity a VIEW intent carrying the URL; onNewIntent releases the old player, and
 * initPlayer (reached through PlayerHelper from onStart or onResume) builds a media source from
 * that intent. On stop or refresh the playlist is downloaded to temps.m3u, split into a live file
 * and a VOD file, regrouped into ChannelStore, and the splash screen is restarted. Alongside
 * playback it checks account status and app version, shows consent and ad flows, and hands the
 * stream to Cast or DLNA receivers. The fields channels, categoryIndex, channelIndex, showVod and
 * showFavourites are shared by every popup, key handler and list listener, so changes to one path
 * affect the others.
 */
package myapp.embratoria.g10.player;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v7.app.MediaRouteButton;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.robohorse.gpversionchecker.GPVersionChecker;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import myapp.embratoria.activation.CastController;
import myapp.embratoria.activation.R;
import myapp.embratoria.activation.SettingActivity;
import myapp.embratoria.activation.SplashActivity;
import myapp.embratoria.g10.dlnaLayer.DMCApplication;
import myapp.embratoria.g10.dlnaLayer.DlnaDevicesSelectorActivity;
import myapp.embratoria.g10.service.DLNAService;
import myapp.embratoria.g10.playlist.PlaylistParser;
import myapp.embratoria.g10.playlist.Playlist;
import myapp.embratoria.g10.playlist.Channel;
import myapp.embratoria.g10.data.ChannelStore;
import myapp.embratoria.g10.data.ChannelGroup;
import myapp.embratoria.g10.adapters.CategoryAdapter;
import myapp.embratoria.g10.adapters.ChannelAdapter;
import myapp.embratoria.g10.tasks.BackgroundTask;
import myapp.embratoria.g10.prefs.Preferences;
import myapp.embratoria.g10.service.ServiceHelper;
import myapp.embratoria.g10.dlna.DlnaController;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/** An activity that plays media using {@link SimpleExoPlayer}. */
public class TVPlayerActivity extends FragmentActivity
    implements View.OnClickListener, ExoPlayer.EventListener, PlaybackControlView.VisibilityListener {

  /**
   * One meter shared by every instance; it feeds AdaptiveTrackSelection so measured throughput
   * drives quality switching, and it is handed to data source factories only when they are built
   * with useBandwidthMeter set to true.
   */
  private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
  /**
   * Installed as the process-wide default CookieHandler in onCreate, so every HttpURLConnection in
   * the app shares this cookie store.
   */
  private static final CookieManager DEFAULT_COOKIE_MANAGER;

  static {
    DEFAULT_COOKIE_MANAGER = new CookieManager();
    // ACCEPT_ORIGINAL_SERVER keeps a cookie only when its domain matches the host that sent it.
    DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
  }

  private Handler mainHandler;
  private PlayerEventLogger eventLogger;
  private SimpleExoPlayerView playerView;
  private LinearLayout controlsRoot;
  private Button retryButton, refreshButton;
  private LinearLayout loadingView;
  /**
   * Set true in onStart and onResume and false in onStop; background callbacks check it before
   * touching views or restarting the splash screen.
   */
  private boolean isActivityVisible;

  /**
   * Built with the bandwidth meter attached, unlike the factories that buildMediaSource creates
   * for each stream.
   */
  private DataSource.Factory mediaDataSourceFactory;
  private SimpleExoPlayer player;
  private DefaultTrackSelector trackSelector;
  private TrackSelectionHelper trackSelectionHelper;
  /**
   * Set by onPlayerError and cleared once initPlayer prepares a source again; while true,
   * initPlayer re-prepares the existing player and updateControls shows the retry and refresh
   * buttons.
   */
  private boolean needRetrySource;
  /**
   * Compared by reference in onTracksChanged, so the unsupported-track warnings are shown once for
   * each new track group array rather than on every track change.
   */
  private TrackGroupArray lastSeenTrackGroupArray;
  private boolean shouldAutoPlay;
  /**
   * resumeWindow equal to C.INDEX_UNSET means initPlayer does not seek and lets prepare reset to
   * the default start position.
   */
  private int resumeWindow;
  private long resumePosition;
  /**
   * Static, so the values outlive the activity being re-sent or recreated; playSelectedChannel
   * writes them and the Cast and media-source code reads them. userAgentName falls back to
   * "ExoPlayer" when a channel name has no second '|' part.
   */
  public static String streamUrl = "", channelName = "", channelTitle = "", userAgentName = "ExoPlayer", imageUrl = "";
  /**
   * Loaded once in onCreate; every navigation click shows it only if isLoaded() is true at that
   * moment.
   */
  private InterstitialAd interstitialAd;
  private AdView adView;
  private RewardedVideoAd rewardedVideoAd;
  private int sdkVersion;
  /**
   * True only when the UI mode reports a television; Cast setup and the Cast session listener are
   * skipped on such devices.
   */
  private boolean isTvDevice = false;
  private boolean noSavedChannel = true;
  private ChannelAdapter channelAdapter;
  private CategoryAdapter categoryAdapter;
  private RelativeLayout liveButton, settingsButton, vodButton, favouritesButton;
  private EditText searchEdit;
  private ListView channelList;
  ListView categoryPopupList, categoryList;
  LinearLayout addFavouritesLayout, removeFavouritesLayout, settingsLayout, showLayout, logoutLayout;
  private PopupWindow channelPopup, optionsPopup, categoryPopup;
  /**
   * Row currently highlighted in the channel list; -1 means the user has already moved up past row
   * 0, which the list's key listener uses to release focus.
   */
  int selectedPosition = -1;
  /**
   * categoryIndex indexes ChannelStore.vodGroups when showVod is set and ChannelStore.liveGroups
   * otherwise; channelIndex indexes the channels list below.
   */
  private int categoryIndex = 0, channelIndex = 0;
  private boolean showFavourites = false;
  /**
   * Backing list of channelAdapter. It is cleared and refilled in place, so an adapter already
   * built on it picks up new contents after notifyDataSetChanged.
   */
  private ArrayList<Channel> channels = new ArrayList<>();
  private boolean showVod = false;
  /**
   * Cleared when a list click starts playback so the next controller appearance does not reopen
   * the channel popup; updateControls sets it again.
   */
  private boolean canShowChannelPopup = true;
  private CategoryAdapter categoryPopupAdapter;
  /**
   * quarterHeight is screenHeight / 4, for example 270 on a 1080-pixel-high display.
   */
  private int popupOffset = 0, screenHeight = 0, screenWidth = 0, quarterHeight = 0;
  private RelativeLayout parentPanel;
  private MediaRouteButton mediaRouteButton;
  private CastContext castContext;
  private CastSession currentCastSession;
  private SessionManagerListener<CastSession> sessionManagerListener;
  TextView showText;
  Thread idleThread;
  int counter = 0;

  // Activity lifecycle

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
    // The TV check must come first because it decides whether the Play version checker and Cast
    // are initialised; on a TV castContext stays null and onResume and onPause skip it.
    if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
      Log.d("DeviceTypeRuntimeCheck", "Running on a TV Device");
      isTvDevice = true;
    } else {
      Log.d("DeviceTypeRuntimeCheck", "Running on a non-TV Device");
    }

    // Hides the status bar and keeps the screen awake for as long as this window is showing.
    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    sdkVersion = Build.VERSION.SDK_INT;
    // The immersive-sticky flags need API 19 (KITKAT); older devices only get the window-level
    // fullscreen flag.
    if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
      final View decorView = getWindow().getDecorView();
      decorView.setOnSystemUiVisibilityChangeListener
              (new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                  // When the system clears the FULLSCREEN bit (for example after a swipe reveals
                  // the bars), the same flag set is applied again so the bars hide once more.
                  if (((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)) {
                    decorView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                  }
                }
              });
    }

    // The layout must be set before loadSavedSelection, because the popups it builds are anchored
    // to parentPanel when they are shown.
    setContentView(R.layout.activity_player_tv);

    parentPanel = (RelativeLayout) findViewById(R.id.parentPanel);

    if (!isTvDevice){
      // Runs only on phones and tablets, not on TV devices.
      new GPVersionChecker.Builder(this).create();
    }

    // Order matters: screen size first, then the saved channel and the popups, then the network
    // checks, which may finish the activity.
    readScreenSize();
    // Reads ChannelStore.liveGroups as they are at this moment; if they are still empty, no
    // channel is restored and nothing starts playing.
    loadSavedSelection();
    // Runs asynchronously; it may offer a self-update dialog once the remote version has been
    // read.
    new VersionCheckTask().execute();
    // May clear Preferences and send the user back to the splash screen if the account is not
    // active.
    checkUserStatus();

    if (!isTvDevice){
      // The session listener must exist before onResume registers it with the session manager.
      setupCast();
      castContext = CastContext.getSharedInstance(this);
      castContext.registerLifecycleCallbacksBeforeIceCreamSandwich(this, savedInstanceState);
      // Picks up a session that is already connected so loadCastMedia can use it without waiting
      // for a callback.
      currentCastSession = castContext.getSessionManager().getCurrentCastSession();
    }
    // Together with clearPlayerPosition, this makes the first initPlayer start playing from the
    // stream's default position.
    shouldAutoPlay = true;
    clearPlayerPosition();
    mediaDataSourceFactory = buildDataSourceFactory(true);
    mainHandler = new Handler();
    // The reference check avoids replacing the default handler when it is already this manager.
    if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
      CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
    }

    // The content view is inflated again, and the view lookups below, including parentPanel, all
    // refer to this second inflation.
    setContentView(R.layout.activity_player_tv);
    parentPanel = (RelativeLayout) findViewById(R.id.parentPanel);
    View rootView = findViewById(R.id.root);
    // Clicks on the root view reach onClick but match none of its branches.
    rootView.setOnClickListener(this);
    controlsRoot = (LinearLayout) findViewById(R.id.controls_root);
    retryButton = (Button) findViewById(R.id.retry_button);
    refreshButton = (Button) findViewById(R.id.refresh_button);
    retryButton.setOnClickListener(this);
    refreshButton.setOnClickListener(this);
    loadingView = (LinearLayout) findViewById(R.id.loading);
    loadingView.setVisibility(View.GONE);


    playerView = (SimpleExoPlayerView) findViewById(R.id.player_view);
    // Controller show and hide events drive controlsRoot visibility and can open the channel popup
    // in onVisibilityChange.
    playerView.setControllerVisibilityListener(this);
    playerView.requestFocus();


    // The consent status result is received but not stored or acted on here.
    ConsentInformation consentInformation = ConsentInformation.getInstance(this);
    String[] publisherIds = {"pub-0000000000000000"};
    consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
      @Override
      public void onConsentInfoUpdated(ConsentStatus consentStatus) {
        // User's consent status successfully updated.
      }

      @Override
      public void onFailedToUpdateConsentInfo(String errorDescription) {
      }
    });

    // If the URL fails to parse, privacyUrl stays null and is passed to the builder as null.
    URL privacyUrl = null;
    try {
      privacyUrl = new URL("https://www.streamco.example/p/privacy-policy.html");
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }

    // The field is assigned before load() runs, so the loaded callback can refer to consentForm to
    // show it.
    consentForm = new ConsentForm.Builder(this, privacyUrl)
            .withListener(new ConsentFormListener() {
              @Override
              public void onConsentFormLoaded() {
                // Consent form loaded successfully.
                consentForm.show();
              }

              @Override
              public void onConsentFormOpened() {
                // Consent form was displayed.
              }

              @Override
              public void onConsentFormClosed(
                      ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                // Consent form was closed.
              }

              @Override
              public void onConsentFormError(String errorDescription) {
                // Consent form error.
              }
            })
            .withPersonalizedAdsOption()
            .withNonPersonalizedAdsOption()
            .withAdFreeOption()
            .build();
    // Loading is asynchronous; onConsentFormLoaded then shows the form with personalised,
    // non-personalised and ad-free choices.
    consentForm.load();

    // Initialises the Mobile Ads SDK with the app ID before the interstitial and rewarded ads
    // below are requested.
    MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

    interstitialAd = new InterstitialAd(this);
    interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
    interstitialAd.loadAd(new AdRequest.Builder().build());

    // Obtains the activity's rewarded video instance; loadRewardedVideo requests an ad for it
    // straight away.
    rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
    loadRewardedVideo();
  }

  /**
   * Created in ApkDownloadTask.onPreExecute and updated from its progress callbacks; it holds only
   * the most recent download's dialog.
   */
  ProgressDialog progressDialog;

  /**
   * Requests a rewarded ad and shows it only if one already reports loaded at this point; loadAd
   * itself completes asynchronously.
   */
  private void loadRewardedVideo(){
    AdRequest adRequest = new AdRequest.Builder().build();
    rewardedVideoAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest);
    if (rewardedVideoAd.isLoaded()) {
      rewardedVideoAd.show();
    }
  }

  /**
   * Assigned in onCreate; the form listener reads this field to show the form after it loads.
   */
  ConsentForm consentForm;

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Reapplies the immersive flags whenever the window regains focus, such as after a dialog or
    // popup closes.
    if (sdkVersion >= Build.VERSION_CODES.KITKAT && hasFocus) {
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
  }

 /**
  * Builds the Cast session listener that onResume registers and onPause removes. A session that
  * starts or resumes gets the current stream sent to it, local playback is released and the
  * CastController screen opens. End and failure callbacks go to clearSession, which leaves local
  * state unchanged.
  */
 private void setupCast(){
  sessionManagerListener = new SessionManagerListener<CastSession>() {
    private void connectSession(CastSession castSession){
      currentCastSession = castSession;
      // streamUrl starts as "" and is only set from channel URLs, so a connected session triggers
      // this handoff even before any channel has played.
      if (streamUrl != null ){
        loadCastMedia(1, true);
        // Releasing after the remote load saves the local position and play state, so local
        // playback can later resume where it stopped.
        releasePlayer();
        startActivity(new Intent(TVPlayerActivity.this, CastController.class));
      }
    }
    private void clearSession(){}
    public void onSessionEnded(CastSession castSession, int error){
      clearSession();
    }
    public void onSessionResumed(CastSession castSession, boolean wasSuspended){
      connectSession(castSession);
    }
    public void onSessionResuming(CastSession castSession, String sessionId){}
    public void onSessionResumeFailed(CastSession castSession, int error){ clearSession(); }
    public void onSessionStartFailed(CastSession castSession, int error){  clearSession(); }
    public void onSessionStarted(CastSession castSession, String sessionId){
      connectSession(castSession);
    }
    public void onSessionStarting(CastSession castSession){
    }
    public void onSessionEnding(CastSession castSession){
    }
    public void onSessionSuspended(CastSession castSession, int error){
    }
  };
 }

  /**
   * Does nothing when there is no current Cast session or the session has no RemoteMediaClient;
   * position is passed through as the remote starting position.
   */
  private void loadCastMedia(int position, boolean autoPlay){
    if(currentCastSession != null){
      RemoteMediaClient remoteMediaClient = currentCastSession.getRemoteMediaClient();
      if(remoteMediaClient != null) remoteMediaClient.load(buildCastMediaInfo(), autoPlay, position);
    }
  }

  /**
   * Overwritten on every buildCastMediaInfo call.
   */
  String castContentType ="";
  private MediaInfo buildCastMediaInfo(){

    MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
    mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, channelTitle);
    mediaMetadata.putString(MediaMetadata.KEY_TITLE, "DEMOIPTV");
    mediaMetadata.addImage(new WebImage(Uri.parse(imageUrl)));
    if (streamUrl.contains("mpd")){
      castContentType = "application/dash+xml";
    }else{
      castContentType = "application/x-mpegurl";
    }
    return new MediaInfo.Builder(streamUrl)
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setContentType(castContentType)
            .setMetadata(mediaMetadata)
            .setStreamDuration(500 * 1000)
            .build();
  }

  void installApk(String destination, File apkFile){
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      Uri apkUri = FileProvider.getUriForFile(this, "myapp.embratoria.g10.provider", apkFile);
      Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
      intent.setData(apkUri);
      intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      startActivity(intent);
    } else {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(Uri.fromFile(new File(destination + "updated.apk")), "application/vnd.android.package-archive");
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    }
  }

  /**
   * Accepts an APK only when it parses, carries at least one signature, has this app's package
   * name and has exactly the installed app's set of signatures. Comparing HashSets ignores
   * ordering, so [A, B] equals [B, A], while [A] and [A, B] differ. Every other case returns
   * false, and the caller deletes the file.
   */
  private boolean hasSameSigner(File apkFile) {
    PackageManager pm = getPackageManager();
    PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
    if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
            || !getPackageName().equals(archiveInfo.packageName)) {
      return false;
    }
    try {
      PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
      if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
        return false;
      }
      return new HashSet<Signature>(Arrays.asList(installedInfo.signatures))
              .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * Written by the background callback and read later in onFinished on the main thread.
   */
  private JSONObject userInfoResponse;
  /**
   * Holds only the most recently started task; checkUserStatus and both group builders overwrite
   * it, so earlier tasks keep running without a reference here.
   */
  private BackgroundTask backgroundTask = null;
  /**
   * False until the player controller has appeared once; onVisibilityChange opens the channel
   * popup only on later appearances.
   */
  private boolean controlsShownOnce = false;

  /**
   * Fetches a page, reads the text of the element with id "userinfo" and parses it as JSON. Any
   * failure, such as a network error, a missing element or bad JSON, gives false and changes
   * nothing. On success, user_info.status is stored; any value other than "Active" (case ignored),
   * including an empty or missing status, clears every preference and returns to the splash
   * screen.
   */
  public void checkUserStatus(){
    backgroundTask = new BackgroundTask(TVPlayerActivity.this, false, new BackgroundTask.Callback() {
      @Override
      public Boolean runInBackground() {
        Boolean result = false;

        try {
          Document doc = Jsoup.connect("http://checker.streamco.example/").get();
          Element userinfo = doc.getElementById("userinfo");
          userInfoResponse = new JSONObject(userinfo.text());

          if (userInfoResponse == null) { return false; }
          result = true;
        } catch (Exception e) {
          result = false;
        }
        return result;
      }

      @Override
      public void onFinished(Boolean aBackgroundTaskResult) {
        if (aBackgroundTaskResult) {
          try {
            // getJSONObject throws JSONException when "user_info" is absent; the catch below
            // ignores it, so the account state is left as it was.
            JSONObject user_info = userInfoResponse.getJSONObject("user_info");
            if (user_info != null) {
              new Preferences(TVPlayerActivity.this).putString("status", user_info.optString("status",""));
              if (!new Preferences(TVPlayerActivity.this).getString("status").equalsIgnoreCase("Active")) {
                Toast.makeText(TVPlayerActivity.this, TVPlayerActivity.this.getResources().getString(R.string.activate_expired), Toast.LENGTH_LONG).show();
                // Clears all preferences, including the login flag, the stored credentials and the
                // saved channel, before returning to the splash screen.
                new Preferences(TVPlayerActivity.this).clear();
                Intent intent = new Intent(TVPlayerActivity.this, SplashActivity.class);
                startActivity(intent);
                finish();
              }
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    });
    backgroundTask.execute();
  }

  public void reloadPlaylists(){
    List<String> allLines = new ArrayList<String>();

    String lineJustFetched = null;

    try {
      // If the file is missing or unreadable, allLines stays empty, so temps.m3u is rewritten
      // empty and tempsVod.m3u holds only the header.
      File playlistFile = new File(getApplicationContext().getFilesDir(), "temps.m3u");
      String filePath = playlistFile.getAbsolutePath();
      BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath)));

      while (true) {
        lineJustFetched = br.readLine();
        if (lineJustFetched == null) {
          break;
        } else {
          allLines.add(lineJustFetched);
        }
      }
      br.close();
    } catch (FileNotFoundException e) {
    } catch (IOException e) {
    }


    List<String> liveLines = new ArrayList<String>();
    List<String> vodLines = new ArrayList<String>();

    String moviesCategory = "ARABIC MOVIES";

    int moviesCategoryIndex = indexOfCategory(allLines, moviesCategory);
    if (moviesCategoryIndex == -1) {
      moviesCategoryIndex = allLines.size();
    }

    for (int x = 0; x < moviesCategoryIndex; x++) {
      liveLines.add(allLines.get(x));
    }

    vodLines.add("#EXTM3U");

    for (int x = moviesCategoryIndex + 2; x < allLines.size(); x++) {
      vodLines.add(allLines.get(x));
    }

    // The live playlist replaces the downloaded file in place, so temps.m3u no longer contains the
    // VOD section afterwards.
    writePlaylist("temps.m3u", liveLines);
    writePlaylist("tempsVod.m3u", vodLines);

    // Both rebuilds are posted for the same moment on the main thread, and each starts its own
    // background task, so either one may finish first; only the VOD task's completion restarts the
    // splash screen.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        buildAllGroups();
      }
    }, 1000);

    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        buildVodGroups();
      }
    }, 1000);
  }

  /**
   * Parses temps.m3u off the main thread and rebuilds ChannelStore.liveGroups, keeping the order
   * in which group titles first appear by using a LinkedHashMap. For example A(news), B(ab),
   * C(news), D(no title) become news[A, C], Unknown[B] and "No Group Title"[D], plus "All
   * Category" [A, C, B, D] inserted at index 0. The result is saved to the "allGroups" file.
   */
  public void buildAllGroups(){
    File filesDir = getApplicationContext().getFilesDir();
    final String filePath = (new File(filesDir, "temps.m3u")).getAbsolutePath();

    backgroundTask = new BackgroundTask(TVPlayerActivity.this, false, new BackgroundTask.Callback() {

      // A LinkedHashMap rather than a HashMap, so the groups come out in the order they first
      // occur in the playlist.
      final LinkedHashMap<String, ArrayList<Channel>> groupsByName = new LinkedHashMap();

      @Override
      public Boolean runInBackground() {
        try {
          Playlist playlist = PlaylistParser.parse(filePath);
          // An empty playlist returns before liveGroups is cleared, so the groups already in
          // memory are kept.
          if (playlist.getChannels().isEmpty()) {
            return false;
          }

          ChannelGroup channelGroupAll = new ChannelGroup();
          channelGroupAll.name = "All Category";

          for (Channel channel : playlist.getChannels()) {
            if (channel.getGroupTitle() != null) {
              String groupTitle = channel.getGroupTitle();
              // Titles of two characters or fewer, such as "" or "TV", are all merged into one
              // "Unknown" group.
              if (groupTitle.length() <= 2) groupTitle = "Unknown";
              ArrayList<Channel> groupChannels =
                      groupsByName.containsKey(groupTitle)
                              ? groupsByName.get(groupTitle)
                              : new ArrayList<Channel>();

              if (!groupsByName.containsKey(groupTitle)) {
                groupsByName.put(groupTitle, groupChannels);
              }

              groupChannels.add(channel);

            } else {
              ArrayList<Channel> groupChannels =
                      groupsByName.containsKey("No Group Title")
                              ? groupsByName.get("No Group Title")
                              : new ArrayList<Channel>();

              if (!groupsByName.containsKey("No Group Title")) {
                groupsByName.put("No Group Title", groupChannels);
              }

              groupChannels.add(channel);
            }
          }

          ChannelStore.liveGroups.clear();
          for (String name : groupsByName.keySet()) {
            ChannelGroup group = new ChannelGroup();
            group.name = name;
            // Copies the channels into the group's own list instead of reusing the map's list.
            Collections.addAll(group.channels, groupsByName.get(name).toArray(new Channel[0]));

            channelGroupAll.channels.addAll(group.channels);
            ChannelStore.liveGroups.add(group);
          }
          // Index 0 is therefore always the combined group; showAllChannels reads the favourites
          // from group 0's name.
          ChannelStore.liveGroups.add(0, channelGroupAll);
          ChannelStore.saveGroups(new File(
                          getApplicationContext().getFilesDir(), "allGroups"),
                  ChannelStore.liveGroups);
        } catch (Exception e) {
          return false;
        }
        return true;
      }

      @Override
      public void onFinished(Boolean success) {
      }
    });
    backgroundTask.execute();
  }

  /**
   * Same grouping as buildAllGroups, but over tempsVod.m3u; it fills ChannelStore.vodGroups and
   * saves them to "allGroupsVod".
   */
  public void buildVodGroups(){
    File filesDir = getApplicationContext().getFilesDir();
    final String filePath = (new File(filesDir, "tempsVod.m3u")).getAbsolutePath();

    backgroundTask = new BackgroundTask(TVPlayerActivity.this, false, new BackgroundTask.Callback() {

      final LinkedHashMap<String, ArrayList<Channel>> groupsByName = new LinkedHashMap();

      @Override
      public Boolean runInBackground() {
        try {
          Playlist playlist = PlaylistParser.parse(filePath);
          if (playlist.getChannels().isEmpty()) {
            return false;
          }

          ChannelGroup channelGroupAll = new ChannelGroup();
          channelGroupAll.name = "All Category";

          for (Channel channel : playlist.getChannels()) {
            if (channel.getGroupTitle() != null) {
              String groupTitle = channel.getGroupTitle();
              if (groupTitle.length() <= 2) groupTitle = "Unknown";
              ArrayList<Channel> groupChannels =
                      groupsByName.containsKey(groupTitle)
                              ? groupsByName.get(groupTitle)
                              : new ArrayList<Channel>();

              if (!groupsByName.containsKey(groupTitle)) {
                groupsByName.put(groupTitle, groupChannels);
              }

              groupChannels.add(channel);

            } else {
              ArrayList<Channel> groupChannels =
                      groupsByName.containsKey("No Group Title")
                              ? groupsByName.get("No Group Title")
                              : new ArrayList<Channel>();

              if (!groupsByName.containsKey("No Group Title")) {
                groupsByName.put("No Group Title", groupChannels);
              }

              groupChannels.add(channel);
            }
          }

          ChannelStore.vodGroups.clear();
          for (String name : groupsByName.keySet()) {
            ChannelGroup group = new ChannelGroup();
            group.name = name;
            Collections.addAll(group.channels, groupsByName.get(name).toArray(new Channel[0]));
            channelGroupAll.channels.addAll(group.channels);
            ChannelStore.vodGroups.add(group);
          }

          ChannelStore.vodGroups.add(0, channelGroupAll);
          ChannelStore.saveGroups(new File(
                          getApplicationContext().getFilesDir(), "allGroupsVod"),
                  ChannelStore.vodGroups);
        } catch (Exception e) {
          return false;
        }
        return true;
      }

      @Override
      public void onFinished(Boolean success) {

        // Runs whether or not the rebuild succeeded. It restarts the splash screen only while this
        // activity is visible; after a download started from onStop, that happens only if the
        // activity has been shown again by the time the task finishes.
        if (isActivityVisible) {
          loadingView.setVisibility(View.GONE);
          Intent channelsIntent = new Intent(TVPlayerActivity.this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(channelsIntent);
          finish();
        }
      }
    });
    backgroundTask.execute();
  }

  /**
   * Returns the index of the first line containing category with case ignored, or -1. For example
   * '#EXTINF:-1 group-title="Arabic Movies",X' matches "ARABIC MOVIES".
   */
  int indexOfCategory(List<String> allLines, String category) {
    for (int x = 0; x < allLines.size(); x++) {
      if (allLines.get(x).toLowerCase().contains(category.toLowerCase())) return x;
    }
    return -1;
  }

  /**
   * Replaces the file completely, ending every line with the platform line separator. An
   * IOException is swallowed, so callers are never told about a failed write.
   */
  private void writePlaylist(String fileName, List<String> lines) {
    File file = new File(getApplicationContext().getFilesDir(), fileName);

    try {
      if (file.exists()) {
        file.delete();
      }
      if (!file.exists()) {
        file.createNewFile();
      }
      FileWriter fw = new FileWriter(file.getAbsoluteFile());
      BufferedWriter bw = new BufferedWriter(fw);
      for (String line : lines) {
        bw.write(line + System.getProperty("line.separator"));
      }
      bw.close();
    } catch (IOException e) {
    }
  }

  /**
   * Restores categoryIndex and channelIndex by looking for the saved group name and stream URL in
   * ChannelStore.liveGroups, then builds all three popups and plays the channel if it was found. A
   * saved VOD group name is not in liveGroups, so it is never restored here and both indices stay
   * 0.
   */
  private void loadSavedSelection() {
    String savedGroup = new Preferences(this).getString("groupName");
    String savedUrl = new Preferences(this).getString("streamURL");

    boolean loaded = false;
    // Both the saved group and the saved URL must be non-empty for a lookup; otherwise both
    // indices start at 0.
    if(!savedGroup.equals("") && !savedUrl.equals(""))
    {
      categoryIndex = 0; channelIndex = 0;
      for (int g = 0; g < ChannelStore.liveGroups.size(); g++) {
        ChannelGroup group = ChannelStore.liveGroups.get(g);
        for (int c = 0; c < group.channels.size(); c++) {
          Channel channel = group.channels.get(c);
          if(group.name.equals(savedGroup) && channel.getUrl().equals(savedUrl))
          {
            categoryIndex = g; channelIndex = c;
            loaded = true;
            // break leaves only the inner loop, so later groups are still scanned and another
            // match would overwrite the indices.
            break;
          }
    }
  }
 } else {
      categoryIndex = 0; channelIndex = 0;
    }
    // Created but never started; it only sleeps.
    idleThread = new Thread() {
      @Override
      public void run() {
        while (true) {
          try {
            while (true) {
              Thread.sleep(3000);
            }
          } catch (InterruptedException e) { }
        }
      }
    };

    // The channel popup must be built first: it fills channels from liveGroups[categoryIndex] and
    // creates channelAdapter, which both the category popup and playSelectedChannel rely on.
    setupChannelPopup();
    setupOptionsPopup();
    setupCategoryPopup();
    if (loaded) {
      playSelectedChannel();
      noSavedChannel=false;
    }
  }

  private void readScreenSize(){
    Display display = getWindowManager().getDefaultDisplay();
    // Display.getHeight and getWidth give the display size in pixels.
    screenHeight = display.getHeight();
    screenWidth = display.getWidth();
    quarterHeight = screenHeight / 4;
  }

  /**
   * Opens the channel popup against the left edge only while canShowChannelPopup is true. The
   * focus and selection are posted so they run after the popup's views are attached, leaving the
   * D-pad highlight on channelIndex.
   */
  private void showChannelPopup () {
    if (canShowChannelPopup)
    {
      channelPopup.showAtLocation(parentPanel, Gravity.LEFT, 0, 0);
      channelList.clearFocus();
      channelList.post(new Runnable() {
        @Override
        public void run() { channelList.requestFocusFromTouch(); channelList.setSelection(channelIndex); channelList.requestFocus(); }});
    }
  }

  /**
   * Builds the focusable, full-height channel popup. Its mode buttons switch between live, VOD,
   * favourites and settings; its search box filters the list; and clicking, long-pressing or
   * moving through the list plays, toggles favourites or tracks the highlighted row.
   */
  protected void setupChannelPopup() {
    LayoutInflater li = getLayoutInflater();
    View popupView = li.inflate(R.layout.popupwindow_tv, null, false);
    channelPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
    channelPopup.setAnimationStyle(R.style.AnimationFade);
    channelPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    channelPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {

      }
    });

    adView = (AdView) popupView.findViewById(R.id.adView);
    AdRequest adRequest = new AdRequest.Builder().build();
    adView.loadAd(adRequest);

    channelList = (ListView) popupView.findViewById(R.id.chn_list);
    // Pointing the next-focus ids at the list itself keeps D-pad up and down inside it at the
    // ends.
    channelList.setNextFocusDownId(R.id.chn_list);
    channelList.setNextFocusUpId(R.id.chn_list);

    vodButton = (RelativeLayout) popupView.findViewById(R.id.img_vod);
    liveButton = (RelativeLayout) popupView.findViewById(R.id.img_live);
    settingsButton = (RelativeLayout) popupView.findViewById(R.id.img_set);
    favouritesButton = (RelativeLayout) popupView.findViewById(R.id.img_fav);
    searchEdit = (EditText) popupView.findViewById(R.id.editTxt_search);

    vodButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (interstitialAd.isLoaded())
        {
          interstitialAd.show();
        }
        showFavourites = false;
        showVod = true;
        categoryIndex = 0;
        // Clearing the search text below runs the text watcher, which refills channels for the new
        // mode before showVodChannels refills it again with adapters built for VOD groups.
        categoryList.setVisibility(View.VISIBLE);
        try {
          searchEdit.setText("");
        } catch (Exception e) {
        }
        showVodChannels();
      }
    });

    liveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (interstitialAd.isLoaded())
        {
          interstitialAd.show();
        }
        showFavourites = false;
        showVod = false;
        categoryIndex = 0;
        categoryList.setVisibility(View.VISIBLE);
        searchEdit.setText("");
        showAllChannels();
      }
    });

    favouritesButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (interstitialAd.isLoaded())
        {
          interstitialAd.show();
        }
        // Favourites mode hides the category list; showAllChannels then reads favourites from
        // group 0, the combined group.
        showFavourites = true;
        showVod = false;
        categoryList.setVisibility(View.GONE);
        searchEdit.setText("");
        showAllChannels();

      }
    });


    settingsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (interstitialAd.isLoaded())
        {
          interstitialAd.show();
        }
        searchEdit.setText("");
        Intent settingsIntent = new Intent(TVPlayerActivity.this, SettingActivity.class);
        startActivity(settingsIntent);
      }
    });
    // On every change the channel list is rebuilt from the current mode and category, a new
    // adapter is attached and the query is applied through the adapter's filter. showVod is
    // checked before showFavourites, so VOD mode ignores the favourites flag here.
    searchEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        channels.clear();

        if(showVod) {
          channels.addAll(ChannelStore.vodGroups.get(categoryIndex).channels);
        } else if(showFavourites) {
          channels.addAll(ChannelStore.favourites.getFavourites(ChannelStore.liveGroups.get(categoryIndex).name));
        } else {
          channels.addAll(ChannelStore.liveGroups.get(categoryIndex).channels);
        }
        channelAdapter = new ChannelAdapter(TVPlayerActivity.this, channels);
        channelList.setAdapter(channelAdapter);
        channelAdapter.getFilter().filter(s);
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    // The size check leaves channels empty when liveGroups has not been loaded yet, instead of
    // indexing past the end.
    channels.clear();
    if (categoryIndex < ChannelStore.liveGroups.size())
      channels.addAll(ChannelStore.liveGroups.get(categoryIndex).channels);

    // On the first build channelAdapter is null, so a new adapter is created; later calls only
    // refresh the existing one.
    if (channelAdapter != null)
      channelAdapter.notifyDataSetChanged();
    else {
      channelAdapter = new ChannelAdapter(this, channels);
      channelList.setAdapter(channelAdapter);
    }

    channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
          if (interstitialAd.isLoaded())
          {
            interstitialAd.show();
          }
          // Records the row highlighted with the D-pad so the key listener can tell when the user
          // is on the first row.
          selectedPosition = position;
        } catch (Exception e) {
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) { }
    });
    channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
          if (interstitialAd.isLoaded())
          {
            interstitialAd.show();
          }
        } catch (Exception e) {
        }
        channelIndex = position;
        playSelectedChannel();
        // Stops the next controller appearance from reopening the popup until updateControls
        // allows it again.
        canShowChannelPopup = false;
      }
    });
    // Toggles the pressed channel in ChannelStore.favourites and returns true to consume the
    // event, so a normal click is not fired as well.
    channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (interstitialAd.isLoaded())
        {
          interstitialAd.show();
        }
        channelIndex = position;
        if(ChannelStore.favourites.isFavourite(channels.get(channelIndex))){
          ChannelStore.favourites.removeFavourite(channels.get(channelIndex));
        }else{
          ChannelStore.favourites.addFavourite(channels.get(channelIndex));
        }
        channelAdapter.notifyDataSetChanged();
        return true;
      }
    });
    channelList.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // The first D-pad up on row 0 is consumed and marks selectedPosition as -1; the next up
        // clears focus and returns false, letting focus leave the list.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && selectedPosition == 0) {
          selectedPosition = -1;
          return true;
        } else {
          if ((keyCode == KeyEvent.KEYCODE_DPAD_UP && selectedPosition == -1)) {
            channelList.clearFocus();
          }
          return false;
        }
      }
    });
    categoryList = (ListView) popupView.findViewById(R.id.cat_list);
    categoryList.setNextFocusDownId(R.id.cat_list);
    categoryList.setNextFocusUpId(R.id.cat_list);

    if (categoryAdapter != null)
      categoryAdapter.notifyDataSetChanged();
    else {
      // The category adapter is created over ChannelStore.liveGroups itself, so later changes to
      // that list appear after a refresh.
      categoryAdapter = new CategoryAdapter(this, ChannelStore.liveGroups);
      categoryList.setAdapter(categoryAdapter);
    }
    // Selecting a category refills channels from liveGroups, or from that group's favourites,
    // resets both indices to 0 and moves focus to the first row. showVodChannels replaces this
    // listener with one that reads vodGroups.
    categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        categoryIndex = position;
        channels.clear();
        if(showFavourites) {
          channels.addAll(ChannelStore.favourites.getFavourites(ChannelStore.liveGroups.get(categoryIndex).name));
        } else {
          channels.addAll(ChannelStore.liveGroups.get(categoryIndex).channels);
        }
        searchEdit.setText("");
        channelAdapter = new ChannelAdapter(TVPlayerActivity.this, channels);
        channelList.setAdapter(channelAdapter);
        channelIndex = 0;
        selectedPosition=0;
        channelList.clearFocus();
        channelList.post(new Runnable() {
          @Override
          public void run() { channelList.requestFocusFromTouch(); channelList.setSelection(channelIndex); channelList.requestFocus(); }});
      }
    });
  }

  /**
   * Switches the popup back to live groups: categoryIndex is reset to 0 if it is out of range for
   * liveGroups, both adapters are rebuilt and the live category click listener replaces any VOD
   * one. In favourites mode the list comes from group 0, the combined group, whatever category is
   * selected.
   */
  public void showAllChannels(){
    channels.clear();
    if(ChannelStore.liveGroups.size() <= categoryIndex)
      categoryIndex = 0;
    if (showFavourites){
      channels.addAll(ChannelStore.favourites.getFavourites(ChannelStore.liveGroups.get(0).name));
    } else {
      channels.addAll(ChannelStore.liveGroups.get(categoryIndex).channels);
    }
    channelAdapter = new ChannelAdapter(TVPlayerActivity.this, channels);
    channelList.setAdapter(channelAdapter);
    categoryAdapter = new CategoryAdapter(this, ChannelStore.liveGroups);
    categoryList.setAdapter(categoryAdapter);
    channelAdapter.notifyDataSetChanged();

    categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        categoryIndex = position;
        channels.clear();
        if(showFavourites) {
          channels.addAll(ChannelStore.favourites.getFavourites(ChannelStore.liveGroups.get(categoryIndex).name));
        } else {
          channels.addAll(ChannelStore.liveGroups.get(categoryIndex).channels);
        }
        searchEdit.setText("");
        channelAdapter = new ChannelAdapter(TVPlayerActivity.this, channels);
        channelList.setAdapter(channelAdapter);
        channelIndex = 0;
        selectedPosition=0;
        channelList.clearFocus();
        channelList.post(new Runnable() {
          @Override
          public void run() { channelList.requestFocusFromTouch(); channelList.setSelection(channelIndex); channelList.requestFocus(); }});
      }
    });
  }

  /**
   * Switches the popup to VOD groups when any exist, clamping categoryIndex in the same way. With
   * no VOD groups, channels is only cleared, and any exception here is swallowed.
   */
  public void showVodChannels(){
    try{
      channels.clear();
      if(ChannelStore.vodGroups.size() > 0 ){
        if(ChannelStore.vodGroups.size() <= categoryIndex)
          categoryIndex = 0;
        if(showFavourites) {
          channels.addAll(ChannelStore.favourites.getFavourites(ChannelStore.vodGroups.get(categoryIndex).name));
        } else {
          channels.addAll(ChannelStore.vodGroups.get(categoryIndex).channels);
        }
        categoryAdapter = new CategoryAdapter(this, ChannelStore.vodGroups);
        categoryList.setAdapter(categoryAdapter);
        channelAdapter = new ChannelAdapter(TVPlayerActivity.this, channels);
        channelList.setAdapter(channelAdapter);
        channelAdapter.notifyDataSetChanged();

        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            categoryIndex = position;
            channels.clear();
            if(showFavourites) {
              channels.addAll(ChannelStore.favourites.getFavourites(ChannelStore.vodGroups.get(categoryIndex).name));
            } else {
              channels.addAll(ChannelStore.vodGroups.get(categoryIndex).channels);
            }
            searchEdit.setText("");
            channelAdapter = new ChannelAdapter(TVPlayerActivity.this, channels);
            channelList.setAdapter(channelAdapter);
            channelIndex = 0;
            selectedPosition=0;
            channelList.clearFocus();
            channelList.post(new Runnable() {
              @Override
              public void run() { channelList.requestFocusFromTouch(); channelList.setSelection(channelIndex); channelList.requestFocus(); }});
          }
        });
      }
    }catch (Exception e){}
  }

  /**
   * Builds the separate category popup over ChannelStore.liveGroups. Unlike the channel popup's
   * own category list, a click here refills channels and notifies the existing channelAdapter
   * instead of creating a new one, so channelAdapter must already exist.
   */
  protected void setupCategoryPopup() {
    LayoutInflater li = getLayoutInflater();
    View popupView = li.inflate(R.layout.popupwindow_category, null, false);
    categoryPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    categoryPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    categoryPopupList = (ListView) popupView.findViewById(R.id.category_list);
    categoryPopupList.setNextFocusDownId(R.id.category_list);
    categoryPopupList.setNextFocusUpId(R.id.category_list);

    if (categoryPopupAdapter != null)
      categoryPopupAdapter.notifyDataSetChanged();
    else {
      categoryPopupAdapter = new CategoryAdapter(this, ChannelStore.liveGroups);
      categoryPopupList.setAdapter(categoryPopupAdapter);
    }
    categoryPopupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        categoryIndex = position;
        channels.clear();
        if(showFavourites) {
          channels.addAll(ChannelStore.favourites.getFavourites(ChannelStore.liveGroups.get(categoryIndex).name));
        } else {
          channels.addAll(ChannelStore.liveGroups.get(categoryIndex).channels);
        }
        channelAdapter.notifyDataSetChanged();
        channelIndex = 0;
        selectedPosition=0;
        channelList.clearFocus();
        channelList.post(new Runnable() {
          @Override
          public void run() { channelList.requestFocusFromTouch(); channelList.setSelection(channelIndex); channelList.requestFocus(); }});
      }
    });
  }

  /**
   * Builds the menu-key options popup. Its add and remove actions work on
   * channels.get(channelIndex); the show action toggles favourites mode; logout clears only the
   * login flag, which onResume checks before sending the user to the splash screen.
   */
  void setupOptionsPopup() {
    LayoutInflater li = getLayoutInflater();
    View popupView = li.inflate(R.layout.dialog_vehicle, null, false);
    optionsPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    optionsPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    addFavouritesLayout = (LinearLayout) popupView.findViewById(R.id.linearAddFavourites);
    removeFavouritesLayout = (LinearLayout) popupView.findViewById(R.id.linearRemoveFavourites);
    settingsLayout = (LinearLayout) popupView.findViewById(R.id.linearSettings);
    showLayout = (LinearLayout) popupView.findViewById(R.id.linearShow);
    logoutLayout = (LinearLayout) popupView.findViewById(R.id.linearLogout);
    showText = (TextView) popupView.findViewById(R.id.txtShow);

    addFavouritesLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ChannelStore.favourites.addFavourite(channels.get(channelIndex));
        channelAdapter.notifyDataSetChanged();
      }
    });
    removeFavouritesLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ChannelStore.favourites.removeFavourite(channels.get(channelIndex));
        channelAdapter.notifyDataSetChanged();
      }
    });
    settingsLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent settingsIntent = new Intent(TVPlayerActivity.this, SettingActivity.class);
        startActivity(settingsIntent);
      }
    });
    showLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The label then names the mode a second press would switch to, for example "Show All"
        // while favourites are listed.
        showFavourites = !showFavourites;
        channels.clear();
        if(showFavourites) {
          channels.addAll(ChannelStore.favourites.getFavourites(ChannelStore.liveGroups.get(categoryIndex).name));
        } else {
          channels.addAll(ChannelStore.liveGroups.get(categoryIndex).channels);
        }
        channelAdapter.notifyDataSetChanged();
        channelIndex = 0;
        selectedPosition=0;
        channelList.clearFocus();
        channelList.post(new Runnable() {
          @Override
          public void run() { channelList.requestFocusFromTouch(); channelList.setSelection(channelIndex); channelList.requestFocus(); }});
        if (showFavourites) {
          showText.setText("Show All");
        } else {
          showText.setText("Show Favourites");
        }
      }
    });
    logoutLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Only the login flag is cleared here; the stored credentials and the saved channel remain
        // in Preferences.
        new Preferences(TVPlayerActivity.this).putBoolean("login", false);
        Intent intent = new Intent(TVPlayerActivity.this, SplashActivity.class);
        startActivity(intent);
        finish();
      }
    });
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onBackPressed() {
    // super.onBackPressed is never called, so Back always asks first; "Yes" (the neutral button)
    // finishes and "No" (the positive button) only closes the dialog.
    AlertDialog.Builder builder = new AlertDialog.Builder(
            TVPlayerActivity.this);
    builder.setCancelable(true);
    builder.setTitle("Alert!");
    builder.setNeutralButton("Yes", new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
      }
    });
    builder.setPositiveButton("No", new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    builder.setMessage("Are you sure to go out");
    builder.show();
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Dismisses only the first showing popup in the order options, category, channel, then shows
    // the exit dialog in every case.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if ((optionsPopup != null) && optionsPopup.isShowing()) {
        optionsPopup.dismiss();
      } else if ((categoryPopup != null) && categoryPopup.isShowing()) {
        categoryPopup.dismiss();
      } else if ((channelPopup != null) && channelPopup.isShowing()) {
        channelPopup.dismiss();
      }
      onBackPressed();
      return true;
    }
    return false;
  }

  /**
   * Closes all popups, remembers the selection in Preferences for loadSavedSelection, then starts
   * playback of channels[channelIndex] by sending a VIEW intent with its URL to this activity. The
   * name is split on '|': "News HD|Agent/1.0" gives the title "News HD" and the user agent
   * "Agent/1.0", while "News HD" alone gives the title and the default "ExoPlayer".
   */
  private void playSelectedChannel(){
    if ((channelPopup != null) && channelPopup.isShowing()) {
      channelPopup.dismiss();
    }

    if ((optionsPopup != null) && optionsPopup.isShowing()) {
      optionsPopup.dismiss();
    }

    if ((categoryPopup != null) && categoryPopup.isShowing()) {
      categoryPopup.dismiss();
    }
    Channel channel = channels.get(channelIndex);
    // The group name comes from the VOD or live list to match the current mode, and both
    // preferences are written even when the URL is then rejected.
    new Preferences(this).putString("groupName", (showVod ? ChannelStore.vodGroups : ChannelStore.liveGroups).get(categoryIndex).name);
    new Preferences(this).putString("streamURL", channel.getUrl());

    // URLs of ten characters or fewer are treated as missing, and only a toast is shown.
    if (channel.getUrl().length() > 10) {
      String url = channel.getUrl();

      // Cancelling the previous toast keeps fast channel changes from queueing a line of name
      // toasts.
      if(channelToast != null)
        channelToast.cancel();
      channelToast = Toast.makeText(getApplicationContext(), channel.getName().split("\\|")[0], Toast.LENGTH_LONG);
      channelToast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0,0);
      channelToast.show();
      streamUrl = url;
      channelName = channel.getName();
      channelNameParts = channelName.split("\\|");

      channelTitle = channelNameParts[0];
      if (channelNameParts.length > 1)
        userAgentName = channelNameParts[1];
      else userAgentName = "ExoPlayer";
      imageUrl = channelNameParts[0];

      Intent intent  = new Intent(this, TVPlayerActivity.class);
      intent.putExtra("prefer_extension_decoders", false);
      intent.setData(Uri.parse(url));
      // initPlayer prepares a single URI only for this action; VIEW_LIST expects a uri_list extra
      // instead.
      intent.setAction("com.google.android.exoplayer.demo.action.VIEW");
      startActivity(intent);

    }else{
      Toast.makeText(TVPlayerActivity.this, "There is no stream URL", Toast.LENGTH_SHORT).show();
    }
  }

  String[] channelNameParts;
  Toast channelToast;

  @Override
  public void onNewIntent(Intent intent) {
    // Releasing saves the old position and play state; clearing it afterwards makes the new stream
    // start from its default position. The player is rebuilt later in onResume, because player is
    // now null.
    releasePlayer();
    shouldAutoPlay = true;
    clearPlayerPosition();
    setIntent(intent);
  }

  @Override
  public void onStart() {
    super.onStart();
    isActivityVisible=true;
    // Above API 23 the player is created in onStart and released in onStop, matching onResume and
    // onPause on older versions.
    if (Util.SDK_INT > Build.VERSION_CODES.M) { PlayerHelper.initPlayerWithCheck(this); }

    // The activity finishes whenever a "tun0" network interface is up.
    if(isVpnConnected(this)){
      finish();
    }
  }

  @Override
  public void onResume() {
    isActivityVisible = true;
    // castContext exists only on non-TV devices, so the listener is registered only there.
    if(!isTvDevice){
      castContext.getSessionManager().addSessionManagerListener(sessionManagerListener, CastSession.class);
    }

    super.onResume();
    // Also rebuilds the player on newer APIs when onNewIntent or an error has left it null.
    if ((Util.SDK_INT <= Build.VERSION_CODES.M || player == null)) { PlayerHelper.initPlayerWithCheck(this); }

      // Without the login flag, the splash screen is started and this activity closes its channel
      // popup and finishes one second later.
      if (!new Preferences(TVPlayerActivity.this).getBoolean("login")) {
        Intent i = new Intent(TVPlayerActivity.this, SplashActivity.class);
        startActivity(i);
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            channelPopup.dismiss();
            finish();
          }
        }, 1000);
      }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (Util.SDK_INT <= Build.VERSION_CODES.M) { releasePlayer(); }
    if(!isTvDevice){
      castContext.getSessionManager().removeSessionManagerListener(sessionManagerListener, CastSession.class);
    }
  }

  @Override
  public void onStop() {
    isActivityVisible = false;
    super.onStop();
    // Then, after one second, the playlist is downloaded again with the stored credentials.
    // Uri.encode escapes characters such as '&' and '=' so the values cannot change the query's
    // structure.
    if (Util.SDK_INT > Build.VERSION_CODES.M) { releasePlayer(); }
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        new TVPlayerActivity.PlaylistDownloadTask(TVPlayerActivity.this, ChannelStore.serverUrl + "embrach.php?username=" + Uri.encode(new Preferences(TVPlayerActivity.this).getString("username")) + "&password=" + Uri.encode(new Preferences(TVPlayerActivity.this).getString("password")) + "&type=m3u_plus&output=m3u8").execute();
      }
    }, 1000);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Forwards the storage permission result that Util.maybeRequestReadExternalStoragePermission
    // may have requested in initPlayer.
    PlayerHelper.onRequestPermissionsResult(this, requestCode, grantResults);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Handles only key-down events. While a focusable popup is showing, keys go to its window
    // instead of this method.
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      Log.e("TVPlayerActivity", "Key down, code " + event.getKeyCode());
      // D-pad down steps to the previous channel and wraps: with five channels, index 3 becomes 2,
      // and index 0 or any out-of-range index becomes 4. The event still falls through to the
      // normal dispatch below.
      if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && !channels.isEmpty()) {
        if(channelIndex == 0 || channelIndex >= channels.size()){
          channelIndex = channels.size() - 1;
        } else {
          channelIndex--;
        }
        playSelectedChannel();
      }

      // Centre opens the channel popup if it is closed and is always consumed, so it never reaches
      // the player view.
      if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
        if ((channelPopup != null) && !channelPopup.isShowing()) {
          showChannelPopup();
        }
        return true;
      }

      if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && !optionsPopup.isShowing()) {
        optionsPopup.showAtLocation(parentPanel, Gravity.CENTER, 0, 0);
        return true;
      }

      if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && !categoryPopup.isShowing()) {
        categoryPopup.showAtLocation(parentPanel, Gravity.LEFT, 0, 0);
        return true;
      }

      // D-pad up steps to the next channel and wraps: with five channels, index 4 (or beyond)
      // becomes 0.
      if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP && !channels.isEmpty()) {
        if(channelIndex >= channels.size() - 1){
          channelIndex = 0;
        } else {
          channelIndex++;
        }
        playSelectedChannel();
      }
    }
    // Keys not consumed above go to the normal view dispatch first, then to the player view's
    // media-key handling.
    return super.dispatchKeyEvent(event) || playerView.dispatchMediaKeyEvent(event);
  }

  // OnClickListener methods

  @Override
  public void onClick(View view) {
    if (view == retryButton) {
      // With needRetrySource set, initPlayer prepares the current intent's source again on the
      // existing player.
      PlayerHelper.initPlayerWithCheck(this);
    }else if(view == refreshButton){
      // Refresh downloads the playlist again after one second; success rebuilds the groups and
      // restarts the splash screen.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          new TVPlayerActivity.PlaylistDownloadTask(TVPlayerActivity.this, ChannelStore.serverUrl + "embrach.php?username=" + Uri.encode(new Preferences(TVPlayerActivity.this).getString("username")) + "&password=" + Uri.encode(new Preferences(TVPlayerActivity.this).getString("password")) + "&type=m3u_plus&output=m3u8").execute();
        }
      }, 1000);
    }
    else if (view.getParent() == controlsRoot) {
      // Tag 3 is the DLNA button; other tags are renderer indices.
      if ((Integer)view.getTag() == 3 || (Integer)view.getTag() == 4 ){
        if ((Integer)view.getTag() == 3){
          DlnaController.getInstance().prepare();
          startService(new Intent(getApplicationContext(), DLNAService.class));
          startActivity(new Intent(getApplicationContext(), DlnaDevicesSelectorActivity.class));
        }else if ((Integer)view.getTag() == 4){
        }
      }else{
        // Any other tag is a renderer index from updateControls, used to open that renderer's
        // track selection dialog when track info is available.
        if (trackSelector.getCurrentMappedTrackInfo() != null) {
          trackSelectionHelper.showSelectionDialog(this, optionsTitle((Integer) view.getTag()), trackSelector.getCurrentMappedTrackInfo(), (Integer) view.getTag());
        }
      }
    }
  }

  /**
   * Maps renderer indices 0, 1 and 2 to dialog titles; any other index gets the generic title.
   */
  private String optionsTitle(int tab) {
    String title ;
    switch (tab) {
      case 0:
        title= "Video options!";
        break;
      case 1:
        title= "Audio options!";
        break;
      case 2:
        title= "Text options!";
        break;
      default:
        title= "Available options!";
    }
    return title;
  }

  @Override
  public void onVisibilityChange(int visibility) {
    // controlsRoot follows the player controller's visibility. From the second appearance on,
    // showing the controller also opens the channel popup, subject to canShowChannelPopup.
    controlsRoot.setVisibility(visibility);
    if (visibility == View.VISIBLE){
      if (!controlsShownOnce) {
        controlsShownOnce = true;

      }else{
        showChannelPopup();
      }
    }
  }

  /**
   * Creates the player only when none exists, with DRM only when the intent carries a "playready"
   * UUID extra. It prepares a source on a new player, or after an error, from the intent's action.
   * An unsupported DRM scheme shows a message and returns without creating a player.
   */
  void initPlayer() {
    Intent intent = getIntent();
    boolean needNewPlayer = player == null;
    if (needNewPlayer) {
      UUID drmSchemeUuid = intent.hasExtra("playready") ? UUID.fromString(intent.getStringExtra("playready")) : null;
      DrmSessionManager<FrameworkMediaCrypto> drmSessionManager = null;
      if (drmSchemeUuid != null) {
        String drmLicenseUrl = intent.getStringExtra("http://playready.directtaps.net/pr/svc/rightsmanager.asmx");
        String[] keyRequestPropertiesArray = intent.getStringArrayExtra("drm_key_request_properties");
        try {
          drmSessionManager = buildDrmSessionManager(drmSchemeUuid, drmLicenseUrl,
                  keyRequestPropertiesArray);
        } catch (UnsupportedDrmException e) {
          // Below API 18 (JELLY_BEAN_MR2) the message is always "not supported"; otherwise it
          // depends on whether the scheme itself is unsupported.
          int errorStringId = Util.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? R.string.error_drm_not_supported
                  : (e.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME
                  ? R.string.error_drm_unsupported_scheme : R.string.error_drm_unknown);
          showErrorMessage(errorStringId);
          return;
        }
      }

      boolean preferExtensionDecoders =
              intent.getBooleanExtra("prefer_extension_decoders", false);
      DMCApplication application = (DMCApplication) getApplication();

      // Extension renderers are off unless the application enables them; then the intent's flag
      // chooses PREFER over ON. playSelectedChannel passes false, so its streams get ON.
      @DefaultRenderersFactory.ExtensionRendererMode int extensionRendererMode =
              application.useExtensionRenderers()
                      ? (preferExtensionDecoders ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                      : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                      : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF;
      DefaultRenderersFactory renderersFactory =
              new DefaultRenderersFactory(this, drmSessionManager, extensionRendererMode);


      AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory =
              new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);
      trackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);
      // The helper shares the adaptive factory so the dialog can build adaptive selections from
      // the same bandwidth meter.
      trackSelectionHelper = new TrackSelectionHelper(trackSelector, adaptiveTrackSelectionFactory);

      // Reset so that the first onTracksChanged of the new player checks renderer support.
      lastSeenTrackGroupArray = null;
      player = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector);
      player.addListener(this);

      eventLogger = new PlayerEventLogger(trackSelector);
      player.addListener(eventLogger);
      player.setAudioDebugListener(eventLogger);
      player.setVideoDebugListener(eventLogger);
      player.setMetadataOutput(eventLogger);

      playerView.setPlayer(player);
      // Restores the play or pause state saved by releasePlayer; it is true after onCreate and
      // onNewIntent.
      player.setPlayWhenReady(shouldAutoPlay);
    }
    if (needNewPlayer || needRetrySource) {
      String action = intent.getAction();
      Uri[] uris;
      String[] extensions;
      if ("com.google.android.exoplayer.demo.action.VIEW".equals(action)) {
        uris = new Uri[]{intent.getData()};
        extensions = new String[]{intent.getStringExtra("extension")};
      } else if ("com.google.android.exoplayer.demo.action.VIEW_LIST".equals(action)) {
        String[] uriStrings = intent.getStringArrayExtra("uri_list");
        uris = new Uri[uriStrings.length];
        for (int i = 0; i < uriStrings.length; i++) {
          uris[i] = Uri.parse(uriStrings[i]);
        }
        extensions = intent.getStringArrayExtra("extension_list");
        if (extensions == null) {
          // Without an extension list, every entry is null, so each content type is inferred from
          // its URI.
          extensions = new String[uriStrings.length];
        }
      } else {
        // Any other action leaves the player without a source.
        return;
      }
      // When storage permission has to be requested first, nothing is prepared now, and
      // needRetrySource is left unchanged.
      if (!Util.maybeRequestReadExternalStoragePermission(this, uris)) {
        MediaSource[] mediaSources = new MediaSource[uris.length];
        for (int i = 0; i < uris.length; i++) {
          mediaSources[i] = buildMediaSource(uris[i], extensions[i]);
        }
        // One URI is played directly; several are joined into a single playlist timeline.
        MediaSource mediaSource = mediaSources.length == 1 ? mediaSources[0]
                : new ConcatenatingMediaSource(mediaSources);
        boolean haveStartPosition = resumeWindow != C.INDEX_UNSET;
        if (haveStartPosition) {
          player.seekTo(resumeWindow, resumePosition);
        }
        // The seek comes before prepare, and resetPosition is false when a start position exists,
        // so the saved window and position survive preparation.
        player.prepare(mediaSource, !haveStartPosition, false);
        needRetrySource = false;
        updateControls();
      }
    }
  }

  private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
    // Keeps only the text before the first "__" in the generated user agent; without that sequence
    // the string is unchanged.
    String userAgent = Util.getUserAgent(this, userAgentName).split("__")[0];
    // An override extension gets a leading dot before inference, so "m3u8" is inferred as ".m3u8"
    // (HLS) and "mpd" as DASH; without one, the URI itself decides.
    int type = TextUtils.isEmpty(overrideExtension) ? Util.inferContentType(uri)
            : Util.inferContentType("." + overrideExtension);
    switch (type) {
      case C.TYPE_DASH:
        // DASH and SmoothStreaming manifests load through the application's data source factory,
        // while their chunks, like HLS and plain media, use a factory carrying the channel's user
        // agent.
        return new DashMediaSource(uri, buildDataSourceFactory(false),
                new DefaultDashChunkSource.Factory(new DefaultDataSourceFactory(this, userAgent)), mainHandler, eventLogger);
      case C.TYPE_SS:
        return new SsMediaSource(uri, buildDataSourceFactory(false),
                new DefaultSsChunkSource.Factory(new DefaultDataSourceFactory(this, userAgent)), mainHandler, eventLogger);
      case C.TYPE_HLS:

        return new HlsMediaSource(uri, new DefaultDataSourceFactory(this, userAgent), mainHandler, eventLogger);

      case C.TYPE_OTHER:

        return new ExtractorMediaSource(uri, new DefaultDataSourceFactory(this, userAgent),
                new DefaultExtractorsFactory(), mainHandler, eventLogger);

      default:
        // Only a content type outside the four handled constants reaches this point.
        throw new IllegalStateException("Unsupported type: " + type);
    }
  }

  private DrmSessionManager<FrameworkMediaCrypto> buildDrmSessionManager(UUID uuid,
                                                                         String licenseUrl, String[] keyRequestPropertiesArray) throws UnsupportedDrmException {
    // Returns no DRM manager at all below API 18.
    if (Util.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
      return null;
    }
    HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(licenseUrl,
            buildHttpDataSourceFactory(false));
    if (keyRequestPropertiesArray != null) {
      // Properties come as a flat name, value, name, value array; an unpaired trailing name is
      // ignored, so ["A", "1", "B"] sets only A=1.
      for (int i = 0; i < keyRequestPropertiesArray.length - 1; i += 2) {
        drmCallback.setKeyRequestProperty(keyRequestPropertiesArray[i],
                keyRequestPropertiesArray[i + 1]);
      }
    }
    return new DefaultDrmSessionManager<>(uuid,
            FrameworkMediaDrm.newInstance(uuid), drmCallback, null, mainHandler, eventLogger);
  }

  /**
   * Keeps the play-when-ready state and position before releasing, then drops the objects tied to
   * this player so the next initPlayer rebuilds them. Does nothing when there is no player.
   */
  private void releasePlayer() {
    if (player != null) {
      shouldAutoPlay = player.getPlayWhenReady();
      savePlayerPosition();
      player.release();
      player = null;
      trackSelector = null;
      trackSelectionHelper = null;
      eventLogger = null;
    }
  }

  private void savePlayerPosition() {
    resumeWindow = player.getCurrentWindowIndex();
    // Non-seekable windows, such as live streams, store TIME_UNSET so the next prepare starts at
    // the default position; negative positions are clamped to 0.
    resumePosition = player.isCurrentWindowSeekable() ? Math.max(0, player.getCurrentPosition())
            : C.TIME_UNSET;
  }

  /**
   * Makes the next initPlayer skip the seek and start from the default position.
   */
  private void clearPlayerPosition() {
    resumeWindow = C.INDEX_UNSET;
    resumePosition = C.TIME_UNSET;
  }

  private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
    // The bandwidth meter is passed only when asked for, so only factories built with true report
    // transfers that affect adaptive quality.
    return ((DMCApplication) getApplication())
            .buildDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
  }

  private HttpDataSource.Factory buildHttpDataSourceFactory(boolean useBandwidthMeter) {
    return ((DMCApplication) getApplication())
            .buildHttpDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
  }

  // ExoPlayer.EventListener implementation

  @Override
  public void onLoadingChanged(boolean isLoading) {
    // Do nothing.
  }

  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    // When playback ends the custom controls are shown, and every state change rebuilds them.
    if (playbackState == ExoPlayer.STATE_ENDED) {
      showControls();
    }
    updateControls();
  }


  @Override
  public void onRepeatModeChanged(int repeatMode) {
    // Do nothing.
  }

  @Override
  public void onPositionDiscontinuity() {
    if (needRetrySource) {
      // Keep the resume position up to date while in the error state.
      savePlayerPosition();

    }
  }

  @Override
  public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    // Do nothing.
  }

  @Override
  public void onTimelineChanged(Timeline timeline, Object manifest) {
    // Do nothing.
  }

  @Override
  public void onPlayerError(ExoPlaybackException e) {
    String errorString = null;
    // A toast is built only for decoder initialisation failures; every other error leads straight
    // to the retry handling below.
    if (e.type == ExoPlaybackException.TYPE_RENDERER) {
      Exception cause = e.getRendererException();
      if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
        // Special case for decoder initialization failures.
        MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                (MediaCodecRenderer.DecoderInitializationException) cause;
        // With no decoder name, no decoder was chosen: either querying the codec list failed, a
        // secure decoder was required, or no decoder exists for the MIME type. Otherwise the named
        // decoder failed to start.
        if (decoderInitializationException.decoderName == null) {
          if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
            errorString = getString(R.string.error_querying_decoders);
          } else if (decoderInitializationException.secureDecoderRequired) {
            errorString = getString(R.string.error_no_secure_decoder,
                    decoderInitializationException.mimeType);
          } else {
            errorString = getString(R.string.error_no_decoder,
                    decoderInitializationException.mimeType);
          }
        } else {
          errorString = getString(R.string.error_instantiating_decoder,
                  decoderInitializationException.decoderName);
        }
      }
    }
    if (errorString != null) {
      showToast(errorString);
    }
    needRetrySource = true;
    // Falling behind a live window restarts at the default position straight away; any other error
    // saves the position and leaves the retry buttons visible.
    if (isBehindLiveWindow(e)) {
      clearPlayerPosition();
      PlayerHelper.initPlayerWithCheck(this);
    } else {
      savePlayerPosition();
      updateControls();
      showControls();
    }
  }

  @Override
  public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    updateControls();
    // Runs only for a new track group array, showing each unsupported-video or unsupported-audio
    // warning once per set of tracks.
    if (trackGroups != lastSeenTrackGroupArray) {
      MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
      if (trackInfo != null) {
        if (trackInfo.getTrackTypeRendererSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
          showErrorMessage(R.string.error_unsupported_video);
        }
        if (trackInfo.getTrackTypeRendererSupport(C.TRACK_TYPE_AUDIO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
          showErrorMessage(R.string.error_unsupported_audio);
        }
      }
      lastSeenTrackGroupArray = trackGroups;
    }
  }

  // Internal methods

  private void updateControls() {
    // The bar is rebuilt from nothing on every call. Refresh and retry go in first; each later
    // button is inserted just before the last child, so retry always stays at the end: [refresh,
    // retry] becomes [refresh, audio, retry] and then [refresh, audio, video, retry].
    controlsRoot.removeAllViews();
    retryButton.setVisibility(needRetrySource ? View.VISIBLE : View.GONE);
    refreshButton.setVisibility(needRetrySource ? View.VISIBLE : View.GONE);
    controlsRoot.addView(refreshButton);
    controlsRoot.addView(retryButton);
    if (needRetrySource) {
      // In the error state the channel popup is allowed again, so the user can pick another
      // channel.
      canShowChannelPopup = true;
    }
    if (player != null) {
      MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
      if (trackInfo != null) {

        // One button is added for each renderer that has tracks and handles audio, video or text;
        // its tag is the renderer index that onClick passes to the track dialog, and other
        // renderer types are skipped.
        for (int i = 0; i < trackInfo.length; i++) {

          TrackGroupArray trackGroups = trackInfo.getTrackGroups(i);
          if (trackGroups.length != 0) {
            int icon;
            ImageButton bt = new ImageButton(this);
            switch (player.getRendererType(i)) {
              case C.TRACK_TYPE_AUDIO:
                icon = R.drawable.speech_ic;
                break;
              case C.TRACK_TYPE_VIDEO:
                icon = R.drawable.video_quality_ic;
                break;
              case C.TRACK_TYPE_TEXT:
                icon = R.drawable.cc;
                break;
              default:
                continue;
            }
            bt.setImageResource(icon);
            bt.setBackgroundColor(Color.parseColor("#1d72ef"));

            // LinearLayout.LayoutParams sizes are in pixels, so each button is 120 by 100 pixels
            // whatever the screen density.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(120,100);
            layoutParams.bottomMargin = 10;
            bt.setPadding(5,5,5,5);
            bt.setLayoutParams(layoutParams);
            bt.setTag(i);
            bt.setOnClickListener(this);
            controlsRoot.addView(bt, controlsRoot.getChildCount() - 1);

          }

        }

        ImageButton bt = new ImageButton(this);
        bt.setImageResource(R.drawable.dlna_ic);
        bt.setBackgroundColor(Color.parseColor("#1d72ef"));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(120,100);
        layoutParams.bottomMargin = 10;
        bt.setLayoutParams(layoutParams);
        bt.setPadding(5,5,5,5);
        // Tag 3 marks the DLNA button in onClick.
        bt.setTag(3);
        bt.setOnClickListener(this);
        controlsRoot.addView(bt, controlsRoot.getChildCount() - 1);

        mediaRouteButton = new MediaRouteButton(this);
        mediaRouteButton.setPadding(5,5,5,5);
        LinearLayout.LayoutParams routeParams = new LinearLayout.LayoutParams(120, 100);
        mediaRouteButton.setLayoutParams(routeParams);
        mediaRouteButton.setBackgroundColor(Color.parseColor("#1d72ef"));
        // On TV devices the route button is still added but is not connected to Cast.
        if(!isTvDevice){
          CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), mediaRouteButton);
        }
        controlsRoot.addView(mediaRouteButton, controlsRoot.getChildCount() - 1);
        // Once track info exists, the channel popup may open again.
        canShowChannelPopup=true;
      }
    }
  }

  private void showControls() {
    // Shows only the custom button bar, not the player controller.
    controlsRoot.setVisibility(View.VISIBLE);
  }

  private void showErrorMessage(int messageId) {
    showToast(getString(messageId));
  }

  private void showToast(String message) {
    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
  }
  /**
   * The View parameter matches the signature of a layout android:onClick handler.
   */
  public void goToSo(View view) {
    openUrl("http://www.streamco.example/p/contact.html");
  }

  public void goToSoc(View view) {
    openUrl("http://facebook.streamco.example");
  }

  private void openUrl(String url) {
    Uri webpage = Uri.parse(url);
    // Hands the address to whichever app handles ACTION_VIEW for it.
    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
    startActivity(intent);
  }

  /**
   * Only source errors are checked; their cause chain is walked to the end, so a
   * BehindLiveWindowException wrapped in another exception still returns true.
   */
  private static boolean isBehindLiveWindow(ExoPlaybackException e) {
    if (e.type != ExoPlaybackException.TYPE_SOURCE) {
      return false;
    }
    Throwable cause = e.getSourceException();
    while (cause != null) {
      if (cause instanceof BehindLiveWindowException) {
        return true;
      }
      cause = cause.getCause();
    }
    return false;
  }

  /**
   * Downloads the playlist with a POST request that carries a header built by ServiceHelper,
   * streams the response into temps.m3u and, on success, runs reloadPlaylists on the main thread.
   */
  private class PlaylistDownloadTask extends AsyncTask<Void, Void, String> {
    /**
     * The full playlist address, with the credentials already encoded into its query.
     */
    String url;

    Context context;

    public PlaylistDownloadTask(Context ctx, String url) {
      context = ctx;
      this.url = url;
    }

    @Override
    protected void onPreExecute() {
      // The loading view is shown only while the activity is visible; the VOD rebuild hides it
      // again when it restarts the splash screen.
      if(isActivityVisible){
        loadingView.setVisibility(View.VISIBLE);
      }
    }

    private String downloadPlaylist() {

      String headerValue = ServiceHelper.buildHeaderValue(TVPlayerActivity.this.getResources().getString(R.string.banner_ad_unit_id));
      try {
        URL playlistUrl = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) playlistUrl.openConnection();
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("connction", headerValue);
        urlConnection.setDoOutput(false);
        urlConnection.connect();

        File playlistFile = new File(getApplicationContext().getFilesDir(), "temps.m3u");

        // Opening the stream replaces any earlier temps.m3u.
        FileOutputStream fileOutput = new FileOutputStream(playlistFile);

        InputStream inputStream = urlConnection.getInputStream();

        byte[] buffer = new byte[1024];
        int bufferLength = 0;

        while ((bufferLength = inputStream.read(buffer)) > 0) {
          fileOutput.write(buffer, 0, bufferLength);
        }
        fileOutput.close();
        return "done";

      } catch (MalformedURLException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
      // "" marks any failure, so onPostExecute skips the reload.
      return "";
    }

    @Override
    protected String doInBackground(Void... voids) {
      return downloadPlaylist();
    }

    @Override
    protected void onPostExecute(String result) {
      if (result.equals("done")) {
        reloadPlaylists();
      }
    }
  }

  /**
   * Downloads an update APK with a percentage progress dialog, checks that it is signed like the
   * installed app and then opens the installer. Any exception is logged and reported as false, and
   * onPostExecute shows the result toast.
   */
  class ApkDownloadTask extends AsyncTask<String, String, Boolean> {
    private String apkUrl;

    public ApkDownloadTask(String apkUrl) {
      this.apkUrl = apkUrl;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressDialog = new ProgressDialog(TVPlayerActivity.this);
      progressDialog.setCancelable(false);
      progressDialog.setMessage("Downloading new version...");
      progressDialog.setMax(100);
      progressDialog.setIndeterminate(false);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      progressDialog.setCanceledOnTouchOutside(false);
      progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(String... values) {
      super.onProgressUpdate(values);
      // Each progress value is a whole percentage sent as a string by doInBackground.
      progressDialog.setProgress(Integer.parseInt(values[0]));
    }

    @Override
    protected void onPostExecute(Boolean result) {
      super.onPostExecute(result);
      progressDialog.dismiss();
      if (result) {
        Toast.makeText(TVPlayerActivity.this.getApplicationContext(), "Update Done", Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(TVPlayerActivity.this.getApplicationContext(), "Error: Try Again",
                Toast.LENGTH_SHORT).show();
      }
    }

    @Override
    protected Boolean doInBackground(String... arg0) {
      try {
        URL url = new URL(apkUrl);
        URLConnection c = url.openConnection();

        c.connect();
        int lengthOfFile = c.getContentLength();
        // The data is read from a fresh url.openStream() connection; the earlier connection is
        // used only for the content length.
        InputStream is = new BufferedInputStream(url.openStream(), 8192);
        String path = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? getFilesDir() : Environment.getExternalStorageDirectory()) + "/DEMOIPTV/";
        File file = new File(path);
        file.mkdirs();
        File outputFile = new File(file, "updated.apk");
        if (outputFile.exists()) {
          outputFile.delete();
        }
        FileOutputStream fos = new FileOutputStream(outputFile);
        byte[] data = new byte[1024];
        long total = 0;
        int count;
        while ((count = is.read(data)) != -1) {
          total += count;
          // Percentage is total * 100 / lengthOfFile, computed in long arithmetic: 512000 of
          // 1024000 bytes reports "50".
          publishProgress("" + (int) ((total * 100) / lengthOfFile));
          fos.write(data, 0, count);
        }
        fos.flush();
        fos.close();
        is.close();
        // A signature mismatch deletes the file and reports failure without opening the installer.
        if (!hasSameSigner(outputFile)) {
          outputFile.delete();
          return false;
        }
        installApk(path, outputFile);
        return true;
      } catch (Exception e) {
        Log.e("Error: ", e.getMessage());
      } return false;
    }
  }

  /**
   * Reads the "version" element from a page and, if it differs from the installed versionName,
   * offers to download the update.
   */
  private class VersionCheckTask extends AsyncTask<Void, Void, Void> {
    String latestVersion;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
      try {
        Document doc = Jsoup.connect("http://android.streamco.example/").get();
        Element version = doc.getElementById("version");
        // On a network error or a missing element, latestVersion stays null and no dialog appears.
        if (version != null) latestVersion = version.text();

      } catch (IOException e) {
        e.printStackTrace();
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      try {
        PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        String versionName = pinfo.versionName;

        if (latestVersion != null && !latestVersion.equalsIgnoreCase(versionName)) {
          // Dots are removed and the rest is compared as an integer, so "2.1" against "2.0"
          // compares 21 with 20 and offers the update. Non-numeric versions throw
          // NumberFormatException, which is caught, and no dialog is shown.
          int latest = Integer.parseInt(latestVersion.replace(".", ""));
          int installed = Integer.parseInt(versionName.replace(".", ""));
          if (latest > installed) {
            AlertDialog alertDialog = new AlertDialog.Builder(TVPlayerActivity.this).create();
            alertDialog.setMessage("There is new version available! download now. ");
            // "Yes" is the dialog's only button; it starts ApkDownloadTask with a fixed APK
            // address.
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Yes",
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                        new ApkDownloadTask("http://apk.streamco.example/updated.apk").execute();
                        dialog.dismiss();
                      }
                    });
            alertDialog.show();
          }
        }
      } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
                e.printStackTrace();
              }
    }
    }

  /**
   * Collects the names of all interfaces that are up and returns true only when one is named
   * exactly "tun0". An enumeration error is swallowed, and then only names collected before it
   * count. The context argument is not read.
   */
  public static boolean isVpnConnected(Context context) {
    List<String> upInterfaceNames = new ArrayList<String>();
    try {
      for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
        if (networkInterface.isUp()) {
          upInterfaceNames.add(networkInterface.getName());
        }
    } catch (Exception e) {
    }
    if (upInterfaceNames.contains("tun0")) {
      return true;
    } else {
      return false;
    }
  }
}
