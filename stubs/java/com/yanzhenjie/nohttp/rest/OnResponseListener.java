// Stand-in for the NoHttp library (not served by the registries): the callbacks of a queued request,
// called on the main thread as onStart, then onSucceed (any HTTP status) or onFailed (an exception),
// then onFinish. "what" is the id the request was added with.
package com.yanzhenjie.nohttp.rest;

public interface OnResponseListener<T> {
    void onStart(int what);

    void onSucceed(int what, Response<T> response);

    void onFailed(int what, Response<T> response);

    void onFinish(int what);
}
