/*
 * Stores the command connection's host and port and opens it through Channel.open. A failed open
 * also reports event 4, with the host and port in the text. setAddress must run before connect.
 */
package com.garvevel.model;

import com.garvevel.callback.ResultCallback;

/**
 * The command connection to the camera (port 7878 of CameraConfig.apHost, set by DeviceManager).
 */
public class CmdChannel extends Channel {
    private String host;
    private int port;

    public CmdChannel(ResultCallback callback) {
        super(callback);
    }

    public void setAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Keeps an open connection. When the camera can't be reached, event 4 (alert) tells the
     * screen to send the user to the camera's Wi-Fi.
     */
    public boolean connect() {
        if (open(host, port)) {
            return true;
        }
        callback.handle(4, "CONNECT failed: " + host + ":" + port);
        return false;
    }

    public void shutdown() {
        disconnect();
    }
}
