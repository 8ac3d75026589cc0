/*
 * Drives the live preview screen of a connected camera: it plays the device's RTSP stream, sends
 * numbered device commands through CameraCommands and handles every reply in one listener that
 * branches on the request id ("what") each command was sent with. Replies update shared flags
 * (idle, recordingStarted, sdCardReady, statusReceived, retryCount), which refreshRecordUi and the
 * click handler read to set button states and decide which actions are allowed. onCreate requests
 * the stream link and builds the layout for the current orientation; onResume sends the start-up
 * requests 2015, 3016, 2016 and 3024. Orientation changes rebuild the portrait or landscape layout
 * and re-attach the player. One retry counter, reset in onResume, caps every resend path.
 */
package com.garvevel.dvr;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;

import app.net.HeartbeatThread;
import app.net.LanguageUtils;
import app.net.Logger2;
import app.net.PermissionHelper;
import app.net.ResponseParser;
import app.net.ToastUtils;
import app.net.WifiUtils;
import app.net.CameraCommands;

import com.garvevel.cckit.CCKit;
import com.garvevel.cckit.CameraConfig;
import com.garvevel.model.ParseResult;
import com.garvevel.utils.DeviceActionHelper;
import com.dfsx.videoijkplayer.VideoPlayView;
import com.samoon.c004.cardvr.R;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.Locale;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * LiveView3Activity
 * <p>Description: 实时预览界面
 */
