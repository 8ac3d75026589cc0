// Stand-in for the NoHttp library (not served by the registries): runs the HTTP calls on OkHttp 3,
// with an OkHttp disk cache in the DiskCacheStore folder once NoHttp is initialized with one.
package com.yanzhenjie.nohttp;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OkHttpNetworkExecutor {
    private volatile OkHttpClient client = new OkHttpClient();

    void setCacheDirectory(File directory) {
        client = client.newBuilder().cache(new Cache(new File(directory, "NoHttpCache"), 10L * 1024 * 1024)).build();
    }

    /** The call shares the connection pool and cache; only the timeouts are the request's own. */
    public Call newCall(Request request, int connectTimeout, int readTimeout) {
        return client.newBuilder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .build().newCall(request);
    }
}
