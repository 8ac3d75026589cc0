// Stand-in for the NoHttp library (not served by the registries): the outcome of one request: the
// parsed body, status code, time taken and whether it came from the cache, or the exception.
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.Headers;

public class Response<T> {
    private final T result;
    private final Headers headers;
    private final boolean fromCache;
    private final long networkMillis;
    private final Exception exception;

    Response(T result, int responseCode, boolean fromCache, long networkMillis, Exception exception) {
        this.result = result;
        this.headers = new Headers(responseCode);
        this.fromCache = fromCache;
        this.networkMillis = networkMillis;
        this.exception = exception;
    }

    public T get() {
        return result;
    }

    public Headers getHeaders() {
        return headers;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    public long getNetworkMillis() {
        return networkMillis;
    }

    public Exception getException() {
        return exception;
    }
}
