/*
 * Shared setup for the second family's tests: an HttpCamera server on HOST over the sample card,
 * and the app's static camera settings reset to a new process's values. It also makes the phone's
 * Wi-Fi look joined to the camera's network and walks from the home screen through pairing to the
 * live view and the settings screen. Waits go through Screens with the looper clock moved 10 ms a
 * round. ask queries the server over real HTTP and card lists its card folder, so tests can
 * compare the screens with the server's own state.
 */
package com.garvevel.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.garvevel.Screens;
import com.garvevel.cckit.CCKit;
import com.garvevel.cckit.CameraConfig;
import com.samoon.c004.cardvr.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import camerastub.HttpCamera;
import settings.AppConstants;

/**
 * What the second family's tests share: the HTTP camera stand-in on this machine (127.0.0.2, the
 * address setting cardvr.camera.wifi), the phone's Wi-Fi set to the camera's network (the host's
 * part: gateway 192.168.1.254 and the camera's SSID as WifiUtils and the screens read them; nothing
 * connects to that address), the app started from the home screen, and waiting for the replies.
 */
final class Family2Camera {
    /**
     * Must equal CameraConfig.wifiHost, which assertAtStandIn checks before any server starts.
     */
    static final String HOST = "127.0.0.2";
    /**
     * The SSID the Wi-Fi state reports; joinCameraWifi also stores it, quoted, as a configured
     * network.
     */
    static final String SSID = "CarDV_5F2A";
    /** The phone's address on the camera's Wi-Fi. */
    private static final int[] PHONE = {192, 168, 1, 100};
    /** How far the main looper's clock moves on each round of await. */
    private static final Duration STEP = Duration.ofMillis(10);

    private Family2Camera() {
    }

    /** The address setting (cardvr.camera.wifi, from pom.xml's test run) points at the stand-in. */
    static void assertAtStandIn() {
        // Fails at once with a message that names the system property setting the address.
        assertEquals("the address setting must point at the stand-in (-Dcardvr.camera.wifi=127.0.0.2)",
                HOST, CameraConfig.wifiHost);
    }

    /** Starts the stand-in in-process on a copy of the sample folder. */
    static HttpCamera start() throws Exception {
        assertAtStandIn();
        // The app's settings as a freshly started process holds them, before any camera answered.
        AppConstants.firmwareVersion = "";
        // These fields are static, so values filled in by an earlier test's camera would carry
        // over within the JVM. openSettings waits for firmwareVersion to become non-empty, which
        // only shows a new answer because of the reset here.
        AppConstants.videoSizes.clear();
        AppConstants.videoSizeIndex = 0;
        AppConstants.segmentOptions.clear();
        AppConstants.segmentIndex = 1;
        AppConstants.gsensorLevels.clear();
        AppConstants.gsensorIndex = 0;
        // The card folder here is always stubs/camera/samples, which getCardFolder then reports.
        HttpCamera camera = new HttpCamera(HOST, new File("stubs/camera/samples"));
        camera.start();
        return camera;
    }

    /** Drops the requests still queued for the camera and stops the stand-in. */
    static void stop(HttpCamera camera) {
        // The app is marked disconnected before its queue is released, then the server is stopped;
        // camera may be null.
        CCKit.getInstance().setConnected(false);
        CCKit.getInstance().release();
        if (camera != null) {
            camera.stop();
        }
    }

    /** The phone is on the camera's Wi-Fi: Wi-Fi on, gateway 192.168.1.254, the camera's SSID. */
    static void joinCameraWifi() throws Exception {
        // Screens.joinWifi sets the Wi-Fi state with the camera's gateway and PHONE as the phone's
        // address.
        Screens.joinWifi(SSID, new int[] {192, 168, 1, 254}, PHONE);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // A network is added only when none is configured, so repeated calls add at most one;
        // WifiConfiguration takes the SSID inside double quotes.
        if (wifi.getConfiguredNetworks().isEmpty()) {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"" + SSID + "\"";
            wifi.addNetwork(config);
        }
    }

    static WifiInfo cameraWifiInfo() throws Exception {
        // Connection info with the same SSID and phone address.
        return Screens.wifiInfo(SSID, PHONE);
    }

