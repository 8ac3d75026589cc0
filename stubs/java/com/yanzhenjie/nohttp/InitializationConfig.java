// Stand-in for the NoHttp library (not served by the registries): the settings NoHttp.initialize
// takes (default timeouts, disk cache, network executor).
package com.yanzhenjie.nohttp;

import android.content.Context;

import com.yanzhenjie.nohttp.cache.DiskCacheStore;

public final class InitializationConfig {
    final int connectTimeout;
    final int readTimeout;
    final DiskCacheStore cacheStore;
    final OkHttpNetworkExecutor networkExecutor;

    private InitializationConfig(Builder builder) {
        connectTimeout = builder.connectTimeout;
        readTimeout = builder.readTimeout;
        cacheStore = builder.cacheStore;
        // Without an executor, OkHttp runs the calls; NoHttp itself defaults to its URLConnection
        // executor.
        networkExecutor = builder.networkExecutor != null ? builder.networkExecutor : new OkHttpNetworkExecutor();
    }

    /**
     * The context is ignored here; NoHttp's builder keeps it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private int connectTimeout = 10 * 1000;
        private int readTimeout = 10 * 1000;
        private DiskCacheStore cacheStore;
        private OkHttpNetworkExecutor networkExecutor;

        private Builder() {
        }

        public Builder connectionTimeout(int millis) {
            connectTimeout = millis;
            return this;
        }

        public Builder readTimeout(int millis) {
            readTimeout = millis;
            return this;
        }

        public Builder cacheStore(DiskCacheStore store) {
            cacheStore = store;
            return this;
        }

        public Builder networkExecutor(OkHttpNetworkExecutor executor) {
            networkExecutor = executor;
            return this;
        }

        public InitializationConfig build() {
            return new InitializationConfig(this);
        }
    }
}
