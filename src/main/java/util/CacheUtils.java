/*
 * Both operations walk the same folder list from cacheDirs. getCacheSize adds up file lengths
 * recursively and formats the total. clearCache deletes each top-level entry of each folder on a
 * new thread and posts progress to the main looper's handler.
 */
package util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Size and clearing of the app's cache folders: the internal cache and, when there is one, the
 * external cache (where the HTTP cache of StorageUtils.initNoHttp lives).
 */
public class CacheUtils {

    /**
     * The total size with two decimals, e.g. "0.00KB", "12.34MB" or "1.20GB".
     */
    public static String getCacheSize(Context context) {
        long size = 0;
        // Directories add nothing of their own; only the files inside them count.
        for (File dir : cacheDirs(context)) {
            size += sizeOf(dir);
        }
        return formatSize(size);
    }

    /**
     * Deletes everything inside the cache folders on a worker thread. The listener is told the
     * percent of entries done on the main thread and always ends with 100.
     */
    public static void clearCache(Context context, final ProgressListener listener) {
        // The folders are resolved on the calling thread, so the worker only touches Files and
        // never the Context.
        final File[] dirs = cacheDirs(context);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Progress is counted in top-level entries, not files: a folder holding a thousand
                // files counts as one step.
                int total = 0;
                for (File dir : dirs) {
                    File[] children = dir.listFiles();
                    total += children == null ? 0 : children.length;
                }
                int done = 0;
                for (File dir : dirs) {
                    // Listed again, since the first pass only counted; a folder that is missing or
                    // unreadable gives null and is skipped.
                    File[] children = dir.listFiles();
                    if (children == null) {
                        continue;
                    }
                    for (File child : children) {
                        delete(child);
                        done++;
                        // Entries below the total post done*100/total, and 100 is posted only
                        // once, after the loops. For example, three entries in the internal cache
                        // and one in the external cache post 25, 50 and 75, then 100. With a total
                        // of 0 the inner loop never runs, so there is no division by zero and only
                        // 100 is posted.
                        if (done < total) {
                            post(mainHandler, listener, done * 100 / total);
                        }
                    }
                }
                post(mainHandler, listener, 100);
            }
        }).start();
    }

    private static void post(Handler handler, final ProgressListener listener, final int progress) {
        // A null listener still gets the whole deletion, just without updates.
        if (listener == null) {
            return;
        }
        // The runnables run in order on the main thread, so the listener sees the percentages
        // rising and 100 last.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(progress);
            }
        });
    }

    private static File[] cacheDirs(Context context) {
        // getExternalCacheDir returns null when shared storage is not available; then only the
        // internal cache is used.
        File external = context.getExternalCacheDir();
        if (external == null) {
            return new File[]{context.getCacheDir()};
        }
        return new File[]{context.getCacheDir(), external};
    }

    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        // listFiles gives null for a path that is neither a readable directory nor present, so
        // such a path adds 0.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children go first because File.delete fails on a directory that is not empty.
                // Its return value is ignored, so an entry that cannot be deleted is passed over
                // silently and still counts toward progress.
                delete(child);
            }
        }
        file.delete();
    }

    private static String formatSize(long bytes) {
        // Each step divides by 1024. For example, 1536 bytes gives 1.50KB and 5242880 bytes gives
        // 5.00MB. String.format uses the default locale, so the decimal separator can be a comma.
        double kb = bytes / 1024.0;
        if (kb < 1024) {
            return String.format("%.2fKB", kb);
        }
        double mb = kb / 1024;
        if (mb < 1024) {
            return String.format("%.2fMB", mb);
        }
        return String.format("%.2fGB", mb / 1024);
    }

    public interface ProgressListener {
        void onProgress(int progress);
    }
}
