/*
 * Watches Wi-Fi state, Wi-Fi network state and connectivity broadcasts, and calls
 * CCKit.getInstance().onConnectionAbort() when the link looks lost. Switching Wi-Fi off aborts at
 * once. A network-state change aborts when the phone is connected to an SSID other than the one
 * saved under "ssid" in the "myPref" preferences, or when it is disconnected with no SSID. A
 * connectivity change aborts when mobile data is the connected active network. These last checks
 * are skipped while WifiUtils.isConnectedToAmba reports true, and every other broadcast is only
 * logged.
 */
package com.garvevel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import app.net.Logger2;
import app.net.WifiUtils;

import com.garvevel.cckit.CCKit;

public class WiFiDisconnectionReceiver extends BroadcastReceiver {
    private  final String tag = "WiFiReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // 获取连接状态，如果断开连接并且断开的是指定的Wi-Fi网络，那么就执行相关操作

        Log.e(tag, "action:" + intent.getAction());

        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // 检测Wi-Fi网络状态是否启用
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);

            Log.e(tag, "action:" + intent.getAction() + ", wifiState:" + wifiState);


            // Only WIFI_STATE_DISABLED acts. WIFI_STATE_ENABLED is an empty case, and other
            // states, including the default 0 used when the extra is missing, match no case.
            switch (wifiState) {
                case WifiManager.WIFI_STATE_ENABLED:

                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    Logger2.log(tag, "--> WIFI_STATE_CHANGED_ACTION WIFI_STATE_DISABLED");

                    CCKit.getInstance().onConnectionAbort();

                    break;
            }

        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {

            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // The Wi-Fi info extra may be absent; then currentSSID stays null and counts as empty
            // below.
            WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);

            NetworkInfo.State state = info.getState();
            String currentSSID = null;
            if (wifiInfo != null) {
                currentSSID = wifiInfo.getSSID();
            }

            Logger2.log(tag, "NETWORK_STATE_CHANGED_ACTION Network state:" + state + ", currentSSID:" + currentSSID);

            // When connected, the abort check runs only if the current SSID differs from the saved
            // one; a match takes the empty branch and does nothing.
            if (state == NetworkInfo.State.CONNECTED && !TextUtils.isEmpty(currentSSID)){

                final SharedPreferences mypref = context.getSharedPreferences("myPref", Context.MODE_PRIVATE);
                String devWifi = mypref.getString("ssid", null);

                Logger2.log(tag, "NETWORK_STATE_CHANGED_ACTION Network state:" + state + ", currentSSID:" + currentSSID + ", devWifi:" + devWifi);

                // getSSID wraps a UTF-8 name in double quotes, so both forms are tried: with
                // devWifi cam1, a reported cam1 or "cam1" counts as a match.
                if (( currentSSID.equals(devWifi)) || (currentSSID.equals("\"" + devWifi + "\""))) {
                }
                else {
                    Logger2.log(tag, "--> NETWORK_STATE_CHANGED_ACTION Network state:" + state + ", currentSSID:" + currentSSID + ", devWifi:" + devWifi);

                    if(!WifiUtils.isConnectedToAmba(context)){
                        CCKit.getInstance().onConnectionAbort();
                    }

                }
            }
            else if(state == NetworkInfo.State.DISCONNECTED && TextUtils.isEmpty(currentSSID)){

                // Only a disconnect with no SSID reaches here. A connected state with no SSID, or
                // states such as CONNECTING, fall through both branches and are only logged.
                Logger2.log(tag, "--> NETWORK_STATE_CHANGED_ACTION Network state:" + state + ", currentSSID:" + currentSSID);

                if(!WifiUtils.isConnectedToAmba(context)){
                    CCKit.getInstance().onConnectionAbort();
                }
            }


        }else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){

            // The active network comes from ConnectivityManager rather than from the intent; null
            // means none is active, and that case is only logged.
            ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
            if (activeNetwork != null) {

                Log.e(tag, "action:" + intent.getAction() + ", isConnect:" + activeNetwork.isConnected() + "--available:" + activeNetwork.isAvailable() + "--roam:" + activeNetwork.isRoaming());

                // Only a connected mobile network leads to the abort check; a connected Wi-Fi,
                // other types or a network that is not connected are only logged.
                if(activeNetwork.isConnected()){
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) { //已连接wifi
                        Log.e(tag, "action:" + intent.getAction() + ", TYPE_WIFI 可用");
                    } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                        Log.e(tag, "action:" + intent.getAction() + ", TYPE_MOBILE 可用");

                        if(!WifiUtils.isConnectedToAmba(context)){
                            CCKit.getInstance().onConnectionAbort();
                        }
                    }
                }else {
                    Log.e(tag, "action:" + intent.getAction() + ", !isConnected");
                }

                // Logs the active network's details whether or not it is connected.
                Log.e(tag, "action:" + intent.getAction()
                        + ", Type:" + activeNetwork.getTypeName()
                        + ", State:" + activeNetwork.getState()
                        + ", DetailedState:" + activeNetwork.getDetailedState().name()
                        + ", TypeName:" + activeNetwork.getTypeName()
                        + ", SubtypeName:" + activeNetwork.getSubtypeName()
                        + ", ExtraInfo:" + activeNetwork.getExtraInfo());




            } else {
                Log.e(tag, "action:" + intent.getAction() + ", activeNetwork == null");
            }

        }

    }


}
