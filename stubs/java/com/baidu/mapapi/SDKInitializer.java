/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi): the SDK is not served by any registry and its
 * native engine can't run here. The stand-in has no engine or key check to set up.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private SDKInitializer() {
    }

    public static void initialize(Context applicationContext) {
    }
}
