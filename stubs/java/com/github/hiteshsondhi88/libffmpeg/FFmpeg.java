package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for FFmpegAndroid's FFmpeg (com.writingminds:FFmpegAndroid). The served library runs an
 * Android ffmpeg binary; this one runs the host's `ffmpeg` (Debian package ffmpeg, on the PATH)
 * with the same arguments on a background thread, one command at a time, and reports to the
 * handler on the main thread.
 */
public class FFmpeg {
    private static FFmpeg instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Process process;
    private boolean running;

    private FFmpeg() {
    }

    /**
     * The context argument is ignored here, while the library uses it to find the ffmpeg binary it
     * installs among the app's own files.
     */
    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Unlike the library, which rejects an empty command array with IllegalArgumentException, an
     * empty array here still starts ffmpeg with no arguments.
     */
    public synchronized void execute(String[] cmd, final FFmpegExecuteResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (isFFmpegCommandRunning()) {
            throw new FFmpegCommandAlreadyRunningException("an ffmpeg command is still running");
        }
        final List<String> command = new ArrayList<String>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(cmd));
        // onStart is posted to run later on the main thread, whereas the library calls it inside
        // execute before execute returns.
        post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
            }
        });
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder output = new StringBuilder();
                boolean success = false;
                try {
                    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
                    synchronized (FFmpeg.this) {
                        process = p;
                    }
                    p.getOutputStream().close();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        final String progress = line;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onProgress(progress);
                            }
                        });
                    }
                    success = p.waitFor() == 0;
                } catch (Exception e) {
                    output.append(e.toString());
                } finally {
                    synchronized (FFmpeg.this) {
                        process = null;
                        running = false;
                    }
                }
                final String message = output.toString();
                final boolean ok = success;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            handler.onSuccess(message);
                        } else {
                            handler.onFailure(message);
                        }
                        handler.onFinish();
                    }
                });
            }
        }, "ffmpeg-execute").start();
    }

    public synchronized boolean isFFmpegCommandRunning() {
        return running;
    }

    public synchronized boolean killRunningProcesses() {
        if (process == null) {
            return false;
        }
        process.destroy();
        return true;
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
