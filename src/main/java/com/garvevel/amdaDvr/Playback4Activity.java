/*
 * Plays one local video file in a Vitamio VideoView, with play/pause, a seek bar, a timer-driven
 * progress loop and, when the caller supplies a GPS track, a Baidu map whose marker follows the
 * playback time. onCreate reads the intent extras once and picks one of two modes (mode 0 or any
 * other value). onResume rebuilds the whole layout through initView, which binds views, installs
 * listeners and starts loading the video; once the video is prepared, a progress loop held in
 * runnable starts ticking every 100 ms. The fields paly, seekFlag, oldPos, curPos and forward are
 * read and written by the buttons, the seek bar, the loop and the swipe handler alike, so they
 * must be changed together. Rotation is handled in onConfigurationChanged, which moves the map
 * between the bottom bar in portrait and a side-by-side split in landscape, while horizontal
 * swipes over the video switch to the neighbouring file in a list built from the
 * CameraConfig.primaryKey directory.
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
import android.view.ViewGroup.LayoutParams;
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

import dialog.ConfirmDialog;
import gps.GpsPoint;
import app.net.LanguageUtils;
import app.net.Logger2;
import app.net.ShareUtils;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.garvevel.BaseActivity;
import com.garvevel.callback.ResultCallback;
import com.garvevel.cckit.CCKit;
import com.garvevel.cckit.CameraConfig;
import com.garvevel.dvr.LocalActivity;
import com.garvevel.dvr.VideoEditActivity;
import com.garvevel.utils.GprmcParser;
import com.garvevel.utils.MapOverlayHelper;
import com.garvevel.utils.MediaScanHelper;
import com.samoon.c004.cardvr.R;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity plays three roles: its own GestureDetector listener for swipes on the video, the
 * touch listener for the video and the map handle images, and the ResultCallback that receives
 * file info from CCKit.
 */
public class Playback4Activity extends BaseActivity implements GestureDetector.OnGestureListener, View.OnTouchListener, ResultCallback {
    private VideoView mVideoView; // 视频显示控件
    /**
     * Set by onFling and cleared by onDown, so that onTouch can tell a swipe from a tap when the
     * finger lifts; only an ACTION_UP that ends a non-swipe gesture toggles the landscape bars.
     */
    private boolean mFling = false;
    private MapView mapView;
    private boolean hasGps;
    private TextView txtCurrTime, txtTotalTime, txtEventTime;
    private MapOverlayHelper mapHelper;
    private LinearLayout btnBar, mainLayout, playerLayout, btnBarStatus;
    private RelativeLayout titleBtnBar;
    private LinearLayout linBottom;
    private SeekBar sbVideo;
    private ImageButton mBtnPlay, mBtnCenter, mBtnBack, btnEdit, btnSync;
    private ImageView mBtnLock;
    private ImageButton mBtnInvis;
    private ImageButton mMapTrack;
    private GestureDetector mGestureDetector;
    private GestureDetector mapDetectors;
    private ImageView ivShowMap;
    private ImageView ivHideMap;
    /**
     * Starts true and is cleared in onPause; the progress loop shows the damaged-video toast only
     * while it is true.
     */
    private boolean resume = true;
    private boolean lock = false;
    private boolean lockChanged = false;
    private LinearLayout mLinEmpty;
    private LinearLayout mLinEmpty2;
    private LinearLayout mLinEmptyMapMode;
    private RelativeLayout mibVideoInfoLayout;
    private RelativeLayout rlyPlay;
    private String path; // 视频本地地址
    /**
     * Target position in ms chosen on the seek bar, or 0 after a clip ends or is switched; the
     * progress loop holds back its updates until playback reaches it, and play resumes from it
     * when seekFlag is set.
     */
    private int oldPos = 0;
    private int pos = 0;
    /**
     * Last position read by the progress loop, in ms; initView seeks to it, so a rebuilt layout
     * continues where the old one stopped, and seek-bar drags compare against it to find the seek
     * direction.
     */
    private int curPos = 0;//当前播放位置
    private boolean completed = false;
    private int percent = 80;
    /**
     * True while the video is meant to be playing; the play button, the centre button, onPrepared
     * and the progress loop all read and write it, and a prepared video starts automatically only
     * while it is true.
     */
    private boolean paly = true;
    /**
     * Set when the loop detects the end of playback; the next play press then seeks to oldPos (0
     * at that point) before starting.
     */
    private boolean seekFlag = false;
    /**
     * Set by onUserLeaveHint, so the first play after returning from the home screen seeks back to
     * curPos.
     */
    private boolean isFirstResume = false;
    /**
     * True while the loading spinner is up; the progress loop hides the spinner once the position
     * moves past 0 and clears this flag, so the hiding happens once.
     */
    private boolean progressShowing = false;
    private boolean isShow = true;//是否显示顶部和底部栏
    /**
     * Direction of the last user seek: true when the target lies ahead of curPos. The progress
     * loop uses it to decide which side of the target the player must reach before the seek bar
     * may be updated again.
     */
    private boolean forward = true;
    private String lockFilePath;
    private ProgressBar pgDialog;
    private boolean isPlayback = false;
    /**
     * Absolute paths of the regular files in the CameraConfig.primaryKey directory, in the order
     * listFiles returns them; swipes step through this list. It is filled only outside mode 0.
     */
    private List<String> listPath = new ArrayList<>(1);
    /**
     * Index of path in listPath, or -1 when path is not in it; from -1 a left swipe moves to index
     * 0 and a right swipe wraps to the last entry.
     */
    private int position;
    /**
     * Stays 0 in mode 0, or when the directory is empty or unreadable, and 0 disables swipe
     * switching.
     */
    private int listSize;
    private String fPath = "";
    private String videoTime = "";
    private String resolution = "";
    private String size_file = "";
    String videoWidth = "", videoHeight = "";
    TextView resolutionTxt;
    private TextView sizeTxt;
    private TextView txtTitle;
    private String gpsFilePath = null;
    private int type = 0;
    private int flag = 0;
    private boolean edit = true;
    private ConfirmDialog progressDialog = null;
    /**
     * Raw track points parsed by GpsTrackLoader and replaced on the loader thread; gpsMoveUpdater
     * searches them by time.
     */
    private ArrayList<GpsPoint> gpsPoints = new ArrayList<>();
    /**
     * The same points converted for the Baidu map; built on the loader thread and drawn once on
     * the UI thread.
     */
    private ArrayList<LatLng> mapPoints = new ArrayList<>();
    /**
     * Copy of the current configuration orientation; isPortrait reads it, so it must be updated
     * before any layout code runs after a rotation.
     */
    private int orientation = 0;
    private boolean fromCrop = false;

