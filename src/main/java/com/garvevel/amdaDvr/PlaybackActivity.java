/*
 * Plays one video from the path passed in the launching intent through a Vitamio VideoView, with a
 * seek bar and play controls. When the caller reports GPS data, it also shows a Baidu map with the
 * recorded track and a marker that follows playback time. onCreate first reads the intent extras
 * into fields, and the view setup then branches on them: mode 0 selects the local layout, and
 * other modes add sync, share or edit actions and optional GPS loading. Two runnables reposted on
 * the shared handler drive the UI: one moves the seek bar every 100 ms while playing, and the
 * other moves the map marker every 500 ms while the map is shown. Worker threads parse the track
 * and fetch the resolution, then report back through handler messages that onMessage handles.
 */
package com.garvevel.amdaDvr;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.media.ui.WeakHandler;
import gps.GpsPoint;
import dialog.ConfirmDialog;
import app.net.HttpUtils;
import app.net.LanguageUtils;
import app.net.Logger2;
import app.net.ShareUtils;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.garvevel.BaseActivity;
import com.garvevel.dvr.LocalActivity;
import com.garvevel.dvr.VideoEditActivity;
import com.garvevel.utils.MapOverlayHelper;
import com.garvevel.utils.MediaScanHelper;
import com.garvevel.utils.GprmcParser;
import com.samoon.c004.cardvr.R;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.utils.ScreenResolution;
import io.vov.vitamio.widget.VideoView;

import java.io.File;
import java.util.ArrayList;

/**
 * 回放
 */
public class PlaybackActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, WeakHandler.MessageListener {
    // local or RTSP path
    private String videoPath; // 视频路径 local or RTSP
    /**
     * Read only in local mode, and handed back to the caller in exitPlayback's result.
     */
    private String filePath; // 本地文件原始路径
    /**
     * Set only in non-local mode; the value 2 turns the crop button into a share button and makes
     * its click share instead of edit.
     */
    private int videoType = 0; // 视频类型
    /**
     * Starts true, so onPrepared starts playback as soon as the player is ready; the pause paths
     * and onPause set it false.
     */
    private boolean isPlaying = true;   //  were we playing?
    /**
     * Whole seconds derived from the seek bar progress by mapUpdater, so they can be compared with
     * the GPS point times.
     */
    private int currentSecond = 0; // 当前位置（秒）
    /**
     * Last player position in milliseconds, sampled by progressUpdater; the seek listener compares
     * a new target with it to get the seek direction.
     */
    private int currentPosition = 0; // 当前位置
    /**
     * Target of the last user drag in milliseconds, or the last position progressUpdater
     * confirmed; progressUpdater keeps polling until the player reaches it.
     */
    private int seekPosition;

    /**
     * Toggled only by taps on the video in landscape, and forced back to true whenever the screen
     * turns to landscape.
     */
    private boolean barsVisible = true; // 播放界面按钮栏可见

    /**
     * Set when the user leaves the app; the next play request seeks back to currentPosition once
     * and then clears it.
     */
    private boolean seekOnResume = false;
    /**
     * Set by progressUpdater when playback has stopped at position 0; the next play request seeks
     * to seekPosition first.
     */
    private boolean seekPending = false;
    /**
     * Gates the damaged-video toast in progressUpdater; onPause clears it and no code in this
     * class sets it true again.
     */
    private boolean errorEnabled = true;
    /**
     * Direction of the last user seek; it picks which waiting rule progressUpdater applies before
     * it trusts the player position.
     */
    private boolean seekForward = true;
    private boolean lockRequested = false;
    /**
     * Index from the extras, returned unchanged in the result built by exitPlayback.
     */
    private int position = 0;
    private String resolution = "";
    private String fileSize = "";
    private String videoWidth = "";
    private String videoHeight = "";
    private String videoTime = "";
    /**
     * Shared by both runnables, the worker threads and the scan listener; it is created in
     * loadExtras before anything posts to it.
     */
    private WeakHandler handler;
    /**
     * Remembers that onPause or onUserLeaveHint hid the map, so onResume can show it again without
     * animation.
     */
    private boolean mapWasShown = false;
    private boolean isLocalMode = false;
    /**
     * True while the map view is attached to a layout; showMap and hideMap check it so repeated
     * calls do nothing.
     */
    private boolean mapShowing = false;
    /**
     * Only set in non-local mode, so local playback never builds the map, the switch buttons or
     * the track.
     */
    private boolean hasGps = false;
    /**
     * Defaults to true; only consulted when videoType is 2, to show or hide the share button.
     */
    private boolean editEnabled = true;
    // gps info
    private ArrayList<GpsPoint> trackPoints = new ArrayList<>();
    /**
     * Baidu-converted copies of trackPoints in the same order, appended by GpsLoader and drawn as
     * the track line.
     */
    private ArrayList<LatLng> latLngPoints = new ArrayList<>();
    // map
    private MapView mapView;
    /**
     * Stays null if building the MapView fails; onMessage checks it before drawing the track.
     */
    private MapOverlayHelper mapHelper;
    private String gpsFilePath = null;
    /**
     * Moves the single position marker to the GPS point that matches the seek bar time while the
     * map is visible.
     */
    private Runnable mapUpdater = new Runnable() {

        @Override
        public void run() {
            if (mapShowing && hasGps && videoView != null) {
                // The seek bar max is the duration in milliseconds, so progress 12345 gives
                // currentSecond 12.
                currentSecond = seekBar.getProgress() / 1000;
                if (mapShowing && hasGps) {
                    // 更新坐标、时间
                    for (int i = 0; i < trackPoints.size(); i++) {
                        if (trackPoints.get(i).getTimeSeconds() > currentSecond) {
                            // Before the first point the first point itself is used; past the last
                            // point nothing matches and the marker stays where it was.
                            GpsPoint curpoint = i - 1 >= 0 ? trackPoints.get(i - 1) : trackPoints.get(i);
                            LatLng center = GprmcParser.convertToBaidu(new LatLng(curpoint.getLatitude(), curpoint.getLongitude()));
                            // Overlays are cleared first, so exactly one marker is on the map
                            // after each tick.
                            mapHelper.clearOverlays();
                            mapHelper.addMarker(center, mapHelper.markerIcon);
                            break;
                        }
                    }
                }
            }
            // Reposts itself whatever the state; only hideMap removes it, so showMap and hideMap
            // have to stay paired.
            handler.postDelayed(this, 500);
        }
    };
    /**
     * Polls the player every 100 ms to move the seek bar and time text, and detects the end of
     * playback or a stall at zero.
     */
    Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            currentPosition = (int) videoView.getCurrentPosition();
            int totalLength = (int) videoView.getDuration();
            // After a forward drag the player may still report the old position; with seekPosition
            // 8000 and currentPosition 3000 it polls again instead of letting the bar jump back.
            if (seekForward) {
                if (seekPosition > currentPosition) {
                    // 尚未更新
                    handler.postDelayed(progressUpdater, 100);
                    return;
                }
            } else {
                // After a backward drag it waits until the player is no more than 1200 ms past the
                // target: with target 5000, a position of 9000 is still stale, while 5800 is
                // accepted.
                if (seekPosition + 1200 < currentPosition) {
                    // 尚未更新
                    handler.postDelayed(progressUpdater, 100);
                    return;
                }
                // The backward wait is needed once only; later ticks use the forward rule again.
                seekForward = true;
            }

