/*
 * Handler that forwards each message it handles to a settable MessageListener. It holds the
 * activity only through a WeakReference, so the handler itself does not keep that activity
 * reachable.
 */
package app.media.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler<T extends Activity> extends Handler {
    private MessageListener listener;
    private WeakReference<T> activity;

    public WeakHandler(T object) {
        activity = new WeakReference<T>(object);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // With no listener set, messages are dropped.
        if (listener != null)
            listener.onMessage(msg);
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    public interface MessageListener {
        void onMessage(Message msg);
    }
}
