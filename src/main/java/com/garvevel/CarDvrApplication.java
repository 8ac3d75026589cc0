/*
 * Runs once per process before any activity is created. It initialises CCKit and then ffmpeg, and
 * only then starts the camera session, which needs CCKit already set up.
 */
package com.garvevel;

import android.app.Application;

import com.garvevel.cckit.CCKit;
import com.garvevel.utils.FfmpegManager;
import com.samoon.c004.cardvr.R;

/**
 * The process's Application: sets up CCKit (NoHttp, the app folders and AppStatusTracker) and the
 * video editor's ffmpeg once, before any screen starts.
 */
public class CarDvrApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CCKit.init(this, getString(R.string.app_name), null, null, " Voice");
        FfmpegManager.getInstance().init(this);
        // Fills the phone album's lists from the app folders in the background.
        CCKit.getInstance().startCameraSession();
    }
}
