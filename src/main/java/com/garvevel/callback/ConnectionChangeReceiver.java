/*
 * Until CCKit is marked ready, connectivity broadcasts start a license check. One happens when
 * mobile data is the available active network, and one when Wi-Fi connects to a network whose SSID
 * differs from the one saved in the "myPref" preferences.
 */
package com.garvevel.callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import app.net.LicenseChecker;

import com.garvevel.cckit.CCKit;

import java.lang.ref.WeakReference;

public class ConnectionChangeReceiver extends BroadcastReceiver {

    private String tag = "ConnectChangeReceiver";
    /**
     * A weak reference, so the registered receiver doesn't keep the context alive.
     */
    private WeakReference<Context> contextRef;

    public ConnectionChangeReceiver(Context context) {
        contextRef = new WeakReference<>(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        //Network connection status change
        if (!CCKit.getInstance().isReady() && ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

            // Only mobile data is handled here; Wi-Fi changes arrive as their own broadcast
            // action.
            if (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                Log.i(tag, "4G checkSNWithServer");
                //获取网络状态后 检验授权
                LicenseChecker.verifyLicense(contextRef.get());
            }
        } else {
            //Wi-Fi network state change
            if (!CCKit.getInstance().isReady() && WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                // This assumes the network-state broadcast always carries EXTRA_NETWORK_INFO.
                NetworkInfo.State state = info.getState();
                Log.i(tag, "onReceive state:" + state + ", ssid:" + (wifiInfo != null ? wifiInfo.getSSID() : null));

                if (state == NetworkInfo.State.CONNECTED) {
                    // Get the shared preferences.
                    SharedPreferences spf = context.getSharedPreferences("myPref", Context.MODE_PRIVATE);
                    // The saved SSID, or null if none was ever stored.
                    String reSsid = spf.getString("ssid", null);
                    // WifiInfo often returns the SSID wrapped in double quotes, so both the bare
                    // and the quoted forms are checked. Example: a saved Cam01 matches Cam01 or
                    // "Cam01", and neither starts a check.
                    if (wifiInfo != null && wifiInfo.getSSID() != null
                            && !wifiInfo.getSSID().equals(reSsid) && !wifiInfo.getSSID().equals("\"" + reSsid + "\"")) {
                        Log.i(tag, "WiFi checkSNWithServer");
                        //get wifi connect status ,begin to check license
                        LicenseChecker.verifyLicense(contextRef.get());
                    }
                }
            }
        }
    }
}
