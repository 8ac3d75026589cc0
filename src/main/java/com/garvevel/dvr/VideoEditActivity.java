/*
 * Lets the user pick a segment of a local video and cut it out with FFmpeg. Startup reads the path
 * and duration, then builds a horizontal thumbnail strip under a range seek bar whose window spans
 * at most 10 s. The absolute selection is always the strip's scroll offset plus the two thumb
 * values. The scroll listener, the range listener and the player's seek-complete listener share
 * scrollOffsetMs, leftProgressMs, rightProgressMs and isSeeking. Together they keep the preview
 * looping over that selection with an animated position marker, polled once a second. Cutting runs
 * a stream-copy command into a numbered file, then opens LaterVideoEditActivity with the new path.
 */
package com.garvevel.dvr;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import app.net.Logger2;
import com.garvevel.BaseActivity;
import com.garvevel.cckit.CameraConfig;
import com.garvevel.utils.FfmpegManager;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.gxz.example.videoedit.CacheUtils;
import com.gxz.example.videoedit.DisplayUtils;
import com.gxz.example.videoedit.GpsParser;
import com.gxz.example.videoedit.MetadataReader;
import com.gxz.example.videoedit.RangeSeekBar;
import com.gxz.example.videoedit.SpacingItemDecoration;
import com.gxz.example.videoedit.ThumbnailAdapter;
import com.gxz.example.videoedit.ThumbnailTask;
import com.samoon.c004.cardvr.R;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class VideoEditActivity extends BaseActivity {
    private RangeSeekBar rangeSeekBar;
    private LinearLayout seekBarContainer;
    private RecyclerView thumbnailList;
    private ThumbnailAdapter thumbnailAdapter;
    private TextView startTimeText;
    private TextView endTimeText;
    private TextView durationText;
    private TextView selectedDurationText;
    private ProgressBar cutProgressBar;
    private ImageButton backButton;
    private ImageView progressIndicator;
    private VideoView videoView;
    private String videoPath;
    private MetadataReader metadataReader;
    /**
     * Total length in ms from the metadata reader, or 0 when it reports nothing; every time and
     * pixel scale below is derived from it.
     */
    private long videoDurationMs;

    private ValueAnimator progressAnimator;
    /**
     * Width in px of the visible timeline, which is the screen minus 35dp on each side; ten
     * thumbnails fill it.
     */
    private int timelineWidth;
    private String thumbnailCachePath;
    private ThumbnailTask thumbnailTask;
    /**
     * Absolute playback loop bounds in video ms, including the scroll offset; playback seeks back
     * to leftProgressMs once it passes rightProgressMs.
     */
    private long leftProgressMs, rightProgressMs;
    /**
     * Seek-bar pixels per ms of the selectable window, used only to place the position marker.
     */
    private float averagePxPerMs;
    private long cutStartedAt, cutFinishedAt;
    private boolean fromEvent;
    private String cutFilePath;
    private String fileName;
    /**
     * Absolute selection captured by updateTimeLabels and read by the cut button, so the cut
     * always uses the values last shown on screen.
     */
    private long selectedStartMs, selectedEndMs;
    private long selectedDurationMs;


    private long scrollOffsetMs = 0;          // 当前缩略图滚动位移（ms）
    private int lastScrollX = 0;              // 上次滚动位置
    private float averageMsPerPx;             // ms / px
    private int touchSlop;                    // 滑动阈值
    private int touchCount = 0;
    /**
     * True while a seek should not restart playback; the seek-complete listener only calls
     * playVideo when this is false.
     */
    private boolean isSeeking;
    /**
     * Set by onScrolled when the last move exceeded touchSlop, so a settling fling below the
     * threshold does not pause playback.
     */
    private boolean scrolledPastSlop;

    // 滚动监听
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            Logger2.debug("logan1", "-------newState:>>>>>" + newState);
            // Idle clears isSeeking so the next completed seek resumes playback; dragging or
            // settling pauses only after a real move past the slop.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                isSeeking = false; // 滚动停止
            } else {
                isSeeking = true;  // 滚动中
                if (scrolledPastSlop) {
                    if (videoView != null && videoView.isPlaying()) {
                        pauseVideo();
                    }
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Reset first so that a move filtered out below, or a return to the start, leaves
            // seeks free to restart playback.
            isSeeking = false;
            //获取精确滚动距离
            int scrollX = getScrollOffset();
            // 过滤微小滑动数值
            if (Math.abs(lastScrollX - scrollX) < touchSlop) {
                // lastScrollX is not updated on this early return, so slow drags accumulate
                // against the last accepted position until they exceed the slop.
                scrolledPastSlop = false;
                return;
            }
            scrolledPastSlop = true;

            Logger2.debug("logan1", "-------scrollX:>>>>>" + scrollX);
            // 初始位置判断
            if (scrollX == -DisplayUtils.dpToPx(VideoEditActivity.this, 35)) {
                // getScrollOffset returns -35dp only while the first item sits at its leading 35dp
                // offset, that is unscrolled, so the selection is just the thumb values.
                scrollOffsetMs = 0;
                leftProgressMs = rangeSeekBar.getSelectedMinValue();
                rightProgressMs = rangeSeekBar.getSelectedMaxValue();
            } else {
                // 滚动暂停视频
                if (videoView != null && videoView.isPlaying()) {
                    pauseVideo();
                }
                // Set before seeking so the seek-complete listener does not restart playback
                // mid-scroll. Example with 10 ms/px and 35dp = 35px: scrollX 465 gives an offset
                // of 10 * 500 = 5000 ms, so thumbs at 0 and 10000 select 5000 to 15000.
                isSeeking = true;


                // 滚动位置
                scrollOffsetMs = (long) (averageMsPerPx * (scrollX + DisplayUtils.dpToPx(VideoEditActivity.this, 35)));
                Logger2.debug("logan1", "-------scrollPos:>>>>>" + scrollOffsetMs);

                // 重新计算seekTo的值:缩略图滚动距离⭐️+bar滑动距离
                leftProgressMs = scrollOffsetMs + rangeSeekBar.getSelectedMinValue();
                rightProgressMs = scrollOffsetMs + rangeSeekBar.getSelectedMaxValue();
                Logger2.debug("logan1", "-------leftProgress:>>>>>" + leftProgressMs);
                // Shows the frame at the new left edge while the strip moves.
                videoView.seekTo((int) leftProgressMs);
            }

            // Only accepted moves update the baseline used by the slop filter.
            lastScrollX = scrollX;
            updateTimeLabels();
        }
    };

    // 缩略图解析回调
    private final WeakActivityHandler messageHandler = new WeakActivityHandler(this);

    /**
     * Static with a weak reference, so queued thumbnail messages do not keep a destroyed activity
     * alive; once it is collected, messages are dropped.
     */
    private static class WeakActivityHandler extends Handler {
        private final WeakReference<VideoEditActivity> activityRef;

        WeakActivityHandler(VideoEditActivity activity) {
            super();
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoEditActivity activity = activityRef.get();
            if (activity == null) return;
            // The thumbnail task is handed this handler; each what 0 message appends its object to
            // the strip, and other codes are ignored.
            if (msg.what == 0 && activity.thumbnailAdapter != null) {
                activity.thumbnailAdapter.addItem((GpsParser) msg.obj);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.samoon.c004.cardvr.R.layout.activity_video_edit);
        // Order matters: initData supplies the duration that initViews formats, initViews finds
        // the container and list that setupSeekBar fills, and setupSeekBar creates the
        // rangeSeekBar that updateTimeLabels reads.
        initData();
        initViews();
        if (isFinishing()) return; // the file is missing: no frames, range or player
        setupSeekBar();
        setupVideoPlayer();
        updateTimeLabels();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    private void initData() {
        Bundle bundle = getIntent().getExtras();
        videoPath = bundle.getString("path");
        fromEvent = bundle.getBoolean("Event", false);
        SharedPreferences sp = getSharedPreferences("videoEidt", Context.MODE_PRIVATE);
        // Stores the source path in the same preferences file where a successful cut later sets
        // hasCut.
        sp.edit().putString("videoEditPath", videoPath).commit();

        if (!new File(videoPath).exists()) {
            Toast.makeText(this, "video file not exists!", Toast.LENGTH_LONG).show();
            finish();
        }
        metadataReader = new MetadataReader(videoPath);

        // An empty or null duration becomes 0; a non-numeric string would make Long.parseLong
        // throw.
        String duration = metadataReader.getDuration();
        // 视频总时长
        videoDurationMs = TextUtils.isEmpty(duration) ? 0 : Long.parseLong(duration);
        // 可视缩略图区域宽度（屏幕宽度减去左右边距）
        timelineWidth = DisplayUtils.getScreenWidth(this) - DisplayUtils.dpToPx(this, 70);
        // 滑动阈值
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
    }

    /**
     * 初始化控件、缩略图列表和点击事件
     */
    private void initViews() {
        durationText = (TextView) findViewById(R.id.tv_video_duration);
        startTimeText = (TextView) findViewById(R.id.tv_set_start_time);
        selectedDurationText = (TextView) findViewById(R.id.tv_set_duration);
        endTimeText = (TextView) findViewById(R.id.tv_set_end_time);
        // Shows the full length as MM:SS, e.g. 25000 ms gives 00:25.
        durationText.setText(formatTime("" + videoDurationMs));

        cutProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        seekBarContainer = (LinearLayout) findViewById(R.id.id_seekBarLayout);
        videoView = (VideoView) findViewById(R.id.uVideoView);
        progressIndicator = (ImageView) findViewById(R.id.positionIcon);
        thumbnailList = (RecyclerView) findViewById(R.id.id_rv_id);
        thumbnailList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Each thumbnail is a tenth of the timeline width, so ten fill the visible strip and, when
        // scrolling, each stands for one second.
        thumbnailAdapter = new ThumbnailAdapter(this,
                (DisplayUtils.getScreenWidth(this) - DisplayUtils.dpToPx(this, 70)) / 10);
        thumbnailList.setAdapter(thumbnailAdapter);

        thumbnailList.addOnScrollListener(scrollListener);

        backButton = (ImageButton) findViewById(R.id.left_btn);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }

        });

        TextView cut = (TextView) findViewById(R.id.btn_cut);
        cut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are truncated to whole seconds, e.g. a start of 5800 ms and a length
                // of 4300 ms cut from second 5 for 4 seconds.
                int start = (int) selectedStartMs / 1000;
                int duration = (int) selectedDurationMs / 1000;
                Logger2.info("logan1", "seekBar.getSelectedMaxValue()==" + rangeSeekBar.getSelectedMaxValue() +
                        "--seekBar.getSelectedMinValue() ==" + rangeSeekBar.getSelectedMinValue());
                cutStartedAt = System.currentTimeMillis();

                cutVideo(start, duration);
            }
        });
    }

    private void cutVideo(int cutStartTimeSeconds, int duration) {
        Logger2.debug("startTime==" + cutStartTimeSeconds + "--duration == " + duration);
        if (videoPath != null) {
            String[] split=videoPath.split("/");
            fileName = split[split.length-1];
            Logger2.debug("logan1", "UploadVideoName: "+fileName);
        }
        // The output name comes from getCutFilePath. In the arguments, -ss before -i seeks the
        // input to the start second, -t limits the output length, and -c copy copies streams
        // without re-encoding.
        cutFilePath = getCutFilePath(fileName);
        Logger2.info("logan1", "path == " + videoPath
                + "\n" + "cutStartTimeSeconds == " + cutStartTimeSeconds
                + "\n" + "duration == " + duration
                + "\n" +"cut1Location == "+ cutFilePath);
        // -y表示直接覆盖已存在的输出文件，不需要确认
        String[] cmd_cut_1 = new String[]{"-y", "-ss", "" + cutStartTimeSeconds, "-i", videoPath, "-t", "" + duration, "-c", "copy", cutFilePath};
        Logger2.debug("logan1","cmd_cut_1: "+Arrays.toString(cmd_cut_1));
        runFfmpegCommand(cmd_cut_1);

    }


    private void runFfmpegCommand(final String[] commands) {
        // With no loaded FFmpeg instance the user only gets a toast and nothing is run.
        if (FfmpegManager.getInstance().ffmpeg != null) {
            try {
                FfmpegManager.getInstance().ffmpeg.execute(commands, new FFmpegExecuteResponseHandler() {
                    // Set in onFailure and read in onFinish, which decides between the error toast
                    // and moving on.
                    private boolean failed;

                    // 开始执行
                    @Override
                    public void onStart() {
                        Logger2.debug("logan1", "Started command");
                        // The progress bar stays visible until onFinish hides it on either path.
                        cutProgressBar.setVisibility(View.VISIBLE);
                    }

                    // 执行进度
                    @Override
                    public void onProgress(String progress) {
                        Logger2.debug("logan1", "progress : " + progress);
                    }

                    // 执行成功
                    @Override
                    public void onSuccess(String message) {
                        Logger2.debug("logan1", "SUCCESS with output : " + message);
                    }

                    // 执行失败
                    @Override
                    public void onFailure(String message) {
                        Logger2.debug("logan1", "FAILED with output : " + message);
                        // The failure text is only logged; the user sees a generic toast in
                        // onFinish.
                        failed = true;
                    }

                    // 执行结束
                    @Override
                    public void onFinish() {
                        // Runs when the command ends, whether it succeeded or failed. On success it
                        // then marks the cut, opens the next screen with the output path and closes
                        // this one.
                        FfmpegManager.getInstance().ffmpeg.killRunningProcesses();
                        if (failed) {
                            cutProgressBar.setVisibility(View.GONE);
                            Toast.makeText(VideoEditActivity.this, "video cut failed", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Written with commit, so the flag is on disk before the next screen
                        // starts.
                        SharedPreferences sp = getSharedPreferences("videoEidt", Context.MODE_PRIVATE);
                        sp.edit().putBoolean("hasCut", true).commit();
                        Logger2.debug("logan1", "Finished command");
                        cutProgressBar.setVisibility(View.GONE);
                        cutFinishedAt = System.currentTimeMillis();


                        System.gc();
                        Intent intent = new Intent(VideoEditActivity.this,
                                LaterVideoEditActivity.class);
                        Bundle bundle = new Bundle();
                        // The next screen receives the same Event flag that this one got, plus the
                        // path of the cut file.
                        bundle.putBoolean("Event", fromEvent);
                        bundle.putString("path", cutFilePath);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        overridePendingTransition(R.anim.trans_in_right, R.anim.trans_out_left);

                        finish();

                    }
                });
            } catch (FFmpegCommandAlreadyRunningException e) {
                // If another command is still running, this request is dropped with only a stack
                // trace; the progress bar is not shown.
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "FFMPEG not loaded", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Example: a 25 s video scrolls, so it gets (int)(25000 / 10000 * 10) = 25 thumbnails of one
     * second each. An 8 s video gets 10 thumbnails across the fixed timeline, and the thumbs span
     * the whole file.
     */
    private void setupSeekBar() {
        // 1.总时长小于等于10s：不可滚动
        // 2.总时长大于10s，可滚动
        boolean shouldScroll = videoDurationMs > 10 * 1000;
        int thumbnailCount;
        int rangeWidth = timelineWidth;
        if (!shouldScroll) {
            // 固定 10 个缩略图
            thumbnailCount = 10;
        } else {
            // 动态计算缩略图数量和宽度
            thumbnailCount = (int) (videoDurationMs * 1.0F / (10 * 1000) * 10);
            // Uses integer division, e.g. a timeline of 1005px gives 100px per thumbnail and a
            // 2500px strip for 25 thumbnails; a 12.5 s video truncates to 12 thumbnails.
            rangeWidth = timelineWidth / 10 * thumbnailCount;
        }
        // 设置缩略图左右padding实现初始位置对齐seekbar
        thumbnailList.addItemDecoration(new SpacingItemDecoration(DisplayUtils.dpToPx(this, 35), thumbnailCount));

        // 可滚动时选择范围最大为10s
        if (shouldScroll) {
            // Thumb values are relative to the visible window (0 to 10000 ms); the scroll offset
            // is added wherever an absolute time is needed.
            rangeSeekBar = new RangeSeekBar(this, 0L, 10 * 1000L);
            rangeSeekBar.setSelectedMinValue(0L);
            rangeSeekBar.setSelectedMaxValue(10 * 1000L);
        } else {
            rangeSeekBar = new RangeSeekBar(this, 0L, videoDurationMs);
            rangeSeekBar.setSelectedMinValue(0L);
            rangeSeekBar.setSelectedMaxValue(videoDurationMs);
        }
        rangeSeekBar.setMin_cut_time(1000L);
        rangeSeekBar.setNotifyWhileDragging(true);
        rangeSeekBar.setOnRangeSeekBarChangeListener(rangeChangeListener);
        seekBarContainer.addView(rangeSeekBar);
        // averageMsPerPx converts scroll pixels to ms. With 25000 ms over 2500px it is 10 ms per
        // px.
        Logger2.debug("logan1", "-------thumbnailsCount--->>>>" + thumbnailCount);

        // 每px对应的时长
        averageMsPerPx = videoDurationMs * 1.0f / rangeWidth * 1.0f;
        Logger2.debug("logan1", "-------rangeWidth--->>>>" + rangeWidth);
        Logger2.debug("logan1", "-------localMedia.getDuration()--->>>>" + videoDurationMs);
        Logger2.debug("logan1", "-------averageMsPx--->>>>" + averageMsPerPx);

        // 获取缩略图缓存目录
        thumbnailCachePath = CacheUtils.getCachePath(this);

        // 缩略图宽高
        int width = (DisplayUtils.getScreenWidth(this) - DisplayUtils.dpToPx(this, 70)) / 10;
        // Thumbnail size matches the adapter's item width, with a fixed 55dp height.
        int height = DisplayUtils.dpToPx(this, 55);
        // 开启线程加载缩略图
        thumbnailTask = new ThumbnailTask(width, height, messageHandler, videoPath, thumbnailCachePath, 0L, videoDurationMs, thumbnailCount);
        // Frames go into thumbnailCachePath, which onDestroy deletes along with cancelling this
        // task.
        thumbnailTask.start();

        // 左进度：滚动距离 + seekBar左侧距离
        leftProgressMs = 0;
        // 右进度
        rightProgressMs = shouldScroll ? 10 * 1000L : videoDurationMs;
        // With a 1000px timeline and a 10 s window this is 0.1 px/ms; a zero duration makes this a
        // float division by zero, which yields Infinity rather than an exception.
        averagePxPerMs = (timelineWidth * 1.0f / (rightProgressMs - leftProgressMs));

        Logger2.debug("logan1", "------averagePxMs----:>>>>>" + averagePxPerMs);
    }

    private void setupVideoPlayer() {
        videoView.setVideoPath(videoPath);
        // The seek listener can only be attached to the MediaPlayer once it is prepared; from then
        // on every completed seek resumes playback unless isSeeking is set.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        Logger2.debug("logan1", "------ok----real---start-----");
                        Logger2.debug("logan1", "------isSeeking-----" + isSeeking);
                        if (!isSeeking) {
                            playVideo();
                        }
                    }
                });
            }
        });
        // Called before the player is prepared, so the animation and polling start right away.
        playVideo();
    }

    /**
     * 获取 RecyclerView 的精确滚动距离（考虑 item 宽度和偏移量）
     * dx：相对滚动距离，不是总距离，并且精度不能保证
     * 因此需要实现计算距离方法
     *
     * @return 总滚动距离（像素）
     */
    private int getScrollOffset() {
        // Rebuilds the absolute scroll position because onScrolled's dx is relative. Every item is
        // assumed to have the first visible item's width, e.g. position 4 at width 100px and left
        // -30 gives 430px.
        LinearLayoutManager layoutManager = (LinearLayoutManager) thumbnailList.getLayoutManager();

        // 第一个可见item的索引（实际有部分可能不显示）
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        View firstVisibleItem = layoutManager.findViewByPosition(firstVisibleItemPosition);

        // 滚动距离：第一个可见item的完整显示偏移距离+item左侧不可见距离
        return firstVisibleItemPosition * firstVisibleItem.getWidth() - firstVisibleItem.getLeft();

    }

    private void startProgressAnimation() {
        Logger2.debug("logan1", "--anim--onProgressUpdate---->>>>>>>" + videoView.getCurrentPosition());
        // 隐藏时显示progressIcon
        if (progressIndicator.getVisibility() == View.GONE)
            progressIndicator.setVisibility(View.VISIBLE);

        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) progressIndicator.getLayoutParams();


        // Start and end margins of the marker: 35dp plus the thumb positions in px, since left and
        // right minus the offset are the thumb values. E.g. thumbs 2000 and 7000 at 0.1 px/ms with
        // 35dp = 35px move it from 235 to 735px.
        int pxTotal = (int) (DisplayUtils.dpToPx(this, 35) + (leftProgressMs-scrollOffsetMs) * averagePxPerMs);
        int pxProgress = (int) (DisplayUtils.dpToPx(this, 35) + (rightProgressMs-scrollOffsetMs) * averagePxPerMs);

        // The animation lasts as long as the selection in ms, so the marker tracks real playback
        // speed.
        progressAnimator = ValueAnimator.ofInt(pxTotal, pxProgress).setDuration(rightProgressMs-scrollOffsetMs-(leftProgressMs-scrollOffsetMs));
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The marker is moved by its left margin inside the FrameLayout, so the view is
                // laid out again on every frame.
                lp.leftMargin = (Integer) animation.getAnimatedValue();
                progressIndicator.setLayoutParams(lp);
            }
        });
        progressAnimator.start();
    }

    private void playVideo() {
        Logger2.debug("logan1", "----videoStart----->>>>>>>");
            // Any running marker animation is cancelled before a new one starts from the left
            // edge.
            videoView.start();
            progressIndicator.clearAnimation();
            if (progressAnimator != null && progressAnimator.isRunning())
                progressAnimator.cancel();
            startProgressAnimation();
            // Removing before posting keeps a single polling chain however often playVideo is
            // called.
            uiHandler.removeCallbacks(progressUpdater);
            uiHandler.post(progressUpdater);
    }

    private void updateProgress() {
        long currentPosition = videoView.getCurrentPosition();//毫秒
        Logger2.debug("logan1", "----onProgressUpdate-cp---->>>>>>>" + currentPosition);
        if (durationText != null && !durationText.isShown())
            durationText.setVisibility(View.VISIBLE);
        // Polled once a second, so playback may run up to about a second past the right edge
        // before looping back to the left edge and restarting the marker.
        if (currentPosition >= rightProgressMs) {
            videoView.seekTo((int) leftProgressMs);
            progressIndicator.clearAnimation();
            if (progressAnimator != null && progressAnimator.isRunning())
                progressAnimator.cancel();
            startProgressAnimation();
        }
    }


    private void pauseVideo() {
        // Clearing isSeeking here means a seek that is already pending will restart playback when
        // it completes.
        isSeeking = false;
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            // The polling chain is only stopped when the player was actually playing.
            uiHandler.removeCallbacks(progressUpdater);
        }
        Logger2.debug("logan1", "----videoPause----->>>>>>>");
        if (progressIndicator.getVisibility() == View.VISIBLE)
            progressIndicator.setVisibility(View.GONE);
        progressIndicator.clearAnimation();
        if (progressAnimator != null && progressAnimator.isRunning())
            progressAnimator.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null) {
            // onResume also follows onCreate, so the first showing seeks to the start of the
            // selection as well.
            videoView.seekTo((int) leftProgressMs);
            playVideo();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null && videoView.isPlaying())
            pauseVideo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 取消动画
        if (progressAnimator != null) {
            // Stops update callbacks that would otherwise touch the marker after destruction.
            progressAnimator.cancel();
        }
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.suspend();
            // Nulled so the scroll listener's null checks skip the player from here on.
            videoView = null;
        }
        if (metadataReader != null) {
            metadataReader.release();
        }
        thumbnailList.removeOnScrollListener(scrollListener);
        if (thumbnailTask != null) {
            thumbnailTask.cancel();
        }
        // 移除所有 message 和 runnable，避免内存泄漏
        messageHandler.removeCallbacksAndMessages(null);
        // Clears pending thumbnails and the self-reposting progress poller, which would otherwise
        // keep running.
        uiHandler.removeCallbacksAndMessages(null);
        if (!TextUtils.isEmpty(thumbnailCachePath)) {
            // Removes the thumbnail cache directory created for this screen.
            CacheUtils.deleteFile(new File(thumbnailCachePath));
        }
    }

    private final RangeSeekBar.OnRangeSeekBarChangeListener rangeChangeListener =
            new RangeSeekBar.OnRangeSeekBarChangeListener() {
                @Override
                public void onRangeSeekBarValuesChanged(RangeSeekBar bar, long minValue, long maxValue,
                                                        int action, boolean isMin, RangeSeekBar.Thumb pressedThumb) {
                    Logger2.debug("logan1", "-----minValue----->>>>>>" + minValue);
                    Logger2.debug("logan1", "-----maxValue----->>>>>>" + maxValue);
                    // Thumb values are relative to the window, so the scroll offset turns them
                    // into absolute ms, e.g. offset 5000 with thumbs 2000 and 7000 gives 7000 to
                    // 12000.
                    leftProgressMs = scrollOffsetMs + minValue;
                    rightProgressMs = scrollOffsetMs + maxValue;
                    Logger2.debug("logan1", "-----leftProgress----->>>>>>" + leftProgressMs);
                    Logger2.debug("logan1", "-----rightProgress----->>>>>>" + rightProgressMs);
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            Logger2.debug("logan1", "-----ACTION_DOWN---->>>>>>");
                            // 按下时暂停播放
                            isSeeking = false;
                            // Touching a thumb stops playback and hides the marker.
                            pauseVideo();
                            break;
                        case MotionEvent.ACTION_UP:
                            Logger2.debug("logan1", "-----ACTION_UP--leftProgress--->>>>>>" + leftProgressMs);
                            isSeeking = false;
                            // With isSeeking false, this seek's completion restarts playback and
                            // the marker from the new left edge.
                            videoView.seekTo((int) leftProgressMs);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            Logger2.debug("logan1", "-----ACTION_MOVE---->>>>>>");
                            isSeeking = true;
                            // Previews the frame at whichever edge is being dragged, without
                            // restarting playback.
                            videoView.seekTo((int) (pressedThumb == RangeSeekBar.Thumb.MIN ?
                                    leftProgressMs : rightProgressMs));
                            break;
                        default:
                            break;
                    }
                    // Keeps the labels and the values used by the cut button in step with every
                    // change.
                    updateTimeLabels();
                }
            };

    /**
     * Created with the activity, so it posts to the looper of the constructing thread, the main
     * thread.
     */
    private Handler uiHandler = new Handler();
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // Reposts itself every second until removeCallbacks stops it in pauseVideo, playVideo
            // or onDestroy.
            uiHandler.postDelayed(this, 1000);
        }
    };


    public static String getCutFilePath(String fileName) {
        // Only the last name part is kept; the last 4 characters are treated as the extension, so
        // a shorter name throws StringIndexOutOfBoundsException.
        fileName = new File(fileName).getAbsoluteFile().getName();
        final int endIndex = fileName.length();
        final String mFileName = fileName;
        String[] files = new File(CameraConfig.fourthKey).getAbsoluteFile().list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Existing files in CameraConfig.fourthKey that contain cut and start with the
                // same base name are the ones checked for clashes.
                return name != null && name.contains("cut") && name.startsWith(mFileName.substring(0, endIndex - 4));
            }
        });
        List<String> fL = Arrays.asList(files);
        int i = 0;
        while (true) {
            // Tries numbers in order, e.g. clip.mp4 gives clipcut_000.mp4, then clipcut_001.mp4 if
            // that name is taken.
            String newName = fileName.substring(0, endIndex - 4) + "cut_" + String.format("%03d", new Object[]{Integer.valueOf(i)}) + fileName.substring(endIndex - 4, endIndex);
            if (!fL.contains(newName)) {
                return new File(CameraConfig.fourthKey, newName).getPath();
            }
            i++;
        }
    }

    // 时间转换：毫秒 → MM:SS
    private String formatTime(String time) {
        try {
            // Minutes are not capped at 59, e.g. 3725000 ms gives 62:05; input that is not a
            // number gives an empty string.
            Long mills = Long.parseLong(time) / 1000;
            return String.format("%1$02d:%2$02d", mills / 60, mills % 60);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // 更新起止时间和时长
    private void updateTimeLabels() {
        // Example: offset 5000 with thumbs 2000 and 7000 gives 00:07 to 00:12 and a length of
        // 00:05.
        selectedStartMs = scrollOffsetMs + rangeSeekBar.getSelectedMinValue();
        selectedEndMs = scrollOffsetMs + rangeSeekBar.getSelectedMaxValue();
        selectedDurationMs = (selectedEndMs - selectedStartMs);

        startTimeText.setText(formatTime("" + selectedStartMs));
        endTimeText.setText(formatTime("" + selectedEndMs));
        selectedDurationText.setText(formatTime("" + selectedDurationMs));
    }

}
