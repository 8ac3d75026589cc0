package io.vov.vitamio;

import android.content.Context;

/**
 * Stand-in for Vitamio's Vitamio class (io.vov.vitamio, a native video player library that no
 * package registry serves). The real library unpacks its native decoders before first use; this
 * stand-in has no native part, so it is always ready.
 */
public class Vitamio {

    public static boolean isInitialized(Context context) {
        return true;
    }
}