    /**
     * Receives CCKit results, and only action 8 is handled. That action carries a text block with
     * a "resolution: " marker followed later by "\nsize: ", and the label gets the text between
     * the two: for "resolution: 1920x1080\nsize: 12MB" it shows "1920x1080". The update runs
     * through runOnUiThread, and a video the user has not paused is started.
     */
    @Override
    public void handle(int action, Object obj, String... args) {
        if (action == 8) {
            final String rseinfo = (String) obj;
            Logger2.debug(rseinfo);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resolutionTxt.setText(rseinfo.substring(rseinfo.indexOf("resolution: ") + "resolution: ".length(),
                            rseinfo.indexOf("\nsize: ")));
                    if (paly) {
                        mVideoView.start();
                    }
                }
            });
        }
    }

    /**
     * One-time setup from the intent extras. Mode 0 (isPlayback) takes the lock state, fPath,
     * path, time and size and never enables GPS. Any other mode also reads type, flag, edit,
     * resolution and the GPS extras, and builds the swipe list. Views are not bound here; initView
     * does that in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Baidu SDK is initialized before the MapView below is created.
        SDKInitializer.initialize(getApplicationContext());
        System.gc();
        Vitamio.isInitialized(getApplicationContext());
        // getExtras() returns null when the intent carries no extras, so callers must always
        // supply at least pos and mode.
        Bundle bd = this.getIntent().getExtras();
        pos = bd.getInt("pos");
        int mode = bd.getInt("mode");
        isPlayback = mode == 0;
        if (isPlayback) {
            lock = bd.getBoolean("lock");
            lockFilePath = bd.getString("fPath");
            path = bd.getString("path");
            videoTime = bd.getString("videoTime");
            size_file = bd.getString("size");
        } else {
            type = bd.getInt("type");// 视频类型
            flag = bd.getInt("flag");
            edit = bd.getBoolean("edit", true);
            path = bd.getString("path");
            videoTime = bd.getString("videoTime");
            size_file = bd.getString("size");//视频文件大小
            resolution = bd.getString("resolution");//视频分辨率
            hasGps = bd.getBoolean("hasGpsInfo");
            if (hasGps) {
                gpsFilePath = bd.getString("gpsFilePath");
                Logger2.debug("gps file path == " + gpsFilePath);
                // The loader posts its drawing back to the UI thread, and that post cannot run
                // until onCreate returns. The mapHelper created below is therefore already
                // assigned when the track is drawn; if map creation failed, the draw is skipped.
                new GpsTrackLoader().start();
            }
        }
        Logger2.debug("Playback path:" + path);
        if (hasGps) {
            Logger2.debug("initMap");
            // A failure here leaves mapView null; showMap, hideMap, the relayout and onResume all
            // check for null and then do nothing with the map.
            try {
                mapView = new MapView(this);
                mapHelper = new MapOverlayHelper(mapView);
            } catch (Exception e) {
                Logger2.error("initMap error ==" + e.getMessage());
            }
        }
        if (!isPlayback) {
            // Collects regular files only; subdirectories are skipped, and a missing or unreadable
            // directory (listFiles returning null) leaves the list empty.
            File dirPath = new File(CameraConfig.primaryKey);
            File[] files = dirPath.listFiles();
            if (files != null && files.length > 0) {
                for (File file2 : files) {
                    if (file2.isDirectory())
                        continue;
                    listPath.add(file2.getAbsolutePath());
                }
                position = listPath.indexOf(path);
                listSize = listPath.size();
            }
        }
        // Seeds the orientation from the current configuration; onConfigurationChanged keeps it
        // updated afterwards.
        orientation = getResources().getConfiguration().orientation;
    }

    /**
     * Stops the progress loop and pauses playback. A visible map is hidden here and remembered in
     * mapShowWhenResume, because onResume inflates a new layout and the map view must be detached
     * from the old container before it can be added again.
     */
    @Override
    protected void onPause() {
        resume = false;

        handler.removeCallbacks(runnable);

        mVideoView.pause();

        if (hasGps && mapView != null && mapExpand) {
            hideMap(false);
            mapShowWhenResume = true;
        }
        super.onPause();
    }


    /**
     * Rebuilds the full layout on every resume unless fromCrop is set. It then restores the map if
     * it was open and, in mode 0, registers for CCKit results and requests the file info that
     * handle() turns into the resolution label.
     */
    @Override
    protected void onResume() {
        Logger2.debug("onResume");
        if (!fromCrop) {
            LanguageUtils.applySavedLanguage(this);
            initView();
        }
        fromCrop = false;

        // Runs after initView, so the map is added to the freshly inflated containers.
        if (mapShowWhenResume) {
            showMap(false);
            mapShowWhenResume = false;
        }
        if (hasGps) {
            if (null != mapView) {
                mapView.onResume();
            }
        }

        if (isPlayback) {
            CCKit.getInstance().setResultCallback(this);
            CCKit.getInstance().getFileInfo(lockFilePath);
        }
        super.onResume();
    }

    /**
     * Handles rotation without the activity being recreated. It closes the share-limit dialog,
     * records the new orientation, moves the map, then shows or hides the info rows, edit and sync
     * buttons and the fullscreen flag for the new orientation. Portrait gives the bottom area
     * weight 4 against the button bar's 3.6, while landscape uses 1.2 and 0.8 and turns fullscreen
     * on.
     */
    @Override//横竖屏切换
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null != progressDialog && progressDialog.isShowing() && ! isFinishing()) {
            progressDialog.dismiss();
        }

        // Must be set before relayoutForOrientation and isPortrait are used below.
        orientation = newConfig.orientation;
        relayoutForOrientation();
        if (isPortrait()) {
            if (!mapExpand) {
                mibVideoInfoLayout.setVisibility(View.VISIBLE);
            }
            linBottom.setVisibility(View.VISIBLE);
            mLinEmpty.setVisibility(View.VISIBLE);
            mLinEmpty2.setVisibility(View.VISIBLE);
            mMapTrack.setVisibility(View.VISIBLE);
            linBottom.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 4f));
            btnBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 3.6f));
            // The video view's layout is reset to centred match-parent 300 ms later rather than
            // immediately.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    layoutParams.setMargins(0, 0, 0, 0);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    lp.topMargin = 0;
                    lp.setMargins(0, 0, 0, 0);
                    mVideoView.setLayoutParams(lp);
                }
            }, 300);

            btnBar.setVisibility(View.VISIBLE);
            titleBtnBar.setVisibility(View.VISIBLE);
            txtEventTime.setVisibility(View.VISIBLE);
            resolutionTxt.setVisibility(View.VISIBLE);
            sizeTxt.setVisibility(View.VISIBLE);
            // In portrait, the centre play button of a paused video is shown only while the map is
            // open.
            if (!paly) {
                if (mapExpand) {
                    mBtnCenter.setVisibility(View.VISIBLE);
                } else {
                    mBtnCenter.setVisibility(View.INVISIBLE);
                }
            }
            if (!paly) {
                mBtnPlay.setBackgroundResource(R.drawable.bg_btn_play);
            } else {
                mBtnPlay.setBackgroundResource(R.drawable.bg_btn_playback_pause);
            }
            mBtnInvis.setVisibility(View.INVISIBLE);
            // Outside mode 0, type 2 shows the share button only when edit is true; every other
            // type always gets the edit button.
            if (!isPlayback) {
                Logger2.debug("type = " + type + ",edit = " + edit);
                if (type == 2) {
                    if (edit) {
                        btnEdit.setVisibility(View.VISIBLE);
                    } else {
                        btnEdit.setVisibility(View.GONE);
                    }
                } else {
                    btnEdit.setVisibility(View.VISIBLE);
                }
                btnSync.setVisibility(View.VISIBLE);
                mBtnLock.setVisibility(View.GONE);
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            mLinEmpty.setVisibility(View.GONE);
            mLinEmpty2.setVisibility(View.GONE);
            mibVideoInfoLayout.setVisibility(View.GONE);
            mMapTrack.setVisibility(View.GONE);

            linBottom.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.2f));
            btnBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.8f));
            mBtnInvis.setVisibility(View.GONE);
            mBtnLock.setVisibility(View.GONE);
            btnSync.setVisibility(View.GONE);
            btnEdit.setVisibility(View.GONE);
            txtEventTime.setVisibility(View.GONE);
            resolutionTxt.setVisibility(View.GONE);
            sizeTxt.setVisibility(View.GONE);
            if (!paly) {
                mBtnCenter.setVisibility(View.VISIBLE);
            }
            if (!paly) {
                mBtnPlay.setBackgroundResource(R.drawable.bg_btn_playback_cs);
            } else {
                mBtnPlay.setBackgroundResource(R.drawable.bg_btn_pause_cs);
            }
            btnBar.setVisibility(View.VISIBLE);
            titleBtnBar.setVisibility(View.VISIBLE);
            rlyPlay.setVisibility(View.VISIBLE);
            isShow = true;

            RelativeLayout.LayoutParams lp;
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp.topMargin = 0;
            lp.setMargins(0, 0, 0, 0);
            mVideoView.setLayoutParams(lp);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }
    }

    /**
     * Inflates the layout, wires every control, then starts loading path into the VideoView.
     * Because onResume calls this each time, all view fields are replaced and the listeners
     * re-registered, while playback state such as curPos, paly and isShow carries over into the
     * new views.
     */
    private void initView() {
        setContentView(R.layout.activity_playback401);
        mBtnBack = (ImageButton) findViewById(R.id.bar_left_imgBtn);
        txtTitle = (TextView) findViewById(R.id.bar_gallery);

        mVideoView = (VideoView) findViewById(R.id.softMonitor); // 获得VideoView对象
        sbVideo = (SeekBar) findViewById(R.id.sbVideo);

        mBtnPlay = (ImageButton) findViewById(R.id.btn_playpause);
        txtCurrTime = (TextView) findViewById(R.id.txt_current);//当前时间显示
        txtTotalTime = (TextView) findViewById(R.id.txt_total);//总时间显示

        btnBar = (LinearLayout) findViewById(R.id.button_bar);//底部条
        linBottom = (LinearLayout) findViewById(R.id.layout_bottom_bar);
        titleBtnBar = (RelativeLayout) findViewById(R.id.title_bar);//标题条

        pgDialog = (ProgressBar) findViewById(R.id.progressBar);//加载时转动图标

        //开始显示播放按钮
        mBtnCenter = (ImageButton) findViewById(R.id.btnCenter);
        mainLayout = (LinearLayout) findViewById(R.id.layout_main);
        playerLayout = (LinearLayout) findViewById(R.id.layout_player);
        txtEventTime = (TextView) findViewById(R.id.txtEventTime);
        // videoTime comes from the extras and is shown only in portrait.
        txtEventTime.setText(videoTime);
        // flag 3 marks a voice recording: the voice icon is shown and the title reads voice.
        if (flag == 3) {
            findViewById(R.id.voice_img).setVisibility(View.VISIBLE);
        }

        btnBarStatus = (LinearLayout) findViewById(R.id.button_barstatus);
        mLinEmpty = (LinearLayout) findViewById(R.id.layout_empty_landscape);
        mLinEmpty2 = (LinearLayout) findViewById(R.id.layout_empty_landscape2);

        resolutionTxt = (TextView) findViewById(R.id.txtResolution);//分辨率显示
        sizeTxt = (TextView) findViewById(R.id.txtSize);//视频大小显示
        rlyPlay = (RelativeLayout) findViewById(R.id.rly_play);

        mBtnInvis = (ImageButton) findViewById(R.id.btn_invisible);
        mLinEmptyMapMode = (LinearLayout) findViewById(R.id.layout_empty_map_mode);
        mibVideoInfoLayout = (RelativeLayout) findViewById(R.id.layout_video_info);
        mMapTrack = (ImageButton) findViewById(R.id.btn_map_track);
        // This button only forces landscape; the map itself is opened by gestures.
        mMapTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        });

        // A separate detector for the map handle images, so their taps and swipes toggle the map
        // instead of switching clips.
        mapDetectors = new GestureDetector(this, gestureListener);
        // 地图显示区域
        ivShowMap = (ImageView) findViewById(R.id.iv_right_show_map);
        ivHideMap = (ImageView) findViewById(R.id.iv_left_hide_map);
        ivShowMap.setOnTouchListener(this);
        ivHideMap.setOnTouchListener(this);

        //初始化手势
        ivShowMap.setLongClickable(true);
        ivHideMap.setLongClickable(true);

        // With a GPS track the handle images are hidden; otherwise they keep the visibility the
        // layout declares.
        if (hasGps) {
            ivShowMap.setVisibility(View.GONE);
            ivHideMap.setVisibility(View.GONE);
        }
        //分享or编辑按钮
        btnEdit = (ImageButton) findViewById(R.id.btn_crop_video);
        btnEdit.setVisibility(View.VISIBLE);
        // type 2 turns the edit button into a share button, or hides it when edit is false.
        if (type == 2) {//分享按钮
            if (edit) {
                btnEdit.setBackgroundResource(R.drawable.bg_btn_share_video);
            } else {
                btnEdit.setVisibility(View.GONE);
            }
        }
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (type == 2) {//分享
                    if (!LocalActivity.ensureNetworkForShare(Playback4Activity.this)) {
                        return;
                    }

                    Logger2.info("start shareFiles");
                    // Files larger than 20 MB (20 * 1024 * 1024 = 20971520 bytes) first show a
                    // notice, and sharing starts when that dialog is dismissed; smaller files are
                    // shared at once.
                    if (new File(path).length() > 20 * 1024 * 1024) {
                        progressDialog = new ConfirmDialog(Playback4Activity.this, null, getString(R.string.share_video_limited), getString(R.string.ok));
                        progressDialog.setDismissListener(new ConfirmDialog.DismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                ShareUtils.shareSingle(Playback4Activity.this, getString(R.string.share), getString(R.string.share), "video share", path, "video/*");
                            }
                        });
                        progressDialog.show();
                    } else {
                        ShareUtils.shareSingle(Playback4Activity.this, getString(R.string.share), getString(R.string.share), "video share", path, "video/*");
                    }
                } else {
                    // For other types the button opens the video editor on the same path and
                    // closes this player.
                    Intent intent1 = new Intent(Playback4Activity.this, VideoEditActivity.class);
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("path", path);
                    intent1.putExtras(bundle1);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent1);
                    finish();
                }
            }
        });
        btnSync = (ImageButton) findViewById(R.id.btn_sync);
        btnSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger2.debug("Playback path:" + path);
                File file = new File(path);
                Logger2.debug("Playback path:" + file.getAbsolutePath());
                // The file is registered with the media library in two ways: a scan broadcast, and
                // MediaScanHelper with the MIME type the platform maps to mp4.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(file);
                intent.setData(uri);
                sendBroadcast(intent);

                // 写入媒体库，以便能在图库中显示
                MediaScanHelper scanHelper = new MediaScanHelper(Playback4Activity.this);
                MimeTypeMap map = MimeTypeMap.getSingleton();
                String fileMimeType = map.getMimeTypeFromExtension("mp4");
                Log.i("mesho","fileMimeType = "+fileMimeType);
                scanHelper.scanFiles(new String[]{file.getAbsolutePath()}, new String[]{fileMimeType});
                // The toast is posted with runOnUiThread, so it is shown on the main thread
                // whichever thread delivers the scan completion.
                scanHelper.setListener(new MediaScanHelper.MediaScanListener() {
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

        // Outside mode 0, the resolution from the extras is shown. Mode 0 leaves that label for
        // handle() to fill and hides edit and sync.
        if (!isPlayback) {
            if (null != resolution) {
                resolutionTxt.setText(resolution);
            }
            if (null != size_file) {
                sizeTxt.setText(size_file);
            }
            if (flag == 3) {
                txtTitle.setText(getText(R.string.voice));
            } else {
                txtTitle.setText(getText(R.string.video));
            }
            btnSync.setVisibility(View.VISIBLE);
        } else {
            if (flag == 3) {
                txtTitle.setText(getText(R.string.voice));
            } else {
                txtTitle.setText(getText(R.string.video_playback));
            }
            if (null != size_file) {
                sizeTxt.setText(size_file);
            }
            btnEdit.setVisibility(View.GONE);
            btnSync.setVisibility(View.GONE);
        }

        // Through this detector, fed from onTouch, the activity itself receives swipe callbacks
        // for the video view.
        mGestureDetector = new GestureDetector(this);
        mVideoView.setOnTouchListener(this);
        mVideoView.setLongClickable(true);
        mGestureDetector.setIsLongpressEnabled(true);
        // 初始化视频播放视图
        if (!paly) {
            mBtnCenter.setVisibility(View.VISIBLE);
            if (!isPortrait()) {
                mBtnPlay.setBackgroundResource(R.drawable.bg_btn_playback_cs);
            } else {
                mBtnPlay.setBackgroundResource(R.drawable.bg_btn_play);
            }
        }
        mBtnPlay.setOnClickListener(playPauseListener);
        mBtnCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resumes a paused video. After the end of a clip it seeks to oldPos first, and
                // after a return from Home it seeks to curPos; it then restarts the progress loop
                // 300 ms later.
                if (!paly) {
                    mBtnCenter.setVisibility(View.GONE);
                    if (seekFlag) {
                        mVideoView.seekTo(oldPos);
                    }
                    if (isFirstResume) {
                        isFirstResume = false;
                        mVideoView.seekTo(curPos);
                    }
                    mVideoView.start();
                    if (!isPortrait()) {
                        mBtnPlay.setBackgroundResource(R.drawable.bg_btn_pause_cs);
                    } else {
                        mBtnPlay.setBackgroundResource(R.drawable.bg_btn_playback_pause);
                    }
                    paly = true;
                    seekFlag = false;

                    handler.postDelayed(runnable, 1 * 300);
                }
            }
        });

        mBtnLock = (ImageView) findViewById(R.id.btn_lock);
        mBtnLock.setVisibility(View.GONE);

        // 后退按钮事件监听
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In landscape the back arrow only turns the screen to portrait; in portrait it
                // leaves the player.
                Logger2.debug("+++++++++++++++++++++++++++++++ " + orientation);
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                   exitPlayer();
                }
            }
        });

        // Portrait layout: a centred video with the title bar, bottom bar and info rows visible,
        // and fullscreen off.
        if (isPortrait()) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp.setMargins(0, 0, 0, 0);
            mVideoView.setLayoutParams(lp);
            btnBar.setVisibility(View.VISIBLE);
            titleBtnBar.setVisibility(View.VISIBLE);
            txtEventTime.setVisibility(View.VISIBLE);
            resolutionTxt.setVisibility(View.VISIBLE);
            sizeTxt.setVisibility(View.VISIBLE);
            rlyPlay.setVisibility(View.VISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            if (hasGps) {
                ivShowMap.setVisibility(View.GONE);
                ivHideMap.setVisibility(View.GONE);
            }
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp.setMargins(0, 0, 0, 0);
            lp.topMargin = 0;
            mVideoView.setLayoutParams(lp);

            mBtnLock.setVisibility(View.GONE);
            mBtnInvis.setVisibility(View.GONE);
            mLinEmpty.setVisibility(View.GONE);
            mLinEmpty2.setVisibility(View.GONE);
            mibVideoInfoLayout.setVisibility(View.GONE);
            mMapTrack.setVisibility(View.GONE);
            linBottom.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.2f));
            btnBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.8f));
            mBtnInvis.setVisibility(View.GONE);
            mBtnLock.setVisibility(View.GONE);
            btnSync.setVisibility(View.GONE);
            btnEdit.setVisibility(View.GONE);

            // isShow survives the rebuild, so the bars keep the visibility the user last toggled.
            if (isShow) {
                btnBar.setVisibility(View.VISIBLE);
                titleBtnBar.setVisibility(View.VISIBLE);
            } else {
                btnBar.setVisibility(View.INVISIBLE);
                titleBtnBar.setVisibility(View.INVISIBLE);
            }
            txtEventTime.setVisibility(View.GONE);
            resolutionTxt.setVisibility(View.GONE);
            sizeTxt.setVisibility(View.GONE);
            if (!paly) {
                mBtnCenter.setVisibility(View.VISIBLE);
            }
            if (!paly) {
                mBtnPlay.setBackgroundResource(R.drawable.bg_btn_playback_cs);
            } else {
                mBtnPlay.setBackgroundResource(R.drawable.bg_btn_pause_cs);
            }
            // 直接进入全屏模式
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }


        // Dragging only records the target and updates the time label; the seek itself is issued
        // when the finger lifts.
        sbVideo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mVideoView.seekTo(seekBar.getProgress());
                oldPos = seekBar.getProgress();
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean arg2) {
                // Only user drags count, so the loop's own setProgress calls never change oldPos
                // or the direction. Example: with curPos 10000, a drag to 4000 gives oldPos 4000
                // and forward false.
                if (arg2) {
                    oldPos = progress;
                    if (oldPos > curPos) {
                        forward = true;
                    } else {
                        forward = false;
                    }
                    txtCurrTime.setText(formatTimeS(progress));
                }
            }
        });

        // Mode 0 shows the spinner until playback starts, while other modes start with it hidden;
        // progressShowing is set either way.
        pgDialog.setVisibility(!isPlayback ? View.INVISIBLE : View.VISIBLE);
        progressShowing = true;

        // Setting the path starts preparation. The seekTo(curPos) below restores the position kept
        // from a previous layout, or 0 on first start.
        mVideoView.setVideoPath(path);
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Logger2.info("setOnErrorListener code:" + what);
                showVideoDamagedToast();
                // Returning true marks the error as handled.
                return true;
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Only raises a flag; the progress loop reads it and resets to the start.
                completed = true;
            }
        });

        mVideoView.seekTo(curPos);

        // When the video is ready, the total time and seek-bar range come from the duration.
        // Playback starts only if paly is still true, the bar is placed at curPos and the progress
        // loop is scheduled.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                try {
                    pgDialog.setVisibility(View.INVISIBLE);

                    txtTotalTime.setText(formatTimeS((int) mVideoView.getDuration()));

                    if (paly) {
                        mVideoView.start();
                        paly = true;
                        seekFlag = false;
                        if (!isPortrait()) {
                            mBtnPlay.setBackgroundResource(R.drawable.bg_btn_pause_cs);
                        } else {
                            mBtnPlay.setBackgroundResource(R.drawable.bg_btn_playback_pause);
                        }
                    }
                    sbVideo.setMax((int) mVideoView.getDuration());
                    sbVideo.setProgress(curPos);

                    scheduleProgressUpdate();
                } catch (Exception e) {
                    Logger2.error("onPrepared error ==" + e.getMessage());
                }
            }
        });
    }

    /**
     * Main-thread handler that carries both the progress loop and the map marker loop.
     */
    private Handler handler = new Handler();

    /**
     * Progress loop, run on the main thread every 100 ms while playing. It reads the position,
     * holds off after a seek until the player has caught up, updates the bar and time, hides the
     * spinner and detects the end. Example of a backward seek: with a target of 5000 ms while the
     * player still reports 20000 ms, ticks are skipped until the position is at most 6200 ms (5000
     * + 1200); forward is then reset to true.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Positions and duration are in milliseconds, cast to int from the player's values.
            curPos = (int) mVideoView.getCurrentPosition();
            int totalPostion = (int) mVideoView.getDuration();
            // 拖动进度条后，等待播放位置追上目标位置再刷新
            if (forward) {
                // Forward seek: wait until the reported position reaches the target.
                if (oldPos > curPos) {
                    handler.postDelayed(runnable, 1 * 100);
                    return;
                }
            } else {
                if (oldPos + 1200 < curPos) {
                    handler.postDelayed(runnable, 1 * 100);
                    return;
                } else {
                    forward = true;
                }
            }
            // From here on the bar follows the player, and oldPos tracks it, so a later drag
            // compares against the live position.
            oldPos = curPos;
            sbVideo.setProgress(curPos);
            txtCurrTime.setText(formatTimeS(curPos));
            // The first tick with a non-zero position hides the loading spinner.
            if (curPos != 0 && progressShowing) {
                pgDialog.setVisibility(View.GONE);
                progressShowing = false;
            }

            // A stopped player still at 0 while resume is true is treated as a damaged video: the
            // toast is shown and no further ticks are posted.
            if (!(mVideoView.isPlaying()) && (curPos == 0) && resume) {
                showVideoDamagedToast();
                return;
            }
            // An exact match between position and duration, or the player's completion callback,
            // marks the end. Position is then rewound to 0 so the check below switches to the
            // stopped state.
            if (curPos == totalPostion || completed) {//播放结束标志
                completed = false;
                // The play button is disabled here; the check below re-enables it once the player
                // has stopped.
                mBtnPlay.setEnabled(false);
                curPos = 0;
                oldPos = 0;
                sbVideo.setProgress(curPos);
                txtCurrTime.setText(formatTimeS(curPos));
            }
            // Stopped at position 0: the play controls are shown, paly is cleared and seekFlag set
            // so the next press seeks to oldPos (0); the player is then paused and rewound, and
            // the loop ends without reposting.
            if (! mVideoView.isPlaying() && curPos == 0) {
                // 点击按钮重新播放
                mBtnPlay.setEnabled(true);
                mBtnCenter.setVisibility(View.VISIBLE);
                if (!isPortrait()) {
                    mBtnPlay.setBackgroundResource(R.drawable.bg_btn_playback_cs);
                } else {
                    mBtnPlay.setBackgroundResource(R.drawable.bg_btn_play);
                }
                paly = false;
                seekFlag = true;
                mVideoView.pause();
                mVideoView.seekTo(curPos);
                // 停止更新
                return;
            }
            handler.postDelayed(runnable, 1 * 100);
        }
    };

    /**
     * Toggles playback. Pausing stops the progress loop. Resuming applies a pending seek (oldPos
     * after the end of a clip, curPos after Home), starts the player and restarts the loop.
     */
    private View.OnClickListener playPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (paly) {
                mVideoView.pause();
                if (isPortrait() && mapExpand) {
                    mBtnCenter.setVisibility(View.VISIBLE);
                }
                if (!isPortrait()) {
                    mBtnPlay.setBackgroundResource(R.drawable.bg_btn_playback_cs);
                } else {
                    mBtnPlay.setBackgroundResource(R.drawable.bg_btn_play);
                }
                paly = false;
                handler.removeCallbacks(runnable);
            } else {
                if (seekFlag) {
                    mVideoView.seekTo(oldPos);
                }
                if (isFirstResume) {
                    isFirstResume = false;
                    mVideoView.seekTo(curPos);
                }
                mVideoView.start();
                if (!isPortrait()) {
                    mBtnPlay.setBackgroundResource(R.drawable.bg_btn_pause_cs);
                } else {
                    mBtnPlay.setBackgroundResource(R.drawable.bg_btn_playback_pause);
                }
                if (mBtnCenter != null) {
                    mBtnCenter.setVisibility(View.GONE);
                }
                paly = true;
                seekFlag = false;
                scheduleProgressUpdate();
            }
        }
    };

    private void scheduleProgressUpdate() {
        // The first tick comes after 300 ms; the loop then reposts itself every 100 ms.
        handler.postDelayed(runnable, 1 * 300);
    }

    /**
     * 格式化时间数长度
     *
     * @param time 输入要格式化的时间
     * @return 返回格式为MM:SS
     */
    private String formatTimeS(int time) {
        // Converts milliseconds to mm:ss, and the final modulo drops whole hours. Example: 3725000
        // ms gives 3725 s, then 62 min 5 s, shown as 02:05.
        time /= 1000;
        int minute = time / 60;
        int second = time % 60;
        minute %= 60;
        return String.format("%02d:%02d", minute, second);
    }

    /**
     * 显示地图窗口
     *
     * @param animation 是否执行动画
     */
    private boolean mapShowWhenResume = false;
    /**
     * This flag guards showMap and hideMap, so repeated calls do nothing. mapShowWhenResume
     * records a map hidden by onPause or onUserLeaveHint, so onResume can reopen it.
     */
    private boolean mapExpand = false; //是否已经展开地图

    /**
     * Opens the map once. In portrait it replaces the video info and play area by putting the map
     * view into the bottom button bar. In landscape the map is added next to the player in the
     * main layout with equal weights, so each takes half the width. The marker loop starts 500 ms
     * later.
     */
    private void showMap(boolean animation) {
        if (mapView != null) {
            if (!mapExpand) {
                mapExpand = true;
                if (isPortrait()) {
                    if (!paly && mapExpand) {
                        mBtnCenter.setVisibility(View.VISIBLE);
                    }
                    if (hasGps) {
                        ivShowMap.setVisibility(View.GONE);
                        ivHideMap.setVisibility(View.GONE);
                    }
                    mLinEmptyMapMode.setVisibility(View.GONE);
                    mibVideoInfoLayout.setVisibility(View.GONE);
                    rlyPlay.setVisibility(View.GONE);
                    mapView.setVisibility(View.GONE);
                    // addView fails if the map view already has a parent, so hideMap or the
                    // relayout must have removed it from its previous container first.
                    btnBar.addView(mapView);
                    mapView.onResume();
                    if (animation) {
                        Animation anim = AnimationUtils.loadAnimation(this, R.anim.trans_in_right);
                        mapView.startAnimation(anim);  //执行动画
                    }
                    mapView.setVisibility(View.VISIBLE);
                    playerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    mapView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    Log.d("ravik", "showMap: isPortrait");
                } else {
                    mapView.onPause();
                    mainLayout.addView(mapView);
                    mapView.onResume();
                    mapView.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
                    playerLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
                    Log.d("ravik", "showMap: !!!isPortrait");
                }

                // Starts the marker loop, which reposts itself until hideMap removes it.
                handler.postDelayed(gpsMoveUpdater, 500L);
            }
        }
    }

    /**
     * 隐藏地图窗口
     */
    private void hideMap(boolean animation) {
        // Reverses showMap. It detaches the map view, restores the play area and info rows in
        // portrait or gives the player the full width in landscape, and stops the marker loop.
        if (mapView != null) {
            if (mapExpand) {
                mapExpand = false;
                if (isPortrait()) {
                    if (!paly && !mapExpand) {
                        mBtnCenter.setVisibility(View.INVISIBLE);
                    }
                    if (hasGps) {
                        ivShowMap.setVisibility(View.GONE);
                        ivHideMap.setVisibility(View.GONE);

                    }
                    mapView.setVisibility(View.GONE);
                    mapView.onPause();
                    btnBar.removeView(mapView);
                    rlyPlay.setVisibility(View.VISIBLE);
                    mLinEmptyMapMode.setVisibility(View.VISIBLE);
                    mibVideoInfoLayout.setVisibility(View.VISIBLE);

                    Log.d("ravik", "hideMap: isPortrait ");
                } else {
                    mapView.onPause();
                    mainLayout.removeView(mapView);
                    playerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    Log.d("ravik", "hideMap: !!!isPortrait");
                }

                handler.removeCallbacks(gpsMoveUpdater);
            }
        }
    }

    /**
     * Closes the player with a slide-out animation. A result carrying pos, fPath and path is set
     * only in mode 0 with lockChanged set; otherwise no result is set.
     */
    private void exitPlayer() {
        if (isPlayback && lockChanged) {
            Logger2.error("add lock");
            Intent intent = new Intent();
            intent.putExtra("pos", pos);
            intent.putExtra("fPath", lockFilePath);
            intent.putExtra("path",path);
            setResult(RESULT_OK, intent);
        }
        finish();
        overridePendingTransition(R.anim.trans_in_left, R.anim.trans_out_right);
    }

    @Override
    protected void onDestroy() {
        // The player is suspended before the field is cleared, and the map view is destroyed after
        // it.
        mVideoView.suspend();

        mVideoView = null;
        mapHelper = null;

        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }

        if (mapHelper != null) {
            mapHelper.release();
        }
        super.onDestroy();
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Parses the track file off the UI thread and converts each point with
     * GprmcParser.convertToBaidu before drawing the whole track on the UI thread.
     */
    private class GpsTrackLoader extends Thread {
        @Override
        public void run() {
            gpsPoints = GprmcParser.parseTrack(gpsFilePath);
            // An empty track draws nothing. Otherwise every point is converted, and the first
            // converted point is passed to drawTrack along with the whole list.
            if (!gpsPoints.isEmpty()) {
                for (GpsPoint point: gpsPoints) {
                    mapPoints.add(GprmcParser.convertToBaidu(new LatLng(point.getLatitude(), point.getLongitude())));
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mapHelper != null) {
                            mapHelper.drawTrack(mapPoints, mapPoints.get(0));
                            mapHelper.setTrackVisible(true);
                        }
                    }
                });
            }
        }
    }

    /**
     * Playback time in whole seconds, used by the marker search.
     */
    private int currentSecond = 0;

    /**
     * gps marker move
     */
    private Runnable gpsMoveUpdater = new Runnable() {
        @Override
        public void run() {
            Logger2.debug("gpsMoveRunnable" + mapExpand + "--" + hasGps + "--" + mVideoView.isPlaying());
            if (mapExpand && hasGps && mVideoView != null) {// 有Gps
                // Every 500 ms the marker moves to the last track point whose time is not after
                // the current seek-bar second. Example: with points at 0, 1 and 2 s and the bar at
                // 1500 ms, the second is 1; index 2 is the first point later than that, so index 1
                // is shown. If no point is later, the marker stays where it was.
                currentSecond = sbVideo.getProgress() / 1000;

                if (mapExpand && hasGps) {
                    // 取当前播放秒数之前的最后一个点
                    for (int i = 0; i < gpsPoints.size(); i++) {
                        GpsPoint point = gpsPoints.get(i);
                        if (point.getTimeSeconds() > currentSecond) {
                            int pointIndex = i - 1;
                            // When even the first point is later than the current second, that
                            // first point is used.
                            GpsPoint destGps = gpsPoints.get(pointIndex >= 0 ? pointIndex : i);
                            LatLng gps84LatLng = new LatLng(destGps.getLatitude(), destGps.getLongitude());
                            // marker move
                            LatLng marsPos = GprmcParser.convertToBaidu(gps84LatLng);
                            mapHelper.clearOverlays();
                            mapHelper.addMarker(marsPos, mapHelper.markerIcon);
                            break;
                        }
                    }
                }
            }
            // Reposts on every pass; only the removeCallbacks in hideMap stops the loop.
            handler.postDelayed(this, 500);
        }
    };

    /**
     * 手势
     */
    GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        // Map handle gestures: a tap or a long press toggles the map, a leftward fling of more
        // than 20 px opens it and a rightward one closes it.
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.d("ravik", "onSingleTapUp: ");
            if (mapExpand) {
                hideMap(true);
            } else {
                showMap(true);
            }
            return super.onSingleTapUp(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.d("ravik", "onLongPress: ");
            if (mapExpand) {
                hideMap(true);
            } else {
                showMap(true);
            }
            super.onLongPress(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            float xDistance = e1.getX() - e2.getX();
            float xDistance2 = e2.getX() - e1.getX();
            // A positive xDistance means the finger moved left.
            if (xDistance > 20 && Math.abs(velocityX) > 0) {// 显示地图界面

                showMap(true);

            } else if (xDistance2 > 20 && Math.abs(velocityX) > 0) {// 隐藏地图界面

                hideMap(true);

            }
            return false;
        }
    };

    @Override
    public boolean onDown(MotionEvent e) {
        mFling = false;
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        mFling = true;

        // Without files to switch to, or without a horizontal swipe, the current clip keeps playing.
        if (listSize == 0 || !(Math.abs(e1.getX() - e2.getX()) > 20 && Math.abs(velocityX) > 0)) {
            return false;
        }
        handler.removeCallbacks(runnable);
        mVideoView.stopPlayback();
        pgDialog.setVisibility(View.VISIBLE);
        progressShowing = true;
        // The new clip starts from 0, so no seek target or completion flag carries over from the
        // old one.
        oldPos = 0;
        completed = false;
        // Example with three files: from position 2 a left swipe wraps to 0, and from position 0 a
        // right swipe wraps to 2.
        if ((e1.getX() - e2.getX() > 20) && Math.abs(velocityX) > 0) {
            // Files wrap around, last to first and first to last. An empty list leaves the clip
            // playing.
            if (position == listSize - 1) {
                position = 0;
                path = listPath.get(position);
                mVideoView.setVideoPath(path);
                mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        txtTotalTime.setText(formatTimeS((int) mVideoView.getDuration()));
                        mVideoView.start();
                        paly = true;
                        seekFlag = false;
                        mBtnPlay.setBackgroundResource(R.drawable.bg_btn_playback_pause);
                        mBtnCenter.setVisibility(View.GONE);

                        sbVideo.setMax((int) mVideoView.getDuration());

                        handler.postDelayed(runnable, 1 * 300);
                    }
                });
            } else {
                position = position + 1;
                path = listPath.get(position);
                mVideoView.setVideoPath(path);
                mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        txtTotalTime.setText(formatTimeS((int) mVideoView.getDuration()));
                        mVideoView.start();
                        paly = true;
                        seekFlag = false;
                        mBtnPlay.setBackgroundResource(R.drawable.bg_btn_playback_pause);
                        mBtnCenter.setVisibility(View.GONE);

                        sbVideo.setMax((int) mVideoView.getDuration());

                        handler.postDelayed(runnable, 1 * 300);
                    }
                });
            }
        } else if ((e2.getX() - e1.getX() > 20) && Math.abs(velocityX) > 0) {
            // This branch also covers position -1, when the opened path was not in the list.
            if (position <= 0) {
                position = listSize - 1;
                path = listPath.get(position);
                mVideoView.setVideoPath(path);
                mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        txtTotalTime.setText(formatTimeS((int) mVideoView.getDuration()));
                        mVideoView.start();
                        paly = true;
                        seekFlag = false;
                        mBtnPlay.setBackgroundResource(R.drawable.bg_btn_playback_pause);
                        sbVideo.setMax((int) mVideoView.getDuration());
                        handler.postDelayed(runnable, 1 * 300);
                    }
                });
            } else {
                position = position - 1;
                path = listPath.get(position);
                mVideoView.setVideoPath(path);
                mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        txtTotalTime.setText(formatTimeS((int) mVideoView.getDuration()));
                        mVideoView.start();
                        paly = true;
                        seekFlag = false;
                        mBtnPlay.setBackgroundResource(R.drawable.bg_btn_playback_pause);
                        sbVideo.setMax((int) mVideoView.getDuration());
                        handler.postDelayed(runnable, 1 * 300);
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
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.iv_right_show_map:
            case R.id.iv_left_hide_map:
                return mapDetectors.onTouchEvent(event);
            case R.id.softMonitor://播放界面
                mGestureDetector.onTouchEvent(event);
                int action = event.getAction() & event.ACTION_MASK;
                // In landscape, a lift that ends a non-swipe gesture slides both bars in or out
                // and flips isShow.
                if (action == event.ACTION_UP)
                    if (!isPortrait() && !mFling) {
                        if (isShow) {
                            titleBtnBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_translate_hide));
                            titleBtnBar.setVisibility(View.INVISIBLE);

                            linBottom.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_translate_hide));
                            linBottom.setVisibility(btnBar.INVISIBLE);
                        } else {
                            titleBtnBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_translate_show));
                            titleBtnBar.setVisibility(View.VISIBLE);
                            linBottom.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_translate_show));
                            linBottom.setVisibility(View.VISIBLE);
                        }
                        isShow = !isShow;
                    }
                return true;
            default:
                return true;
        }
    }

    @Override
    public void onBackPressed() {
        if (isPortrait()) {
            exitPlayer();
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    protected void onUserLeaveHint() {// 按HOME 返回桌面时，调用此方法
        if (mapExpand) {
            hideMap(false);
            mapShowWhenResume = true;
        }
        super.onUserLeaveHint();
        isFirstResume = true;
    }

    private void showVideoDamagedToast() {
        Toast.makeText(getApplicationContext(), R.string.video_damaged, Toast.LENGTH_SHORT).show();
    }

    private boolean isPortrait() {
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Moves an open map between containers when the orientation changes: into the bottom bar for
     * portrait, or beside the player with equal weights for landscape. A closed map is left alone.
     */
    private void relayoutForOrientation() {
        if (hasGps) {
            if (isPortrait()) {
                ivShowMap.setVisibility(View.GONE);
                ivHideMap.setVisibility(View.GONE);
            } else {
                ivShowMap.setVisibility(View.GONE);
                ivHideMap.setVisibility(View.GONE);
            }
        }
        if (mapView != null && mapExpand) {
            if (isPortrait()) {// turn portrait
                if (hasGps) {
                    ivShowMap.setVisibility(View.GONE);
                    ivHideMap.setVisibility(View.GONE);
                }
                mibVideoInfoLayout.setVisibility(View.GONE);
                rlyPlay.setVisibility(View.GONE);
                mapView.onPause();
                // The map view is taken out of the main layout before being added to the bottom
                // bar, because a view can have only one parent.
                mainLayout.removeView(mapView);
                btnBar.addView(mapView);
                mapView.onResume();
                mapView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                playerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                if (mibVideoInfoLayout.getVisibility() == View.VISIBLE) {
                    mibVideoInfoLayout.setVisibility(View.GONE);
                }
                Log.d("ravik", "onConfigChangeWithMapShowing: isPortrait");
            } else {// turn landscape
                if (hasGps) {
                    ivShowMap.setVisibility(View.GONE);
                    ivHideMap.setVisibility(View.GONE);
                }
                rlyPlay.setVisibility(View.VISIBLE);
                mapView.onPause();
                btnBar.removeView(mapView);
                try {
                    mainLayout.addView(mapView);
                } catch (Exception e) {

                }
                mapView.onResume();
                mapView.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
                playerLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
                Log.d("ravik", "onConfigChangeWithMapShowing: !!!isPortrait");
            }
        }

    }
}
