/*
 * Base activity that owns one VideoPlayView and wraps every subclass layout inside the
 * video_act_layout_container of activity_video_layout. onCreate builds the player, and onStart
 * detaches it from any old parent and passes it to the subclass's attachVideoPlayer. onPause
 * pauses a playing video and records that in per-class preferences. onStop stops and releases the
 * player, and onDestroy also destroys it and drops the reference.
 */
package com.garvevel.amdaDvr;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.net.LanguageUtils;

import com.dfsx.videoijkplayer.VideoPlayView;
import com.samoon.c004.cardvr.R;

public abstract class AbsVideoScreenSwitchActivity extends FragmentActivity {

    /**
     * Built in onCreate and set to null only in onDestroy; onPause and onStop use it without a
     * null check, so it must exist by then.
     */
    protected VideoPlayView videoPlayer;

    private FrameLayout containerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initVideoPlayer();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageUtils.applySavedLanguage(newBase));
    }

    // Every content view is placed inside the shared video layout container
    @Override
    public void setContentView(int layoutResID) {
        // The resource is inflated straight into the container, so its root becomes a child of
        // video_act_layout_container.
        super.setContentView(R.layout.activity_video_layout);
        FrameLayout containerLayout = (FrameLayout) findViewById(R.id.video_act_layout_container);
        LayoutInflater.from(this).inflate(layoutResID, containerLayout);
    }

    @Override
    public void setContentView(View view) {

        // The wrapper is inflated without a parent, the given view is added to its container, and
        // only then is the wrapper installed.
        View vContentView = LayoutInflater.from(this).inflate(R.layout.activity_video_layout, null);
        FrameLayout containerLayout = (FrameLayout) vContentView.findViewById(R.id.video_act_layout_container);
        containerLayout.addView(view);
        super.setContentView(vContentView);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        View vContentView = LayoutInflater.from(this).inflate(R.layout.activity_video_layout, null);
        FrameLayout containerLayout = (FrameLayout) vContentView.findViewById(R.id.video_act_layout_container);
        containerLayout.addView(view);
        super.setContentView(vContentView, params);
    }

    private void initVideoPlayer() {
        // The controller is hidden, and the player fills whatever parent a subclass attaches it
        // to.
        videoPlayer = new VideoPlayView(this);
        videoPlayer.setShowContoller(false);
        ViewGroup.LayoutParams layParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoPlayer.setLayoutParams(layParams);
    }

    protected void prepareVideoScreen() {
        if (containerLayout != null) {
            containerLayout.setVisibility(View.GONE);
        }

        attachVideoPlayer(videoPlayer);
    }

    public abstract void attachVideoPlayer(VideoPlayView videoPlayer);

    public void detachVideoPlayer(VideoPlayView videoPlayer) {
        if (videoPlayer != null) {
            ViewGroup parent = (ViewGroup) videoPlayer.getParent();

            if (parent != null) {
                parent.removeView(videoPlayer);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Detaching first is needed because adding a view that already has a parent throws
        // IllegalStateException, and onStart runs on every return to the foreground.
        detachVideoPlayer(videoPlayer);
        prepareVideoScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The old flag is cleared first so the preference reflects only this pause. A paused
        // player is left as it is, while one that is neither playing nor paused is released.
        clearPlayingState();
        if (videoPlayer.isPlaying()) {
            savePlayingState();
            videoPlayer.pause();
            Log.w(getClass().getSimpleName(), "onPause videoPlayer.pause");

        } else {
            if (!videoPlayer.isPaused()) {
                videoPlayer.release();
                Log.w(getClass().getSimpleName(), "onPause videoPlayer.release");
            }

        }
    }

    private void savePlayingState() {
        // Each subclass gets its own preferences file and key from its full class name; commit
        // writes synchronously.
        String key = "ABsVideo_play_" + this.getClass().getName();
        boolean playing = videoPlayer.isPlaying();
        getSharedPreferences(key, Context.MODE_PRIVATE).edit().putBoolean(key, playing).commit();
    }

    private void clearPlayingState() {
        String key = "ABsVideo_play_" + this.getClass().getName();
        getSharedPreferences(key, Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops and releases even a player that onPause only paused.
        videoPlayer.stop();
        videoPlayer.release();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoPlayer.stop();
        videoPlayer.release();
        videoPlayer.destroy();
        videoPlayer = null;
        clearPlayingState();
        detachVideoPlayer(videoPlayer);
    }
}
