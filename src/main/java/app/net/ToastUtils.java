/*
 * Keeps a toast on screen longer than its own length by showing it again every 3500 ms from a
 * repeating Timer; after duration milliseconds a second Timer cancels both the toast and the
 * repeater.
 */
package app.net;

import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class ToastUtils {

    public static void showRepeatedly(final Toast toast, int duration) {

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                toast.show();
            }
        }, 0, 3500);

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                toast.cancel();
                timer.cancel();
            }
        }, duration);
    }
}
