package com.gxz.example.videoedit;

/**
 * Stand-in for the video-edit sample's (com.gxz.example.videoedit) frame item, imported by the
 * app under this name: one extracted thumbnail (a JPEG file) and its position in the video.
 */
public class GpsParser {
    public final String path;
    public final long time;

    public GpsParser(String path, long time) {
        this.path = path;
        this.time = time;
    }
}
