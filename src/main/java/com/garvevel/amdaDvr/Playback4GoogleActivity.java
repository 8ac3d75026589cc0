/*
 * Plays one dashcam video in a Vitamio VideoView, either streamed from a URL (extra "mode" 0) or
 * from local storage, and can show the clip's GPS track on a Google map. onCreate reads the intent
 * extras, builds the local file list used for swipe navigation, and starts GPS parsing and the
 * MapView. onResume builds the views in initViews, which opens videoPath. From then on a 100 ms
 * progressUpdater loop on the shared handler keeps the seek bar, time labels and end-of-clip state
 * in step. The flags playing, pendingSeek, seekTarget, seekingForward and currentPosition are
 * shared by the buttons, the seek bar and that loop. Rotations are applied in place by
 * onConfigurationChanged, which moves the MapView between buttonBar (portrait) and mainLayout
 * (landscape).
 */
package com.garvevel.amdaDvr;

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
import android.view.WindowManager;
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

import app.media.CoordinateConverter;

import app.net.HttpUtils;
import app.net.LanguageUtils;
import app.net.Logger2;
import app.net.ShareUtils;

import com.garvevel.BaseActivity;
import com.garvevel.cckit.CameraConfig;
import com.garvevel.dvr.LocalActivity;
import com.garvevel.dvr.VideoEditActivity;
import com.garvevel.utils.GprmcParser;
import com.garvevel.utils.MapTrackOverlay;
import com.garvevel.utils.MediaScanHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.samoon.c004.cardvr.R;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own gesture listener for swipes on the video, its own touch listener that
 * routes events to two detectors, and the map callback that receives the GoogleMap.
 */
public class Playback4GoogleActivity extends BaseActivity implements GestureDetector.OnGestureListener, View.OnTouchListener, OnMapReadyCallback
{
    private VideoView videoView;
    private SeekBar seekBar;     //进度条
    private ImageButton playPauseButton;   //播放键\暂停键
    private TextView currentTimeText, totalTimeText, resolutionText, sizeText, eventTimeText;   //当前时间\总时间
    /**
     * currentPosition and seekTarget are in milliseconds. currentIndex and fileCount index into
     * videoFiles. startPosition is the "pos" extra, handed back unchanged in finishWithResult.
     */
    private int currentPosition = 0, defaultLevel = 80, currentIndex, fileCount, seekTarget, startPosition = 0;  //当前移动的位置  调整的默认数值
    /**
     * playing is the requested state, and it survives view rebuilds. pendingSeek is set when a
     * clip ends, so the next play first seeks to seekTarget. flinging stops a swipe from also
     * toggling the landscape bars. showLoading stays true until the first non-zero position hides
     * the spinner. activeInForeground is cleared in onPause so the damaged-video toast is not
     * shown then.
     */
    private boolean playing = true, pendingSeek = false, flinging = false, barsVisible = true, showLoading = false, resumeFromBackground = false, activeInForeground = true, locked,
            seekingForward = true, //当前拖动方向是否向前
            lockChanged = false;
    private LinearLayout buttonBar, buttonStatusBar, bottomBar, playerLayout, mainLayout, emptyLandscapeLayout, emptyLandscapeLayout2; //按键栏 ， map
    private RelativeLayout titleBar, playLayout, videoInfoLayout;
    private LinearLayout emptyMapLayout;
    private TextView galleryLabel;
    private ProgressBar progressBar;
    private ImageButton invisibleButton, centerPlayButton, backButton, cropButton, syncButton, mapTrackButton;
    private ImageView lockButton, showMapButton, hideMapButton;
    private GestureDetector videoGestureDetector, mapGestureDetector;
    /**
     * videoWidth and videoHeight are written by loadRemoteVideoSize on a worker thread and are
     * only shown from a runnable posted to the UI thread.
     */
    private String videoPath, filePath, placeholderText = "", resolution = "", fileSize = "", videoWidth = "", videoHeight = "", eventTime = "";
    /**
     * Created on the UI thread, so every runnable posted to it (progress, track drawing, marker
     * moves, layout fix) runs there.
     */
    private Handler handler = new Handler();
    /**
     * Absolute paths of the plain files in the CameraConfig.primaryKey folder. It is filled only
     * in local mode and stays empty in remote mode, which disables swiping.
     */
    private List<String> videoFiles = new ArrayList<String>(1);
    /**
     * Set when the map is detached because the screen is leaving, so onResume can attach it again.
     */
    private boolean mapWasShownOnPause = false, connected = false;
    /**
     * hasGps controls whether a MapView exists at all. mapShowing says whether it is currently
     * attached to a layout.
     */
    private boolean viewsCreated = false, isRemoteMode = false, mapShowing = false, hasGps = false;
    private MapView mapView;
    private GoogleMap googleMap;
    /**
     * videoType 2 turns the crop button into a share button. videoFlag 3 marks a voice clip, and
     * videoFlag also picks the crop button mode in updateCropButton.
     */
    private int videoType = 0, videoFlag = 0;
    /**
     * Raw parsed track points, replaced by GpsLoaderThread; gpsMoveRunnable searches them by time.
     */
    private ArrayList<GpsPoint> gpsPoints = new ArrayList<GpsPoint>();
    /**
     * The same points converted to GCJ-02 LatLng values, filled on the loader thread and drawn by
     * trackDrawer.
     */
    private ArrayList<LatLng> mapPoints = new ArrayList<LatLng>();
    private boolean editable = true;
    private MapTrackOverlay trackOverlay;
    private String gpsFilePath = null;
    /**
     * Kept so a rotation can dismiss the share-size notice.
     */
    private ConfirmDialog limitDialog = null;
    /**
     * Cached Configuration orientation value, where 1 is portrait and 2 is landscape. It is
     * refreshed in onConfigurationChanged.
     */
    private int orientation = 0;

