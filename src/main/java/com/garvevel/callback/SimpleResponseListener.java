/*
 * A base NoHttp response listener with empty onStart and onFinish, leaving subclasses the other
 * callbacks.
 */
package com.garvevel.callback;

import com.yanzhenjie.nohttp.rest.OnResponseListener;

public abstract class SimpleResponseListener<T> implements OnResponseListener<T> {


    @Override
    public void onStart(int what) {

    }

    @Override
    public void onFinish(int what) {

    }
}
