/*
 * Plays one video, either a remote clip fetched by URL (extra "mode" 0) or a local file, with a
 * seek bar and play/pause controls. For local clips that come with a GPS file, it also shows a
 * Baidu map with the parsed track and a marker that follows playback. onCreate reads the intent
 * extras that fix the source and flags, and onResume builds the views in initializeContentView and
 * hands the path to the Vitamio VideoView. Its prepared listener starts progressRunnable, a 100 ms
 * poll that moves the seek bar and detects the clip's end. Shared fields such as isPlaying,
 * currentPosition, seekPosition and needSeek carry play state between the listeners, the poll and
 * the lifecycle callbacks. Showing or hiding the map moves one MapView between two parents, and
 * horizontal flings on the video switch to a neighbouring file in the same folder.
 */
package com.garvevel.dvr;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import gps.GpsPoint;
import dialog.ConfirmDialog;

import app.net.LanguageUtils;
import app.net.HttpUtils;
import app.net.Logger2;
import app.net.ShareUtils;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.garvevel.BaseActivity;
import com.garvevel.cckit.CameraConfig;
import com.garvevel.utils.GprmcParser;
import com.garvevel.utils.MapOverlayHelper;
import com.garvevel.utils.MediaScanHelper;
import com.samoon.c004.cardvr.R;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.MediaPlayer.OnErrorListener;
import io.vov.vitamio.MediaPlayer.OnPreparedListener;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Playback4Activity extends BaseActivity implements GestureDetector.OnGestureListener, View.OnTouchListener {
    /**
     * Last playback position in ms, read by progressRunnable; it is reset to 0 at the clip's end
     * and used to reopen the clip at the same point after the views are rebuilt.
     */
    private int currentPosition = 0;
    /**
     * Size of fileList, taken once in onCreate; 0 when the folder listing is empty or null.
     */
    private int fileCount;
    /**
     * Index of videoPath in fileList; indexOf gives -1 when the path is not listed, and onFling
     * then treats the swipe as having no file to switch to.
     */
    private int fileIndex;
    private GestureDetector gestureDetector;
    /**
     * Only ever assigned false in this class, so the check in onResume passes on every resume.
     */
    private boolean initialized = false;
    /**
     * Cleared in onPause; progressRunnable shows the damaged-video toast only while this is true.
     */
    private boolean isForeground = true;
    /**
     * Wanted play state, true at start so the first onPrepared begins playback at once; the play
     * buttons, the end-of-clip reset and the fling listeners keep it in step with the player.
     */
    private boolean isPlaying = true;
    private MapOverlayHelper mapManager;
    private MapView mapView;
    /**
     * Configuration.orientation value, taken in onCreate and updated in onConfigurationChanged;
     * isLandscape and the back button both compare against it.
     */
    private int orientation = 0;
    private SeekBar seekBar;
    /**
     * Set by onUserLeaveHint; the next press of either play button seeks once to currentPosition
     * and clears it.
     */
    private boolean seekOnResume = false;
    /**
     * Target of the last seek-bar drag in ms, or the last position the poll accepted;
     * progressRunnable holds the bar still until the player gets near it.
     */
    private int seekPosition;
    /**
     * Direction of the last drag relative to currentPosition; it picks which wait rule
     * progressRunnable applies.
     */
    private boolean seekingForward = true;
    private int startPosition = 0;
    private int thresholdValue = 80;
    private VideoView videoView;
    private LinearLayout buttonBarStatus;
    private ImageButton centerPlayButton;
    GestureDetector.SimpleOnGestureListener gestureListener;
    private LinearLayout emptyLandscapeLeft;
    private LinearLayout emptyLandscapeRight;
    private RelativeLayout titleBar;
    private RelativeLayout videoInfoLayout;
    private LinearLayout emptyMapLayout;
    private ProgressBar loadingProgress;
    private RelativeLayout playLayout;
    private boolean locked;
    private String videoPath;
    private String lockedFilePath;
    private String gpsTime = "";
    private String resolution = "";
    private String size = "";
    private String resolutionWidth = "";
    private String resolutionHeight = "";
    private String videoTime = "";
    private String gpsFilePath = null;
    private ImageButton backButton;
    private LinearLayout bottomBar;
    private LinearLayout buttonBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private GestureDetector videoGestureDetector;
    private TextView eventTimeText;
    private TextView resolutionText;
    private TextView sizeText;
    private ImageButton invisibleButton;
    /**
     * Copied from extra "flag" for local clips; updateCropButton decides the crop or share button
     * from it.
     */
    private int videoFlag = 0;
    private ImageButton playPauseButton;
    private TextView galleryTitle;
    private LinearLayout mainLayout;
    private LinearLayout playerLayout;
    private ImageButton mapTrackButton;
    private ImageView lockIcon;
    /**
     * Set by the end-of-clip reset in progressRunnable; the play buttons then seek to seekPosition
     * before starting.
     */
    private boolean needSeek = false;
    /**
     * Set false by onDown and true by onFling on the video, so the release that ends a swipe does
     * not also toggle the bars in onTouch.
     */
    private boolean flinging = false;
    /**
     * Whether the title and bottom bars are showing; onTouch flips it on each tap release, and the
     * rebuild in initializeContentView restores the bars from it.
     */
    private boolean barsVisible = true;
    /**
     * True while the loading spinner may be showing; progressRunnable hides the spinner at the
     * first non-zero position and clears this.
     */
    private boolean loadingVisible = false;
    /**
     * Extra "type" of a local clip; the value 2 makes the crop button share the file instead of
     * opening the editor.
     */
    private int videoType = 0;
    private boolean lockChanged = false;
    /**
     * Whether mapView is attached to a layout; showMap and hideMap check it, so the view is never
     * added or removed twice.
     */
    private boolean mapShown = false;
    /**
     * True when extra "mode" is 0; remote clips skip GPS, file listing and the sync button, and
     * fetch their resolution over HTTP instead.
     */
    private boolean mIsRemote = false;
    private ImageButton syncButton;
    /**
     * Read from the extras for local clips only; when false no MapView is built, so showMap and
     * hideMap do nothing.
     */
    private boolean hasGpsInfo = false;
    private Handler handler = new Handler();
    /**
     * Absolute paths of the plain files in the local folder, in the order listFiles returned them;
     * onFling walks this list.
     */
    private List<String> fileList = new ArrayList<String>(1);
    /**
     * Parsed track points, replaced as a whole by GpsLoadThread; gpsMoveRunnable reads them on the
     * UI thread to place the marker.
     */
    private ArrayList<GpsPoint> gpsPoints = new ArrayList<GpsPoint>();
    /**
     * The same points converted with GprmcParser.convertToBaidu, filled off the UI thread and
     * drawn once as the track.
     */
    private ArrayList<LatLng> latLngPoints = new ArrayList<LatLng>();
    /**
     * Large-file share notice, kept in a field so onConfigurationChanged can dismiss it.
     */
    private ConfirmDialog shareDialog = null;
    private ImageButton cropButton;
    private ImageView showMapIcon;

    /**
     * Records that onPause or onUserLeaveHint hid the map, so onResume shows it again without
     * animation.
     */
    private boolean mapShownBeforePause = false;
    private ImageView hideMapIcon;

    /**
     * Extra "edit", true when absent; together with videoFlag 2 it enables the share button.
     */
    private boolean editable = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Baidu map SDK is initialised with the application context before any MapView is
        // built further down.
        SDKInitializer.initialize(getApplicationContext());
        System.gc();
        Vitamio.isInitialized(getApplicationContext());

        Bundle bundle = getIntent().getExtras();
        // Position in the caller's list; it is only sent back in the result from exitPlayback.
        startPosition = bundle.getInt("pos");
        int tmpMode = bundle.getInt("mode");
        // Mode 0 selects remote playback, and a missing "mode" extra also reads as 0 from getInt,
        // so it too counts as remote.
        mIsRemote = (tmpMode == 0);
        if (mIsRemote) {
            locked = bundle.getBoolean("lock");
            lockedFilePath = bundle.getString("fPath");
            videoPath = bundle.getString("path");
            videoTime = bundle.getString("videoTime");
            size = bundle.getString("size");
        } else {
            videoType = bundle.getInt("type");
            videoFlag = bundle.getInt("flag");
            editable = bundle.getBoolean("edit", true);
            videoPath = bundle.getString("path");
            videoTime = bundle.getString("videoTime");
            resolution = bundle.getString("resolution");
            size = bundle.getString("size");
            hasGpsInfo = bundle.getBoolean("hasGpsInfo");
            // GpsLoadThread runs while onCreate continues. Its UI-thread runnable is queued behind
            // onCreate, so the mapManager built below already exists when the track is drawn,
            // unless building the map failed.
            if (hasGpsInfo) {
                gpsFilePath = bundle.getString("gpsFilePath");
                Logger2.debug("gps file path == " + gpsFilePath);
                (new GpsLoadThread()).start();
            }
        }
        Logger2.debug("Playback path:" + videoPath);
        if (hasGpsInfo) {
            Logger2.debug("initMap");
            // A map failure is only logged; mapView or mapManager then stays null, and the null
            // checks in the map methods turn the map features off.
            try {
                this.mapView = new MapView(this);
                this.mapManager = new MapOverlayHelper(this.mapView);
            } catch (Exception e) {
                Logger2.error("initMap error ==" + e.getMessage());
            }
        }

        // Only local clips get a list of neighbouring files to swipe through.
        if (!mIsRemote) {
            File fileObj = new File(CameraConfig.primaryKey);
            // listFiles gives null when the folder cannot be listed; fileList then stays empty and
            // onFling returns early.
            File files[] = fileObj.listFiles();
            if (null != files && files.length > 0) {
                for (File f : files) {
                    if (!f.isDirectory()) {
                        fileList.add(f.getAbsolutePath());
                    }
                }
                // indexOf compares whole strings, so swiping only works when videoPath has the
                // same absolute form that getAbsolutePath produced.
                fileIndex = fileList.indexOf(videoPath);
                fileCount = fileList.size();
            }
        }

        // Taken now because isLandscape is consulted while building the views, before any
        // configuration change arrives.
        orientation = getResources().getConfiguration().orientation;
        // Listener for the two map icons, wired through onTouch; it has to exist before
        // initializeContentView builds gestureDetector from it.
        gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Log.d("logan", "onSingleTapUp: ");
                // A tap and a long press both toggle the map.
                if (mapShown) {
                    hideMap(true);
                } else {
                    showMap(true);
                }
                return super.onSingleTapUp(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                Log.d("logan", "onLongPress: ");
                if (mapShown) {
                    hideMap(true);
                } else {
                    showMap(true);
                }
                super.onLongPress(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Example: a swipe from x 300 to x 250 gives sdx 50 and shows the map, while one
                // from 250 to 300 gives dx 50 and hides it; moves of 20 px or less do nothing.
                float dx = e2.getX() - e1.getX();
                float sdx = e1.getX() - e2.getX();
                // Fling left
                if (sdx > 20 && Math.abs(velocityX) > 0) {
                    showMap(true);
                } else if (dx > 20 && Math.abs(velocityX) > 0) {
                    hideMap(true);
                }
                return false;
            }
        };
    }

    @Override
    protected void onPause() {
        isForeground = false;
        // Stops the poll so it does not keep reading a paused player or act on position 0 while
        // the screen is hidden.
        handler.removeCallbacks(progressRunnable);
        videoView.pause();
        // The map is detached without animation and marked, so onResume can attach it to the
        // rebuilt layouts.
        if (hasGpsInfo && mapView != null && mapShown) {
            hideMap(false);
            mapShownBeforePause = true;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        Logger2.debug("onResume");

        // Because initialized is never set true, this runs on every resume: the views are rebuilt,
        // the path is set again, and the player reopens at currentPosition.
        if (!initialized) {
            LanguageUtils.applySavedLanguage(this);
            initializeContentView();
        }
        initialized = false;

        // This runs after the rebuild above, so showMap attaches the map to the new layouts.
        if (mapShownBeforePause) {
            showMap(false);
            mapShownBeforePause = false;
        }
        if (hasGpsInfo && mapView != null) {
            mapView.onResume();
        }

        if (mIsRemote) {
            // The resolution request runs on its own thread, and onResume does not wait for it;
            // the result is posted to the UI thread when the request finishes.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    getRemoteVideoHeightAndWidth();
                }
            });
            thread.start();
        }

        super.onResume();
    }
    /**
     * 获取远程视频的分辨率
     */
    private void getRemoteVideoHeightAndWidth() {
        // Asks the clip URL with cmd 4005 and reads width and height out of the reply text. A null
        // reply changes nothing, and a reply without "<Status>0</Status>" hides the resolution
        // label.
        Logger2.debug("getRemoteVideoHeightAndWidth");
        String response = HttpUtils.fetchText(videoPath + "?custom=1&cmd=4005");
        if (response != null) {
            if (response.contains("<Status>0</Status>")) {
                // orgStr runs from "<String>" up to "</String>"; the width and height slices are
                // then cut between the keys Width, Height and Length.
                String orgStr = response.substring(response.indexOf("<String>"), response.indexOf("</String>"));
                String widthStr = orgStr.substring(orgStr.indexOf("Width"), orgStr.indexOf("Height"));
                String heightStr = orgStr.substring(orgStr.indexOf("Height"), orgStr.indexOf("Length"));

                // Each slice skips its key and one separator and keeps up to four characters,
                // dropping a comma. For "Width:720," substring(6, 10) gives "720,", which becomes
                // "720"; the height slice skips six letters plus one separator.
                resolutionWidth = widthStr.substring(6, 10).replace(",", "");
                resolutionHeight = heightStr.substring(7, 11).replace(",", "");
                // This runs on a worker thread, so the label is changed through runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resolutionText.setText(resolutionWidth + "x" + resolutionHeight);
                    }
                });
            } else { //错误
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resolutionText.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // An open share notice is closed on rotation, but only while the activity is not
        // finishing.
        if (shareDialog != null && shareDialog.isShowing() && !this.isFinishing()) {
            shareDialog.dismiss();
        }
        Logger2.verbose("onConfiguratio =  " + isLandscape() + ", " + newConfig.orientation);
        orientation = newConfig.orientation;
        // The map moves to its new parent first, so the visibility changes below act on the layout
        // it now sits in.
        adjustMapForOrientation();
        if (isLandscape()) {
            if (!mapShown) {
                videoInfoLayout.setVisibility(View.VISIBLE);
            }
            bottomBar.setVisibility(View.VISIBLE);
            emptyLandscapeLeft.setVisibility(View.VISIBLE);
            emptyLandscapeRight.setVisibility(View.VISIBLE);
            mapTrackButton.setVisibility(View.VISIBLE);
            // In this branch the bottom bar takes weight 4 and the button bar 3.6 of the vertical
            // space; the other branch uses 1.2 and 0.8.
            bottomBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 4f));
            buttonBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 3.6f));
            // The video view is laid out again 300 ms later, with full-size params centred in its
            // parent, once the new layout has been applied.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    lp.setMargins(0, 0, 0, 0);

                    RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
                    lp1.topMargin = 0;
                    lp1.setMargins(0, 0, 0, 0);
                    videoView.setLayoutParams(lp1);

                }
            }, 300);

            buttonBar.setVisibility(View.VISIBLE);
            titleBar.setVisibility(View.VISIBLE);
            eventTimeText.setVisibility(View.VISIBLE);
            resolutionText.setVisibility(View.VISIBLE);
            sizeText.setVisibility(View.VISIBLE);

            // While paused, the centre play button is shown in this branch only when the map is
            // showing, matching what showMap and hideMap do.
            if (!isPlaying) {
                if (mapShown) {
                    centerPlayButton.setVisibility(View.VISIBLE);
                } else {
                    centerPlayButton.setVisibility(View.INVISIBLE);
                }
            }
            if (!isPlaying) {
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
            } else {
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
            }
            invisibleButton.setVisibility(View.INVISIBLE);
            // Sync and crop controls exist for local clips only.
            if (!mIsRemote) {
                syncButton.setVisibility(View.VISIBLE);
                updateCropButton();
                lockIcon.setVisibility(View.GONE);
            }
            Window window = getWindow();
            // This branch clears the full-screen flag, and the other branch sets it.
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);


        } else {
            emptyLandscapeLeft.setVisibility(View.GONE);
            emptyLandscapeRight.setVisibility(View.GONE);
            videoInfoLayout.setVisibility(View.GONE);
            mapTrackButton.setVisibility(View.GONE);
            bottomBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.2f));
            buttonBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, .8f));
            invisibleButton.setVisibility(View.GONE);
            lockIcon.setVisibility(View.GONE);
            syncButton.setVisibility(View.GONE);
            cropButton.setVisibility(View.GONE);
            eventTimeText.setVisibility(View.GONE);
            resolutionText.setVisibility(View.GONE);
            sizeText.setVisibility(View.GONE);
            if (!isPlaying) {
                centerPlayButton.setVisibility(View.VISIBLE);
            }

            if (!isPlaying) {
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
            } else {
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
            }
            buttonBar.setVisibility(View.VISIBLE);
            titleBar.setVisibility(View.VISIBLE);
            playLayout.setVisibility(View.VISIBLE);
            // The bars were just forced visible, so barsVisible is reset with them to keep the tap
            // toggle in onTouch in step.
            barsVisible = true;

            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp1.topMargin = 0;
            lp1.setMargins(0, 0, 0, 0);
            videoView.setLayoutParams(lp1);
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Inflates the layout, looks up every view, wires the listeners and starts loading videoPath.
     * It runs from onResume, so the view references and listeners are replaced on each resume.
     */
    private void initializeContentView() {
        setContentView(R.layout.activity_playback401);
        backButton = (ImageButton) findViewById(R.id.bar_left_imgBtn);
        galleryTitle = (TextView) findViewById(R.id.bar_gallery);
        videoView = (VideoView) findViewById(R.id.softMonitor);
        seekBar = (SeekBar) findViewById(R.id.sbVideo);
        playPauseButton = (ImageButton) findViewById(R.id.btn_playpause);
        currentTimeText = (TextView) findViewById(R.id.txt_current);
        totalTimeText = (TextView) findViewById(R.id.txt_total);
        buttonBar = (LinearLayout) findViewById(R.id.button_bar);
        bottomBar = (LinearLayout) findViewById(R.id.layout_bottom_bar);
        titleBar = (RelativeLayout) findViewById(R.id.title_bar);
        loadingProgress = (ProgressBar) findViewById(R.id.progressBar);
        centerPlayButton = (ImageButton) findViewById(R.id.btnCenter);
        mainLayout = (LinearLayout) findViewById(R.id.layout_main);
        playerLayout = (LinearLayout) findViewById(R.id.layout_player);
        eventTimeText = (TextView) findViewById(R.id.txtEventTime);
        eventTimeText.setText(videoTime);
        buttonBarStatus = (LinearLayout) findViewById(R.id.button_barstatus);
        emptyLandscapeLeft = (LinearLayout) findViewById(R.id.layout_empty_landscape);
        emptyLandscapeRight = (LinearLayout) findViewById(R.id.layout_empty_landscape2);
        resolutionText = (TextView) findViewById(R.id.txtResolution);
        sizeText = (TextView) findViewById(R.id.txtSize);
        playLayout = (RelativeLayout) findViewById(R.id.rly_play);
        invisibleButton = (ImageButton) findViewById(R.id.btn_invisible);
        emptyMapLayout = (LinearLayout) findViewById(R.id.layout_empty_map_mode);
        videoInfoLayout = (RelativeLayout) findViewById(R.id.layout_video_info);
        mapTrackButton = (ImageButton) findViewById(R.id.btn_map_track);
        // Requests a fixed landscape orientation; onConfigurationChanged then rearranges the
        // views.
        mapTrackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                Logger2.debug("++++++LANDSCAPE+++++++");
            }
        });

        // Built from gestureListener, which onCreate made; the map icons feed their touches to it
        // through onTouch.
        gestureDetector = new GestureDetector(Playback4Activity.this, gestureListener);
        showMapIcon = (ImageView) findViewById(R.id.iv_right_show_map);
        hideMapIcon = (ImageView) findViewById(R.id.iv_left_hide_map);
        showMapIcon.setOnTouchListener(this);
        hideMapIcon.setOnTouchListener(this);

        // Long-clickable, so the detector receives long presses on the icons.
        showMapIcon.setLongClickable(true);
        hideMapIcon.setLongClickable(true);
        if (hasGpsInfo) {
            showMapIcon.setVisibility(View.VISIBLE);
            hideMapIcon.setVisibility(View.GONE);
        }

        cropButton = (ImageButton) findViewById(R.id.btn_crop_video);
        cropButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // For videoType 2 the button shares the file; for any other type it opens
                // VideoEditActivity and finishes this screen.
                if (videoType == 2) {
                    if (LocalActivity.ensureNetworkForShare(Playback4Activity.this)) {
                        Logger2.info("start shareFiles");
                        File sharedFile = new File(videoPath);
                        // 20971520 bytes is 20 × 1024 × 1024. Larger files first show a notice and
                        // are shared only when it is dismissed, and the return skips the direct
                        // share below.
                        if (sharedFile.length() > 20971520L) {
                            // large file share dialog
                            shareDialog = new ConfirmDialog(Playback4Activity.this, null, getString(R.string.share_video_limited), getString(R.string.ok));
                            shareDialog.setDismissListener(new ConfirmDialog.DismissListener()
                            {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    ShareUtils.shareSingle(
                                            Playback4Activity.this,
                                            getString(R.string.share),
                                            getString(R.string.share),
                                            "video share", videoPath, "video/*");
                                }
                            });
                            shareDialog.show();
                            return;
                        } else {
                            ShareUtils.shareSingle(Playback4Activity.this, getString(R.string.share), getString(R.string.share), "video share", videoPath, "video/*");
                        }
                    }
                } else {
                    // The path is the only extra; this activity finishes right after starting the
                    // editor.
                    Intent intent = new Intent(Playback4Activity.this, VideoEditActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("path", videoPath);
                    intent.putExtras(bundle);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    Playback4Activity.this.finish();
                }
            }
        });

        // This only touches cropButton, so it can run before syncButton is looked up.
        updateCropButton();
        syncButton = (ImageButton) findViewById(R.id.btn_sync);

        syncButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger2.debug("Playback path:" + videoPath);
                final File sharedFile = new File(videoPath);
                Logger2.debug("Playback path:" + sharedFile.getAbsolutePath());
                // The scan broadcast and MediaScanHelper both ask for the file to be indexed; only
                // the helper's completion shows the toast.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(sharedFile));
                sendBroadcast(intent);
                MediaScanHelper mediaScanHelper = new MediaScanHelper(Playback4Activity.this);
                MimeTypeMap mime = MimeTypeMap.getSingleton(); //创建mime类型查询对象
                // The MIME type is looked up for "mp4" whatever the file's real extension is.
                final String fileMimeType = mime.getMimeTypeFromExtension("mp4");//根据文件的后缀名获得类型
                Log.i("shen", "fileMimeType = " + fileMimeType);
                mediaScanHelper.scanFiles(new String[]{sharedFile.getAbsolutePath()}, new String[]{fileMimeType});
                mediaScanHelper.setListener(new MediaScanHelper.MediaScanListener() {
                    @Override
                    public void onScanCompleted() {
                        // The scan callback may arrive off the UI thread, so the toast is posted
                        // through runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), R.string.sync_album, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });

        // Local clips show resolution and size from the extras; remote clips show size now and get
        // their resolution later from getRemoteVideoHeightAndWidth.
        if (!mIsRemote) {
            if (resolution != null) {
                resolutionText.setText(resolution);
            }
            if (size != null) {
                sizeText.setText(size);
            }
            galleryTitle.setText(getText(R.string.video));
            syncButton.setVisibility(View.VISIBLE);
        } else {
            galleryTitle.setText(getText(R.string.video_playback));
            if (size != null) {
                sizeText.setText(size);
            }
            syncButton.setVisibility(View.GONE);
        }

        // Uses this activity as the OnGestureListener, so touches on the video reach onDown and
        // onFling below.
        videoGestureDetector = new GestureDetector(this);
        videoView.setOnTouchListener(this);
        videoView.setLongClickable(true);
        videoGestureDetector.setIsLongpressEnabled(true);
        // After a rebuild while paused, the centre button and the play icon are restored.
        if (!isPlaying) {
            centerPlayButton.setVisibility(View.VISIBLE);
            if (!isLandscape()) {
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
            } else {
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
            }
        }

        playPauseButton.setOnClickListener(playPauseListener);
        centerPlayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isPlaying) {
                    centerPlayButton.setVisibility(View.GONE);
                    // The needSeek seek runs first and the seekOnResume seek second, so when both
                    // are set the saved position wins.
                    if (needSeek) {
                        videoView.seekTo(seekPosition);
                    }
                    if (seekOnResume) {
                        seekOnResume = false;
                        videoView.seekTo(currentPosition);
                    }
                    videoView.start();
                    if (!isLandscape()) {
                        playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
                    } else {
                        playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
                    }

                    // The poll was removed when playback paused or ended, so it is scheduled again
                    // here.
                    isPlaying = true;
                    needSeek = false;
                    scheduleProgressUpdate();
                }
            }
        });

        lockIcon = (ImageView) findViewById(R.id.btn_lock);
        lockIcon.setVisibility(View.GONE);

        backButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Logger2.debug("+++++++++++++++++++++++++++++++ " + orientation);
                // This compares with ORIENTATION_LANDSCAPE directly rather than through
                // isLandscape: in that orientation it requests portrait, and otherwise it leaves.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    exitPlayback();
                }
            }
        });

        // Applies to the starting orientation the same view choices that onConfigurationChanged
        // makes; the other branch also hides both map icons.
        if (isLandscape()) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp.setMargins(0, 0, 0, 0);
            videoView.setLayoutParams(lp);
            buttonBar.setVisibility(View.VISIBLE);
            titleBar.setVisibility(View.VISIBLE);
            eventTimeText.setVisibility(View.VISIBLE);
            resolutionText.setVisibility(View.VISIBLE);
            sizeText.setVisibility(View.VISIBLE);
            playLayout.setVisibility(View.VISIBLE);
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            if (hasGpsInfo) {
                showMapIcon.setVisibility(View.GONE);
                hideMapIcon.setVisibility(View.GONE);

            }
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp.setMargins(0, 0, 0, 0);
            lp.topMargin = 0;
            videoView.setLayoutParams(lp);
            lockIcon.setVisibility(View.GONE);
            invisibleButton.setVisibility(View.GONE);
            emptyLandscapeLeft.setVisibility(View.GONE);
            emptyLandscapeRight.setVisibility(View.GONE);
            videoInfoLayout.setVisibility(View.GONE);
            mapTrackButton.setVisibility(View.GONE);
            bottomBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.2f));
            buttonBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, .8f));
            invisibleButton.setVisibility(View.GONE);
            lockIcon.setVisibility(View.GONE);
            syncButton.setVisibility(View.GONE);
            cropButton.setVisibility(View.GONE);
            // Keeps bars that a tap hid hidden across the rebuild.
            if (barsVisible) {
                buttonBar.setVisibility(View.VISIBLE);
                titleBar.setVisibility(View.VISIBLE);
            } else {
                buttonBar.setVisibility(View.INVISIBLE);
                titleBar.setVisibility(View.INVISIBLE);
            }
            eventTimeText.setVisibility(View.GONE);
            resolutionText.setVisibility(View.GONE);
            sizeText.setVisibility(View.GONE);
            if (!isPlaying) {
                centerPlayButton.setVisibility(View.VISIBLE);
            }
            if (!isPlaying) {
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
            } else {
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
            }

            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar v) {
                // The player seeks only when the finger lifts; while dragging, the listener just
                // records the target and updates the time label.
                videoView.seekTo(v.getProgress());
            }

            public void onStartTrackingTouch(SeekBar v) {
            }

            public void onProgressChanged(SeekBar v, int progress, boolean user) {
                if (user) {
                    seekPosition = progress;
                    // Example: with currentPosition 30000, dragging to 10000 sets seekingForward
                    // false, so progressRunnable waits until the player is at most 11200.
                    if (seekPosition > currentPosition) {
                        seekingForward = true;
                    } else {
                        seekingForward = false;
                    }
                    currentTimeText.setText(formatTime(progress));
                }
            }
        });

        // The spinner is visible only for remote clips, but loadingVisible is set in both cases,
        // and the poll clears it at the first non-zero position.
        loadingProgress.setVisibility(mIsRemote ? View.VISIBLE : View.INVISIBLE);
        loadingVisible = true;

        videoView.setVideoPath(videoPath);

        videoView.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Every player error only shows the damaged-video toast.
                Logger2.info("setOnErrorListener code:" + what);
                showVideoDamagedToast();
                return true;
            }
        });

        // The seek is issued before the player is prepared, so a rebuild reopens at the saved
        // position; on first open currentPosition is 0.
        videoView.seekTo(currentPosition);
        videoView.setOnPreparedListener(new OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                try {
                    loadingProgress.setVisibility(View.INVISIBLE);
                    totalTimeText.setText(formatTime((int) videoView.getDuration()));
                    // When isPlaying is false the clip stays paused, with the bar placed at
                    // currentPosition.
                    if (isPlaying) {
                        videoView.start();
                        isPlaying = true;
                        needSeek = false;
                        if (!isLandscape()) {
                            playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
                        } else {
                            playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
                        }
                    }
                    // The bar's max is the duration in ms, so progress, seekPosition and
                    // currentPosition all share that unit.
                    seekBar.setMax((int) videoView.getDuration());
                    seekBar.setProgress(currentPosition);
                    // The poll starts whether or not playback started.
                    scheduleProgressUpdate();
                } catch (Exception e) {
                    Logger2.error("onPrepared error ==" + e.getMessage());
                }
            }
        });
    }


    /**
     * Flag 0 shows the button with its layout icon, flag 2 with editable shows it with the share
     * icon, and any other case hides it if it is showing.
     */
    private void updateCropButton() {
        if (videoFlag == 0) {
            cropButton.setVisibility(View.VISIBLE);
        } else if (videoFlag == 2 && editable) {
            cropButton.setBackgroundResource(R.drawable.bg_btn_share_video);
            cropButton.setVisibility(View.VISIBLE);
        } else if (cropButton.isShown()) {
            cropButton.setVisibility(View.GONE);
        }
    }


    /**
     * Runs on the UI thread through handler. Each pass reads position and duration, waits out a
     * pending seek, moves the bar, and either reposts itself after 100 ms or stops at a damaged or
     * finished clip.
     */
    Runnable progressRunnable = new Runnable() {
        public void run() {
            currentPosition = (int) videoView.getCurrentPosition();
            final int total = (int) videoView.getDuration();
            // After a forward drag, the bar is held until the player reaches seekPosition, so it
            // does not jump back to the old position while the seek completes.
            if (seekingForward) {
                if (seekPosition > currentPosition) {
                    handler.postDelayed(progressRunnable, 100);
                    return;
                }
            } else {
                // After a backward drag, the poll waits until the position is at most 1200 ms past
                // the target. With target 5000, a position of 20000 keeps waiting and 5100 is
                // accepted, which also restores the forward rule.
                if (seekPosition + 1200 < currentPosition) {
                    handler.postDelayed(progressRunnable, 100);
                    return;
                }
                seekingForward = true;
            }
            // The accepted position becomes the new baseline, so later forward waits compare
            // against it.
            seekPosition = currentPosition;

            seekBar.setProgress(currentPosition);
            currentTimeText.setText(formatTime(currentPosition));
            if (currentPosition != 0) {
                if (loadingVisible) {
                    loadingProgress.setVisibility(View.GONE);
                    loadingVisible = false;
                }
            }

            // A player that is stopped at position 0 while the screen is showing is reported as
            // damaged, and the poll ends without reposting.
            if (!videoView.isPlaying() && currentPosition == 0 && isForeground) {
                showVideoDamagedToast();
                return;
            }

            // Reaching exactly the duration rewinds the bar and time label to 0 and disables the
            // play button until the check below.
            if (currentPosition == total) {
                playPauseButton.setEnabled(false);
                currentPosition = 0;
                seekPosition = 0;
                seekBar.setProgress(currentPosition);
                currentTimeText.setText(formatTime(currentPosition));
            }
            // A stopped player at 0 switches the screen to the paused state, sets needSeek,
            // rewinds to 0 and ends the poll; the play buttons start it again through
            // scheduleProgressUpdate.
            if (!videoView.isPlaying() && currentPosition == 0) {
                playPauseButton.setEnabled(true);
                centerPlayButton.setVisibility(View.VISIBLE);
                if (!isLandscape()) {
                    playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
                } else {
                    playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
                }
                isPlaying = false;
                needSeek = true;
                videoView.pause();
                videoView.seekTo(currentPosition);
                return;
            }

            handler.postDelayed(progressRunnable, 100);
        }
    };

    /**
     * The first pass comes 300 ms after the call; from then on progressRunnable reposts itself
     * every 100 ms.
     */
    private void scheduleProgressUpdate() {
        handler.postDelayed(progressRunnable, 300);
    }

    /**
     * Example: 125000 ms is 125 s and gives "02:05". Minutes are taken mod 60, so hours are
     * dropped: 3725000 ms also gives "02:05".
     */
    private String formatTime(int milliseconds) {
        long seconds = milliseconds / 1000;
        return String.format("%02d:%02d", (seconds / 60) % 60, seconds % 60);
    }

    /**
     * Returning true lets the detector follow the gesture through to onFling; each new touch
     * clears the fling mark.
     */
    @Override
    public boolean onDown(MotionEvent arg0) {
        flinging = false;
        return true;
    }

    @Override
    public void onLongPress(MotionEvent arg0) {
    }

    @Override
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent arg0) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent arg0) {
        return false;
    }

    /**
     * Switches to the next file (left fling) or the previous file (right fling), wrapping at both
     * ends. Playback stops only for a horizontal fling when there is a file to switch to. With
     * fileCount 3 and index 2, a left fling goes to index 0. Nothing happens when fileList is
     * empty or fileIndex is not valid.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        flinging = true;
        if (!(Math.abs(e1.getX() - e2.getX()) > 20 && Math.abs(velocityX) > 0)
                || fileList.isEmpty() || fileIndex < 0 || fileIndex >= fileCount) {
            return false;
        }
        // The poll and the player are stopped before the path changes, so progressRunnable does
        // not read the clip that is closing.
        handler.removeCallbacks(progressRunnable);
        videoView.stopPlayback();
        loadingProgress.setVisibility(View.VISIBLE);
        loadingVisible = true;
        // Clears any drag target, so the first poll on the new clip is not held back waiting for
        // it.
        seekPosition = 0;
        seekingForward = true;
        // Fling left
        if (e1.getX() - e2.getX() > 20 && Math.abs(velocityX) > 0) {
            if (fileIndex == fileCount - 1) {
                fileIndex = 0;
                videoPath = fileList.get(fileIndex);

                videoView.setVideoPath(videoPath);
                // Replaces the prepared listener from initializeContentView, so the new clip
                // starts from its beginning at once and the bar's max is reset to its duration.
                videoView.setOnPreparedListener(new OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        totalTimeText.setText(formatTime((int) videoView.getDuration()));
                        videoView.start();
                        isPlaying = true;
                        needSeek = false;
                        playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
                        centerPlayButton.setVisibility(View.GONE);
                        seekBar.setMax((int) videoView.getDuration());
                        scheduleProgressUpdate();
                    }
                });
            } else {
                fileIndex++;
                videoPath = fileList.get(fileIndex);

                videoView.setVideoPath(videoPath);
                videoView.setOnPreparedListener(new OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        totalTimeText.setText(formatTime((int) videoView.getDuration()));
                        videoView.start();
                        isPlaying = true;
                        needSeek = false;
                        playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
                        centerPlayButton.setVisibility(View.GONE);
                        seekBar.setMax((int) videoView.getDuration());
                        scheduleProgressUpdate();
                    }
                });
            }
            // Fling right
        } else if (e2.getX() - e1.getX() > 20 && Math.abs(velocityX) > 0) {

            if (fileIndex == 0) {
                fileIndex = fileCount - 1;
                videoPath = fileList.get(fileIndex);

                videoView.setVideoPath(videoPath);
                videoView.setOnPreparedListener(new OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        totalTimeText.setText(formatTime((int) videoView.getDuration()));
                        videoView.start();
                        isPlaying = true;
                        needSeek = false;
                        playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
                        seekBar.setMax((int) videoView.getDuration());
                        scheduleProgressUpdate();
                    }
                });
            } else {
                fileIndex--;
                videoPath = fileList.get(fileIndex);

                videoView.setVideoPath(videoPath);
                videoView.setOnPreparedListener(new OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        totalTimeText.setText(formatTime((int) videoView.getDuration()));
                        videoView.start();
                        isPlaying = true;
                        needSeek = false;
                        playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
                        seekBar.setMax((int) videoView.getDuration());
                        scheduleProgressUpdate();
                    }
                });
            }
        }
        // The result is false whether or not a file was switched.
        return false;
    }

    /**
     * The bottom play/pause button. Pausing removes the poll; resuming applies the pending seeks
     * in the same order as the centre button and schedules the poll again.
     */
    private View.OnClickListener playPauseListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (isPlaying) {
                videoView.pause();
                // On pause the centre button appears only when isLandscape holds and the map is
                // showing.
                if (isLandscape() && mapShown) {
                    centerPlayButton.setVisibility(View.VISIBLE);
                }

                if (!isLandscape()) {
                    playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
                } else {
                    playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
                }

                isPlaying = false;
                handler.removeCallbacks(progressRunnable);
            } else {
                if (needSeek) {
                    videoView.seekTo(seekPosition);
                }
                if (seekOnResume) {
                    seekOnResume = false;
                    videoView.seekTo(currentPosition);
                }
                videoView.start();
                if (!isLandscape()) {
                    playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
                } else {
                    playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
                }
                if (centerPlayButton != null) {
                    centerPlayButton.setVisibility(View.GONE);
                }
                isPlaying = true;
                needSeek = false;
                scheduleProgressUpdate();
            }
        }
    };


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Map icons go to the map gesture detector. Touches on the video view go to the swipe
        // detector and toggle the title and bottom bars only on ACTION_UP. Every touch is consumed.
        switch (v.getId()) {
            case R.id.iv_left_hide_map:
            case R.id.iv_right_show_map:
                return gestureDetector.onTouchEvent(event);
            case R.id.softMonitor:
                videoGestureDetector.onTouchEvent(event);
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    // When isLandscape holds, taps never toggle the bars.
                    if (isLandscape()) {
                        return true;
                    }
                    // A release that ends a fling on the video leaves the bars as they are.
                    if (flinging) {
                        return true;
                    }
                    if (barsVisible) {
                        // hide top bar and bottom bar
                        Animation menuHideAnimation = AnimationUtils.loadAnimation(this, R.anim.topbar_translate_hide);
                        titleBar.startAnimation(menuHideAnimation);
                        titleBar.setVisibility(View.INVISIBLE);
                        Animation buttonbarHideAnimation = AnimationUtils.loadAnimation(this, R.anim.bottombar_translate_hide);
                        bottomBar.startAnimation(buttonbarHideAnimation);
                        bottomBar.setVisibility(View.INVISIBLE);
                    } else {
                        // show top bar and bottom bar
                        Animation menuShowAnimation = AnimationUtils.loadAnimation(this, R.anim.topbar_translate_show);
                        titleBar.startAnimation(menuShowAnimation);
                        titleBar.setVisibility(View.VISIBLE);
                        Animation buttonbarShowAnimation = AnimationUtils.loadAnimation(this, R.anim.bottombar_translate_show);
                        bottomBar.startAnimation(buttonbarShowAnimation);
                        bottomBar.setVisibility(View.VISIBLE);
                    }
                    // Flipped after either branch, so the next tap does the opposite.
                    barsVisible = !barsVisible;
                }
                return true;
            default:
                break;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // When isLandscape holds, back leaves the screen; otherwise it clears full screen and
        // requests sensor portrait instead of leaving.
        if (isLandscape()) {
            exitPlayback();
        } else {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Hides the map when the user leaves and marks it for onResume; seekOnResume makes the
        // next play seek to the saved position.
        if (mapShown) {
            hideMap(false);
            mapShownBeforePause = true;
        }
        super.onUserLeaveHint();
        seekOnResume = true;
    }

    private void showVideoDamagedToast() {
        Toast.makeText(getApplicationContext(), R.string.video_damaged, Toast.LENGTH_SHORT).show();
    }

    private boolean isLandscape() {
        // Compares the stored orientation with ORIENTATION_PORTRAIT; every layout branch in this
        // class keys off this result.
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private void exitPlayback() {
        // A result is set only for remote clips with lockChanged set; otherwise the screen
        // finishes with no result.
        if (mIsRemote && lockChanged) {
            Logger2.error("add lock");
            Intent returnIt = new Intent();
            returnIt.putExtra("pos", startPosition);
            returnIt.putExtra("fPath", lockedFilePath);
            returnIt.putExtra("path", videoPath);
            setResult(RESULT_OK, returnIt);
        }
        finish();
        overridePendingTransition(R.anim.trans_in_left, R.anim.trans_out_right);
    }

    @Override
    protected void onDestroy() {
        // The player is suspended before the reference is dropped, and the map view gets its
        // onDestroy call when it exists.
        videoView.suspend();
        videoView = null;
        mapManager = null;
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        if (mapManager != null) {
            mapManager.release();
        }
        super.onDestroy();
    }

    /**
     * mode picks whether the map slides in with an animation. The marker updates start 500 ms
     * after the map attaches.
     */
    private void showMap(boolean mode) {
        if (mapView != null && !mapShown) {
            mapShown = true;
            // When isLandscape holds, the map replaces the controls inside buttonBar and the play
            // area is hidden. Otherwise it goes into mainLayout beside the player, both with
            // weight 1, so they split the width evenly.
            if (isLandscape()) {
                if (!isPlaying && mapShown) {
                    centerPlayButton.setVisibility(View.VISIBLE);
                }
                if (hasGpsInfo) {
                    showMapIcon.setVisibility(View.GONE);
                    hideMapIcon.setVisibility(View.VISIBLE);
                }
                emptyMapLayout.setVisibility(View.GONE);
                videoInfoLayout.setVisibility(View.GONE);
                playLayout.setVisibility(View.GONE);
                // The map is added hidden, resumed, animated when mode is true, and then made
                // visible.
                mapView.setVisibility(View.GONE);
                buttonBar.addView(mapView);
                mapView.onResume();
                if (mode) {
                    mapView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.trans_in_right));
                }
                mapView.setVisibility(View.VISIBLE);
                playerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mapView.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                Log.d("logan", "showMap: isPortrait");
            } else {
                mapView.onPause();
                mainLayout.addView(mapView);
                mapView.onResume();
                mapView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                playerLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

                Log.d("logan", "showMap: !!!isPortrait");
            }
            // gpsMoveRunnable then repeats every 500 ms until hideMap removes it.
            handler.postDelayed(gpsMoveRunnable, 500);
        }
    }

    /**
     * Reverses showMap for the current orientation and stops the marker updates; mode is not read
     * in this method.
     */
    private void hideMap(boolean mode) {
        if (mapView != null && mapShown) {
            mapShown = false;
            if (isLandscape()) {
                if (!isPlaying && !mapShown) {
                    centerPlayButton.setVisibility(View.INVISIBLE);
                }
                if (hasGpsInfo) {
                    showMapIcon.setVisibility(View.VISIBLE);
                    hideMapIcon.setVisibility(View.GONE);

                }
                mapView.setVisibility(View.GONE);
                mapView.onPause();
                // Removing the map from buttonBar brings back the play area and info layouts
                // hidden by showMap.
                buttonBar.removeView(mapView);
                playLayout.setVisibility(View.VISIBLE);
                emptyMapLayout.setVisibility(View.VISIBLE);
                videoInfoLayout.setVisibility(View.VISIBLE);
                Log.d("logan", "hideMap: isPortrait ");
            } else {
                mapView.onPause();
                mainLayout.removeView(mapView);
                // The player takes the full size again once the map leaves mainLayout.
                playerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                Log.d("logan", "hideMap: !!!isPortrait");
            }
            handler.removeCallbacks(gpsMoveRunnable);
        }
    }

    /**
     * First sets the map icons for the new orientation. If the map is showing, it then moves the
     * map from one parent to the other, so it sits where showMap would have put it for that
     * orientation.
     */
    private void adjustMapForOrientation() {
        if (hasGpsInfo) {
            if (isLandscape()) {
                showMapIcon.setVisibility(View.VISIBLE);
                hideMapIcon.setVisibility(View.GONE);
            } else {
                showMapIcon.setVisibility(View.GONE);
                hideMapIcon.setVisibility(View.GONE);
            }
        }

        if (mapView != null && mapShown) {
            if (isLandscape()) {
                if (hasGpsInfo) {
                    showMapIcon.setVisibility(View.GONE);
                    hideMapIcon.setVisibility(View.VISIBLE);
                }
                videoInfoLayout.setVisibility(View.GONE);
                playLayout.setVisibility(View.GONE);
                // The map is paused while it changes parent and resumed once attached.
                mapView.onPause();
                mainLayout.removeView(mapView);
                buttonBar.addView(mapView);
                mapView.onResume();
                mapView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                playerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                if (videoInfoLayout.getVisibility() == View.VISIBLE) {
                    videoInfoLayout.setVisibility(View.GONE);
                }
                Log.d("logan", "onConfigChangeWithMapShowing: isPortrait");
            } else {
                if (hasGpsInfo) {
                    showMapIcon.setVisibility(View.GONE);
                    hideMapIcon.setVisibility(View.GONE);

                }
                playLayout.setVisibility(View.VISIBLE);
                mapView.onPause();
                buttonBar.removeView(mapView);
                // A failed addView is only logged, and the layout params below are still applied.
                try {
                    mainLayout.addView(mapView);
                } catch (Exception e) {
                    Log.d("logan", e.toString() + "");
                }
                mapView.onResume();
                mapView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                playerLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                Log.d("logan", "onConfigChangeWithMapShowing: !!!isPortrait");
            }
        }

    }

    /**
     * Parses the track file off the UI thread, converts each point to Baidu coordinates and draws
     * the track once on the UI thread, passing the first converted point as the second argument.
     * An empty parse result draws nothing.
     */
    private class GpsLoadThread extends Thread {

        @Override
        public void run() {
            gpsPoints = GprmcParser.parseTrack(gpsFilePath);
            if (!gpsPoints.isEmpty()) {
                for (GpsPoint point : gpsPoints) {
                    LatLng tmp = new LatLng(point.getLatitude(), point.getLongitude());
                    tmp = GprmcParser.convertToBaidu(tmp);
                    latLngPoints.add(tmp);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mapManager != null) {
                            mapManager.drawTrack(latLngPoints, latLngPoints.get(0));
                            mapManager.setTrackVisible(true);
                        }
                    }
                });
            }
        }
    }

    /**
     * Whole seconds of seek-bar progress used for the last marker placement.
     */
    private int gpsSecond = 0;

    /**
     * Places the marker at the last track point whose time is not after the current playback
     * second. Example: points at 10, 11 and 12 s with progress 11500 ms give gpsSecond 11; the
     * first later point is at index 2, so the marker goes to index 1.
     */
    private Runnable gpsMoveRunnable = new Runnable() {
        @Override
        public void run() {
            Logger2.debug("gpsMoveRunnable" + mapShown + "--" + hasGpsInfo + "--" + videoView.isPlaying());
            if (mapShown && hasGpsInfo && videoView != null) {
                gpsSecond = seekBar.getProgress() / 1000;
                if (mapShown && hasGpsInfo) {
                    for (int i = 0; i < gpsPoints.size(); i++) {
                        GpsPoint gpsPoint = gpsPoints.get(i);
                        if (gpsPoint.getTimeSeconds() > gpsSecond) {
                            // When even the first point is later, it is used itself; when no point
                            // is later, the marker is not moved.
                            int index = i - 1 >= 0 ? i - 1 : i;
                            GpsPoint pre = gpsPoints.get(index);
                            LatLng point = new LatLng(pre.getLatitude(), pre.getLongitude());
                            point = GprmcParser.convertToBaidu(point);
                            // Old overlays are cleared before the new marker is added.
                            mapManager.clearOverlays();
                            mapManager.addMarker(point, mapManager.markerIcon);
                            break;
                        }
                    }
                }
            }
            // Reposts itself every 500 ms even when its conditions fail; only hideMap removes it.
            handler.postDelayed(this, 500);
        }
    };

}
