package io.vov.vitamio;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Stand-in for Vitamio's MediaPlayer (io.vov.vitamio, a native video player library that no
 * package registry serves). It decodes and renders nothing; it keeps the player's state so the
 * playback screens run: the source, prepared, playing or paused, and a position that advances
 * with the clock while playing and stops at the end of the file. Duration and video size are
 * those of the real local file, read with MediaMetadataRetriever or, where that gives nothing (as
 * under Robolectric), with the host's `ffprobe` (Debian package ffmpeg); else 0, which means
 * unknown and is also what a stream (a URL, not a file) reports. Listeners are called on the main
 * thread: prepared once the source is read, error when a local file is missing, completion when
 * the position is read at the end.
 */
public class MediaPlayer {

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable prepareTask = new Runnable() {
        @Override
        public void run() {
            prepareNow();
        }
    };

    private OnPreparedListener onPreparedListener;
    private OnErrorListener onErrorListener;
    private OnCompletionListener onCompletionListener;

    private String path;
    private boolean prepared;
    private boolean playing;
    private boolean startWhenPrepared;
    /** Position in ms at the last start, pause or seek. */
    private long position;
    /** Clock (SystemClock.uptimeMillis, the main looper's clock) at the last start or seek. */
    private long startedAt;
    private long duration;
    private int videoWidth;
    private int videoHeight;

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    /** Sets a file path or URL; the player is idle until prepareAsync. */
    public void setDataSource(String path) {
        release();
        this.path = path;
    }

    /** Reads the source on the main thread's next turn, then reports prepared or error. */
    public void prepareAsync() {
        handler.removeCallbacks(prepareTask);
        handler.post(prepareTask);
    }

    private void prepareNow() {
        if (path == null) {
            return;
        }
        File file = localFile(path);
        if (file != null && !file.isFile()) {
            if (onErrorListener != null) {
                onErrorListener.onError(this, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN,
                        android.media.MediaPlayer.MEDIA_ERROR_IO);
            }
            return;
        }
        // A stream URL is reported prepared at once without being opened, so an unreachable URL
        // never reaches the error listener, unlike the library's player.
        if (file != null) {
            readMetadata(file.getAbsolutePath());
        }
        prepared = true;
        if (duration > 0 && position > duration) {
            position = duration;
        }
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared(this);
        }
        if (startWhenPrepared) {
            start();
        }
    }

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
        startedAt = SystemClock.uptimeMillis();
    }

    public void pause() {
        startWhenPrepared = false;
        position = getCurrentPosition();
        playing = false;
    }

    public void seekTo(long msec) {
        long target = Math.max(0, msec);
        if (prepared && duration > 0) {
            target = Math.min(target, duration);
        }
        // The position jumps at once here, while the library's player finishes a seek
        // asynchronously.
        position = target;
        startedAt = SystemClock.uptimeMillis();
    }

    public boolean isPlaying() {
        getCurrentPosition();
        return playing;
    }

    /** Position in ms; while playing it runs with the clock and playback ends at the duration. */
    public long getCurrentPosition() {
        if (!playing) {
            return position;
        }
        long now = position + SystemClock.uptimeMillis() - startedAt;
        if (duration > 0 && now >= duration) {
            playing = false;
            position = duration;
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(this);
            }
            return duration;
        }
        return now;
    }

    /** Duration in ms, 0 when unknown (not prepared, a stream, or the file can't be read). */
    public long getDuration() {
        return prepared ? duration : 0;
    }

    /** Width / height of the video, 0 when unknown. */
    public float getVideoAspectRatio() {
        return (prepared && videoWidth > 0 && videoHeight > 0) ? (float) videoWidth / videoHeight : 0f;
    }

    /** Drops the source and state; a new setDataSource is needed to play again. */
    public void release() {
        handler.removeCallbacks(prepareTask);
        path = null;
        prepared = false;
        playing = false;
        startWhenPrepared = false;
        position = 0;
        duration = 0;
        videoWidth = 0;
        videoHeight = 0;
    }

    /** The local file a path or file: URI names, or null for a stream URL. */
    private static File localFile(String path) {
        Uri uri = Uri.parse(path);
        if (uri.getScheme() == null) {
            return new File(path);
        }
        return "file".equals(uri.getScheme()) ? new File(uri.getPath()) : null;
    }

    private void readMetadata(String file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file);
            duration = parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            videoWidth = (int) parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight = (int) parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (RuntimeException e) {
            duration = 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        if (duration > 0) {
            return;
        }
        // Output lines such as "width=1920", "height=1080", "duration=12.345000".
        String out = runTool("ffprobe", "-v", "error", "-select_streams", "v:0",
                "-show_entries", "stream=width,height:format=duration",
                "-of", "default=noprint_wrappers=1", file);
        if (out == null) {
            return;
        }
        for (String line : out.split("\n")) {
            String[] pair = line.trim().split("=", 2);
            if (pair.length != 2) {
                continue;
            }
            try {
                if (pair[0].equals("duration")) {
                    duration = Math.round(Double.parseDouble(pair[1]) * 1000);
                } else if (pair[0].equals("width")) {
                    videoWidth = Integer.parseInt(pair[1]);
                } else if (pair[0].equals("height")) {
                    videoHeight = Integer.parseInt(pair[1]);
                }
            } catch (NumberFormatException ignored) {
                // "N/A" where the file does not tell
            }
        }
    }

    private static long parseLong(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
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
