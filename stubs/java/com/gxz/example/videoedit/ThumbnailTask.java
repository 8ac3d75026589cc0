package com.gxz.example.videoedit;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * Stand-in for the video-edit sample's (com.gxz.example.videoedit) frame extraction thread.
 * Takes `count` frames evenly spread over [startMs, endMs) of the video, writes each as a JPEG
 * filling width x height (centre-cropped) into outDir and sends it to the handler as message 0 with a GpsParser item.
 * Frames come from MediaMetadataRetriever; where it yields none (as under Robolectric) the host's
 * `ffmpeg -ss T -i file -frames:v 1` (Debian package ffmpeg) writes the JPEG.
 */
public class ThumbnailTask extends Thread {
    private final int width;
    private final int height;
    private final Handler handler;
    private final String videoPath;
    private final String outDir;
    private final long startMs;
    private final long endMs;
    private final int count;
    private volatile boolean cancelled;

    public ThumbnailTask(int width, int height, Handler handler, String videoPath, String outDir,
                         long startMs, long endMs, int count) {
        this.width = width;
        this.height = height;
        this.handler = handler;
        this.videoPath = videoPath;
        this.outDir = outDir;
        this.startMs = startMs;
        this.endMs = endMs;
        this.count = count;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        if (count <= 0 || outDir == null) {
            return;
        }
        new File(outDir).mkdirs();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        boolean retrieverOpen = true;
        try {
            retriever.setDataSource(videoPath);
        } catch (RuntimeException e) {
            retrieverOpen = false;
        }
        long step = (endMs - startMs) / count;
        for (int i = 0; i < count && !cancelled; i++) {
            long time = startMs + step * i;
            File out = new File(outDir, "thumb_" + time + ".jpg");
            boolean saved = retrieverOpen && saveRetrieverFrame(retriever, time, out);
            if (!saved) {
                saved = MetadataReader.runTool("ffmpeg", "-v", "error", "-y", "-ss",
                        String.format(Locale.US, "%.3f", time / 1000.0), "-i", videoPath,
                        "-frames:v", "1", "-vf", "scale=" + width + ":" + height
                        + ":force_original_aspect_ratio=increase,crop=" + width + ":" + height,
                        out.getAbsolutePath()) != null
                        && out.length() > 0;
            }
            if (saved && !cancelled) {
                handler.obtainMessage(0, new GpsParser(out.getAbsolutePath(), time)).sendToTarget();
            }
        }
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean saveRetrieverFrame(MediaMetadataRetriever retriever, long timeMs, File out) {
        Bitmap frame;
        try {
            frame = retriever.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (RuntimeException e) {
            return false;
        }
        if (frame == null || frame.getWidth() <= 0 || frame.getHeight() <= 0) {
            return false;
        }
        float scale = Math.max(width * 1f / frame.getWidth(), height * 1f / frame.getHeight());
        Bitmap resized = Bitmap.createScaledBitmap(frame, Math.max(width, Math.round(frame.getWidth() * scale)),
                Math.max(height, Math.round(frame.getHeight() * scale)), true);
        Bitmap scaled = Bitmap.createBitmap(resized, (resized.getWidth() - width) / 2,
                (resized.getHeight() - height) / 2, width, height);
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(out);
            return scaled.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        } catch (Exception e) {
            return false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
            }
            scaled.recycle();
            resized.recycle();
            frame.recycle();
        }
    }
}
