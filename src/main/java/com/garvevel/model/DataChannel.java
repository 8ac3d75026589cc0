/*
 * Moves raw file bytes between the phone and the camera over one socket, which connect opens and
 * shutdown closes. Both run under the object lock. The transfer thread fetches the socket through
 * the synchronized current(), so a transfer uses whatever socket was set when it started.
 * DeviceManager calls setAddress, then connect, then queues receiveFile or sendFile as command
 * replies require. Without a socket, a transfer reports 512 and then 514 with -1.
 */
package com.garvevel.model;

import com.garvevel.callback.ResultCallback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.net.Logger2;

/**
 * The data connection to the camera (port 8787): after a command reply announces a file and its
 * size, the bytes follow here with no framing; an upload is sent the same way. Each transfer runs
 * on its own thread, one at a time, and reports 512 (start: size, extras[0] = local path) and 514
 * (end: byte count, or -1 on failure, extras[0] = local path).
 */
public class DataChannel implements DownloadSink {
    private static final String LOG_TAG = "DataChannel";
    /**
     * Bounds both the connect and every read. A read that stalls this long throws, which ends a
     * receive with -1.
     */
    private static final int READ_TIMEOUT_MS = 10000;

    private final ResultCallback callback;
    /**
     * One worker thread, so queued transfers run in submission order and never use the socket at
     * the same time.
     */
    private final ExecutorService transfers = Executors.newSingleThreadExecutor();
    private String host;
    private int port;
    private Socket socket;

    public DataChannel(ResultCallback callback) {
        this.callback = callback;
    }

    public void setAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** Opens a fresh connection, closing an earlier one. */
    public synchronized boolean connect() {
        // Closes any old socket first. If the new connect fails, socket stays null and later
        // transfers fail with "no data connection".
        shutdown();
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, port), READ_TIMEOUT_MS);
            s.setSoTimeout(READ_TIMEOUT_MS);
            socket = s;
            return true;
        } catch (IOException e) {
            Logger2.warn(LOG_TAG, "connect " + host + ":" + port + " failed: " + e.getMessage());
            return false;
        }
    }

    public synchronized void shutdown() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Logger2.debug(LOG_TAG, "close: " + e.getMessage());
            }
            // Cleared even when close throws, so current() returns null rather than a closed
            // socket.
            socket = null;
        }
    }

    private synchronized Socket current() {
        return socket;
    }

    @Override
    public void receiveFile(final String remoteName, final String localPath, final int size) {
        transfers.execute(new Runnable() {
            public void run() {
                // Sent before the socket is checked, so every transfer yields 512 followed by one
                // 514.
                callback.handle(512, size, localPath);
                int received = 0;
                File file = new File(localPath);
                try {
                    Socket s = current();
                    if (s == null) {
                        throw new IOException("no data connection");
                    }
                    InputStream in = s.getInputStream();
                    if (file.getParentFile() != null) {
                        file.getParentFile().mkdirs();
                    }
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        while (received < size) {
                            // Asks for no more than the bytes still owed, so data after this file
                            // stays in the stream. For size 10000, the first read asks for up to
                            // 8192 bytes and later reads for at most 1808. A size of 0 skips the
                            // loop, leaves an empty file and reports 0.
                            int count = in.read(buffer, 0, Math.min(buffer.length, size - received));
                            if (count < 0) {
                                throw new IOException("data connection closed");
                            }
                            out.write(buffer, 0, count);
                            received += count;
                        }
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    Logger2.warn(LOG_TAG, "receive " + remoteName + " failed: " + e.getMessage());
                    // A failed receive removes the partial file, so only complete downloads remain
                    // at localPath.
                    file.delete();
                    callback.handle(514, -1, localPath);
                    return;
                }
                callback.handle(514, received, localPath);
            }
        });
    }

    @Override
    public void sendFile(final String localPath) {
        transfers.execute(new Runnable() {
            public void run() {
                File file = new File(localPath);
                // file.length() is 0 for a missing file. The FileInputStream below then throws and
                // the send reports -1.
                callback.handle(512, (int) file.length(), localPath);
                int sent = 0;
                try {
                    Socket s = current();
                    if (s == null) {
                        throw new IOException("no data connection");
                    }
                    OutputStream out = s.getOutputStream();
                    InputStream in = new FileInputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        int count;
                        // Copies until end of file, with no size prefix or trailer.
                        // DeviceManager.uploadFile sends the byte count in the upload command
                        // beforehand.
                        while ((count = in.read(buffer)) > 0) {
                            out.write(buffer, 0, count);
                            sent += count;
                        }
                        out.flush();
                    } finally {
                        // Only the file stream is closed. The socket's stream stays open for later
                        // transfers.
                        in.close();
                    }
                } catch (IOException e) {
                    Logger2.warn(LOG_TAG, "send " + localPath + " failed: " + e.getMessage());
                    callback.handle(514, -1, localPath);
                    return;
                }
                callback.handle(514, sent, localPath);
            }
        });
    }
}
