// Stand-in for the NoHttp library (not served by the registries): one HTTP request. Parameters added
// with add() go into the URL's query; perform() runs it through OkHttp and parses the body.
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.OkHttpNetworkExecutor;
import com.yanzhenjie.nohttp.Priority;
import com.yanzhenjie.nohttp.RequestMethod;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.ResponseBody;

/**
 * Builds one OkHttp call from the URL plus the parameters gathered by add(), runs it through the
 * executor and turns the body or any exception into a Response.
 */
public abstract class Request<T> implements Comparable<Request<?>> {
    private static final CacheControl NO_CACHE = new CacheControl.Builder().noCache().noStore().build();

    private final String url;
    private final RequestMethod method;
    private final StringBuilder query = new StringBuilder();
    private int connectTimeout;
    private int readTimeout;
    private Priority priority = Priority.DEFAULT;
    private CacheMode cacheMode = CacheMode.DEFAULT;
    Object cancelSign;

    // Set by the RequestQueue the request is added to.
    int what;
    OnResponseListener<T> listener;
    long sequence;
    private volatile boolean canceled;
    private volatile Call call;

    protected Request(String url, RequestMethod method) {
        this.url = url;
        this.method = method;
    }

    protected abstract T parse(ResponseBody body) throws IOException;

    public Request<T> add(String key, String value) {
        // This stub always appends parameters to the URL's query, whatever the method. NoHttp
        // instead sends them as a form body for methods that carry one, such as POST.
        query.append(query.length() == 0 ? "" : "&").append(encode(key)).append('=').append(encode(value));
        return this;
    }

    public Request<T> add(String key, int value) {
        return add(key, String.valueOf(value));
    }

    public Request<T> setConnectTimeout(int millis) {
        connectTimeout = millis;
        return this;
    }

    public Request<T> setReadTimeout(int millis) {
        readTimeout = millis;
        return this;
    }

    public Request<T> setPriority(Priority priority) {
        this.priority = priority;
        return this;
    }

    public Request<T> setCancelSign(Object sign) {
        cancelSign = sign;
        return this;
    }

    public Request<T> setCacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return this;
    }

    /** Higher priority first, then the order of adding. */
    @Override
    public int compareTo(Request<?> other) {
        int byPriority = other.priority.ordinal() - priority.ordinal();
        return byPriority != 0 ? byPriority : Long.compare(sequence, other.sequence);
    }

    void cancel() {
        canceled = true;
        Call running = call;
        if (running != null)
            running.cancel();
    }

    boolean isCanceled() {
        return canceled;
    }

    String fullUrl() {
        if (query.length() == 0)
            return url;
        int q = url.indexOf('?');
        String joint = q < 0 ? "?" : (url.endsWith("?") || url.endsWith("&") ? "" : "&");
        return url + joint + query;
    }

    Response<T> perform(OkHttpNetworkExecutor executor) {
        long start = System.currentTimeMillis();
        try {
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(fullUrl()).method(method.name(), null);
            if (cacheMode == CacheMode.ONLY_REQUEST_NETWORK)
                builder.cacheControl(CacheControl.FORCE_NETWORK);
            else if (cacheMode == CacheMode.NONE_CACHE_REQUEST_NETWORK)
                builder.cacheControl(NO_CACHE);
            call = executor.newCall(builder.build(), connectTimeout, readTimeout);
            if (canceled)
                call.cancel();
            try (okhttp3.Response response = call.execute()) {
                T result = parse(response.body());
                return new Response<>(result, response.code(), response.networkResponse() == null,
                        System.currentTimeMillis() - start, null);
            }
        } catch (Exception e) {
            return new Response<>(null, 0, false, System.currentTimeMillis() - start, describe(e));
        }
    }

    /**
     * Callers read the message: timeouts say "Timeout", failures to reach the host say "Failed".
     */
    private static Exception describe(Exception e) {
        String kind;
        if (e instanceof SocketTimeoutException || e instanceof InterruptedIOException && "timeout".equals(e.getMessage()))
            kind = "Timeout";
        else if (e instanceof SocketException || e instanceof UnknownHostException)
            kind = "Failed to connect";
        else if (e instanceof IllegalArgumentException)
            kind = "Failed, bad URL";
        else
            kind = e.getClass().getSimpleName();
        return new Exception(kind + ": " + e.getMessage(), e);
    }

    /** Percent-encodes what would break the query; '/' and ':' (legal in a query) stay as they are. */
    private static String encode(String s) {
        StringBuilder out = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if (c > ' ' && c < 0x7f && "&=#+%?\"<>\\^`{|}[]".indexOf(c) < 0)
                out.append(c);
            else
                out.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
        }
        return out.toString();
    }
}
