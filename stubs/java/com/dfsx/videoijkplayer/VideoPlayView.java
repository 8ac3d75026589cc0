package com.dfsx.videoijkplayer;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Stand-in for VideoPlayView of com.dfsx.videoijkplayer, a player view built on the IJK player
 * (native code; neither library is served by a package registry). A plain black view that decodes
 * and renders nothing and draws no controller bar; it keeps the player's state so the live view
 * and playback screens run: the source, prepared, playing or paused, and a position that advances
 * with the clock while playing and stops at the end of the file. The duration is that of the real
 * local file, read with MediaMetadataRetriever or, where that gives nothing (as under
 * Robolectric), with the host's `ffprobe` (Debian package ffmpeg); else 0, which means unknown
 * and is also what a stream (an rtsp or http URL) reports, so a stream plays on without end.
 * Callbacks come on the main thread: prepared once the source is read, PlayerController.onInfo
 * when playback first starts, onPlayerError when a local file is missing.
 */
public class VideoPlayView extends View {

    public interface OnPreparedListener {
        void onPrepared();
    }

    /** Receives the player's reports; a screen overrides the ones it needs. */
    public interface PlayerController {
        default void onInfo(IMediaPlayer mediaPlayer, int what, int extra) {
        }

        default void onPlayerError(IMediaPlayer mediaPlayer, int what, int extra) {
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The player the controller's reports are about. */
    private final IMediaPlayer mediaPlayer = new IMediaPlayer() {
    };
    private final Runnable prepareTask = new Runnable() {
        @Override
        public void run() {
            prepareNow();
        }
    };

    private PlayerController playerController;
    private OnPreparedListener onPreparedListener;
    // Kept as set; the stand-in draws no controller bar, so neither changes what is shown.
    private boolean showController = true;
    private boolean playBack;

    private String path;
    private boolean prepared;
    private boolean playing;
    private boolean paused;
    private boolean startWhenPrepared;
    private boolean renderingStarted;
    /** Position in ms at the last start, pause or seek. */
    private int position;
    /** Clock (SystemClock.uptimeMillis, the main looper's clock) at the last start or seek. */
    private long startedAt;
    private int duration;

    public VideoPlayView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public void setShowContoller(boolean show) {
        showController = show;
    }

    /** true for a recorded file, false for the camera's live stream. */
    public void setPlayBack(boolean playBack) {
        this.playBack = playBack;
    }

    public void setPlayerController(PlayerController controller) {
        playerController = controller;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    /** Opens a file path or URL and prepares it on the main thread's next turn. */
    public void setVideoPath(String path) {
        release();
        this.path = path;
        handler.post(prepareTask);
    }

    /** Opens a stream or file and plays it as soon as it is prepared. */
    public void play(String url) {
        setVideoPath(url);
        start();
    }

    private void prepareNow() {
        if (path == null) {
            return;
        }
        File file = localFile(path);
        if (file != null && !file.isFile()) {
            if (playerController != null) {
                playerController.onPlayerError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN,
                        MediaPlayer.MEDIA_ERROR_IO);
            }
            return;
        }
        duration = file != null ? readDuration(file.getAbsolutePath()) : 0;
        prepared = true;
        if (duration > 0 && position > duration) {
            position = duration;
        }
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared();
        }
        if (startWhenPrepared) {
            start();
        }
    }

    /** Plays; called before the video is prepared, playback starts once it is. */
    public void start() {
        if (!prepared) {
            startWhenPrepared = true;
            return;
        }
        startWhenPrepared = false;
        if (isPlaying()) {
            return;
        }
        // Starting again after the end plays from the beginning.
        if (duration > 0 && position >= duration) {
            position = 0;
        }
        playing = true;
        paused = false;
        startedAt = SystemClock.uptimeMillis();
        if (!renderingStarted) {
            renderingStarted = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playerController != null) {
                        playerController.onInfo(mediaPlayer, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
                    }
                }
            });
        }
    }

    public void pause() {
        startWhenPrepared = false;
        if (isPlaying()) {
            position = getCurrentPosition();
            playing = false;
            paused = true;
        } else if (prepared) {
            paused = true;
        }
    }

    public void seekTo(int msec) {
        int target = Math.max(0, msec);
        if (prepared && duration > 0) {
            target = Math.min(target, duration);
        }
        position = target;
        startedAt = SystemClock.uptimeMillis();
    }

    public boolean isPlaying() {
        getCurrentPosition();
        return playing;
    }

    public boolean isPaused() {
        return paused;
    }

    /** Position in ms; while playing it runs with the clock and playback ends at the duration. */
    public int getCurrentPosition() {
        if (!playing) {
            return position;
        }
        long now = position + SystemClock.uptimeMillis() - startedAt;
        if (duration > 0 && now >= duration) {
            playing = false;
            position = duration;
            return duration;
        }
        return (int) now;
    }

    /** Duration in ms, 0 when unknown (not prepared, a stream, or the file can't be read). */
    public int getDuration() {
        return prepared ? duration : 0;
    }

    /** Stops playback; the source stays set but must be opened again to play. */
    public void stop() {
        handler.removeCallbacksAndMessages(null);
        prepared = false;
        playing = false;
        paused = false;
        startWhenPrepared = false;
        position = 0;
    }

    /** Frees the player and forgets the source. */
    public void release() {
        stop();
        path = null;
        duration = 0;
        renderingStarted = false;
    }

    /** Frees everything when the screen goes away; no callback follows. */
    public void destroy() {
        release();
        playerController = null;
        onPreparedListener = null;
    }

    /** The view follows its layout params in either orientation; there is nothing else to redo. */
    public void updateConfiguration(Configuration newConfig) {
        requestLayout();
    }

    /** The local file a path or file: URI names, or null for a stream URL. */
    private static File localFile(String path) {
        Uri uri = Uri.parse(path);
        if (uri.getScheme() == null) {
            return new File(path);
        }
        return "file".equals(uri.getScheme()) ? new File(uri.getPath()) : null;
    }

    private static int readDuration(String file) {
        String millis = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file);
            millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (RuntimeException ignored) {
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        try {
            if (millis != null && !millis.trim().isEmpty()) {
                return Integer.parseInt(millis.trim());
            }
            String seconds = runTool("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "default=noprint_wrappers=1:nokey=1", file);
            return seconds == null ? 0 : (int) Math.round(Double.parseDouble(seconds.trim()) * 1000);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Runs a host tool and returns its standard output, or null when it fails or is missing. */
    private static String runTool(String... command) {
        try {
            Process process = new ProcessBuilder(Arrays.asList(command))
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            process.getOutputStream().close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return process.waitFor() == 0 ? out.toString("UTF-8") : null;
        } catch (Exception e) {
            return null;
        }
    }
}
