/*
 * Keeps one lazily created instance per process, so the runner stored by init is shared by every
 * caller. The runner must be loaded before use.
 */
package com.garvevel.utils;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

/**
 * Process-wide holder of the FFmpeg runner used by the video editor. ffmpeg stays null until
 * init runs (from the Application), and callers treat null as "FFMPEG not loaded".
 */
public class FfmpegManager {
    private static FfmpegManager instance;
    public FFmpeg ffmpeg;

    private FfmpegManager() {
    }

    public static synchronized FfmpegManager getInstance() {
        if (instance == null) {
            instance = new FfmpegManager();
        }
        return instance;
    }

    public void init(Context context) {
        // The application context is passed so the runner does not keep an activity alive.
        ffmpeg = FFmpeg.getInstance(context.getApplicationContext());
    }
}