    /**
     * Reads the extras and prepares state only. Views are not created here, because onResume calls
     * initViews.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        Vitamio.isInitialized(getApplicationContext());
        Bundle bundle = getIntent().getExtras();
        // Stored only so it can be returned in the result intent.
        startPosition = bundle.getInt("pos");
        // Remote streams take only path, size, time and lock data. The type, flag, resolution and
        // GPS extras are read only for local files.
        isRemoteMode = bundle.getInt("mode") == 0;
        if (isRemoteMode) {
            locked = bundle.getBoolean("lock");
            filePath = bundle.getString("fPath");
            videoPath = bundle.getString("path");
            eventTime = bundle.getString("videoTime");
            fileSize = bundle.getString("size");
        } else {
            videoType = bundle.getInt("type");
            videoFlag = bundle.getInt("flag");
            editable = bundle.getBoolean("edit", true);
            videoPath = bundle.getString("path");
            eventTime = bundle.getString("videoTime");
            fileSize = bundle.getString("size");
            resolution = bundle.getString("resolution");
            hasGps = bundle.getBoolean("hasGpsInfo");
            connected = bundle.getBoolean("isConnect");
            // When the "isConnect" extra is true the map is turned off, even if the clip has GPS
            // data.
            if (connected)
                hasGps = false;
            if (hasGps) {
                // Without Play services the user gets a notice and hasGps is cleared, so the map
                // is never created.
                if (isGoogleServicesAvailable()) {
                    gpsFilePath = bundle.getString("gpsFilePath");
                    Logger2.debug("gps file path == " + gpsFilePath);
                    // The track file is parsed off the UI thread, and the result reaches the map
                    // through trackDrawer.
                    new GpsLoaderThread().start();
                } else {
                    new ConfirmDialog(this, getString(R.string.google_play_not_support)).show();
                    hasGps = false;
                }

            }
        }
        Logger2.debug("Playback path:" + videoPath);

        // The MapView is built in code and not attached. showMap and updateMapLayout add it to a
        // container later.
        if (hasGps) {
            Logger2.debug("initMap");
            try {
                mapView = new MapView(this);
                Bundle mapViewBundle = null;
                if (savedInstanceState != null) {
                    // Restores the map state that onSaveInstanceState stored under the same key.
                    mapViewBundle = savedInstanceState.getBundle("MapViewBundleKey");
                }
                mapView.onCreate(mapViewBundle);
                // onMapReady later sets googleMap and trackOverlay. trackDrawer polls until they
                // exist.
                mapView.getMapAsync(this);
            } catch (Exception ex) {
                Logger2.error("initMap error ==" + ex.getMessage());
            }
        }

        // Every non-directory file in the folder becomes a swipe target, in the order listFiles
        // returns. indexOf gives -1 when videoPath is not in that list.
        if (!isRemoteMode) {
            File file = new File(CameraConfig.primaryKey);
            File[] files = file.listFiles();
            if ((files != null) && (files.length > 0)) {
                for (File f : files) {
                    if (!f.isDirectory()) {
                        videoFiles.add(f.getAbsolutePath());

                    }

                }
                currentIndex = videoFiles.indexOf(videoPath);
                fileCount = videoFiles.size();
            }
        }
        orientation = getResources().getConfiguration().orientation;
    }

    /**
     * Reuses the nested map bundle if the outState already holds one, otherwise creates it, then
     * lets the MapView write into it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle mapViewBundle = outState.getBundle("MapViewBundleKey");

        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle("MapViewBundleKey", mapViewBundle);
        }
        if (mapView != null) {
            mapView.onSaveInstanceState(mapViewBundle);
        }
    }

    /**
     * The progress loop is stopped before pausing. A visible map is detached without animation and
     * flagged so onResume reattaches it.
     */
    @Override
    protected void onPause() {
        activeInForeground = false;
        handler.removeCallbacks(progressUpdater);
        videoView.pause();

        if (hasGps && mapView != null) {
            if (mapShowing) {
                hideMap(false);
                mapWasShownOnPause = true;
            }
        }
        super.onPause();
    }

