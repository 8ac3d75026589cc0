// Stand-in for the NoHttp library (com.yanzhenjie.nohttp; not served by the registries): holds the
// initialization config and creates request queues, string requests and image requests.
package com.yanzhenjie.nohttp;

import android.graphics.Bitmap;

import com.yanzhenjie.nohttp.rest.ImageRequest;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;
import com.yanzhenjie.nohttp.rest.StringRequest;

public final class NoHttp {
    private static InitializationConfig sConfig;

    private NoHttp() {
    }

    public static void initialize(InitializationConfig config) {
        sConfig = config;
        if (config.cacheStore != null)
            config.networkExecutor.setCacheDirectory(config.cacheStore.getDirectory());
    }

    /** Before initialize, a config with the default timeouts and no disk cache is used. */
    private static InitializationConfig config() {
        if (sConfig == null)
            sConfig = InitializationConfig.newBuilder(null).build();
        return sConfig;
    }

    public static RequestQueue newRequestQueue(int threadPoolSize) {
        return new RequestQueue(config().networkExecutor, threadPoolSize);
    }

    public static Request<String> createStringRequest(String url, RequestMethod method) {
        return withTimeouts(new StringRequest(url, method));
    }

    public static Request<Bitmap> createImageRequest(String url, RequestMethod method) {
        return withTimeouts(new ImageRequest(url, method));
    }

    private static <T> Request<T> withTimeouts(Request<T> request) {
        InitializationConfig config = config();
        return request.setConnectTimeout(config.connectTimeout).setReadTimeout(config.readTimeout);
    }
}