public class LiveView3Activity extends AbsVideoScreenSwitchActivity implements View.OnClickListener,
        VideoPlayView.PlayerController {

    private final String TAG = "LiveViewActivity";

    //Activity返回结果
    private final int  SETTING_REQUEST_CODE = 100;
    /**
     * Request code for the media screen, next to SETTING_REQUEST_CODE for settings;
     * onActivityResult only logs whichever code comes back.
     */
    private final int  MEDIA_REQUEST_CODE = 101;
    //网络请求what
    private final int MODE_LIVE_CODE = 2;
    /**
     * Request id for the take-picture command (device command 2017): onFinish re-enables the
     * snapshot button for this id and onSucceed shows the result toast.
     */
    private final int TAKE_PICTURE_CODE = 3;
    /**
     * Same value as the literal request id used for the 3024 SD query in onResume, whose reply
     * also chains the 3012 version query.
     */
    private final int STATUS_REQUEST_CODE = 1001;

    /**
     * Shared retry budget for every resend path: busy codes, 9998 replies and player errors stop
     * at 5, and failed 3016/3035 requests stop at 2. Because all paths share it, retries on one
     * path use up the others; onResume resets it to 0.
     */
    private int retryCount = 0;

    //SD卡状态相关
    private boolean sdCardReady = true;
    /**
     * Last SD status number from parseSdStatus, -1 until a reply arrives. 3029 (card full) still
     * lets the album and record buttons through even though sdCardReady is false.
     */
    private int sdStatus = -1;
    /**
     * Message shown in the dialog when an action is blocked by the SD state; parseSdStatus sets it
     * together with sdCardReady.
     */
    private String sdCardMessage = "";
    //设备软件版本
    private String deviceVersion = null;

    //DVR状态（空闲／录制）
    private boolean idle = true;
    //Liveview页面录制按钮クリックモード
    private boolean recordingStarted = false;
    //是否收到2016指令返回（用于标题栏闪烁效果）
    private boolean statusReceived = false;

    //防止重复打开页面
    private boolean navigating = false;

    //结合开关状态实现标题栏显示与隐藏的动画效果
    private RelativeLayout toolbar;
    //拍照按钮
    private ImageButton snapshotButton;
    //图钮图片
    private Drawable recordStopIcon, recordStartIcon;
    /**
     * Enabled and disabled icon pairs for the album and setting buttons; setTextButtonsEnabled
     * swaps between them, and onCreate gives each one its bounds.
     */
    private Drawable albumEnabledIcon;
    private Drawable albumDisabledIcon;
    private Drawable settingEnabledIcon;
    private Drawable settingDisabledIcon;
    /**
     * Portrait-only views: they stay null until the portrait layout has been built once, hence the
     * null checks before each use.
     */
    private TextView recordText;
    private TextView albumText;
    private TextView settingText;
    /**
     * Recording indicator, toggled by blinkRunnable and hidden when refreshRecordUi handles idle
     * false or the connection aborts.
     */
    private ImageView recordingIcon;

    //加载进度条
    private ProgressBar loadingProgress;
    //等待动画
    private LoadingDialog loadingDialog;
    //Confirm弹出窗
    private ConfirmDialog confirmDialog;
    //声音池（快门音）
    private SoundPool soundPool;
    /**
     * Sample id returned by SoundPool.load for the shutter sound, played on each snapshot tap.
     */
    private int soundId;

    //网络状态检查thread
    private HeartbeatThread pollThread;

    // 权限请求RequestCode
    private final int PERMISSION_STORAGE_REQUEST = 10;
    /**
     * Request codes for the storage and location permission requests made in onResume.
     */
    private final int PERMISSION_LOCATION_REQUEST = 11;


    // 视频播放器外层布局
    private FrameLayout playerContainer;

    /**
     * 标题栏显示隐藏Listener
     */
    private View.OnClickListener toolbarToggleListener = new View.OnClickListener() {
        // Attached to the player only in the landscape layout. Each tap toggles the toolbar
        // (slide) and the snapshot button (fade) together, based on whether the toolbar is
        // currently shown.
        @Override
        public void onClick(View v) {
            if (toolbar != null && snapshotButton != null) {
                if (toolbar.isShown()) {
                    Animation animation = AnimationUtils.loadAnimation(LiveView3Activity.this, R.anim.topbar_translate_hide);
                    toolbar.startAnimation(animation);
                    toolbar.setVisibility(View.GONE);
                    Animation animation_alpha = AnimationUtils.loadAnimation(LiveView3Activity.this, R.anim.view_alpha_hide);
                    snapshotButton.startAnimation(animation_alpha);
                    snapshotButton.setVisibility(View.GONE);
                } else {
                    Animation animation = AnimationUtils.loadAnimation(LiveView3Activity.this, R.anim.topbar_translate_show);
                    toolbar.startAnimation(animation);
                    toolbar.setVisibility(View.VISIBLE);
                    Animation animation_alpha = AnimationUtils.loadAnimation(LiveView3Activity.this, R.anim.view_alpha_show);
                    snapshotButton.startAnimation(animation_alpha);
                    snapshotButton.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * 网络请求回调
     */
    private OnResponseListener<String> responseListener = new OnResponseListener<String>() {
        @Override
        public void onStart(int what) {
            Logger2.log("onStart what:" + what);

        }

        // Runs after a request ends, so it restores what was disabled before the request: the
        // snapshot button after a picture, and the record button and progress bar after a start or
        // stop recording request.
        @Override
        public void onFinish(int what) {
            Logger2.log("onFinish what:" + what);
            if (what == TAKE_PICTURE_CODE) {
                snapshotButton.setEnabled(true);
            } else if (what == 9999 || what == 10000) {
                recordingStarted = false;
                showLoading(false);
                refreshRecordUi();
            }

        }

        // Routes every device reply by its request id. A status of -22 or -256 counts as
        // retryable: while retryCount is under 5 it sends 3035, resends 3016 (only if the stream
        // is not playing) or resends the 3001 request, and returns without any per-id handling.
        // Otherwise each id updates flags, the UI or the stream URL.
        @Override
        public void onSucceed(int what, Response<String> response) {

            int responseCode = response.getHeaders().getResponseCode();
            String result = response.get();
            Logger2.log("LiveView onSucceed what:" + what + ", responseCode:" + responseCode +
                    ", headResult:"+ String.format(Locale.getDefault(),
                    "{响应码:%1$d, 耗时:%2$d毫秒}", responseCode, response.getNetworkMillis()) +
                    ", result:\n" + result);

            // The parsed status string is the result code checked below; "0" is handled as
            // success, and it stays null when the reply cannot be parsed.
            ParseResult parseResult = ResponseParser.parse(result);
            String code = null;
            if (parseResult != null && parseResult.status != null) {
                code = parseResult.status;

            }

            if (code != null && (code.equals("-22") || code.equals("-256"))) {
                if (retryCount < 5) {
                    retryCount++;
                    CameraCommands.sendCommand(3035, 3035, LiveView3Activity.this.responseListener);

                    // videoPlayView comes from the parent class; 3016 is resent only when the
                    // stream is not already playing.
                    if (what == 3016 && !videoPlayView.isPlaying()) {
                        CameraCommands.sendCommand(3016, 3016, LiveView3Activity.this.responseListener);

                    } else if (what == 101) {
                        CameraCommands.sendCommandWithParam(101, 3001, 2, LiveView3Activity.this.responseListener);

                    }
                }

                return;
            }
            // Reply to the 2015 request sent from onResume: close the dialogs, hide loading and
            // start the stream if it is not already playing.
            if (what == 11) {
                dismissLoading();
                dismissConfirmDialog();
                //等待动画隐藏
                showLoading(false);
                //检查视频播放器状态
                if (videoPlayView != null && !videoPlayView.isPlaying()) {
                    Logger2.verbose("video play(2015)");
                    videoPlayView.play(CameraConfig.rtspStreamUrl);

                }
            } else if (what == 2016) {
                // Marks that a 2016 status reply has arrived; blinkRunnable does nothing until
                // this is true.
                statusReceived = true;

                Logger2.trace("------>updateButton<------", "2016");
                // A value of "0" sets idle to false; any other value, or no value, sets it to
                // true, and refreshRecordUi then redraws the record controls.
                if (parseResult != null && parseResult.getValue() != null && parseResult.getValue().equals("0")) {

                    idle = false;
                    refreshRecordUi();

                } else {
                    idle = true;
                    refreshRecordUi();
                }

            } else if (what == 10000) {
                // Reply to the record tap made while idle (command 2001 with 0). On success idle
                // becomes false, the player is re-attached and 3016 is sent again to restart the
                // stream.
                if (code != null && code.equals("0")) {
                    idle = false;
                    //停止录像
                    Logger2.trace("------>updateButton<------", "10000");
                    refreshRecordUi();

                    if (videoPlayView != null) {
                        detachVideoPlayer(videoPlayView);
                        showPlayer();
                        CameraCommands.sendCommand(3016, 3016, LiveView3Activity.this.responseListener);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.stop_record_fail, Toast.LENGTH_SHORT).show();
                }
            } else if (what == 9999) {
                //开始录像
                if (code != null && code.equals("0")) {
                    // Reply to the record tap made while idle is false (command 2001 with 1).
                    // Success sets idle to true, the reverse of the 10000 branch.
                    idle = true;
                    recordingStarted = false;

                    refreshRecordUi();

                    if (videoPlayView != null) {
                        detachVideoPlayer(videoPlayView);
                        showPlayer();
                        CameraCommands.sendCommand(3016, 3016, LiveView3Activity.this.responseListener);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.start_record_fail, Toast.LENGTH_SHORT).show();
                }
            } else if (what == 9998) {
                //失败时重发
                if (code != null && !code.equals("0") && retryCount < 5) {
                    // Reply to the 2001/1 request sent on disconnect while idle is false: any
                    // non-zero code resends it, within the shared retry limit.
                    retryCount++;
                    CameraCommands.sendCommandWithParam(9998, 2001, 1, LiveView3Activity.this.responseListener);

                }
            } else if (what == 3035) {

            }else if (what  == 2001) {
                dismissLoading();
                //等待动画隐藏
                showLoading(false);
                //检查视频播放器状态
                if (videoPlayView != null && !videoPlayView.isPlaying()) {
                    Logger2.debug("video play(2001)");
                    videoPlayView.play(CameraConfig.rtspStreamUrl);

                }

                // Checks the raw reply text rather than the parsed status; only an exact
                // "<Status>0</Status>" sets idle.
                if (result.contains("<Status>0</Status>")) {
                    Logger2.trace("------>updateButton<------", "2001");
                    idle = true;
                    refreshRecordUi();
                }
            } else if (what == 3016) {
                dismissLoading();
                dismissConfirmDialog();

                //等待动画隐藏
                showLoading(false);

                // Each successful 3016 restarts the heartbeat thread; startStatusPolling stops any
                // running thread first, so repeated replies leave only one.
                startStatusPolling();
                //检查视频播放器状态
                if (videoPlayView != null && !videoPlayView.isPlaying()) {
                    Logger2.verbose("video play(3016)");
                    videoPlayView.play(CameraConfig.rtspStreamUrl);

                }

            } else if (what == 2019) {
                //解析Link
                parseResult = ResponseParser.parse(result);
                if (parseResult != null) {
                    // The address from the 2019 reply becomes the stream URL that every later
                    // play() call uses.
                    String link = parseResult.getIpAddress();
                    CameraConfig.rtspStreamUrl = link;
                    Logger2.logWithTag("LiveViewActivity", "LIVEVIEW_LINK:" + link);
                }

            } else if (what == 3) {
                if (code != null && code.equals("0")) {
                    Toast.makeText(LiveView3Activity.this,
                            getString(R.string.take_pic_suc), Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(LiveView3Activity.this,
                            getString(R.string.take_pic_fail), Toast.LENGTH_SHORT).show();

                }
            } else if (what == 0) {
                if (code != null && code.equals("0")) {
                    idle = false;
                    refreshRecordUi();

                }

                // The mode switch counts as done for code 0, -11 or -13, or whenever the SD status
                // is 3029. The camera manager is then set to mode 1 and the 3001 request (id 101)
                // follows; any other result shows a failure dialog.
                if (code != null && (code.equals("0") || sdStatus == 3029
                        || code.equals("-11") || code.equals("-13"))) {
                    CCKit.getInstance().getCameraManager().setMode(1);

                    //切换成功
                    CameraCommands.sendCommandWithParam(101, 3001, 2, LiveView3Activity.this.responseListener);

                } else {
                    LiveView3Activity.this.confirmDialog = new ConfirmDialog(LiveView3Activity.this,
                            getString(R.string.switch_mode_fail));
                    LiveView3Activity.this.confirmDialog.show();

                }
            } else if (what == 101) {

            } else if (what == 3024) {
                //解析SD卡状态
                parseSdStatus(result);
            } else if (what == 1001) {
                // Reply to the 3024 query sent with id 1001 from onResume: besides parsing the SD
                // status, it reports the device as ready and chains the 3012 version query.
                parseSdStatus(result);
                DeviceActionHelper.notifyDeviceReady(LiveView3Activity.this, null);

                CameraCommands.sendCommand(3012, 3012, responseListener);
            } else if (what == 3012) {
                // Version reply: stores the version string that is passed to the settings screen
                // and enables the album and setting views disabled in onCreate. Their icons are
                // swapped separately by setTextButtonsEnabled.
                if (parseResult != null) {
                    // 版本查询响应，启用“相册”“设置”按鈕
                    deviceVersion = parseResult.getStrValue();

                    if (albumText != null) {
                        albumText.setEnabled(true);
                    }
                    if (settingText != null) {
                        settingText.setEnabled(true);
                    }
                }

            }
        }

        // Handles transport failures. If a 3016 or 3035 error message mentions "Failed", "failed"
        // or "not available", it prompts the user to join the device WiFi, unless a confirm dialog
        // is already showing. Other 3016/3035 failures retry a 3035 status query while retryCount
        // is under 2, then prompt. For other ids it only closes the loading dialog.
        @Override
        public void onFailed(int what, Response<String> response) {

            Throwable exception = response.getException();
            Logger2.error("onResponseListener Error:" + exception.getMessage());
            //网络错误，隐藏等待动画
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            if ((what == 3016 || what == 3035) && (exception.getMessage().contains("Failed")
                    || exception.getMessage().contains("failed") || exception.getMessage().contains("not available"))) {

                Logger2.error("onResponseListener Error");
                if (confirmDialog == null || !confirmDialog.isShowing()) {
                    Logger2.error("onResponseListener Error dialogToWiFiSetting");
                    initVideoPlayer();
                }

            } else if (what == 3016 || what == 3035) {

                if (retryCount < 2) {
                    CameraCommands.getStatus(3035, LiveView3Activity.this.responseListener);

                    retryCount++;
                } else {
                    initVideoPlayer();
                }
            }

        }
    };

    /**
     * 录像指示图标闪烁Runnable
     */
    private Runnable blinkRunnable = new Runnable() {
        // Blinks the recording icon every 500 ms by toggling its visibility and reposting itself
        // on the toolbar. The chain stops once the activity is finishing, idle becomes false, or
        // while statusReceived is still false; refreshRecordUi and the abort listener also remove
        // it.
        @Override
        public void run() {
            if (!isFinishing() && idle && statusReceived) {
                if (recordingIcon != null && recordingIcon.getVisibility() == View.VISIBLE) {
                    recordingIcon.setVisibility(View.GONE);
                } else if (recordingIcon != null){
                    recordingIcon.setVisibility(View.VISIBLE);
                }
                toolbar.postDelayed(this, 500);
            }
        }
    };

    /**
     * Creates the loading dialog, the shutter sound and the button icons, builds the layout for
     * the current orientation, then requests the stream link (2019) and installs a
     * connection-abort listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.log("LiveView onCreate");
        loadingDialog = new LoadingDialog(this);

        //加载声音池目的是产生拍照快门音
        soundPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 5);
        // The pool allows 2 streams at once on the system audio stream; load returns the sample id
        // that play uses later.
        soundId = soundPool.load(this, R.raw.shutter_sound, 1);

        //图标加载
        recordStopIcon = getResources().getDrawable(R.mipmap.ic_record_stop);
        // setCompoundDrawables draws each icon within its existing bounds, so every icon gets
        // bounds from its minimum size here; with empty bounds nothing would be drawn.
        recordStopIcon.setBounds(0, 0, recordStopIcon.getMinimumWidth(), recordStopIcon.getMinimumHeight());
        recordStartIcon = getResources().getDrawable(R.mipmap.ic_record_start);
        recordStartIcon.setBounds(0, 0, recordStartIcon.getMinimumWidth(), recordStartIcon.getMinimumHeight());
        albumEnabledIcon = getResources().getDrawable(R.drawable.bg_btn_playback);
        albumEnabledIcon.setBounds(0, 0, albumEnabledIcon.getMinimumWidth(), albumEnabledIcon.getMinimumHeight());
        albumDisabledIcon = getResources().getDrawable(R.mipmap.btn_sd_d);
        albumDisabledIcon.setBounds(0, 0, albumDisabledIcon.getMinimumWidth(), albumDisabledIcon.getMinimumHeight());
        settingEnabledIcon = getResources().getDrawable(R.drawable.bg_btn_setting);
        settingEnabledIcon.setBounds(0, 0, settingEnabledIcon.getMinimumWidth(), settingEnabledIcon.getMinimumHeight());
        settingDisabledIcon = getResources().getDrawable(R.mipmap.btn_setting_d);
        settingDisabledIcon.setBounds(0, 0, settingDisabledIcon.getMinimumWidth(), settingDisabledIcon.getMinimumHeight());

        Configuration config = getResources().getConfiguration();
        // Orientations other than portrait and landscape build no layout here.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {

            clearPlayState();

        } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            setupLandscapeLayout();

        }

        // 初始化加载“相册”“设置”按钮
        if (albumText != null) {
            // Album and setting start disabled and stay that way until the 3012 version reply
            // enables them.
            albumText.setEnabled(false);
            albumText.setCompoundDrawables(null, albumDisabledIcon, null, null);
        }
        if (settingText != null) {
            settingText.setEnabled(false);
            settingText.setCompoundDrawables(null, settingDisabledIcon, null, null);
        }

        if (null != videoPlayView) {
            // Registers this activity to receive onPlayerReady and onPlayerError from the player.
            videoPlayView.setPlayerController(this);
        }

        // Asks for the stream link; the 2019 reply sets CameraConfig.rtspStreamUrl.
        CameraCommands.sendCommand(2019, 2019, responseListener);
        CCKit.getInstance().setConnectionAbortListener(new CCKit.ConnectionAbortListener() {
            @Override
            public void onAbort() {
                // On a connection abort, stops the blink chain and hides the recording icon. This
                // uses toolbar and recordingIcon, which exist once a layout has been built.
                toolbar.removeCallbacks(blinkRunnable);
                recordingIcon.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        //申请存储权限
        PermissionHelper.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                PERMISSION_STORAGE_REQUEST);
        //申请定位权限
        PermissionHelper.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION,
                PERMISSION_LOCATION_REQUEST);
        //显示Loading
        showLoading(true);

        // Each resume re-runs the start-up sequence: 2015 (reply id 11), 3016, the 2016 status and
        // the 3024 SD query (reply id 1001, which chains 3012). Each reply is handled by its id in
        // responseListener.
        CameraCommands.sendCommandWithParam(11, 2015, 1, LiveView3Activity.this.responseListener);

        CameraCommands.sendCommand(3016, 3016, LiveView3Activity.this.responseListener);

        //进入页面后即获取设备的模式状态
        CameraCommands.sendCommand(2016, 2016, LiveView3Activity.this.responseListener);
        CameraCommands.sendCommand(1001, 3024, LiveView3Activity.this.responseListener);

        // Resetting the retry budget and the navigation guard lets a return from another screen
        // start fresh and open album or settings again.
        retryCount = 0;
        navigating = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the heartbeat thread started by 3016 replies.
        stopStatusPolling();
    }

    /**
     * In portrait the back key does not finish directly; savePlayState asks for confirmation
     * first.
     */
    @Override
    public void onBackPressed() {
        //全屏状态下，返回变成退出全屏，而不是退到主页面
        savePlayState();
    }

    /**
     * In landscape, switches back to portrait; in portrait, shows a disconnect confirmation.
     * Confirming first sends 2001 with 1 when idle is false, then marks the kit disconnected,
     * returns RESULT_OK with resultCode 3036 in the extras and finishes. Any open confirm dialog
     * is closed before the new one replaces it.
     */
    private void savePlayState() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        } else {
            //竖屏模式
            if (confirmDialog != null && confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }

            confirmDialog = new ConfirmDialog(LiveView3Activity.this, null,
                    getString(R.string.confirm_disconnect), getString(R.string.cancel), getString(R.string.ok));
            confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm(DialogInterface dialog) {

                    if (!idle) {
                        CameraCommands.sendCommandWithParam(9998, 2001, 1, LiveView3Activity.this.responseListener);

                    }

                    CCKit.getInstance().setConnected(false);
                    Bundle bundle = new Bundle();
                    bundle.putInt("resultCode", 3036);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);

                    LiveView3Activity.this.setResult(RESULT_OK, intent);
                    LiveView3Activity.this.finish();
                }

                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
            confirmDialog.show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LanguageUtils.applySavedLanguage(this);

        //重新渲染画面与播放
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            //竖屏
            clearPlayState();
            
            CCKit.getInstance().setConnected(true);

        } else {
            setupLandscapeLayout();
            
            CCKit.getInstance().setConnected(false);
        }

        // The player view outlives both layouts: after the new layout is built, it gets the new
        // configuration, is re-attached through the parent class and is restarted if it had
        // stopped.
        if (videoPlayView != null) {

            videoPlayView.updateConfiguration(newConfig);
            detachVideoPlayer(videoPlayView);
            showPlayer();

            Logger2.log("onConfigurationChanged isPlay:" + videoPlayView.isPlaying());
            if (!videoPlayView.isPlaying()) {
                videoPlayView.play(CameraConfig.rtspStreamUrl);

            }

        }

        dismissConfirmDialog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go to PermissionHelper, which made the requests in onResume.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Builds the portrait layout: empties the old player container, clears the fullscreen and
     * no-limits window flags, inflates the portrait view and wires every button to onClick.
     * videoPlayView must already exist, because it is used without a null check. Ends with
     * refreshRecordUi so the new views match the current idle state.
     */
    private void clearPlayState() {
        // 释放视频资源，重装加载播放器
        if (playerContainer != null) {
            playerContainer.removeAllViews();
        }
        WindowManager.LayoutParams attr = getWindow().getAttributes();
        attr.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attr);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        setContentView(R.layout.activity_liveview3_portrait);

        loadingProgress = findViewById(R.id.loading_progressbar);

        toolbar = findViewById(R.id.toolbar);

        // 切换横屏
        ImageButton right = findViewById(R.id.right_btn);
        right.setOnClickListener(this);

        snapshotButton = findViewById(R.id.snapshot_btn);
        snapshotButton.setOnClickListener(this);

        albumText = findViewById(R.id.txt_album);
        albumText.setOnClickListener(this);

        settingText = findViewById(R.id.txt_setting);
        settingText.setOnClickListener(this);

        ImageButton left = findViewById(R.id.left_btn);
        left.setOnClickListener(this);

        //播放器
        playerContainer = findViewById(R.id.monitor_container);
        // In portrait the player ignores taps; only the landscape layout attaches the toolbar
        // toggle.
        videoPlayView.setClickable(false);

        //录像按钮
        recordText = findViewById(R.id.txt_record);
        recordText.setOnClickListener(this);
        recordingIcon = findViewById(R.id.iv_recording);

        Logger2.trace("------>updateButton<------", "portrait");
        refreshRecordUi();
    }

    /**
     * Landscape counterpart of clearPlayState: sets the fullscreen and no-limits flags and
     * inflates the landscape layout. Only back, snapshot, toolbar and the recording icon are
     * looked up here, so the album, setting, record and progress bar fields keep whatever they
     * held before.
     */
    private void setupLandscapeLayout() {
        // 退出时需要释放旧的视频资源，重装加载播放器
        if (playerContainer != null) {
            playerContainer.removeAllViews();
        }
        WindowManager.LayoutParams attr = getWindow().getAttributes();
        attr.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attr);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        //横屏
        setContentView(R.layout.activity_liveview3_land);

        toolbar = findViewById(R.id.toolbar);

        ImageButton left = findViewById(R.id.left_btn);
        left.setOnClickListener(this);

        //拍照按钮
        snapshotButton = findViewById(R.id.snapshot_btn);
        snapshotButton.setOnClickListener(this);

        //播放器
        playerContainer = findViewById(R.id.monitor_container);
        videoPlayView.setClickable(true);
        videoPlayView.setOnClickListener(toolbarToggleListener);

        recordingIcon = findViewById(R.id.iv_recording);

        Logger2.trace("------>updateButton<------", "land");
        refreshRecordUi();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_btn:

                savePlayState();

                break;
            case R.id.right_btn:

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                break;
            case R.id.snapshot_btn:

                // A picture needs sdCardReady true (3029 does not pass here) and idle true. The
                // button stays disabled until onFinish for TAKE_PICTURE_CODE, so repeated taps
                // send only one request.
                if (!sdCardReady) {
                    new ConfirmDialog(LiveView3Activity.this, null, sdCardMessage, getString(R.string.ok)).show();
                } else {
                    if (idle) {
                        //拍照
                        snapshotButton.setEnabled(false);
                        // Plays the shutter sample at full left and right volume, priority 0, no
                        // loop, normal rate.
                        soundPool.play(soundId, 1, 1, 0, 0, 1);
                        CameraCommands.sendCommand(TAKE_PICTURE_CODE, 2017, responseListener);

                    } else {
                        Toast.makeText(getApplicationContext(), R.string.not_record_mode, Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case R.id.txt_album:

                // The album opens only when idle and recordingStarted are both false. The 3001
                // request with 2 (id 101) is then sent, and the media screen opens at once without
                // waiting for the reply.
                if (!sdCardReady && sdStatus != 3029) {
                    new ConfirmDialog(LiveView3Activity.this, null, sdCardMessage, getString(R.string.ok)).show();
                } else {
                    if (idle || recordingStarted) {
                        //提示先停止录像再进入相册
                        ToastUtils.showRepeatedly(Toast.makeText(this, R.string.stop_record_before, Toast.LENGTH_SHORT), 1000);

                    } else {
                        CameraCommands.sendCommandWithParam(101, 3001, 2,
                                LiveView3Activity.this.responseListener);
                        openMediaPage();
                    }
                }
                break;

            case R.id.txt_setting:
                //录像中不允许进入设置
                if (idle || recordingStarted) {
                    ToastUtils.showRepeatedly(Toast.makeText(this, R.string.stop_record_before, Toast.LENGTH_SHORT), 1000);

                } else {
                    // navigating stops repeated taps from opening a second settings or media
                    // screen; onResume clears it.
                    if (!navigating) {
                        navigating = true;

                        Intent intent = new Intent(LiveView3Activity.this, EditDeviceActivity.class);
                        intent.putExtra("version", deviceVersion);
                        startActivityForResult(intent, SETTING_REQUEST_CODE);
                    }
                }
                break;
            case R.id.txt_record:
                if (!sdCardReady && sdStatus != 3029) {
                    new ConfirmDialog(LiveView3Activity.this, null, sdCardMessage, getString(R.string.ok)).show();
                } else {
                    // The record button stays disabled until a 2016 or 2001 reply, or the end of
                    // the 9999 or 10000 request, calls refreshRecordUi. On failure a toast is
                    // also shown.
                    recordText.setEnabled(false);
                    showLoading(true);

                    //开始/停止录像
                    if (idle) {
                        //停止录像
                        setTextButtonsEnabled(false);
                        // Tap while idle: sends 2001 with 0 (id 10000), and the album and setting
                        // icons are greyed while the request runs.
                        CameraCommands.sendCommandWithParam(10000, 2001, 0, LiveView3Activity.this.responseListener);
                    } else {
                        //开始录像
                        snapshotButton.setBackgroundResource(R.drawable.bg_btn_snapshot);
                        // recordingStarted stays true until onFinish for 9999, which blocks album
                        // and settings in the meantime.
                        recordingStarted = true;
                        setTextButtonsEnabled(false);

                        CameraCommands.sendCommandWithParam(9999, 2001, 1, LiveView3Activity.this.responseListener);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the media screen once with a fade transition; navigating prevents duplicates until
     * onResume.
     */
    private void openMediaPage() {
        if (!navigating) {
            navigating = true;
            Intent intent = new Intent(LiveView3Activity.this, MediaActivity.class);
            intent.putExtra("connected", true);
            startActivityForResult(intent, MEDIA_REQUEST_CODE);
            //设置转场动画
            overridePendingTransition(R.anim.view_alpha_show_long, R.anim.view_alpha_hide_long);
        }
    }

    /**
     * 启动状态检测
     */
    private void startStatusPolling() {
        // Replaces any running heartbeat thread with a new one bound to a Handler on the calling
        // thread, so this field holds at most one.
        if (pollThread != null) {
            pollThread.stopHeartbeat();
            pollThread = null;

        }
        pollThread = new HeartbeatThread(new Handler());
        pollThread.start();
    }

    /**
     * 停止状态检测
     */
    private void stopStatusPolling() {
        if (pollThread != null) {
            pollThread.stopHeartbeat();
            pollThread = null;
        }
    }

    /**
     * 提示连接设备WiFi
     */
    public void initVideoPlayer() {
        // Shows a non-cancelable prompt to join the device WiFi; dismissing it sets navigating and
        // opens the WiFi picker. Nothing is shown once the activity is finishing, and any previous
        // confirm dialog is closed first so only this one remains.
        if (LiveView3Activity.this.isFinishing()) {
            return;
        }

        dismissConfirmDialog();

        confirmDialog = new ConfirmDialog(LiveView3Activity.this, getString(R.string.connect_dev_wifi));
        confirmDialog.setCancelable(false);
        confirmDialog.setDismissListener(new ConfirmDialog.DismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                // Setting navigating keeps the album and settings screens from opening until
                // onResume runs again.
                LiveView3Activity.this.navigating = true;
                WifiUtils.enableWifiAndOpenPicker(LiveView3Activity.this);
            }
        });
        confirmDialog.show();

    }

    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void dismissConfirmDialog() {
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
    }

    @Override
    public void onPlayerReady(VideoPlayView playView) {
        if (playView != null) {
            // Index 0 places the player beneath the container's other children.
            playerContainer.addView(playView, 0);

        }
    }


    @Override
    public void onPlayerError(IMediaPlayer iMediaPlayer, int what, int extra) {
        // Each player error resends 3016 while the shared retry budget is under 5.
        if (retryCount < 5) {
            retryCount++;
            Logger2.error("------------>ijkMediaPlayer Error<------------");
            CameraCommands.sendCommand(3016, 3016, LiveView3Activity.this.responseListener);
        }
    }


    /**
     * 解析SD卡状态，不可用时提示错误消息
     *
     * @param result 设备返回的状态内容
     */
    private void parseSdStatus(String result) {
        // Only a reply containing "<Status>0</Status>" is parsed; anything else leaves the SD
        // fields unchanged. The number sits between the last "<Value>" (7 characters, hence +7)
        // and the first "</Value>", so "...<Value>3029</Value>" gives 3029.
        if (result.contains("<Status>0</Status>")) {
            String status = result.substring(result.lastIndexOf("<Value>") + 7, result.indexOf("</Value>"));

            sdStatus = Integer.valueOf(status);
            Logger2.log("status == " + sdStatus);
            // Only the listed numbers change the flags; any other number is stored in sdStatus but
            // leaves sdCardReady and the message as they were. 3028 counts as ready even though it
            // also sets a message.
            switch (sdStatus) {
                case 0:
                    //已拔出
                    sdCardReady = false;
                    sdCardMessage = getString(R.string.sd_card_removed);
                    break;
                case 1:
                    //正常插入
                    sdCardReady = true;
                    break;
                case 2:
                    //锁定状态
                    sdCardReady = false;
                    sdCardMessage = getString(R.string.sd_card_locked);
                    break;
                case 3024:
                    //卡错误
                    sdCardReady = false;
                    sdCardMessage = getString(R.string.sd_card_err);
                    break;
                case 3025:
                    //未知格式
                    sdCardReady = false;
                    sdCardMessage = getString(R.string.sd_card_unknown_format);
                    break;
                case 3026:
                    //未格式化
                    sdCardReady = false;
                    sdCardMessage = getString(R.string.sd_card_unformat);
                    break;
                case 3027:
                    //未初始化
                    sdCardReady = false;
                    sdCardMessage = getString(R.string.sd_card_not_init);
                    break;
                case 3028:
                    //初始化成功
                    sdCardReady = true;
                    sdCardMessage = getString(R.string.sd_card_init_suc);
                    break;
                case 3029:
                    //空间已满
                    sdCardReady = false;
                    sdCardMessage = getString(R.string.sd_card_full);
                    break;
                default:
                    break;

            }
            // The status is saved under "sd_status" in the "editDevice" preferences, and commit
            // writes it synchronously.
            getSharedPreferences("editDevice", MODE_PRIVATE).edit().putInt("sd_status", sdStatus).commit();

            // Each parsed reply that leaves the card not ready shows its message as a toast.
            if (!sdCardReady) {
                //提示错误消息
                Toast.makeText(getApplicationContext(), sdCardMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from the settings and media screens are only logged.
        Logger2.error("requestCode" + requestCode);

    }


    /**
     * 底部Button状态
     *
     * @param enable 是否可用
     */
    private void setTextButtonsEnabled(boolean enable) {

        // Only swaps the album and setting icons; whether those views respond to taps is set
        // elsewhere.
        Logger2.trace("------>updateButton<------", "enable:" + enable);
        if (enable) {

            if (albumText != null) {
                albumText.setCompoundDrawables(null, albumEnabledIcon, null, null);
            }

            if (settingText != null) {
                settingText.setCompoundDrawables(null, settingEnabledIcon, null, null);
            }
        } else {
            if (albumText != null) {
                Logger2.trace("------>updateButton<------", "^^^^^^^:" + enable);
                albumText.setCompoundDrawables(null, albumDisabledIcon, null, null);

            }

            if (settingText != null) {
                settingText.setCompoundDrawables(null, settingDisabledIcon, null, null);
            }
        }
    }


    /**
     * Redraws the recording controls from idle. When idle is true: record shows the stop label and
     * icon, snapshot is active, album and setting icons are greyed, and the blink chain restarts
     * after 500 ms. When idle is false: record shows the start label, snapshot is greyed, icons
     * are enabled, blinking stops and the icon is hidden. Button changes apply only in portrait;
     * toolbar must be non-null, so this runs only after a layout is built.
     */
    private void refreshRecordUi() {
        //修改button可用状态
        if (idle) {

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // 设置录像按鈕
                if (recordText != null) {
                    recordText.setEnabled(true);
                    recordText.setCompoundDrawables(recordStopIcon, null, null, null);
                    recordText.setText(R.string.stop_record);
                }

                //设置拍照按钮
                if (snapshotButton != null) {
                    snapshotButton.setBackgroundResource(R.drawable.bg_btn_snapshot);
                }

                // 设置底部按钮状态
                setTextButtonsEnabled(false);
            }

            //呼吸效果
            toolbar.removeCallbacks(blinkRunnable);
            // Removing the callback first keeps a single blink chain however often this runs.
            toolbar.postDelayed(blinkRunnable, 500);


        } else {


            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

                // 设置录像按鈕
                if (recordText != null) {
                    recordText.setEnabled(true);
                    recordText.setText(R.string.start_record);
                    recordText.setCompoundDrawables(recordStartIcon, null, null, null);
                }

                //设置拍照按钮
                if (snapshotButton != null) {
                    snapshotButton.setBackgroundResource(R.mipmap.btn_snapshot_d);
                }

                // 设置底部按钮状态
                setTextButtonsEnabled(true);
            }

            //呼吸效果
            toolbar.removeCallbacks(blinkRunnable);
            if (recordingIcon != null) {
                recordingIcon.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Shows or hides the inline progress bar; does nothing before the portrait layout has set it.
     */
    private void showLoading(boolean show) {
        if (loadingProgress != null) {
            loadingProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }



}
