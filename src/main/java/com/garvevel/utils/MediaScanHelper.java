/*
 * Counts down the scanner's per-file callbacks under the object's lock and fires the listener
 * once, from whichever side finishes last. That is the final scan callback if the listener is
 * already set, or setListener if the scan had already completed. completed records that the count
 * reached zero, so late callbacks are ignored and a listener set afterwards is told at once.
 */
package com.garvevel.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import app.net.Logger2;

/**
 * Adds saved files to the phone's media library through MediaScannerConnection and reports once
 * every file of the scan is done. Callers start the scan and set the listener afterwards, so a
 * scan that has already finished by then is reported as soon as the listener is set. The
 * listener may be called on a binder thread.
 */
public class MediaScanHelper {
    private final Context context;
    private MediaScanListener listener;
    private int pending;
    private boolean completed;

    public MediaScanHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public void scanFiles(String[] paths, String[] mimeTypes) {
        synchronized (this) {
            pending = paths.length;
            // An empty list counts as done at once, so the listener is told as soon as it is set.
            completed = paths.length == 0;
        }
        MediaScannerConnection.scanFile(context, paths, mimeTypes, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Logger2.log("MediaScanHelper", "scanned " + path + " -> " + uri);
                MediaScanListener toNotify;
                synchronized (MediaScanHelper.this) {
                    pending--;
                    // Returns while files are still pending, or once the scan has already been
                    // reported.
                    if (pending > 0 || completed) {
                        return;
                    }
                    completed = true;
                    // The listener is read under the lock but called outside it, so the lock is
                    // not held while listener code runs.
                    toNotify = listener;
                }
                if (toNotify != null) {
                    toNotify.onScanCompleted();
                }
            }
        });
    }

    public void setListener(MediaScanListener listener) {
        boolean done;
        synchronized (this) {
            this.listener = listener;
            done = completed;
        }
        // When the scan is already done, the new listener is called right here, on the caller's
        // thread.
        if (done && listener != null) {
            listener.onScanCompleted();
        }
    }

    public interface MediaScanListener {
        void onScanCompleted();
    }
}
