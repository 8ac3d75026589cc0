package com.garvevel.amdaDvr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.garvevel.Screens;
import com.garvevel.cckit.CCKit;
import com.garvevel.cckit.CameraConfig;
import com.garvevel.dvr.MainActivity;
import com.samoon.c004.cardvr.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.BindException;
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

    private Family1Camera() {
    }

    /**
     * Starts the first family's stand-in in-process; refuses to run when the app points at
     * another address. Its ports may still be held for a moment by a run that just ended.
     */
    static JsonCamera startCamera() throws Exception {
        assertAtStandIn();
        // The deadline limits retries to 20 seconds. After it, the last BindException is rethrown
        // instead of looping forever.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                return JsonCamera.start(HOST, new File("stubs/camera/samples"));
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                // The 200 ms pause fits at most about a hundred attempts (20000 / 200) before the
                // deadline.
                Thread.sleep(200);
            }
        }
    }

    /** Both families' stand-ins (the second on 127.0.0.2), for tests that need the whole of it. */
    static CameraStandIn start() throws Exception {
        assertAtStandIn();
        // Unlike startCamera, this call does not retry a BindException.
        return CameraStandIn.start(HOST, "127.0.0.2", new File("stubs/camera/samples"));
    }

    /** The address setting (cardvr.camera.ap, from pom.xml's test run) points at the stand-in. */
    private static void assertAtStandIn() {
        assertEquals("the address setting must point at the stand-in (-Dcardvr.camera.ap=127.0.0.1)",
                HOST, CameraConfig.apHost);
    }

    static void stop(CameraStandIn standIn) {
        // The cast selects the JsonCamera overload, so passing null clears only the app's CCKit
        // session and leaves stopping to standIn.stop().
        stop((JsonCamera) null);
        if (standIn != null) {
            standIn.stop();
        }
    }

    /** Drops the app's session and stops the stand-in, so the next test starts afresh. */
    static void stop(JsonCamera camera) {
        // The connection flag and callbacks are cleared before the device manager is reset and
        // before the camera stops. Anything the camera sends while shutting down therefore finds
        // no callback set.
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
        // Both four-int arrays go to Screens.joinWifi; the first is the gateway that the class
        // comment names.
        Screens.joinWifi(SSID, new int[] {192, 168, 42, 1}, new int[] {192, 168, 42, 2});
    }

    /** The phone leaves the camera's Wi-Fi; the system tells the app as it does. */
    static void leaveCameraWifi() {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // An empty DhcpInfo clears the gateway, so code reading it after the broadcast no longer
        // sees the camera's network.
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        // The broadcast carries a DISCONNECTED NetworkInfo under EXTRA_NETWORK_INFO, which is what
        // receivers of NETWORK_STATE_CHANGED_ACTION read. Sending it through the Robolectric
        // application delivers it to the app's registered receivers.
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, Screens.wifiNetwork(NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(intent);
    }

    /** The phone's storage is mounted with 4 GB free (the host's part; the downloader checks it). */
    static void phoneStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The block counts are registered for the external storage directory, so StatFs queries on
        // it return these figures instead of Robolectric's defaults.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
    }

    /** Home screen, "dash cam": the pairing screen as MainActivity starts it (request 1). */
    static ActivityController<AddDeviceActivity> openDashCam() {
        // MainActivity is never destroyed here: its onDestroy ends the process.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The click makes MainActivity start AddDeviceActivity for a result. Robolectric only
        // records that start, so the test builds the next screen itself from the recorded intent.
        main.findViewById(R.id.txt_dash_cam).performClick();
        ShadowActivity.IntentForResult started = Screens.startedForResult(main, AddDeviceActivity.class);
        // Any request code other than 1 would mean some other path started the pairing screen.
        assertEquals(1, started.requestCode);
        return Robolectric.buildActivity(AddDeviceActivity.class, started.intent).setup();
    }

    /** Pairs with the camera from the home screen and opens the live view it leads to. */
    static ActivityController<LiveView3Activity> openLiveView() throws Exception {
        ActivityController<AddDeviceActivity> add = openDashCam();
        Intent live = awaitStarted(add.get(), LiveView3Activity.class, 10000);
        return Robolectric.buildActivity(LiveView3Activity.class, live).setup();
    }

    /** Screens.await with the main looper's clock standing: only what is due runs. */
    static <T> T await(String what, long ms, Callable<T> probe) throws Exception {
        return Screens.await(what, ms, null, probe);
    }

    /**
     * Like await, this leaves the looper's clock standing while waiting for the recorded start of
     * screen.
     */
    static Intent awaitStarted(Activity activity, Class<?> screen, long ms) throws Exception {
        return Screens.awaitStarted(activity, screen, ms, null);
    }

    /**
     * Waits up to ms for a dialog showing message and returns it, so the caller can dismiss it or
     * click its buttons.
     */
    static Dialog awaitDialog(String message, long ms) throws Exception {
        return Screens.awaitDialog(message, ms, null);
    }
}
