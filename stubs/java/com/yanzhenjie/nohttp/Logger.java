// Stand-in for the NoHttp library (not served by the registries): its switchable logger, writing
// to android.util.Log under the tag set by setTag while debug is on.
package com.yanzhenjie.nohttp;

import android.util.Log;

public final class Logger {
    private static volatile boolean sDebug;
    private static volatile String sTag = "NoHttp";

    private Logger() {
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void setTag(String tag) {
        sTag = tag;
    }

    public static void w(String msg) {
        if (sDebug)
            Log.w(sTag, msg);
    }
}
