/*
 * Wraps WifiManager and ConnectivityManager calls for working with a camera's Wi-Fi network:
 * turning Wi-Fi on and opening a network picker, disconnecting from a named network, and deciding
 * whether the current network is a camera. That decision compares the DHCP gateway, turned into
 * dotted text by intToIpAddress, with fixed address literals. disconnectWifi and the two
 * isConnectedToCamera methods first require Wi-Fi to be enabled and the active network to be
 * Wi-Fi; isConnectedToAmba checks only that Wi-Fi is enabled.
 */
package app.net;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.samoon.c004.cardvr.R;

import java.util.List;

public class WifiUtils {

    public static void enableWifiAndOpenPicker(Context context) {
        WifiManager mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // setWifiEnabled returns before the state actually changes, so the log may still show
        // false; the picker is opened either way.
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
            Logger2.log("toWiFiSetting " + mWifiManager.isWifiEnabled() + ", setWifiEnabled:true");
        }
        enableWifiPicker(context);
    }

    private static void enableWifiPicker(Context context) {
        try {
            Intent intent = new Intent();
            // The picker action and its extras are given as plain strings; if no activity handles
            // them, startActivity throws and the general Settings screen is opened instead, and a
            // second exception is only logged.
            intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
            intent.putExtra("extra_prefs_show_button_bar", true);
            intent.putExtra("extra_prefs_set_next_text", context.getString(R.string.done));
            intent.putExtra("extra_prefs_set_back_text", context.getString(R.string.back));
            intent.putExtra("wifi_enable_next_on_connect", true);
            context.startActivity(intent);
        } catch (Exception e) {
            Logger2.logError("ACTION_PICK_WIFI_NETWORK Exception:" + e.getMessage());
            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_SETTINGS);
                context.startActivity(intent);
            } catch (Exception e1) {
                Logger2.logError("ACTION_SETTINGS Exception:" + e1.getMessage());
            }
        }
    }

    public static void disconnectWifi(Context context, String disconnectWifiName) {

        if(disconnectWifiName == null)
            return;

        //判断
        WifiManager mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!mWifiManager.isWifiEnabled())
            return;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (wifiNetworkInfo == null || wifiNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            return;
        }

        Logger2.log("disconnectWiFi isAvailable:" + wifiNetworkInfo.isAvailable() + ", type:TYPE_WIFI");
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return;
        }

        String currentWifi = wifiInfo.getSSID();
        Logger2.log("currentWifi:" + currentWifi + ", disconnectSSID:" + disconnectWifiName);
        // getSSID returns the name wrapped in double quotes when it is valid UTF-8, so both the
        // bare and the quoted form are accepted, e.g. CamAP matches a current SSID of "CamAP".
        if (!(disconnectWifiName.equals(currentWifi) || ("\"" + disconnectWifiName + "\"").equals(currentWifi))) {
            return;
        }

        // Only the first saved configuration whose SSID matches is disabled; the loop stops after
        // it.
        List<android.net.wifi.WifiConfiguration>  netWorkList = mWifiManager.getConfiguredNetworks();
        if (netWorkList == null) {
            return;
        }

        for (WifiConfiguration config : netWorkList) {
            if (disconnectWifiName.equals(config.SSID) || ("\"" + disconnectWifiName + "\"").equals(config.SSID)) {
                Logger2.log("NetworkUtil","-->disableNetwork ssid:"+config.SSID);
                mWifiManager.disableNetwork(config.networkId);
                // disconnect is called only above API 23 (M); at 23 and below, disableNetwork
                // alone is applied.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    mWifiManager.disconnect();
                }
                break;
            }
        }
    }


    public static boolean isConnectedToAmba(Context context) {
        Logger2.log("NetworkUtil","isConnectedAmba");
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(!wifiManager.isWifiEnabled())
            return false;

        // DhcpInfo.gateway holds the first address byte in its lowest 8 bits, which is why
        // intToIpAddress reads from the low end.
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        int ip = dhcpInfo.gateway;
        String gatewayAddress = intToIpAddress(ip);

        // Only one gateway literal is accepted here, the second of the two that
        // isConnectedToCamera accepts.
        if (gatewayAddress.contains("192.168.42.1"))
            return true;

        return false;
    }

    /**
     * wifi is enabled and Connected
     * @param context
     * @return
     */
    public static boolean isConnectedToCamera(Context context) {
        Logger2.log("isConnectDevice");
        //判断
        WifiManager mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!mWifiManager.isWifiEnabled())
            return false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (wifiNetworkInfo == null || wifiNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            return false;
        }

        Logger2.log("Network isAvailable:" + wifiNetworkInfo.isAvailable() + ", type:TYPE_WIFI");

        DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
        int ip = dhcpInfo.gateway;

        String gatewayAddress = intToIpAddress(ip);
        // Either of two gateway literals counts as a camera; isConnectedToCamera1254 accepts only
        // the first of them and isConnectedToAmba only the second.
        if (gatewayAddress.contains("192.168.1.254") || gatewayAddress.contains("192.168.42.1")) {
            return true;
        }

        return false;
    }

    /**
     * Same checks as isConnectedToCamera, narrowed to the first gateway literal.
     */
    public static boolean isConnectedToCamera1254(Context context) {
        Logger2.log("1. isConnectDevice");
        //判断
        WifiManager mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!mWifiManager.isWifiEnabled())
            return false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (wifiNetworkInfo == null || wifiNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            return false;
        }

        Logger2.log("Network isAvailable:" + wifiNetworkInfo.isAvailable() + ", type:TYPE_WIFI");

        DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
        int ip = dhcpInfo.gateway;

        String gatewayAddress = intToIpAddress(ip);
        if (gatewayAddress.contains("192.168.1.254"))
            return true;

        return false;
    }

    /*
	  Convert the result to IP String.
	  @param paramInt the IP address as an unsigned integer in network byte order
	  @return the IP address as a String in dot notation
	  */
    private static String intToIpAddress(int paramInt) {
        return (paramInt & 0xFF) + "." + ((paramInt >> 8) & 0xFF) + "." + ((paramInt >> 16) & 0xFF) + "." + (paramInt >> 24 & 0xFF);
    }
}