    /**
     * Home screen, "dash cam": the first family's pairing screen sees this family's gateway and
     * answers request 1 with result 4, on which MainActivity opens this family's pairing screen.
     */
    static ActivityController<AddDeviceActivity> openDashCam() {
        // MainActivity is never destroyed here: its onDestroy ends the process.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home screen's dash cam button must start the first family's AddDeviceActivity for a
        // result.
        main.findViewById(R.id.txt_dash_cam).performClick();
        ShadowActivity.IntentForResult first = Screens.startedForResult(main, com.garvevel.amdaDvr.AddDeviceActivity.class);
        Activity firstFamily = Robolectric.buildActivity(com.garvevel.amdaDvr.AddDeviceActivity.class, first.intent).setup().get();
        // Built from that intent, the first family's screen has to finish at once with result code
        // 4.
        assertTrue(firstFamily.isFinishing());
        assertEquals(4, shadowOf(firstFamily).getResultCode());

        // Its result is handed back to MainActivity by hand, and MainActivity must then start this
        // family's screen with request code 1.
        shadowOf(main).receiveResult(first.intent, shadowOf(firstFamily).getResultCode(), shadowOf(firstFamily).getResultIntent());
        ShadowActivity.IntentForResult second = Screens.startedForResult(main, AddDeviceActivity.class);
        assertEquals(1, second.requestCode);
        return Robolectric.buildActivity(AddDeviceActivity.class, second.intent).setup();
    }

    /** Pairs with the camera from the home screen and opens the live view it leads to. */
    static ActivityController<LiveView3Activity> openLiveView() throws Exception {
        AddDeviceActivity add = openDashCam().get();
        // Pairing runs against the server; this waits up to 10 s for the live view to be started.
        Intent live = awaitStarted(add, LiveView3Activity.class, 10000);
        return Robolectric.buildActivity(LiveView3Activity.class, live).setup();
    }

    /** From the live view, once the camera answered (settings enabled), opens the settings page. */
    static ActivityController<EditDeviceActivity> openSettings() throws Exception {
        final LiveView3Activity live = openLiveView().get();
        await("the settings button and the camera's settings", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both must hold: the settings button enabled, and firmwareVersion filled in after
                // start emptied it.
                return live.findViewById(R.id.txt_setting).isEnabled() && !AppConstants.firmwareVersion.isEmpty();
            }
        });
        live.findViewById(R.id.txt_setting).performClick();
        // awaitStarted only waits for the start; the intent is then taken from the
        // started-for-result record.
        awaitStarted(live, EditDeviceActivity.class, 2000);
        Intent settings = Screens.startedForResult(live, EditDeviceActivity.class).intent;
        return Robolectric.buildActivity(EditDeviceActivity.class, settings).setup();
    }

    /** Screens.await with the main looper's clock moved on 10 ms a round, keeping pace with the real one. */
    static <T> T await(String what, long ms, Callable<T> probe) throws Exception {
        return Screens.await(what, ms, STEP, probe);
    }

    static Intent awaitStarted(Activity activity, Class<?> screen, long ms) throws Exception {
        return Screens.awaitStarted(activity, screen, ms, STEP);
    }

    static Dialog awaitDialog(String message, long ms) throws Exception {
        return Screens.awaitDialog(message, ms, STEP);
    }

    /** Taps ok on the showing dialog with this message. */
    static void confirm(String message) throws Exception {
        awaitDialog(message, 2000).findViewById(R.id.dialog_ok).performClick();
    }

    /** Asks the camera itself (as the app does, /?custom=1&cmd=N...), for checking its state. */
    static String ask(String query) throws Exception {
        // Every query goes to the server's root with custom=1 first, so ask("cmd=3035") requests
        // /?custom=1&cmd=3035.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + HOST + "/?custom=1&" + query).openConnection();
        // Three seconds to connect and three to read, so a server that stops answering fails the
        // test rather than hanging it.
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        try (InputStream in = connection.getInputStream()) {
            // Returns the whole body as UTF-8 text; callers look for tags such as <Value> in it.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            // The finally disconnects even when reading throws.
            connection.disconnect();
        }
    }

    /** Names of the files in one folder of the camera's card (MOVIE, EMR, PHOTO), sorted. */
    static List<String> card(HttpCamera camera, String folder) {
        List<String> names = new ArrayList<>();
        String[] list = new File(camera.getCardFolder(), folder).list();
        // A missing folder lists as null and gives an empty list, as an empty card does.
        if (list != null) {
            // Ascending name order; newestFirst in the album test reverses it.
            Arrays.sort(list);
            names.addAll(Arrays.asList(list));
        }
        return names;
    }
}
