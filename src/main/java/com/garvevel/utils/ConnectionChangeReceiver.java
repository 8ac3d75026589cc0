/*
 * Forwards each received broadcast unchanged to one listener. setListener replaces the listener
 * rather than adding another, and setting null makes the receiver ignore broadcasts from then on.
 */
package com.garvevel.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands every broadcast it is registered for (connectivity and Wi-Fi state changes) to its
 * listener; with no listener set the broadcast is dropped.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    public interface ConnectionListener {
        void onNetworkChanged(Context context, Intent intent);
    }

    private ConnectionListener listener;

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onNetworkChanged(context, intent);
        }
    }
}
