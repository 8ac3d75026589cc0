package io.vov.vitamio.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import io.vov.vitamio.MediaPlayer;

/**
 * Stand-in for Vitamio's VideoView (io.vov.vitamio, a native video player library that no
 * package registry serves). A plain black view with no rendering; playback state is kept by the
 * stand-in MediaPlayer it holds (see there).
 */
public class VideoView extends View {

    private final MediaPlayer mediaPlayer = new MediaPlayer();

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        // This view measures as a plain View and never resizes to the video's aspect ratio, unlike
        // the library's VideoView.
        super(context, attrs, defStyle);
        setBackgroundColor(Color.BLACK);
    }

    /** Opens a file path or URL and prepares it; the prepared or error listener follows. */
    public void setVideoPath(String path) {
        mediaPlayer.setDataSource(path);
        mediaPlayer.prepareAsync();
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mediaPlayer.setOnPreparedListener(listener);
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mediaPlayer.setOnErrorListener(listener);
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mediaPlayer.setOnCompletionListener(listener);
    }

    /** Plays; called before the video is prepared, playback starts once it is. */
    public void start() {
        mediaPlayer.start();
    }

    public void pause() {
        mediaPlayer.pause();
    }

    public void seekTo(long msec) {
        mediaPlayer.seekTo(msec);
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public long getDuration() {
        return mediaPlayer.getDuration();
    }

    public long getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public float getVideoAspectRatio() {
        return mediaPlayer.getVideoAspectRatio();
    }

    /** Stops and drops the video; setVideoPath is needed to play again. */
    public void stopPlayback() {
        mediaPlayer.release();
    }

    /** Frees the player when the screen goes away. */
    public void suspend() {
        mediaPlayer.release();
    }
}
