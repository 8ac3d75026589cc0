package com.github.hiteshsondhi88.libffmpeg;

/**
 * Stand-in for FFmpegAndroid's (com.writingminds:FFmpegAndroid) execute response handler. All
 * calls arrive on the main thread: onStart, onProgress per output line, onSuccess or onFailure
 * with the whole output, then onFinish.
 */
public interface FFmpegExecuteResponseHandler {
    void onStart();

    void onProgress(String message);

    void onSuccess(String message);

    void onFailure(String message);

    void onFinish();
}
