/*
 * Opens one TCP socket to the host in CameraConfig.wifiHost and writes a fixed heartbeat text
 * every 2000 ms until stopHeartbeat clears the running flag, then closes the socket.
 */
package app.net;

import com.garvevel.cckit.CameraConfig;

import android.os.Bundle;
import android.os.Handler;

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;

public class HeartbeatThread extends Thread {

    private WeakReference<Handler> handlerRef;
    private boolean running = true;

    public HeartbeatThread(Handler handler) {
        this.handlerRef = new WeakReference<>(handler);
    }

    @Override
    public void run() {
        super.run();
        Handler handler = handlerRef.get();
        Bundle b = new Bundle();

        Socket s;
        try {
            s = new Socket(CameraConfig.wifiHost, 3333);
            // The flag is checked once per cycle, so after stopHeartbeat the thread finishes its
            // current write and sleep (up to 2000 ms) before leaving the loop; any exception,
            // including an InterruptedException from the sleep, ends the thread after printing the
            // stack trace.
            while (running) {
                OutputStream os = s.getOutputStream();
                os.write(("send SocketHB").getBytes());
                os.flush();
                Logger2.log("HeartbeatThread send SocketHB");
                Thread.sleep(2000);
            }

            s.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

    public void stopHeartbeat() {
        this.running = false;
    }
}
