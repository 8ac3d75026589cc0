package com.garvevel.amdaDvr;

import static org.junit.Assert.assertEquals;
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

import com.garvevel.cckit.CCKit;
import com.garvevel.cckit.CameraConfig;
import com.garvevel.dvr.MainActivity;
import com.samoon.c004.cardvr.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.BindException;
import java.net.InetAddress;
import java.util.concurrent.Callable;

import camerastub.CameraStandIn;
import camerastub.JsonCamera;

/**
 * What the first family's tests share: the camera stand-in on this machine (127.0.0.1, the
 * address setting cardvr.camera.ap), the phone's Wi-Fi set to the camera's network (the host's
 * part: the Wi-Fi gateway 192.168.42.1 and SSID as WifiUtils reads them; nothing connects to that
 * address), the app started from the home screen, and waiting for the camera's replies.
 */
final class Family1Camera {
    static final String HOST = "127.0.0.1";
    static final String SSID = "CarDVR_C004";

    static {
        // Must be set before CameraConfig is loaded; the test classes load this class first.
        System.setProperty("cardvr.camera.ap", HOST);
        System.setProperty("cardvr.camera.wifi", "127.0.0.2");
    }

    private Family1Camera() {
    }

    /** Loads this class (and so sets the address setting) from a test class's static block. */
    static void init() {
    }

    /**
     * Starts the first family's stand-in in-process; refuses to run when the app points at
     * another address. Its ports may still be held for a moment by a run that just ended.
     */
    static JsonCamera startCamera() throws Exception {
        assertEquals("the address setting must point at the stand-in (set -Dcardvr.camera.ap=127.0.0.1)",
                HOST, CameraConfig.apHost);
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                return JsonCamera.start(HOST, new File("stubs/camera/samples"));
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /** Both families' stand-ins (the second on 127.0.0.2), for tests that need the whole of it. */
    static CameraStandIn start() throws Exception {
        assertEquals("the address setting must point at the stand-in (set -Dcardvr.camera.ap=127.0.0.1)",
                HOST, CameraConfig.apHost);
        return CameraStandIn.start(HOST, "127.0.0.2", new File("stubs/camera/samples"));
    }

    static void stop(CameraStandIn standIn) {
        stop((JsonCamera) null);
        if (standIn != null) {
            standIn.stop();
        }
    }

    /** Drops the app's session and stops the stand-in, so the next test starts afresh. */
    static void stop(JsonCamera camera) {
        CCKit.getInstance().setConnected(false);
        CCKit.getInstance().setResultCallback(null);
        CCKit.getInstance().removeCallback();
        CCKit.getInstance().getDeviceManager().reset();
        if (camera != null) {
            camera.stop();
        }
    }

    /** The phone is on the camera's Wi-Fi: Wi-Fi on, gateway 192.168.42.1, the camera's SSID. */
    static void joinCameraWifi() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = ipInt(192, 168, 42, 1);
        dhcp.ipAddress = ipInt(192, 168, 42, 2);
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 42, 2}));
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /** The phone leaves the camera's Wi-Fi; the system tells the app as it does. */
    static void leaveCameraWifi() {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false,
                NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(intent);
    }

    /** WifiUtils' form of an address: first octet in the lowest byte. */
    private static int ipInt(int a, int b, int c, int d) {
        return a | (b << 8) | (c << 16) | (d << 24);
    }

    /** Home screen, "dash cam": the pairing screen as MainActivity starts it (request 1). */
    static ActivityController<AddDeviceActivity> openDashCam() {
        // MainActivity is never destroyed here: its onDestroy ends the process.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.txt_dash_cam).performClick();
        ShadowActivity.IntentForResult started = startedForResult(main, AddDeviceActivity.class);
        assertEquals(1, started.requestCode);
        return Robolectric.buildActivity(AddDeviceActivity.class, started.intent).setup();
    }

    /** Pairs with the camera from the home screen and opens the live view it leads to. */
    static ActivityController<LiveView3Activity> openLiveView() throws Exception {
        ActivityController<AddDeviceActivity> add = openDashCam();
        Intent live = awaitStarted(add.get(), LiveView3Activity.class, 10000);
        return Robolectric.buildActivity(LiveView3Activity.class, live).setup();
    }

    /**
     * Runs the main looper (where the screens handle the camera's replies) until probe gives a
     * value other than null or false, failing after ms.
     */
    static <T> T await(String what, long ms, Callable<T> probe) throws Exception {
        long deadline = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Waits for activity to start a screen of class screen; other started intents are passed over. */
    static Intent awaitStarted(final Activity activity, final Class<?> screen, long ms) throws Exception {
        return await(screen.getSimpleName() + " to start", ms, new Callable<Intent>() {
            @Override
            public Intent call() {
                return nextStarted(activity, screen);
            }
        });
    }

    static Intent nextStarted(Activity activity, Class<?> screen) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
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
    static ShadowActivity.IntentForResult startedForResult(Activity activity, Class<?> screen) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() != null
                    && screen.getName().equals(started.intent.getComponent().getClassName())) {
                return started;
            }
        }
        fail(activity.getClass().getSimpleName() + " started no " + screen.getSimpleName());
        return null;
    }

    /** A showing app dialog (ConfirmDialog) with this message, or null. */
    static Dialog shownDialog(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) {
                continue;
            }
            TextView text = (TextView) dialog.findViewById(R.id.dialog_message);
            if (text != null && message.contentEquals(text.getText())) {
                return dialog;
            }
        }
        return null;
    }

    static Dialog awaitDialog(final String message, long ms) throws Exception {
        return await("dialog \"" + message + "\"", ms, new Callable<Dialog>() {
            @Override
            public Dialog call() {
                return shownDialog(message);
            }
        });
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
