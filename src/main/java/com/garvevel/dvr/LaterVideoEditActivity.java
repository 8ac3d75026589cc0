/*
 * Plays back a freshly edited video and lets the user share it, re-open it in the editor, or save
 * it to the media library. Views and the player are built on the first onResume rather than in
 * onCreate, so every view field is only valid after that point. While playing, a Runnable on a
 * Handler polls the player every 100 ms to move the seek bar and time label. It uses seekTarget
 * and seekForward so the bar does not jump back while a user seek is still settling. Play/pause,
 * pause/resume and orientation changes all update the shared isPlaying flag and the play button's
 * icon, which differs between portrait and landscape.
 */
package com.garvevel.dvr;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.net.Logger2;
import app.net.ShareUtils;

import dialog.ConfirmDialog;

import com.garvevel.BaseActivity;
import com.garvevel.utils.MediaScanHelper;
import com.dfsx.videoijkplayer.VideoPlayView;
import com.samoon.c004.cardvr.R;

import java.io.File;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class LaterVideoEditActivity extends BaseActivity implements View.OnClickListener, VideoPlayView.PlayerController {
    private VideoPlayView videoView;
    private ImageButton playPauseButton;
    private FrameLayout videoContainer;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private LinearLayout bottomBar;
    private RelativeLayout topBar;
    private TextView shareButton;
    private TextView recutButton;
    private TextView saveButton;
    private TextView titleText;
    private ImageButton backButton;
    /**
     * Source file for playback, taken from the "path" extra; share, save and recut all act on it.
     */
    private String videoPath ;
    /**
     * Last position in milliseconds read from the player by the progress poller; used to restore
     * the position on play after the user leaves the app.
     */
    private int currentPosition = 0;
    /**
     * Starts true so the player autoplays once it is prepared; it is cleared by pause and by
     * reaching the end.
     */
    private boolean isPlaying = true;
    /**
     * Set when playback stops at the end, so the next play press first seeks to seekTarget, which
     * the poller has reset to 0.
     */
    private boolean seekPending = false;
    private boolean controlsLocked = false;
    private boolean controlsVisible = true;
    private boolean initialSeek = false;
    /**
     * Set by onUserLeaveHint; consumed on the next play press to seek back to currentPosition.
     */
    private boolean seekOnResume = false;
    /**
     * Cleared in onPause; it decides whether a stop at position 0 goes to onPlayerInfo or to the
     * end-of-playback reset.
     */
    private boolean isActive = true;
    /**
     * Position in milliseconds the user dragged to; the poller holds back bar updates until
     * playback has reached it.
     */
    private int seekTarget;
    private boolean seekForward = true;
    private boolean shareStarted = false;
    private Handler progressHandler = new Handler();
    private ConfirmDialog dialog = null;
    /**
     * Makes onResume build the views only once, on the first resume.
     */
    private boolean initPending = true;
    /**
     * Set when onPause paused a playing video, so onResume restarts it.
     */
    private boolean resumePending = false;

    /**
     * Re-posts itself every 100 ms while playback continues, and stops re-posting once playback
     * has stopped at position 0.
     */
    Runnable progressUpdater = new Runnable() {
        public void run() {
            currentPosition = videoView.getCurrentPosition();
            int duration = videoView.getDuration();

            // After a forward drag, skip this tick while the player is still short of the target.
            // This keeps the bar from snapping back to the old position before the seek lands.
            if (seekForward) {
                if (seekTarget > currentPosition) {
                    progressHandler.postDelayed(progressUpdater, 100);
                    return;
                }
            } else {
                // After a backward drag the player may report a later position for a while; 1200
                // ms of slack is allowed. Example: target 5000, position 7000 gives 6200 < 7000,
                // so wait; position 6000 gives 6200 >= 6000, so go on.
                if (seekTarget + 1200 < currentPosition) {
                    progressHandler.postDelayed(progressUpdater, 100);
                    return;
                } else {
                    seekForward = true;
                }
            }

            // Syncing the target to the position makes the forward check pass on later ticks until
            // the user drags again.
            seekTarget = currentPosition;
            seekBar.setProgress(currentPosition);
            currentTimeText.setText(formatTime(currentPosition));
            if (currentPosition != 0 && initialSeek) {
                initialSeek = false;
            }

            // Stopped at 0 while in the foreground: hand off to onPlayerInfo and end polling.
            if (!videoView.isPlaying() && currentPosition == 0 && isActive) {
                onPlayerInfo();
                return;
            }

            // Within 800 ms of the end counts as finished. Example: duration 10000 and position
            // 9300 gives 10100 >= 10000, so the bar and label go back to 0.
            if (currentPosition == duration || (currentPosition + 800) >= duration) {
                currentPosition = 0;
                seekTarget = 0;
                seekBar.setProgress(currentPosition);
                currentTimeText.setText(formatTime(currentPosition));
            }

            // Playback ended: show the play icon, mark a pending seek and rewind the player to 0.
            // Polling is not re-posted here; the next play press restarts it.
            if (!videoView.isPlaying() && currentPosition == 0) {
                if(!isPortrait()) {
                    playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
                }
                else{
                    playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
                }
                isPlaying = false;
                seekPending = true;
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
                videoView.seekTo(currentPosition);
            } else {
                progressHandler.postDelayed(progressUpdater, 100);
            }
        }
    };
    private View.OnClickListener controlClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            switch (v.getId()) {
                // Pausing also removes the poller so the bar freezes. Resuming applies any pending
                // seek, then starts playback and polling again.
                case R.id.btn_playpause:
                    if (isPlaying) {
                        if (videoView.isPlaying()) {
                            videoView.pause();
                        }
                        if(!isPortrait()) {
                            playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
                        }else{
                            playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
                        }
                        isPlaying = false;
                        progressHandler.removeCallbacks(progressUpdater);
                    } else {
                        if (seekPending) {
                            videoView.seekTo(seekTarget);
                        }
                        if (seekOnResume) {
                            seekOnResume = false;
                            videoView.seekTo(currentPosition);
                        }
                        videoView.start();
                        if(!isPortrait()) {
                            playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
                        }
                        else{
                            playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
                        }
                        isPlaying = true;
                        seekPending = false;
                        startProgressUpdates();
                    }
                    break;
                case R.id.btn_share:
                    Logger2.debug("btn_share");
                    // The share helper runs only if the network check passes. shareStarted keeps
                    // cleanUpAndFinish from deleting a file that was handed to another app.
                    if (LocalActivity.ensureNetworkForShare(LaterVideoEditActivity.this)) {
                        Logger2.debug("start shareFiles");
                        shareStarted = true;
                        ShareUtils.shareSingle(LaterVideoEditActivity.this, getString(R.string.share), getString(R.string.share), "video share", videoPath, "video/*");
                    }
                    break;
                case R.id.btn_recut:
                    // Recut reopens the editor on the stored source path, falling back to the
                    // current file. The current file is then deleted unless it was shared or is
                    // the file being reopened.
                    SharedPreferences preferences = getSharedPreferences("videoEidt", 0);
                    String path=preferences.getString("videoEditPath",videoPath);
                    Intent intent = new Intent(LaterVideoEditActivity.this, VideoEditActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("path", path);
                    intent.putExtras(bundle);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    // When the stored path is this same file, the activity only finishes, so the
                    // file being reopened is not deleted.
                    if (videoPath.equals(path)) {
                        finish();
                    } else {
                        cleanUpAndFinish();
                    }
                    break;
                case R.id.btn_save:
                    Logger2.info("Playback path:"+videoPath);
                    File file=new File(videoPath);
                    Logger2.info("Playback path:"+file.getAbsolutePath());
                    // Adds the file to the media library in two ways: the scan-file broadcast, and
                    // MediaScanHelper with the MIME type looked up for "mp4".
                    Intent intent2=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent2.setData(Uri.fromFile(file));
                    sendBroadcast(intent2);
                    final MediaScanHelper mediaScanHelper = new MediaScanHelper(LaterVideoEditActivity.this);
                    MimeTypeMap myMime = MimeTypeMap.getSingleton();
                    String fileMimeType = myMime.getMimeTypeFromExtension("mp4");
                    Log.i("shen","fileMimeType = "+fileMimeType);
                    mediaScanHelper.scanFiles(new String[] { file.getAbsolutePath() }, new String[] { fileMimeType });

                    // When the scan completes, a confirmation dialog is shown on the UI thread and
                    // the activity finishes once it is dismissed. This dialog is a local, not the
                    // dialog field, so onConfigurationChanged does not dismiss it.
                    mediaScanHelper.setListener(new MediaScanHelper.MediaScanListener() {
                        @Override
                        public void onScanCompleted() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ConfirmDialog dialog=new ConfirmDialog(LaterVideoEditActivity.this, getString(R.string.sync_album), getString(R.string.ok));
                                    dialog.setDismissListener(new ConfirmDialog.DismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            finish();
                                        }
                                    });

                                    dialog.show();
                                }
                            });
                        }
                    });
                    break;
            }
        }

    };
    private DialogInterface.OnClickListener marketClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dlg, int arg1) {
            Uri marketUri = Uri.parse("market://details?id=com.mxtech.videoplayer.ad");
            Intent mkIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            startActivity(mkIntent);
            finish();
        }
    };


    /**
     * Only reads the path here; the layout and player are set up on the first onResume.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoPath = getIntent().getExtras().getString("path");
        Logger2.info("laterEditVideo path:"+videoPath);
    }

    @Override
    protected void onPause() {
        // Stops polling before pausing so no tick runs against a paused player. resumePending
        // records that playback should continue in onResume.
        isActive = false;
        progressHandler.removeCallbacks(progressUpdater);
        if (videoView.isPlaying()) {
            videoView.pause();
            resumePending = true;
        }
        Logger2.debug("ActivityonPause");
        super.onPause();
    }


    @Override
    protected void onResume() {
        Logger2.debug("ActivityonResume");
        // This check comes before initViews. On the first resume resumePending is still false, so
        // it never touches the player before it exists.
        if (resumePending) {
            resumePending = false;
            videoView.start();
            progressHandler.postDelayed(progressUpdater, 100);
        }
        if (initPending) {
            initPending = false;
            initViews();
        }
        super.onResume();
    }

    /**
     * Portrait always shows both bars and leaves fullscreen. Landscape goes fullscreen and keeps
     * the bars as the tap toggle last left them. Each branch also picks the play or pause icon set
     * for its orientation from isPlaying.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if ((dialog != null) && dialog.isShowing() && !isFinishing()) {
            dialog.dismiss();
        }
        if (this.isPortrait()) {

            bottomBar.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.VISIBLE);
            if (!isPlaying) {
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
            } else {
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
            }
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {

            if (controlsVisible) {
                bottomBar.setVisibility(View.VISIBLE);
                topBar.setVisibility(View.VISIBLE);
            } else {
                bottomBar.setVisibility(View.INVISIBLE);
                topBar.setVisibility(View.INVISIBLE);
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
    }

    /**
     * Inflates the layout and adds a VideoPlayView in code at index 0, so it sits behind the
     * container's other children. It wires the listeners, then loads the path and seeks to
     * currentPosition before the player is prepared.
     */
    private void initViews() {

        Logger2.verbose("ActivityinitialWidgets");
        setContentView(R.layout.activity_later_video_edit);
        backButton=(ImageButton)findViewById(R.id.bar_left_imgBtn);
        titleText=(TextView)findViewById(R.id.bar_gallery);
        videoView = new VideoPlayView(this);
        videoView.setPlayBack(true);
        videoContainer = (FrameLayout) findViewById(R.id.layout_video);
        videoContainer.addView(videoView, 0);
        seekBar = (SeekBar) findViewById(R.id.sbVideo);
        playPauseButton = (ImageButton) findViewById(R.id.btn_playpause);
        currentTimeText = (TextView) findViewById(R.id.txt_current);
        totalTimeText = (TextView) findViewById(R.id.txt_total);
        bottomBar = (LinearLayout) findViewById(R.id.button_bar);
        topBar = (RelativeLayout) findViewById(R.id.title_bar);
        shareButton = (TextView) findViewById(R.id.btn_share);
        recutButton = (TextView) findViewById(R.id.btn_recut);
        saveButton = (TextView) findViewById(R.id.btn_save);
        shareButton.setOnClickListener(controlClickListener);
        recutButton.setOnClickListener(controlClickListener);
        saveButton.setOnClickListener(controlClickListener);
        titleText.setText(getString(R.string.video));
        videoContainer.setOnClickListener(this);
        playPauseButton.setOnClickListener(controlClickListener);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Dragging only records the target and its direction for the poller and updates the label;
        // the seek itself happens when the finger lifts.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                videoView.seekTo(seekBar.getProgress());
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    seekTarget = progress;
                    if (seekTarget > currentPosition) {
                        seekForward = true;
                    } else {
                        seekForward = false;
                    }
                    currentTimeText.setText(formatTime(progress));
                }
            }
        });
        initialSeek = true;
        Logger2.debug("logan1 --path "+videoPath);
        videoView.setVideoPath(videoPath);
        videoView.setPlayerController(this);
        videoView.seekTo(currentPosition);
        // Once prepared, the seek bar max is set to the duration, so bar progress and player
        // positions share one millisecond scale. Playback starts if isPlaying is still true.
        videoView.setOnPreparedListener(new VideoPlayView.OnPreparedListener() {
            public void onPrepared() {

                totalTimeText.setText(formatTime(videoView.getDuration()));
                if (isPlaying) {
                    videoView.start();
                    isPlaying = true;
                    seekPending = false;
                    if(!isPortrait()){
                        playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
                    }else{
                        playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
                    }
                }
                seekBar.setMax(videoView.getDuration());
                startProgressUpdates();
            }
        });
    }

    private void startProgressUpdates() {
        progressHandler.postDelayed(progressUpdater, 300);
    }

    /**
     * Converts milliseconds to mm:ss. Minutes are taken mod 60, so hours drop out: 3725000 ms is
     * 3725 s, or 62 min 5 s, shown as "02:05".
     */
    private String formatTime(int paramInt) {
        long second = paramInt / 1000;
        long min = second / 60;
        String time = String.format("%02d:%02d", min % 60, second % 60);
        return time;
    }

    /**
     * Back finishes directly without deleting the edited file; every other key goes to the default
     * handling.
     */
    public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
        switch (paramInt) {
            default:
                return super.onKeyDown(paramInt, paramKeyEvent);
            case KeyEvent.KEYCODE_BACK:
                this.finish();
                return false;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        seekOnResume = true;
    }

    private boolean isPortrait(){
        return getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT;

    }
    /**
     * Deletes the edited file unless it was shared, and stores hasCut=false with a synchronous
     * commit before the activity finishes.
     */
    private void cleanUpAndFinish() {
        if (!shareStarted) {
            File file = new File(videoPath);
            if (file.exists()) {
                SharedPreferences preferences = getSharedPreferences("videoEidt", 0);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("hasCut",false);
                editor.commit();
                file.delete();
            }
        }
        finish();

    }

    /**
     * Release MediaPlayer
     */
    @Override
    protected void onDestroy() {
        // The player is stopped, released and destroyed in that order, then dropped.
        videoView.stop();
        videoView.release();
        videoView.destroy();
        videoView = null;
        super.onDestroy();
    }

    @Override
    public void onInfo(IMediaPlayer mediaPlayer, int paramInt1, int paramInt2) {
        onPlayerInfo();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.layout_video:
                if(isPortrait()){
                }else{
                    if(!controlsLocked) {
                        if (controlsVisible) {
                            topBar.startAnimation(AnimationUtils.loadAnimation(this,R.anim.topbar_translate_hide));
                            topBar.setVisibility(View.INVISIBLE);
                            bottomBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_translate_hide));
                            bottomBar.setVisibility(View.INVISIBLE);
                        } else {
                            topBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_translate_show));
                            topBar.setVisibility(View.VISIBLE);
                            bottomBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_translate_show));
                            bottomBar.setVisibility(View.VISIBLE);
                        }
                        controlsVisible = !controlsVisible;
                    }
                }
        }

    }

    // Intentionally does nothing.
    private void onPlayerInfo() {
    }
}
