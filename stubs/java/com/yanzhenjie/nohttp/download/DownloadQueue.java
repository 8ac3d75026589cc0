// Stand-in for the NoHttp library (not served by the registries): its download queue. The app only
// keeps a field of this type and cancels/stops it; it never creates one (files are downloaded by
// the app's own code), so there is nothing for these methods to cancel or stop.
package com.yanzhenjie.nohttp.download;

public class DownloadQueue {
    public void cancelAll() {
    }

    public void stop() {
    }
}
