package io.vov.vitamio.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.WindowManager;

/**
 * Stand-in for Vitamio's ScreenResolution (io.vov.vitamio, a video player library that no
 * package registry serves): the display's full size in pixels, in its current orientation.
 */
public class ScreenResolution {

    /** Width and height of the whole display in pixels. */
    public static Pair<Integer, Integer> getResolution(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return new Pair<>(metrics.widthPixels, metrics.heightPixels);
    }
}
