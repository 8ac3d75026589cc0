/*
 * A callback that takes an event code, a payload and optional string extras.
 */
package com.garvevel.callback;

public interface ResultCallback {

    void handle(int event, Object data, String... extras);
}
