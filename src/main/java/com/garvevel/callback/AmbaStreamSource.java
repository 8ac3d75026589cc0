/*
 * Holds one static StreamListener and declares native calls that start and stop a Wi-Fi stream
 * from an RTSP URL or a Bluetooth feed, set a time base, and pass received Bluetooth buffers with
 * size, key event and timestamp.
 */
package com.garvevel.callback;

import java.nio.ByteBuffer;

public class AmbaStreamSource {

    public static StreamListener listener;

    public static void setListener(StreamListener listener) {
        AmbaStreamSource.listener = listener;
    }

    public static native int startWifi(final String rtspUrl);

    public static native int stopWifi();

    public static native void setTimeBase(long jTimeStamp);

    public static native void recvFromBT(ByteBuffer jBuffer, int jSize, int jKeyEvent, int btd, long jTimeStamp);

    public static native void startBT();

    public static native void stopBT();
}
