/*
 * Connects the inherited command channel to a camera given only its host, always pairing that host
 * with the fixed command port and returning whatever the parent connect() reports.
 */
package com.garvevel.model;

import com.garvevel.callback.ResultCallback;

/**
 * The command connection addressed by host alone, on the camera's command port 7878.
 */
public class TcpChannel extends CmdChannel {
    private static final int COMMAND_PORT = 7878;

    public TcpChannel(ResultCallback callback) {
        super(callback);
    }

    public boolean connect(String host) {
        setAddress(host, COMMAND_PORT);
        return connect();
    }
}
