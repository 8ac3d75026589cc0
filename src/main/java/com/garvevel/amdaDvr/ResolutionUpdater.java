/*
 * Writes the activity's stored video width and height into its resolution label as WxH.
 */
package com.garvevel.amdaDvr;

class ResolutionUpdater implements Runnable {
    Playback4Activity activity;

    ResolutionUpdater() {
    }

    @Override
    public void run() {
        this.activity.resolutionTxt.setText(this.activity.videoWidth + "x" + this.activity.videoHeight);
    }
}
