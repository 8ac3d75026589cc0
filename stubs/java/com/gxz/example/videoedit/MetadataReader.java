package com.gxz.example.videoedit;

import android.media.MediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Stand-in for the video-edit sample's (com.gxz.example.videoedit) metadata reader. Reads the
 * video's duration with MediaMetadataRetriever and, where that yields nothing (as under
 * Robolectric), with the host's `ffprobe` (Debian package ffmpeg).
 */
public class MetadataReader {
    private final String path;
    private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    public MetadataReader(String path) {
        this.path = path;
        try {
            retriever.setDataSource(path);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** Duration in whole milliseconds as text, or null when it can't be read. */
    public String getDuration() {
        String duration = null;
        try {
            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (duration != null && !duration.isEmpty()) {
            return duration;
        }
        String seconds = runTool("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=noprint_wrappers=1:nokey=1", path);
        try {
            return seconds == null ? null : String.valueOf(Math.round(Double.parseDouble(seconds.trim()) * 1000));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void release() {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Runs a host tool and returns its standard output, or null when it fails. */
    static String runTool(String... command) {
        try {
            Process process = new ProcessBuilder(Arrays.asList(command))
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            process.getOutputStream().close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return process.waitFor() == 0 ? out.toString("UTF-8") : null;
        } catch (Exception e) {
            return null;
        }
    }
}
