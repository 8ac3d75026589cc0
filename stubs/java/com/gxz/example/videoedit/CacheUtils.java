package com.gxz.example.videoedit;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the video-edit sample's (com.gxz.example.videoedit) CacheUtils: the folder that
 * holds the editor's frame thumbnails, and deleting it again.
 */
public class CacheUtils {
    public static String getCachePath(Context context) {
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        File dir = new File(base, "video_edit_thumbs");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }
}