    /**
     * Because viewsCreated is put back to false right after, initViews runs on every resume. The
     * layout is inflated again and the clip is reopened at currentPosition.
     */
    @Override
    protected void onResume() {
        Logger2.debug("onResume");
        if (!viewsCreated) {
            LanguageUtils.applySavedLanguage(this);
            initViews();
        }
        viewsCreated = false;
        // This must come after initViews, since showMap adds the MapView to the freshly inflated
        // containers.
        if (mapWasShownOnPause) {
            showMap(false);
            mapWasShownOnPause = false;
        }

        // Forwards the lifecycle to the MapView, which needs its own onResume.
        if (hasGps && mapView != null) {
            mapView.onResume();
        }

        // The remote resolution is fetched on a worker thread, because the HTTP call cannot run on
        // the UI thread. The label is updated on the UI thread when the reply arrives.
        if (isRemoteMode) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    loadRemoteVideoSize();
                }
            });
            thread.start();
        }
        super.onResume();
    }

    /**
     * Runs on a worker thread. It asks the stream URL with extra query parameters and parses the
     * text reply by markers, not with an XML parser. A null reply leaves the label unchanged.
     */
    private void loadRemoteVideoSize() {
        Logger2.debug("getRemoteVideoHeightAndWidth");
        String requestUrl = videoPath + "?custom=1&cmd=4005";
        String result = HttpUtils.fetchText(requestUrl);
        if (result != null) {
            if (result.contains("<Status>0</Status>")) {
                // Takes the text from the start of "<String>" up to just before "</String>". The
                // Width, Height and Length segments are then cut from inside it.
                String body = result.substring(result.indexOf("<String>"), result.indexOf("</String>"));
                // Each segment runs from its keyword up to the next keyword, for example
                // "Width=1920," up to "Height".
                String widthStr = body.substring(body.indexOf("Width"), body.indexOf("Height"));
                String heightStr = body.substring(body.indexOf("Height"), body.indexOf("Length"));
                // Skips the 5-letter keyword and one separator and keeps 4 characters.
                // "Width=1920," gives "1920", while "Width=640," gives "640,", which the replace
                // turns into "640". Height, 6 letters, uses offsets 7 to 11 the same way.
                videoWidth = widthStr.substring(6, 10).replace(",", "");
                videoHeight = heightStr.substring(7, 11).replace(",", "");
                // Views may only be touched on the UI thread, so the label update is posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resolutionText.setText(videoWidth + "x" + videoHeight);
                    }
                });
            } else {
                // A reply without status 0 hides the resolution label instead.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resolutionText.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Rotation is applied to the existing views here, not by recreating the activity, so each
     * visibility, weight and icon is reset for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The share-size notice is dropped when the screen rotates.
        if (limitDialog != null) {
            if (limitDialog.isShowing()) {
                limitDialog.dismiss();
            }
        }
        // This must be set before updateMapLayout and isPortrait, which both read it.
        orientation = newConfig.orientation;
        updateMapLayout();
        if (isPortrait()) {
            // In portrait the map sits where the info panel is, so the panel returns only when no
            // map is showing.
            if (!mapShowing) {
                videoInfoLayout.setVisibility(View.VISIBLE);
            }
            bottomBar.setVisibility(View.VISIBLE);
            emptyLandscapeLayout.setVisibility(View.VISIBLE);
            emptyLandscapeLayout2.setVisibility(View.VISIBLE);
            mapTrackButton.setVisibility(View.VISIBLE);
            // Portrait weights 4.0 and 3.6 give the info and button areas room below the video.
            // Landscape uses 1.2 and 0.8.
            bottomBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 4.0f));  //更新信息栏
            buttonBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 3.6f));  //更新按键栏
            // 300 ms after the rotation, the video view gets a fresh centered MATCH_PARENT
            // parameter set, replacing the one it had in landscape.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);   //用于实现View在父布局中居中
                    layoutParams.setMargins(0, 0, 0, 0);          //设置间隔
                    RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    layoutParams2.addRule(RelativeLayout.CENTER_IN_PARENT);
                    layoutParams2.setMargins(0, 0, 0, 0);
                    layoutParams2.topMargin = 0;
                    videoView.setLayoutParams(layoutParams2);
                }
            }, 300);
            buttonBar.setVisibility(View.VISIBLE);
            titleBar.setVisibility(View.VISIBLE);
            eventTimeText.setVisibility(View.VISIBLE);
            resolutionText.setVisibility(View.VISIBLE);
            sizeText.setVisibility(View.VISIBLE);

            // While paused in portrait, the center play button shows only when the map covers the
            // player controls.
            if (!playing) {
                if (mapShowing) {
                    centerPlayButton.setVisibility(View.VISIBLE);
                } else {
                    centerPlayButton.setVisibility(View.INVISIBLE);
                }
            }

            if (!playing) {
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
            } else {
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
            }
            invisibleButton.setVisibility(View.INVISIBLE);
            // Local clips get sync, and crop or share as updateCropButton decides. The lock icon
            // is always hidden.
            if (!isRemoteMode) {
                syncButton.setVisibility(View.VISIBLE);
                lockButton.setVisibility(View.GONE);
                updateCropButton();
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); //rmeove window flag

        } else {
            // Landscape is fullscreen video: the info panel, map track button and file actions are
            // hidden.
            emptyLandscapeLayout.setVisibility(View.GONE);
            emptyLandscapeLayout2.setVisibility(View.GONE);
            videoInfoLayout.setVisibility(View.GONE);
            mapTrackButton.setVisibility(View.GONE);
            bottomBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.2f));
            buttonBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.8f));
            invisibleButton.setVisibility(View.GONE);
            lockButton.setVisibility(View.GONE);
            syncButton.setVisibility(View.GONE);
            cropButton.setVisibility(View.GONE);
            eventTimeText.setVisibility(View.GONE);
            resolutionText.setVisibility(View.GONE);
            sizeText.setVisibility(View.GONE);
            if (!playing) {
                centerPlayButton.setVisibility(View.VISIBLE);
            }
            if (!playing) {
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
            } else {
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
            }
            buttonBar.setVisibility(View.VISIBLE);
            titleBar.setVisibility(View.VISIBLE);
            playLayout.setVisibility(View.VISIBLE);
            // The bars are shown again, so the first tap on the video hides them.
            barsVisible = true;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            layoutParams.setMargins(0, 0, 0, 0);
            layoutParams.topMargin = 0;
            videoView.setLayoutParams(layoutParams);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }
    }

    /**
     * A new touch clears flinging, so the ACTION_UP handled in onTouch can toggle the bars unless
     * onFling sets it again.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        flinging = false;
        return true;
    }

    /**
     * A horizontal swipe of more than 20 px switches to another file in videoFiles and wraps at
     * both ends. With fileCount 3, a left swipe at index 2 plays index 0, and a right swipe at
     * index 0 plays index 2. It always returns false.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        flinging = true;
        // Swipes are ignored when there is no local file list or when the horizontal travel is 20
        // px or less.
        if (videoFiles.isEmpty() || Math.abs(e1.getX() - e2.getX()) <= 20 || !(Math.abs(velocityX) > 0)) {
            return false;
        }
        // The old clip's progress loop and playback stop before the new path is set, and the
        // spinner shows until progress moves.
        handler.removeCallbacks(progressUpdater);
        videoView.stopPlayback();
        progressBar.setVisibility(View.VISIBLE);
        showLoading = true;
        // Resets the drag state so progressUpdater does not wait for a target left from the
        // previous clip.
        seekTarget = 0;
        seekingForward = true;
        // The finger moved right to left, so the next file plays.
        if (e1.getX() - e2.getX() > 20 && Math.abs(velocityX) > 0) {
            if (currentIndex == fileCount - 1) {
                currentIndex = 0;
                videoPath = videoFiles.get(currentIndex);
                videoView.setVideoPath(videoPath);
                // Each new clip starts as soon as it is prepared. The seek bar range is its
                // duration in ms and the progress loop restarts.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        totalTimeText.setText(formatTime((int) videoView.getDuration()));
                        videoView.start();
                        playing = true;
                        pendingSeek = false;
                        playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
                        centerPlayButton.setVisibility(View.GONE);
                        seekBar.setMax((int) videoView.getDuration()); //设置进度条的最大值
                        scheduleProgressUpdate();
                    }
                });

            } else {   //左拉播放
                currentIndex++;
                videoPath = videoFiles.get(currentIndex);
                videoView.setVideoPath(videoPath);
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        totalTimeText.setText(formatTime((int) videoView.getDuration()));
                        videoView.start();
                        playing = true;
                        pendingSeek = false;
                        playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
                        centerPlayButton.setVisibility(View.GONE);
                        seekBar.setMax((int) videoView.getDuration()); //设置进度条的最大值
                        scheduleProgressUpdate();
                    }
                });
            }
        } else if (e2.getX() - e1.getX() > 20 && Math.abs(velocityX) > 0) {
            if (currentIndex <= 0) {   //右拉播放
                currentIndex = fileCount - 1;
                videoPath = videoFiles.get(currentIndex);
                videoView.setVideoPath(videoPath);
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        totalTimeText.setText(formatTime((int) videoView.getDuration()));
                        videoView.start();
                        playing = true;
                        pendingSeek = false;
                        playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
                        seekBar.setMax((int) videoView.getDuration()); //设置进度条的最大值
                        scheduleProgressUpdate();
                    }
                });
            } else {
                currentIndex--;
                videoPath = videoFiles.get(currentIndex);
                videoView.setVideoPath(videoPath);
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        totalTimeText.setText(formatTime((int) videoView.getDuration()));
                        videoView.start();
                        playing = true;
                        pendingSeek = false;
                        playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
                        seekBar.setMax((int) videoView.getDuration()); //设置进度条的最大值
                        scheduleProgressUpdate();
                    }
                });
            }
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Map arrow touches go to mapGestureDetector (tapGestureListener). Video touches go to
     * videoGestureDetector, which calls this class's onDown and onFling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.iv_left_hide_map:
            case R.id.iv_right_show_map:
                return mapGestureDetector.onTouchEvent(event);
            case R.id.softMonitor:
                videoGestureDetector.onTouchEvent(event);
                // Masking removes the pointer-index bits so a multi-touch release still compares
                // as ACTION_UP.
                final int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
                // Only in landscape, a release that was not a swipe toggles the title and bottom
                // bars with slide animations.
                if (actionCode == MotionEvent.ACTION_UP && !isPortrait()) {
                    if (!flinging) {
                        if (barsVisible) {
                            titleBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_translate_hide));
                            titleBar.setVisibility(View.INVISIBLE);
                            bottomBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_translate_hide));
                            bottomBar.setVisibility(View.INVISIBLE);
                        } else {
                            titleBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_translate_show));
                            titleBar.setVisibility(View.VISIBLE);
                            bottomBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_translate_show));
                            bottomBar.setVisibility(View.VISIBLE);
                        }
                        barsVisible = !barsVisible;
                    }
                }
                return true;
        }
        return true;
    }

    /**
     * In landscape, Back first returns to portrait and leaves the fullscreen flag. Only a Back in
     * portrait closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (!isPortrait()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); //remove window flag
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            return;
        }
        finishWithResult();
    }

    /**
     * On Home or a similar exit the map is detached before the pause. resumeFromBackground makes
     * the next play seek back to currentPosition.
     */
    @Override
    protected void onUserLeaveHint() {
        if (mapShowing) {
            hideMap(false);
            mapWasShownOnPause = true;
        }
        super.onUserLeaveHint();
        resumeFromBackground = true;
    }

    /**
     * Releases the player and forwards destroy to the MapView before the track overlay is
     * released.
     */
    @Override
    protected void onDestroy() {
        videoView.suspend();
        videoView = null;
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        if (trackOverlay != null) {
            trackOverlay.release();
        }
        super.onDestroy();
    }

    /**
     * Inflates the layout, wires every view and listener, applies the current orientation, then
     * opens videoPath. onResume calls it each time, so it rebuilds from the saved fields.
     */
    private void initViews() {

        setContentView(R.layout.activity_playback401);
        backButton = (ImageButton)findViewById(R.id.bar_left_imgBtn);
        galleryLabel = (TextView) findViewById(R.id.bar_gallery);
        videoView = (VideoView) findViewById(R.id.softMonitor);
        seekBar = (SeekBar) findViewById(R.id.sbVideo);
        playPauseButton = (ImageButton) findViewById(R.id.btn_playpause);
        currentTimeText = (TextView) findViewById(R.id.txt_current);
        totalTimeText = (TextView) findViewById(R.id.txt_total);
        buttonBar = (LinearLayout) findViewById(R.id.button_bar);
        bottomBar = (LinearLayout) findViewById(R.id.layout_bottom_bar);
        titleBar = (RelativeLayout) findViewById(R.id.title_bar);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        centerPlayButton = (ImageButton) findViewById(R.id.btnCenter);
        mainLayout = (LinearLayout) findViewById(R.id.layout_main);
        playerLayout = (LinearLayout) findViewById(R.id.layout_player);
        //player time
        eventTimeText = (TextView) findViewById(R.id.txtEventTime);
        eventTimeText.setText(eventTime);
        // A voice clip (flag 3) shows the voice icon.
        if (videoFlag == 3)
            findViewById(R.id.voice_img).setVisibility(View.VISIBLE);
        buttonStatusBar = (LinearLayout) findViewById(R.id.button_barstatus);
        emptyLandscapeLayout = (LinearLayout) findViewById(R.id.layout_empty_landscape);
        emptyLandscapeLayout2 = (LinearLayout) findViewById(R.id.layout_empty_landscape2);
        resolutionText = (TextView) findViewById(R.id.txtResolution);
        sizeText = (TextView) findViewById(R.id.txtSize);
        playLayout = (RelativeLayout) findViewById(R.id.rly_play);
        invisibleButton = (ImageButton) findViewById(R.id.btn_invisible);

        emptyMapLayout = (LinearLayout) findViewById(R.id.layout_empty_map_mode);
        videoInfoLayout = (RelativeLayout) findViewById(R.id.layout_video_info);

        Logger2.error("SCREEN_ORIENTATION_LANDSCAPE");
        mapTrackButton = (ImageButton) findViewById(R.id.btn_map_track);
        // Forces landscape, where showMap puts the map beside the video instead of replacing the
        // controls.
        mapTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger2.error("SCREEN_ORIENTATION_LANDSCAPE");
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        });

        // The map arrows use a separate detector whose listener toggles the map on tap, long press
        // or fling.
        mapGestureDetector = new GestureDetector(this, tapGestureListener);
        showMapButton = (ImageView) findViewById(R.id.iv_right_show_map);
        hideMapButton = (ImageView) findViewById(R.id.iv_left_hide_map);
        showMapButton.setOnTouchListener(this);
        hideMapButton.setOnTouchListener(this);
        showMapButton.setLongClickable(true);
        hideMapButton.setLongClickable(true);
        // When a map exists the arrow images are hidden, and the map is shown through other paths.
        if (hasGps) {
            showMapButton.setVisibility(View.GONE);
            hideMapButton.setVisibility(View.GONE);
        }
        // This button has two roles: for videoType 2 it shares the file, otherwise it opens the
        // editor.
        cropButton = (ImageButton) findViewById(R.id.btn_crop_video);
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoType == 2) {
                    if (LocalActivity.ensureNetworkForShare(Playback4GoogleActivity.this)) {
                        Logger2.info("start shareFiles");

                        // Files over 20 * 1024 * 1024 = 20,971,520 bytes first get a notice, and
                        // sharing starts only when that dialog is dismissed.
                        if (new File(videoPath).length() > 20 * 1024 * 1024) {      //文件的大小大于20M时
                            limitDialog = new ConfirmDialog(Playback4GoogleActivity.this, null,
                                    getString(R.string.share_video_limited), getString(R.string.ok));
                            limitDialog.setDismissListener(new ConfirmDialog.DismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    ShareUtils.shareSingle(Playback4GoogleActivity.this, getString(R.string.share), getString(R.string.share), "video share", videoPath, "video/*");
                                }
                            });
                            limitDialog.show();
                        } else {
                            ShareUtils.shareSingle(Playback4GoogleActivity.this, getString(R.string.share), getString(R.string.share), "video share", videoPath, "video/*");
                        }
                    }
                } else {
                    // Opens the editor with the current path and closes this screen.
                    Intent intent = new Intent(Playback4GoogleActivity.this, VideoEditActivity.class);
                    Bundle b = new Bundle();
                    b.putString("path", videoPath);
                    intent.putExtras(b);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                }

            }
        });
        updateCropButton();

        // Asks the system to scan the file in two ways, a scan broadcast and MediaScanHelper, and
        // shows a toast when the helper reports completion.
        syncButton = (ImageButton) findViewById(R.id.btn_sync);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger2.debug("Playback path:" + videoPath);
                File file = new File(videoPath);
                Logger2.debug("Playback path:" + file.getAbsolutePath());
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(file);
                scanIntent.setData(uri);
                sendBroadcast(scanIntent);

                MediaScanHelper mediaScanHelper = new MediaScanHelper(Playback4GoogleActivity.this);
                // The MIME type always comes from the "mp4" extension, whatever the file's own
                // extension is.
                String fileMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp4");
                Log.i("dev_sync", "fileMimeType = " + fileMimeType);
                mediaScanHelper.scanFiles(new String[]{file.getAbsolutePath()}, new String[]{fileMimeType});
                // runOnUiThread keeps the Toast on the UI thread, whichever thread the scan
                // callback uses.
                mediaScanHelper.setListener(new MediaScanHelper.MediaScanListener() {
                    @Override
                    public void onScanCompleted() {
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

        // Local clips show resolution and size from the extras. Remote clips get their resolution
        // later from loadRemoteVideoSize.
        if (!isRemoteMode) {
            if (resolution != null) {
                resolutionText.setText(resolution);
            }

            if (fileSize != null) {
                sizeText.setText(fileSize);
            }
            if (videoFlag == 3)
                galleryLabel.setText(getText(R.string.voice));
            else
                galleryLabel.setText(getText(R.string.video));

            syncButton.setVisibility(View.VISIBLE);

        } else {
            if (videoFlag == 3)
                galleryLabel.setText(getText(R.string.voice));
            else
                galleryLabel.setText(getText(R.string.video_playback));

            if (fileSize != null) {
                sizeText.setText(fileSize);
            }
            cropButton.setVisibility(View.GONE);
            syncButton.setVisibility(View.GONE);

        }

        // This constructor uses the activity itself as the listener, so onDown and onFling above
        // handle video swipes.
        videoGestureDetector = new GestureDetector(this);
        videoView.setOnTouchListener(this);
        videoView.setLongClickable(true);
        videoGestureDetector.setIsLongpressEnabled(true);

        // Restores the paused look after a rebuild, because playing survives onPause.
        if (!playing) {
            centerPlayButton.setVisibility(View.VISIBLE);
            if (!isPortrait()) {
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
            } else {
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
            }
        }

        playPauseButton.setOnClickListener(playPauseClickListener);
        // Resumes the same way as the play branch of playPauseClickListener, but only when paused.
        centerPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!playing) {
                    centerPlayButton.setVisibility(View.GONE);
                    // After a clip ends, pendingSeek with seekTarget 0 restarts it from the
                    // beginning.
                    if (pendingSeek) {
                        videoView.seekTo(seekTarget);
                    }
                    // After returning from the background, playback continues at the last sampled
                    // position.
                    if (resumeFromBackground) {
                        resumeFromBackground = false;
                        videoView.seekTo(currentPosition);
                    }
                    videoView.start();
                    if (!isPortrait()) {
                        playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
                    } else {
                        playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
                    }
                    playing = true;
                    pendingSeek = false;
                    scheduleProgressUpdate();
                }
            }
        });

        lockButton = (ImageView) findViewById(R.id.btn_lock);
        lockButton.setVisibility(View.GONE);
        // Orientation 2 is landscape, so Back there rotates to portrait. Otherwise the screen
        // closes.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger2.debug("+++++++++++++++++++++++++++++++ "+orientation);
                if (orientation ==2){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                }else {
                    finishWithResult();
                }

            }
        });


        // Portrait shows the title, button bar and info labels and leaves fullscreen.
        if (isPortrait()) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);   //用于实现View在父布局中居中
            layoutParams.setMargins(0, 0, 0, 0);          //设置间隔
            videoView.setLayoutParams(layoutParams);

            buttonBar.setVisibility(View.VISIBLE);
            titleBar.setVisibility(View.VISIBLE);
            eventTimeText.setVisibility(View.VISIBLE);
            resolutionText.setVisibility(View.VISIBLE);
            sizeText.setVisibility(View.VISIBLE);
            playLayout.setVisibility(View.VISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); //rmeove window flag

        } else {
            if (hasGps) {
                showMapButton.setVisibility(View.GONE);
                hideMapButton.setVisibility(View.GONE);
            }
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();

            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);   //用于实现View在父布局中居中
            layoutParams.setMargins(0, 0, 0, 0);
            layoutParams.topMargin = 0;
            videoView.setLayoutParams(layoutParams);
            lockButton.setVisibility(View.GONE);
            invisibleButton.setVisibility(View.GONE);
            emptyLandscapeLayout.setVisibility(View.GONE);
            emptyLandscapeLayout2.setVisibility(View.GONE);
            videoInfoLayout.setVisibility(View.GONE);
            mapTrackButton.setVisibility(View.GONE);
            bottomBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.2f));
            buttonBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.8f));
            invisibleButton.setVisibility(View.GONE);
            lockButton.setVisibility(View.GONE);
            syncButton.setVisibility(View.GONE);
            cropButton.setVisibility(View.GONE);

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
            if (!playing) {
                centerPlayButton.setVisibility(View.VISIBLE);
            }
            if (!playing) {
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
            } else {
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
            }
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // While the user drags, only seekTarget, the direction and the time label change. The
        // player seeks once, on release.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {   // 计算时间以及记录拖动方向
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    seekTarget = progress;
                    // With currentPosition 30000 and a drag to 10000, seekingForward becomes
                    // false, and progressUpdater then treats positions above 11200 as stale.
                    if (seekTarget > currentPosition) {
                        seekingForward = true;
                    } else {
                        seekingForward = false;
                    }
                    currentTimeText.setText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                videoView.seekTo(seekBar.getProgress());
            }
        });

        // The loading spinner is shown only for remote streams. showLoading is cleared by
        // progressUpdater at the first non-zero position.
        progressBar.setVisibility(isRemoteMode ? View.VISIBLE : View.INVISIBLE);
        showLoading = true;
        videoView.setVideoPath(videoPath);
        // Any player error shows the damaged-video toast, and returning true marks the error as
        // handled.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                Logger2.info("setOnErrorListener code:"+i);
                showVideoDamaged();
                return true;
            }
        });
        // A rebuilt view resumes at the last sampled position. It is 0 on first open.
        videoView.seekTo(currentPosition);
        // Starts only if playing is still true, so a clip paused before a rebuild stays paused.
        // The seek bar maximum is the duration in ms.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {  //视频准备好
            @Override
            public void onPrepared(MediaPlayer mp) {
                try {
                    progressBar.setVisibility(View.INVISIBLE);
                    totalTimeText.setText(formatTime((int) videoView.getDuration()));
                    if (playing) {
                        videoView.start();
                        playing = true;
                        pendingSeek = false;
                        if (!isPortrait()) {
                            playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
                        } else {
                            playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
                        }
                    }
                    seekBar.setMax((int) videoView.getDuration()); //设置进度条的最大值
                    seekBar.setProgress(currentPosition);
                    scheduleProgressUpdate();
                }catch (Exception ex){
                    Logger2.error("onPrepared error =="+ex.getMessage());
                }
            }
        });
    }

    /**
     * Toggles between pause and play and keeps the icon, center button and progress loop in step
     * with the playing flag.
     */
    private View.OnClickListener playPauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (playing) {    //状态标志是否在播放中
                videoView.pause();
                // The center play button appears on pause only in portrait while the map covers
                // the controls.
                if (isPortrait() && mapShowing) {
                    centerPlayButton.setVisibility(View.VISIBLE);
                }
                if (!isPortrait()) {
                    playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
                } else {
                    playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
                }
                playing = false;
                // The progress loop stops while paused and restarts in the play branch through
                // scheduleProgressUpdate.
                handler.removeCallbacks(progressUpdater);
            } else {
                // A finished clip seeks to seekTarget (0) first, and a return from the background
                // seeks to currentPosition.
                if (pendingSeek) {
                    videoView.seekTo(seekTarget);
                }
                if (resumeFromBackground) {
                    resumeFromBackground = false;
                    videoView.seekTo(currentPosition);
                }
                videoView.start();
                if (!isPortrait()) {
                    playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
                } else {
                    playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
                }
                if (centerPlayButton != null)
                    centerPlayButton.setVisibility(View.GONE);
                playing = true;
                pendingSeek = false;
                scheduleProgressUpdate();


            }
        }
    };
    /**
     * Polls every 200 ms until onMapReady has set googleMap, then draws the whole mapPoints track
     * once through trackOverlay.
     */
    private Runnable trackDrawer = new Runnable() {
        @Override
        public void run() {
            if (googleMap != null) {
                if (trackOverlay != null) {
                    trackOverlay.drawTrack(mapPoints);
                }
            } else {
                handler.postDelayed(this, 200);
            }
        }
    };
    /**
     * Playback time in whole seconds, used to pick the GPS point for the marker.
     */
    private int currentGpsSecond = 0;
    /**
     * Every 500 ms while the map shows, it places the marker on the last point at or before the
     * seek bar time. With points at 0, 1 and 2 s and progress 1500 ms, the second is 1, the first
     * later point is index 2, so index 1 is used. If no point is later, the marker does not move.
     */
    private Runnable gpsMoveRunnable = new Runnable() {
        @Override
        public void run() {
            Logger2.debug("gpsMoveRunnable"+mapShowing+"--"+hasGps+"--"+videoView.isPlaying());
            if (mapShowing && hasGps&&videoView!=null) {
                currentGpsSecond = seekBar.getProgress() / 1000;
                if (mapShowing && hasGps) {
                    for (int i = 0; i < gpsPoints.size(); i++) {
                        if (gpsPoints.get(i).getTimeSeconds() > currentGpsSecond) {
                            // When even the first point is later than the current second, index 0
                            // is used instead of i - 1.
                            GpsPoint pb = gpsPoints.get(i - 1 >= 0 ? i - 1 : i);
                            double[] tmpPoint = CoordinateConverter.wgs84ToGcj02(pb.getLongitude(), pb.getLatitude());
                            // wgs84ToGcj02 returns the pair as [x, y], so it is swapped into
                            // LatLng(lat, lng).
                            LatLng centerP = new LatLng(tmpPoint[1], tmpPoint[0]);
                            if (trackOverlay != null) {
                                trackOverlay.clearMarker();
                                trackOverlay.moveMarker(centerP, trackOverlay.markerIcon);
                            }
                            break;
                        }
                    }
                }
            }
            // It reposts itself unconditionally. hideMap is what stops it, by removing the
            // callbacks.
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Runs every 100 ms while playing. It samples the player, moves the seek bar and time label,
     * hides the spinner, and detects both the end of the clip and a clip that never starts.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            currentPosition = (int) videoView.getCurrentPosition();
            int total = (int) videoView.getDuration();
            // After a forward drag, updates wait until the player reaches seekTarget, so the bar
            // does not jump back to the pre-seek position.
            if (seekingForward) {
                if (seekTarget > currentPosition) {
                    handler.postDelayed(progressUpdater, 100);
                    return;
                }
            } else {
                // After a backward drag, updates wait until the position is within 1200 ms past
                // the target. With target 10000, a position of 12000 waits and 11000 proceeds and
                // restores forward mode.
                if (seekTarget + 1200 < currentPosition) {
                    handler.postDelayed(progressUpdater, 100);
                    return;
                } else {
                    seekingForward = true;
                }
            }

            // seekTarget follows the position so the forward check passes on later ticks.
            seekTarget = currentPosition;
            seekBar.setProgress(currentPosition);
            currentTimeText.setText(formatTime(currentPosition));

            if (currentPosition != 0 && showLoading) {
                progressBar.setVisibility(View.GONE);
                showLoading = false;
            }

            // A player that is stopped at 0 while the screen is in front shows the damaged-video
            // toast and ends the loop without reposting.
            if (!videoView.isPlaying() && currentPosition == 0 && activeInForeground) {
                showVideoDamaged();
                return;
            }

            // The end is detected only when the position equals the duration exactly. It then
            // resets to 0 and disables the play button until the branch below runs.
            if (currentPosition == total) {     //播放完成
                playPauseButton.setEnabled(false);
                currentPosition = 0;
                seekTarget = 0;
                seekBar.setProgress(currentPosition);
                currentTimeText.setText(formatTime(currentPosition));
            }

            // Stopped at 0, which includes the reset above, means paused at the start. The loop is
            // not reposted, and pendingSeek makes the next play seek to seekTarget 0.
            if (!videoView.isPlaying() && currentPosition == 0) {
                playPauseButton.setEnabled(true);
                centerPlayButton.setVisibility(View.VISIBLE);
                if (!isPortrait()) {
                    playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
                } else {
                    playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
                }
                playing = false;
                pendingSeek = true;
                videoView.pause();
                videoView.seekTo(currentPosition);
            } else {
                handler.postDelayed(progressUpdater, 100);
            }
        }
    };
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
        }
    };

    /**
     * Flag 0 shows the edit button. Flag 2 shows it with the share icon only if editable is true.
     * Any other flag hides it.
     */
    private void updateCropButton() {
        if (videoFlag == 0) {
            cropButton.setVisibility(View.VISIBLE);
        } else if (videoFlag == 2 && editable) {
            cropButton.setBackgroundResource(R.drawable.bg_btn_share_video);
            cropButton.setVisibility(View.VISIBLE);
        } else {
            if (cropButton.isShown()) {
                cropButton.setVisibility(View.GONE);
            }
        }
    }  //编辑 分享 隐藏

    /**
     * The first progress tick runs 300 ms after playback starts.
     */
    private void scheduleProgressUpdate() {
        handler.postDelayed(progressUpdater, 300);
    }

    /**
     * Formats milliseconds as mm:ss and drops hours, since minutes wrap at 60. For example,
     * 3,725,000 ms is 3725 s, or 62 min 5 s, which shows as "02:05".
     */
    private String formatTime(int milliseconds) {
        int seconds = milliseconds / 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        minutes = minutes % 60;

        return String.format("%02d:%02d", minutes, seconds);
    }  //用来进行时间格式化时用的

    /**
     * Only value 1 counts as portrait. Any other value, including the undefined value 0, takes the
     * landscape paths.
     */
    private boolean isPortrait() {
        return orientation == 1;
    }

    /**
     * Used for the map arrow images: a tap or long press toggles the map, a left swipe shows it
     * and a right swipe hides it. The fling threshold is the same 20 px as for video swipes.
     */
    GestureDetector.SimpleOnGestureListener tapGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.d("dev_map", "onSingleTapUp: ");
            if (mapShowing) {
                hideMap(true);
            } else {
                showMap(true);
            }
            return super.onSingleTapUp(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.d("dev_map", "onLongPress: ");
            if (mapShowing) {
                hideMap(true);
            } else {
                showMap(true);
            }
            super.onLongPress(e);

        }


        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float xDistance1 = e1.getX() - e2.getX();
            float xDistance2 = e2.getX() - e1.getX();
            if (xDistance1 > 20 && Math.abs(velocityX) > 0) {
                showMap(true);
            } else if (xDistance2 > 20 && Math.abs(velocityX) > 0) {
                hideMap(true);
            }
            return false;
        }
    };

    private void showVideoDamaged() {
        Toast.makeText(getApplicationContext(), R.string.video_damaged, Toast.LENGTH_SHORT).show();
    }

    /**
     * A result is set only in remote mode with lockChanged. The screen always closes with a
     * slide-out animation.
     */
    private void finishWithResult() {
        if (isRemoteMode && lockChanged) {
            Logger2.error("add lock");
            Intent data = new Intent();
            data.putExtra("pos", startPosition);
            data.putExtra("fPath", filePath);
            data.putExtra("path", videoPath);
            setResult(RESULT_OK, data);
        }

        finish();
        overridePendingTransition(R.anim.trans_in_left, R.anim.trans_out_right);
    }

    /**
     * Does nothing without a MapView or when the map already shows. Portrait puts the map in
     * buttonBar in place of the controls and info panel. Landscape splits mainLayout 1:1 between
     * the player and the map. The marker loop starts 500 ms later.
     */
    private void showMap(boolean anim) {
        if (mapView == null) {
            return;
        }
        if (mapShowing) {
            return;
        }
        mapShowing = true;
        if (isPortrait()) {
            if (!playing && mapShowing) {
                centerPlayButton.setVisibility(View.VISIBLE);
            }
            if (hasGps) {
                showMapButton.setVisibility(View.GONE);
                hideMapButton.setVisibility(View.GONE);
            }
            emptyMapLayout.setVisibility(View.GONE);
            videoInfoLayout.setVisibility(View.GONE);
            playLayout.setVisibility(View.GONE);
            // The map is added while GONE and made visible only after the slide animation is
            // started, so the animation plays from the first frame.
            mapView.setVisibility(View.GONE);
            buttonBar.addView(mapView);

            mapView.onResume();
            if (anim) {
                mapView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.trans_in_right));
            }
            mapView.setVisibility(View.VISIBLE);
            playerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            mapView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            Log.d("dev_map", "showMap: isPortrait");
        } else {
            // The MapView is paused and resumed around being added to mainLayout.
            mapView.onPause();
            mainLayout.addView(mapView);
            mapView.onResume();
            mapView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            playerLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            Log.d("dev_map", "showMap: !!!isPortrait");
        }
        handler.postDelayed(gpsMoveRunnable, 500);

    }

    /**
     * Reverses showMap for the current orientation, with the same guards, and stops the marker
     * loop.
     */
    private void hideMap(boolean anim) {
        if (mapView == null) {
            return;
        }
        if (!mapShowing) {
            return;
        }
        mapShowing = false;
        if (isPortrait()) {
            if (!playing && !mapShowing) {
                centerPlayButton.setVisibility(View.INVISIBLE);
            }
            if (hasGps) {
                showMapButton.setVisibility(View.GONE);
                hideMapButton.setVisibility(View.GONE);
            }
            mapView.setVisibility(View.GONE);
            mapView.onPause();
            buttonBar.removeView(mapView);
            playLayout.setVisibility(View.VISIBLE);
            emptyMapLayout.setVisibility(View.VISIBLE);
            videoInfoLayout.setVisibility(View.VISIBLE);
            Log.d("dev_map", "hideMap: isPortrait ");
        } else {
            mapView.onPause();
            mainLayout.removeView(mapView);
            playerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            Log.d("dev_map", "hideMap: !!!isPortrait");
        }
        handler.removeCallbacks(gpsMoveRunnable);
    }


    /**
     * Called after a rotation. While the map shows, it moves the MapView from the old
     * orientation's container to the new one and sets the matching weights.
     */
    private void updateMapLayout() {
        if (hasGps) {
            if (isPortrait()) {
                showMapButton.setVisibility(View.GONE);
                hideMapButton.setVisibility(View.GONE);
            } else {
                showMapButton.setVisibility(View.GONE);
                hideMapButton.setVisibility(View.GONE);
            }
        }
        if (mapView == null) {
            return;
        }
        if (!mapShowing) {
            return;
        }
        if (isPortrait()) {
            if (hasGps) {
                showMapButton.setVisibility(View.GONE);
                hideMapButton.setVisibility(View.GONE);
            }
            videoInfoLayout.setVisibility(View.GONE);
            playLayout.setVisibility(View.GONE);
            mapView.onPause();
            // ViewGroup.removeView does nothing when the view is not a child of that group, so the
            // removal is harmless if the map already left mainLayout.
            mainLayout.removeView(mapView);
            buttonBar.addView(mapView);
            mapView.onResume();
            mapView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            playerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            if (videoInfoLayout.getVisibility() == View.VISIBLE) {
                videoInfoLayout.setVisibility(View.GONE);
            }
            Log.d("dev_map", "onConfigChangeWithMapShowing: isPortrait");
        } else {
            if (hasGps) {
                showMapButton.setVisibility(View.GONE);
                hideMapButton.setVisibility(View.GONE);
            }
            playLayout.setVisibility(View.VISIBLE);
            mapView.onPause();
            buttonBar.removeView(mapView);
            // Any exception from addView is ignored, such as the one thrown when the map still has
            // a parent.
            try {
                mainLayout.addView(mapView);
            } catch (Exception e) {
                //ignore
            }
            mapView.onResume();
            mapView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            playerLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            Log.d("dev_map", "onConfigChangeWithMapShowing: !!!isPortrait");
        }
    }


    /**
     * Parses the track file, converts each point to GCJ-02 with longitude and latitude swapped
     * into LatLng order, and then asks the UI thread to start trackDrawer. An empty track draws
     * nothing.
     */
    private class GpsLoaderThread extends Thread {
        @Override
        public void run() {
            gpsPoints = GprmcParser.parseTrack(gpsFilePath);
            if (!gpsPoints.isEmpty()) {
                for (GpsPoint point : gpsPoints) {
                    double d[] = CoordinateConverter.wgs84ToGcj02(point.getLongitude(), point.getLatitude());
                    mapPoints.add(new LatLng(d[1], d[0]));
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // mapPoints is complete before this post, so trackDrawer reads a finished
                        // list on the UI thread.
                        handler.postDelayed(trackDrawer, 100);
                    }
                });

            }
        }
    }

    /**
     * Sets googleMap and trackOverlay together. trackDrawer draws only when both exist, and the
     * marker calls are skipped while trackOverlay is null.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        Logger2.info("google map already loaded onMapReady()");
        googleMap = map;
        trackOverlay = new MapTrackOverlay(googleMap);

    }

    /**
     * Any non-zero status, including ones that only need an update, counts as unavailable and
     * turns the map off in onCreate.
     */
    private boolean isGoogleServicesAvailable() {
        // 0: Google Play services available
        return com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == 0;
    }


    private static final LatLng adelaideLocation = new LatLng(-34.92873, 138.59995);
    private static final LatLng darwinLocation = new LatLng(-12.4258647, 130.7932231);
    private static final LatLng melbourneLocation = new LatLng(-37.81319, 144.96298);
    private static final LatLng perthLocation = new LatLng(-31.95285, 115.85734);
}
