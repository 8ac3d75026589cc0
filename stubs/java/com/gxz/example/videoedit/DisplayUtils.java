package com.gxz.example.videoedit;

import android.content.Context;

/**
 * Stand-in for the video-edit sample's (com.gxz.example.videoedit) DisplayUtils: screen width and
 * dp to px conversion from the context's display metrics.
 */
public class DisplayUtils {
    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