            // The confirmed position becomes the new baseline, so normal playback never trips the
            // forward wait.
            seekPosition = currentPosition;
            seekBar.setProgress(currentPosition);
            currentTimeText.setText(formatTime(currentPosition));
            // The loading spinner is hidden only after the position moves off 0, which shows that
            // frames are playing.
            if (currentPosition != 0) {
                progressBar.setVisibility(View.GONE);
            }

            // Stopped at 0 while errors are still enabled is treated as an unplayable file;
            // returning here ends the polling.
            if (!videoView.isPlaying() && currentPosition == 0 && errorEnabled) {
                // 视频有误
                Toast.makeText(getApplicationContext(), R.string.video_damaged, Toast.LENGTH_SHORT).show();
                return;
            }

            // Reaching the full duration resets the bar and the stored positions to 0, which then
            // leads into the stopped-at-zero branch below.
            if (currentPosition == totalLength) {
                // 播放完成
                playPauseButton.setEnabled(false);
                currentPosition = 0;
                seekPosition = 0;
                seekBar.setProgress(currentPosition);
                currentTimeText.setText(formatTime(currentPosition));
            }

            // 播放错误
            if (!videoView.isPlaying() && currentPosition == 0) {
                playPauseButton.setEnabled(true);
                centerButton.setVisibility(View.VISIBLE);
                if (!isPortrait()) {
                    playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
                } else {
                    playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
                }
                isPlaying = false;
                seekPending = true;
                videoView.pause();
                videoView.seekTo(currentPosition);
            } else {
                // 重新刷新进度栏
                handler.postDelayed(progressUpdater, 100);
            }
        }
    };

    private LinearLayout playLayout;
    private RelativeLayout videoInfoLayout;
    private RelativeLayout emptyVideoInfoLayout;
    private RelativeLayout emptyBottomLayout;
    private LinearLayout mapLayout;
    private RelativeLayout playerLayout;
    private LinearLayout mainLayout;
    private ImageView lockButton;
    private ImageButton cropButton;
    private ImageButton syncButton;
    private ImageButton leftButton;
    private ImageButton centerButton;
    private VideoView videoView;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView eventTimeText;
    private TextView resolutionText;
    private TextView sizeText;
    private TextView titleText;
    private SeekBar seekBar;
    private ImageButton playPauseButton;
    private RelativeLayout toolbarLayout;
    private RelativeLayout buttonBarLayout;
    private ProgressBar progressBar;
    /**
     * Kept in a field so onConfigurationChanged can dismiss it when the screen rotates.
     */
    private ConfirmDialog shareDialog = null;
    // show/hide map
    private ImageView hideMapButton;
    private ImageView showMapButton;

    private int orientation = 0;
    /**
     * 手势识别
     */
    private GestureDetector gestureDetector;
    /**
     * 手势监听：轻触、长按、滑动切换地图
     */
    GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        //轻触屏幕抬起
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Logger2.debug("onSingleTapUp: ");
            if (mapShowing) {
                hideMap(true);
            } else {
                showMap(true);
            }
            return super.onSingleTapUp(e);
        }

        //长按触摸屏，超过一定时长，就会触发这个事件
        @Override
        public void onLongPress(MotionEvent e) {
            Logger2.debug("onLongPress: ");
            if (mapShowing) {
                hideMap(true);
            } else {
                showMap(true);
            }
            super.onLongPress(e);
        }

        // 左右滑动显示/隐藏地图
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling counts only when the finger travelled more than 20 px horizontally; a move
            // from x 300 to x 250 shows the map.
            boolean fromRightToLeft = e1.getX() - e2.getX() > 20;
            boolean fromLeftToRight = e2.getX() - e1.getX() > 20;

            if (fromRightToLeft && Math.abs(velocityX) > 0) {
                showMap(true);
            } else if (fromLeftToRight && Math.abs(velocityX) > 0) {
                hideMap(true);
            }
            // Returning false leaves the fling unconsumed; the map has already been toggled.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Baidu SDK is initialized before loadExtras builds the MapView, which needs it.
        SDKInitializer.initialize(getApplicationContext());
        Vitamio.isInitialized(getApplicationContext());
        setContentView(R.layout.activity_playback);

        // The extras have to be read first, because initViews branches on hasGps, videoType,
        // isLocalMode and the text values.
        loadExtras();
        initViews();
    }

    /**
     * 获取传递参数
     */
    private void loadExtras() {
        // The handler routes messages to onMessage and has to exist before GpsLoader is started
        // below, because that thread sends to it.
        handler = new WeakHandler<>(this);
        handler.setListener(this);

        Bundle mBundle = getIntent().getExtras();
        position = mBundle.getInt("pos");
        // Mode 0 selects local playback; any other value reads the extra type, edit and GPS
        // fields.
        isLocalMode = mBundle.getInt("mode") == 0;

        // 本地、远程模式区分
        if (isLocalMode) {
            filePath = mBundle.getString("fPath");
            videoPath = mBundle.getString("path");
            videoTime = mBundle.getString("videoTime");
            fileSize = mBundle.getString("size");
        } else {
            videoType = mBundle.getInt("type");
            editEnabled = mBundle.getBoolean("edit", true);
            videoPath = mBundle.getString("path");
            videoTime = mBundle.getString("videoTime");
            fileSize = mBundle.getString("size");
            resolution = mBundle.getString("resolution");
            Logger2.warn("fileResolution == " + resolution);
            hasGps = mBundle.getBoolean("hasGpsInfo");
            // initialize gps info
            if (hasGps) {
                gpsFilePath = mBundle.getString("gpsFilePath");
                Logger2.debug("gps file path == " + gpsFilePath);
                // Parses the track on its own thread, which reports back with message 291.
                new GpsLoader().start();
            }
        }

        Logger2.debug("Playback path:" + videoPath);

        // initialize baidu map
        if (hasGps) {
            // If the MapView cannot be built, mapView stays null and the map show, hide and
            // rotation paths skip the map.
            try {
                mapView = new MapView(this);
                mapHelper = new MapOverlayHelper(mapView);
            } catch (Exception e) {
                Logger2.warn("initMap error ==" + e.getMessage());
            }
        }
    }

    /**
     * Binds the views, applies the portrait or landscape layout, and wires the seek bar and player
     * callbacks; it needs the fields set by loadExtras.
     */
    private void initViews() {
        // 界面
        leftButton = (ImageButton) findViewById(R.id.left_btn);
        titleText = (TextView) findViewById(R.id.toolbar_title);
        videoView = (VideoView) findViewById(R.id.softMonitor);
        seekBar = (SeekBar) findViewById(R.id.sbVideo);
        playPauseButton = (ImageButton) findViewById(R.id.btn_playpause);
        currentTimeText = (TextView) findViewById(R.id.txt_current);
        totalTimeText = (TextView) findViewById(R.id.txt_total);
        buttonBarLayout = (RelativeLayout) findViewById(R.id.button_bar);
        toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        centerButton = (ImageButton) findViewById(R.id.btnCenter);
        mainLayout = (LinearLayout) findViewById(R.id.layout_main);
        playerLayout = (RelativeLayout) findViewById(R.id.layout_player);
        // 视频信息
        eventTimeText = (TextView) findViewById(R.id.txtEventTime);
        eventTimeText.setText(videoTime);
        resolutionText = (TextView) findViewById(R.id.txtResolution);
        sizeText = (TextView) findViewById(R.id.txtSize);
        playLayout = (LinearLayout) findViewById(R.id.rly_play);
        videoInfoLayout = (RelativeLayout) findViewById(R.id.layout_video_info);
        emptyVideoInfoLayout = (RelativeLayout) findViewById(R.id.layout_empty_video_info);
        emptyBottomLayout = (RelativeLayout) findViewById(R.id.layout_empty_bottom);

        // 手势识别
        gestureDetector = new GestureDetector(this, gestureListener);

        // map show/hide
        if (hasGps) {
            // These views are looked up only when GPS is present, so other code must check hasGps
            // before touching them.
            mapLayout = (LinearLayout) findViewById(R.id.layout_map);
            showMapButton = (ImageView) findViewById(R.id.iv_right_show_map);
            hideMapButton = (ImageView) findViewById(R.id.iv_left_hide_map);
            showMapButton.setOnTouchListener(this);
            hideMapButton.setOnTouchListener(this);
            showMapButton.setLongClickable(true);
            hideMapButton.setLongClickable(true);
            updateMapSwitchButtons();
        }

        // 编辑/分享按钮
        cropButton = (ImageButton) findViewById(R.id.btn_crop_video);
        // For videoType 2 the button shows the share icon and depends on editEnabled; for other
        // types it stays visible for editing, and the local branch below hides it again.
        if (videoType == 2) {
            if (editEnabled) {
                cropButton.setBackgroundResource(R.drawable.bg_btn_share_video);
                cropButton.setVisibility(View.VISIBLE);
            } else {
                cropButton.setVisibility(View.GONE);
            }
        }else {
            cropButton.setVisibility(View.VISIBLE);
        }
        cropButton.setOnClickListener(this);
        syncButton = (ImageButton) findViewById(R.id.btn_sync);
        syncButton.setOnClickListener(this);

        // 显示视频信息
        if (!isLocalMode) {
            if (resolution != null)
                resolutionText.setText(resolution);
            if (fileSize != null)
                sizeText.setText(fileSize);
            titleText.setText(getText(R.string.video));
            syncButton.setVisibility(View.VISIBLE);
        } else {
            titleText.setText(getText(R.string.video_playback));
            if (fileSize != null)
                sizeText.setText(fileSize);
            cropButton.setVisibility(View.GONE);
            syncButton.setVisibility(View.GONE);
        }

        videoView.setOnTouchListener(this);
        videoView.setLongClickable(true);
        if (!isPlaying) {
            centerButton.setVisibility(View.VISIBLE);
            if (!isPortrait()) {
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
            } else {
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
            }
        }

        playPauseButton.setOnClickListener(this);
        centerButton.setOnClickListener(this);
        lockButton = (ImageView) findViewById(R.id.btn_lock);
        lockButton.setVisibility(View.GONE);

        // 返回按钮监听
        leftButton.setOnClickListener(this);

        // 播放器布局
        if (isPortrait()) {
            RelativeLayout.LayoutParams playerParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            playerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            playerParams.setMargins(0, 0, 0, 0);
            videoView.setLayoutParams(playerParams);
            buttonBarLayout.setVisibility(View.VISIBLE);
            toolbarLayout.setVisibility(View.VISIBLE);
            playLayout.setVisibility(View.VISIBLE);
            setVideoInfoVisibility(View.VISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            RelativeLayout.LayoutParams playerParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            playerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            playerParams.setMargins(0, 0, 0, 0);
            playerParams.topMargin = 0;
            videoView.setLayoutParams(playerParams);
            lockButton.setVisibility(View.GONE);
            videoInfoLayout.setVisibility(View.GONE);
            // A weight of 0.8 gives the button bar a thin strip in landscape; portrait uses 4.5 in
            // onConfigurationChanged.
            buttonBarLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, 0, 0.8f));
            lockButton.setVisibility(View.GONE);
            syncButton.setVisibility(View.GONE);
            cropButton.setVisibility(View.GONE);
            if (barsVisible) {
                buttonBarLayout.setVisibility(View.VISIBLE);
                toolbarLayout.setVisibility(View.VISIBLE);
            } else {
                buttonBarLayout.setVisibility(View.INVISIBLE);
                toolbarLayout.setVisibility(View.INVISIBLE);
            }
            setVideoInfoVisibility(View.GONE);
            if (!isPlaying) {
                centerButton.setVisibility(View.VISIBLE);
            }
            if (!isPlaying) {
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
            } else {
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
            }
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // 进度监听
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                videoView.seekTo(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (fromUser) {
                    seekPosition = progress;
                    // Dragging to 30000 while currentPosition is 10000 sets seekForward true, and
                    // progressUpdater then waits until the player reaches 30000.
                    seekForward = seekPosition > currentPosition;
                    currentTimeText.setText(formatTime(progress));
                }
            }
        });

        // 加载进度条
        progressBar.setVisibility(!isLocalMode ? View.INVISIBLE : View.VISIBLE);
        videoView.setVideoPath(videoPath);// 加载视频
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {// 加载视频出错
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int errN, int errS) {
                Logger2.info("setOnErrorListener code:" + errN);
                Toast.makeText(getApplicationContext(), R.string.video_damaged, Toast.LENGTH_SHORT).show();
                // Returning true marks the error as handled by the toast.
                return true;
            }
        });
        videoView.seekTo(currentPosition);// 先定位，否则进度栏不动
        // 加载视频成功
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                try {
                    progressBar.setVisibility(View.INVISIBLE);
                    totalTimeText.setText(formatTime((int) videoView.getDuration()));
                    if (isPlaying) {
                        videoView.start();
                        isPlaying = true;
                        seekPending = false;
                        // change button
                        if (!isPortrait()) {
                            playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
                        } else {
                            playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
                        }
                    }
                    // Max and progress are in milliseconds, which formatTime and mapUpdater depend
                    // on.
                    seekBar.setMax((int) videoView.getDuration());
                    seekBar.setProgress(currentPosition);
                    // Runnable ..
                    handler.postDelayed(progressUpdater, 300);
                } catch (Exception e) {
                    Logger2.warn("onPrepared error ==" + e.getMessage());
                }
            }
        });

        // current orientation
        orientation = getResources().getConfiguration().orientation;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_btn:
                exitPlayback();
                break;
            case R.id.btn_playpause:
                // 播放/暂停
                if (isPlaying) {
                    // 暂停
                    videoView.pause();
                    // In portrait the center play button is shown only while the map covers the
                    // play controls.
                    if (isPortrait() && mapShowing) {
                        centerButton.setVisibility(View.VISIBLE);
                    }
                    if (!isPortrait()) {
                        playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
                    } else {
                        playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
                    }
                    isPlaying = false;
                    handler.removeCallbacks(progressUpdater);
                } else {
                    // 播放
                    if (seekPending) {
                        videoView.seekTo(seekPosition);
                    }
                    // After the user has left the app, resume from the last sampled position once.
                    if (seekOnResume) {
                        seekOnResume = false;
                        videoView.seekTo(currentPosition);
                    }
                    videoView.start();
                    if (!isPortrait()) {
                        playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
                    } else {
                        playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
                    }
                    if (centerButton != null)
                        centerButton.setVisibility(View.GONE);
                    isPlaying = true;
                    seekPending = false;
                    handler.postDelayed(progressUpdater, 300);
                }
                break;
            case R.id.btn_crop_video:
                // 编辑（裁剪）视频
                if (videoType == 2) {
                    if (LocalActivity.ensureNetworkForShare(this)) {
                        Logger2.info("start shareFiles");
                        // 大于20M时先提示
                        File shareFile = new File(videoPath);
                        // Files over 20 MiB (20,971,520 bytes) first show a notice, and sharing
                        // starts when that dialog is dismissed.
                        if (shareFile.length() > 20 * 1024 * 1024) {
                            shareDialog = new ConfirmDialog(this, null, getString(R.string.share_video_limited), getString(R.string.ok));
                            shareDialog.setDismissListener(new ConfirmDialog.DismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // share selected file
                                    ShareUtils.shareSingle(PlaybackActivity.this, getString(R.string.share),
                                            getString(R.string.share), "video share",
                                            videoPath, "video/*");
                                }
                            });
                            shareDialog.show();
                            // Returns so the direct share below does not also run.
                            return;
                        }
                        // share selected file
                        ShareUtils.shareSingle(this, getString(R.string.share),
                                getString(R.string.share), "video share",
                                videoPath, "video/*");
                    }
                    return;
                }

                // Other types open the editor with the same path; this activity finishes, so going
                // back does not return to playback.
                Intent intent = new Intent(this, VideoEditActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("path", videoPath);
                intent.putExtras(bundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                break;
            case R.id.btn_sync:
                // 同步/刷新
                Logger2.debug("Playback path:" + videoPath);
                File file = new File(videoPath);
                Logger2.debug("Playback path:" + file.getAbsolutePath());

                // 刷新媒体库
                Intent intent1 = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(file);
                intent1.setData(uri);
                sendBroadcast(intent1);
                // Mime type
                MediaScanHelper scanHelper = new MediaScanHelper(this);
                // The MIME type is looked up for the mp4 extension, whatever the file name ends
                // with.
                String fileMimeType = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp4");
                Log.i("scanlog", "fileMimeType = " + fileMimeType);
                scanHelper.scanFiles(new String[]{file.getAbsolutePath()}, new String[]{fileMimeType});
                scanHelper.setListener(new MediaScanHelper.MediaScanListener() {
                    @Override
                    public void onScanCompleted() {
                        // 同步完成
                        handler.sendEmptyMessage(564);
                    }
                });
                break;
            // Same start sequence as the play branch above, used by the overlay button shown while
            // paused.
            case R.id.btnCenter:
                // 点击全屏模式上的播放功能
                if (!isPlaying) {
                    centerButton.setVisibility(View.GONE);
                    if (seekPending) {
                        videoView.seekTo(seekPosition);
                    }
                    if (seekOnResume) {
                        seekOnResume = false;
                        videoView.seekTo(currentPosition);
                    }
                    videoView.start();
                    if (!isPortrait()) {
                        playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
                    } else {
                        playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
                    }
                    isPlaying = true;
                    seekPending = false;
                    handler.postDelayed(progressUpdater, 300);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Free all resources
     */
    @Override
    protected void onDestroy() {
        // release the video
        videoView.suspend();
        // Fields are cleared so the released view and the map are no longer referenced.
        videoView = null;

        // release map resource
        if (mapHelper != null) {
            mapHelper = null;
        }
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        if (mapHelper != null) {
            mapHelper.release();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back exits only in portrait; in landscape it leaves fullscreen and asks for portrait
        // instead.
        if (isPortrait()) {
            exitPlayback();
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // 隐藏地图
        if (mapShowing) {
            hideMap(false);
            mapWasShown = true;
        }
        super.onUserLeaveHint();
        // Makes the next play request seek back to currentPosition.
        seekOnResume = true;
    }

    @Override
    protected void onPause() {
        // From here on a stop at position 0 no longer counts as a damaged file.
        errorEnabled = false;
        // Polling stops before the pause, so the stopped player is not mistaken for a playback
        // error.
        handler.removeCallbacks(progressUpdater);
        videoView.pause();
        isPlaying = false;
        if (!isPortrait()) {
            playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
        } else {
            playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
        }

        // hide the map
        if (hasGps && mapView != null && mapShowing) {
            hideMap(false);
            mapWasShown = true;
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        // Reattaches a map hidden by onPause or onUserLeaveHint, without animation, and clears the
        // flag.
        if (mapWasShown) {
            showMap(false);
            mapWasShown = false;
        }
        if (hasGps && mapView != null)
            mapView.onResume();
        if (isLocalMode) {
            // Runs the HTTP request on a worker thread, since network calls are not allowed on the
            // main thread; the result arrives through message 837.
            Thread getFileResolutionThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchResolution();
                }
            });
            getFileResolutionThread.start();
        }
        super.onResume();
    }

    /**
     * 屏幕旋转
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the layout for the new orientation, moving the map between its portrait parent
        // mapLayout and the side-by-side landscape parent mainLayout.
        super.onConfigurationChanged(newConfig);
        LanguageUtils.applySavedLanguage(this);
        // A dialog still open at rotation is dismissed; its dismiss listener then starts the
        // share.
        if (shareDialog != null && shareDialog.isShowing()) {
            if (!this.isFinishing()) {
                shareDialog.dismiss();
            }
        }
        updateMapSwitchButtons();
        setVideoInfoVisibility(View.VISIBLE);
        if (isPortrait()) {
            // map
            if (mapView != null && mapShowing) {
                playLayout.setVisibility(View.GONE);
                mapView.onPause();
                mainLayout.removeView(mapView);
                mapLayout.addView(mapView);
                mapView.onResume();
                mapView.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                playerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                setVideoInfoVisibility(View.GONE);
                Log.d("PlaybackActivity", "onConfigChangeWithMapShowing: Portrait");
            }
            videoInfoLayout.setVisibility(View.VISIBLE);
            emptyBottomLayout.setVisibility(View.VISIBLE);
            buttonBarLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, 0, 4.5f));
            // The resize is delayed 300 ms, probably so the screen size and aspect ratio reflect
            // the new orientation; width 1080 with ratio 16/9 gives height 607.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int videoWidth = ScreenResolution.getResolution(PlaybackActivity.this).first;
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
                    params.width = videoWidth;
                    params.height = (int) (videoWidth / videoView.getVideoAspectRatio());
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    videoView.setLayoutParams(params);
                }
            }, 300);
            buttonBarLayout.setVisibility(View.VISIBLE);
            toolbarLayout.setVisibility(View.VISIBLE);
            if (!isPlaying) {
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
                if (mapShowing) {
                    centerButton.setVisibility(View.VISIBLE);
                } else {
                    centerButton.setVisibility(View.INVISIBLE);
                }
            } else {
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
            }
            // The action buttons come back only in non-local mode, with the same videoType rules
            // as initViews.
            if (!isLocalMode) {
                syncButton.setVisibility(View.VISIBLE);
                lockButton.setVisibility(View.GONE);
            }
            if (!isLocalMode) {
                if (videoType == 2) {
                    if (editEnabled) {
                        cropButton.setBackgroundResource(R.drawable.bg_btn_share_video);
                        cropButton.setVisibility(View.VISIBLE);
                    } else {
                        cropButton.setVisibility(View.GONE);
                    }
                } else {
                    cropButton.setVisibility(View.VISIBLE);
                }
            }
            getWindow()
                    .clearFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // map
            if (mapView != null && mapShowing) {
                playLayout.setVisibility(View.VISIBLE);
                mapView.onPause();
                mapLayout.removeView(mapView);
                try {
                    // addView throws if the map still has another parent; that exception is
                    // ignored and the layout parameters are set anyway.
                    mainLayout.addView(mapView);
                } catch (Exception ignored) {

                }
                mapView.onResume();
                mapView.setLayoutParams(new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                playerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                Log.d("PlaybackActivity", "onConfigChangeWithMapShowing: Landscape");
            }
            emptyBottomLayout.setVisibility(View.GONE);
            videoInfoLayout.setVisibility(View.GONE);
            buttonBarLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, 0, 0.8f));
            lockButton.setVisibility(View.GONE);
            syncButton.setVisibility(View.GONE);
            cropButton.setVisibility(View.GONE);
            setVideoInfoVisibility(View.GONE);
            if (!isPlaying) {
                centerButton.setVisibility(View.VISIBLE);
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
            } else {
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
            }
            buttonBarLayout.setVisibility(View.VISIBLE);
            toolbarLayout.setVisibility(View.VISIBLE);
            playLayout.setVisibility(View.VISIBLE);
            // Bars are always shown after turning to landscape, so the tap toggle starts from the
            // visible state.
            barsVisible = true;
            // 全屏播放
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            Pair<Integer, Integer> screenResolution = ScreenResolution.getResolution(this);
            int width = screenResolution.first;//屏幕大小
            int height = screenResolution.second;
            float mVideoWidth = width;
            float mVideoHeight = height;
            // Fits the video inside the screen: a 2340x1080 screen (ratio 2.17) with a 16:9 video
            // gives width 1920 and height 1080, centered horizontally; a 1920x1080 screen takes
            // the width branch and also gets 1920x1080.
            if (mVideoWidth / mVideoHeight > videoView.getVideoAspectRatio()) {
                // 高度不够
                params.width = (int) (videoView.getVideoAspectRatio() * mVideoHeight);
                params.height = height;
                Logger2.logWithTag("PlaybackActivity", "屏幕高度不够" + " width:" + params.width + ", height:" + params.height + ", ratio:" + videoView.getVideoAspectRatio());
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            } else {
                // 宽度不够
                params.width = width;
                params.height = (int) (mVideoWidth / videoView.getVideoAspectRatio());
                Logger2.logWithTag("PlaybackActivity", "屏幕宽度不够" + " width:" + params.width + ", height:" + params.height + ", ratio:" + videoView.getVideoAspectRatio());
                params.addRule(RelativeLayout.CENTER_VERTICAL);
            }
            videoView.setLayoutParams(params);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * listen the view event
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The map switch buttons feed the gesture detector; a touch on the video toggles the bars,
        // in landscape only and on finger lift.
        switch (view.getId()) {
            case R.id.iv_right_show_map:
            case R.id.iv_left_hide_map:
                return gestureDetector.onTouchEvent(event);
            case R.id.softMonitor:
                // Masking removes the pointer index bits, so a lifted finger matches ACTION_UP
                // whichever pointer it was.
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    if (!isPortrait()) {
                        // 隐藏/显示工具栏
                        if (barsVisible) {
                            // 隐藏状态栏
                            toolbarLayout.startAnimation(
                                    AnimationUtils.loadAnimation(this,
                                            R.anim.topbar_translate_hide));
                            toolbarLayout.setVisibility(View.INVISIBLE);
                            buttonBarLayout.startAnimation(
                                    AnimationUtils.loadAnimation(this,
                                            R.anim.bottombar_translate_hide));
                            buttonBarLayout.setVisibility(View.INVISIBLE);
                        } else {
                            // 显示状态栏
                            toolbarLayout.startAnimation(
                                    AnimationUtils.loadAnimation(this,
                                            R.anim.topbar_translate_show));
                            toolbarLayout.setVisibility(View.VISIBLE);
                            buttonBarLayout.startAnimation(
                                    AnimationUtils.loadAnimation(this,
                                            R.anim.bottombar_translate_show));
                            buttonBarLayout.setVisibility(View.VISIBLE);
                        }
                        barsVisible = !barsVisible;
                    }
                }
                // Every touch on the video is consumed, including those in portrait that change
                // nothing.
                return true;
            default:
                return true;
        }
    }

    @Override
    public void onMessage(Message msg) {
        // Runs the results sent by the scan listener, the resolution thread and GpsLoader.
        switch (msg.what) {
            case 564:
                // 同步媒体库完成
                Toast.makeText(getApplicationContext(),
                        R.string.sync_album, Toast.LENGTH_SHORT).show();
                break;
            case 837:
                // 视频分辨率
                String fileResolution = msg.getData().getString("resolution");
                // An empty result, sent when the status check fails, hides the resolution text.
                if (TextUtils.isEmpty(fileResolution)) {
                    resolutionText.setVisibility(View.GONE);
                } else
                    resolutionText.setText(fileResolution);
                break;
            case 291:
                // 轨迹加载完成
                if (mapHelper != null) {
                    // Reading index 0 is safe because GpsLoader sends 291 only after adding at
                    // least one point.
                    mapHelper.drawTrack(latLngPoints, latLngPoints.get(0));
                    mapHelper.setTrackVisible(true);
                }
                break;
        }
    }

    private boolean isPortrait() {
        // Uses the current configuration, so it follows rotations.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * 格式化显示时间（ms）
     */
    private String formatTime(int milSecond) {
        // Minutes wrap at 60, so 3,725,000 ms gives 3725 s, 62 minutes and 5 seconds, shown as
        // 02:05.
        milSecond = milSecond / 1000;
        int min = milSecond / 60;
        int sec = milSecond % 60;
        return String.format("%02d:%02d", min % 60, sec);
    }

    /**
     * show map
     */
    private void showMap(boolean needAnim) {
        // Does nothing without a map view or when the map is already shown; the updater starts
        // after 500 ms in both orientations.
        if (mapView != null && !mapShowing) {
            mapShowing = true;
            if (isPortrait()) {
                if (!isPlaying && mapShowing) {
                    centerButton.setVisibility(View.VISIBLE);
                }
                setVideoInfoVisibility(View.GONE);
                playLayout.setVisibility(View.GONE);
                // The map is added while hidden and then made visible, so the slide-in animation
                // runs from the start.
                mapView.setVisibility(View.GONE);
                mapLayout.addView(mapView);
                mapView.onResume();
                if (needAnim) {
                    Animation mapAnimShow = AnimationUtils.loadAnimation(this, R.anim.trans_in_right);
                    mapView.startAnimation(mapAnimShow);
                }
                mapView.setVisibility(View.VISIBLE);
                playerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mapView.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                updateMapSwitchButtons();
            } else {
                mapView.onPause();
                // Landscape splits mainLayout evenly between the map and the player through equal
                // weights.
                mainLayout.addView(mapView);
                mapView.onResume();
                mapView.setLayoutParams(new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                playerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            handler.postDelayed(mapUpdater, 500);
        }
    }

    /**
     * hide map
     */
    private void hideMap(boolean needAnim) {
        // The flag is cleared first, so the check below always hides the center button when
        // paused.
        if (mapView != null && mapShowing) {
            mapShowing = false;
            if (isPortrait()) {
                if (!isPlaying && !mapShowing) {
                    centerButton.setVisibility(View.INVISIBLE);
                }
                updateMapSwitchButtons();
                mapView.setVisibility(View.GONE);
                mapView.onPause();
                mapLayout.removeView(mapView);
                playLayout.setVisibility(View.VISIBLE);
                setVideoInfoVisibility(View.VISIBLE);
                Log.d("PlaybackActivity", "hideMap: isPortrait ");
            } else {
                mapView.onPause();
                mainLayout.removeView(mapView);
                playerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                Log.d("PlaybackActivity", "hideMap: !!!isPortrait");
            }
            // Stops the marker updates that showMap started.
            handler.removeCallbacks(mapUpdater);
        }
    }

    /**
     * load gps information
     */
    private class GpsLoader extends Thread {
        /**
         * Parses the track file on its own thread, converts each point to Baidu coordinates, and
         * asks onMessage to draw it.
         */
        @Override
        public void run() {
            // The parsed list replaces trackPoints outright, and mapUpdater reads it from then on.
            trackPoints = GprmcParser.parseTrack(gpsFilePath);
            if (!trackPoints.isEmpty()) {
                for (GpsPoint p : trackPoints) {
                    LatLng realLatLng = new LatLng(p.getLatitude(), p.getLongitude());
                    latLngPoints.add(GprmcParser.convertToBaidu(realLatLng));
                }

                // Sent only when at least one point was parsed; with an empty track the map shows
                // no line.
                handler.sendEmptyMessage(291);
            }
        }
    }

    /**
     * 加载视频详细信息
     * 必须放线程中
     */
    private void fetchResolution() {
        // 发送命令，获取视频分辨率
        String result = HttpUtils.fetchText(videoPath + "?custom=1&cmd=4005");
        String fileInfo = "";

        // The text between String tags is cut into a Width segment and a Height segment; a reply
        // holding Width:720,Height:576,Length gives Width:720, and Height:576, as the two pieces.
        if (result != null && result.contains("<Status>0</Status>")) {
            String infoString = result.substring(
                    result.indexOf("<String>"), result.indexOf("</String>"));
            String subInfoString1 = infoString.substring(
                    infoString.indexOf("Width"), infoString.indexOf("Height"));
            String subInfoString2 = infoString.substring(
                    infoString.indexOf("Height"), infoString.indexOf("Length"));
            // A fixed window skips the label and one separator: from Width:720, characters 6 to 10
            // are 720 followed by a comma, which is removed, giving 720 (1920 would come out
            // whole).
            videoWidth = subInfoString1.substring(6, 10).replace(",", "");
            videoHeight = subInfoString2.substring(7, 11).replace(",", "");
            fileInfo = videoWidth + "x" + videoHeight;
        }

        // The result goes back as message 837 so the label is changed through the handler rather
        // than from this worker thread.
        Bundle tempBundle = new Bundle();
        tempBundle.putString("resolution", fileInfo);
        Message msg = handler.obtainMessage(837);
        msg.setData(tempBundle);
        handler.sendMessage(msg);
    }

    /**
     * update the show map / hide map buttons
     */
    private void updateMapSwitchButtons() {
        // In portrait exactly one of the two buttons is visible, depending on mapShowing; in
        // landscape both are hidden and only the gesture-free layout remains.
        if (hasGps) {
            try {
                if (isPortrait()) {
                    if (mapShowing) {
                        showMapButton.setVisibility(View.GONE);
                        // Brought to the front so the hide button stays above the map just
                        // attached in the same layout.
                        hideMapButton.bringToFront();
                        hideMapButton.setVisibility(View.VISIBLE);
                    } else {
                        showMapButton.setVisibility(View.VISIBLE);
                        hideMapButton.setVisibility(View.GONE);
                    }
                } else {
                    showMapButton.setVisibility(View.GONE);
                    hideMapButton.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Logger2.warn("setSwitchView error ：" + e.getMessage());
            }
        }
    }

    /**
     * Shows or hides the event time, resolution, size and their spacer together.
     */
    private void setVideoInfoVisibility(int visibility) {
        eventTimeText.setVisibility(visibility);
        resolutionText.setVisibility(visibility);
        sizeText.setVisibility(visibility);
        emptyVideoInfoLayout.setVisibility(visibility);
        Logger2.debug("setVideoInfoView visible:" + (visibility == View.VISIBLE));
    }

    /**
     * exit animation
     */
    private void exitPlayback() {
        // 已锁定文件
        if (isLocalMode && lockRequested) {
            Logger2.warn("add lock");
            Intent intent = new Intent();
            Bundle mBundle = new Bundle();
            mBundle.putInt("pos", position);
            mBundle.putString("fPath", filePath);
            mBundle.putString("path", videoPath);
            intent.putExtras(mBundle);
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
        // The slide transition is set right after finish so it applies to closing this screen.
        overridePendingTransition(R.anim.trans_in_left, R.anim.trans_out_right);
    }
}
