package com.github.hiteshsondhi88.libffmpeg.exceptions;

/**
 * Stand-in for FFmpegAndroid's exception thrown by FFmpeg.execute while an earlier command is
 * still running.
 */
public class FFmpegCommandAlreadyRunningException extends Exception {
    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
