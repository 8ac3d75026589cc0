/*
 * joinWifi and its two helpers set Robolectric shadows of the Wi-Fi and connectivity services, so
 * the app under test finds a connected Wi-Fi with the given gateway, address and SSID. await is
 * the single polling loop; awaitStarted and awaitDialog wrap it around the nextStarted and
 * shownDialog probes. The started-intent helpers consume the activity's queue of started intents
 * as they scan it, so a later call never sees what an earlier one passed over.
 */
package com.garvevel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.samoon.c004.cardvr.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * What the screen tests of both camera families share: the phone on a camera's Wi-Fi (the host's
 * part; nothing connects to those addresses), waiting on the main looper, the screens an activity
 * started, the app's dialogs and texts. Not a test itself.
 */
public final class Screens {
    /**
     * Only static helpers; no instances.
     */
    private Screens() {
    }

    /** The phone is on a camera's Wi-Fi: Wi-Fi on, the camera's gateway, the phone's address, its SSID. */
    public static void joinWifi(String ssid, int[] gateway, int[] phone) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        // Both addresses go through ipInt, so code that turns DhcpInfo ints back into dotted
        // addresses reads them in the right byte order.
        dhcp.gateway = ipInt(gateway);
        dhcp.ipAddress = ipInt(phone);
        shadowOf(wifi).setDhcpInfo(dhcp);
        shadowOf(wifi).setConnectionInfo(wifiInfo(ssid, phone));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected and of type Wi-Fi, so checks on the active network see Wi-Fi up.
        shadowOf(connectivity).setActiveNetworkInfo(wifiNetwork(NetworkInfo.State.CONNECTED));
    }

    public static WifiInfo wifiInfo(String ssid, int[] phone) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getByAddress(
                new byte[] {(byte) phone[0], (byte) phone[1], (byte) phone[2], (byte) phone[3]}));
        return info;
    }

    public static NetworkInfo wifiNetwork(NetworkInfo.State state) {
        // The detailed state, the availability flag and the plain state all follow the state
        // argument; only CONNECTED counts as available, and any other state gets the DISCONNECTED
        // detailed state.
        return ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                        ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, state == NetworkInfo.State.CONNECTED, state);
    }

    /** WifiUtils' form of an address: first octet in the lowest byte. */
    private static int ipInt(int[] a) {
        // For example, {10, 0, 0, 2} gives 0x0200000A.
        return a[0] | (a[1] << 8) | (a[2] << 16) | (a[3] << 24);
    }

    /**
     * Runs the main looper (where the screens handle the camera's replies), its clock moved on by
     * step each round (null: the clock stands, only what is due runs), until probe gives a value
     * other than null or false; fails after ms.
     */
    public static <T> T await(String what, long ms, Duration step, Callable<T> probe) throws Exception {
        // The deadline is wall-clock time, not looper time: with a step, the looper's clock can
        // move much further than ms before this fails.
        long deadline = System.currentTimeMillis() + ms;
        while (true) {
            if (step == null) {
                // idle runs only tasks already due; idleFor also runs delayed tasks that fall
                // within step, such as timeouts.
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(step);
            }
            T value = probe.call();
            // Boolean.FALSE counts as not yet done, so Boolean probes work the same way as probes
            // that return null or an object.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > deadline) {
                // fail throws AssertionError, which is what ends the otherwise endless loop.
                fail("timed out waiting for " + what);
            }
            // The pause lets other threads, such as those talking to the camera, move on between
            // rounds.
            Thread.sleep(10);
        }
    }

    /** Waits for activity to start a screen of class screen; other started intents are passed over. */
    public static Intent awaitStarted(Activity activity, Class<?> screen, long ms, Duration step) throws Exception {
        return await(screen.getSimpleName() + " to start", ms, step, () -> nextStarted(activity, screen));
    }

    public static Intent nextStarted(Activity activity, Class<?> screen) {
        Intent intent;
        // getNextStartedActivity removes each intent it returns, so intents skipped here are lost
        // to later calls.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            // Intents without a component, as implicit intents have, can never match and are
            // passed over.
            if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * The next screen of class screen that activity started for a result; other started intents
     * (the permission request, for one) are passed over.
     */
    public static ShadowActivity.IntentForResult startedForResult(Activity activity, Class<?> screen) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() != null
                    && screen.getName().equals(started.intent.getComponent().getClassName())) {
                return started;
            }
        }
        fail(activity.getClass().getSimpleName() + " started no " + screen.getSimpleName() + " for a result");
        // Never reached, because fail throws; the return is only there for the compiler.
        return null;
    }

    /** A showing app dialog (ConfirmDialog) with this message, or null. */
    public static Dialog shownDialog(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also returns dialogs that were shown and later dismissed, so those
            // are skipped.
            if (!dialog.isShowing()) {
                continue;
            }
            // Dialogs without a dialog_message view give null here and are passed over.
            TextView text = (TextView) dialog.findViewById(R.id.dialog_message);
            // contentEquals compares characters only, so a styled text still matches a plain
            // String.
            if (text != null && message.contentEquals(text.getText())) {
                return dialog;
            }
        }
        return null;
    }

    public static Dialog awaitDialog(String message, long ms, Duration step) throws Exception {
        return await("dialog \"" + message + "\"", ms, step, () -> shownDialog(message));
    }

    public static String text(Activity activity, int id) {
        // The view must exist and be a TextView; otherwise this throws NullPointerException or
        // ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
