package com.alibaba.sdk.android.feedback.impl;

import android.util.Log;

import java.util.concurrent.Callable;

/**
 * Stand-in for the Alibaba feedback SDK's FeedbackAPI (an online service, not served). There is
 * no feedback service here: opening the feedback page logs and reports failure through the
 * failure callback; cleanActivity has nothing to release.
 */
public class FeedbackAPI {
    private static final String TAG = "FeedbackAPI";

    public static void openFeedbackActivity(Callable successCallback, Callable failCallback) {
        Log.w(TAG, "feedback service not available; feedback page not opened");
        if (failCallback != null) {
            try {
                failCallback.call();
            } catch (Exception e) {
                Log.w(TAG, "fail callback threw", e);
            }
        }
    }

    public static void cleanActivity() {
    }
}
