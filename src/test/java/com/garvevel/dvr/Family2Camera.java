package com.garvevel.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.garvevel.cckit.CCKit;
import com.garvevel.cckit.CameraConfig;
import com.samoon.c004.cardvr.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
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
    static final String HOST = "127.0.0.2";
    static final String SSID = "CarDV_5F2A";
    static final String OTA_URL = "http://" + HOST + ":8080/firmware/";

    static {
        // Must be set before CameraConfig (and UpgradeActivity) load; the test classes load this
        // class first. Both families' addresses, so whichever test loads CameraConfig first serves all.
        System.setProperty("cardvr.camera.ap", "127.0.0.1");
        System.setProperty("cardvr.camera.wifi", HOST);
        System.setProperty("cardvr.ota.url", OTA_URL);
    }

    private Family2Camera() {
    }

    /** Loads this class (and so sets the address settings) from a test class's static block. */
    static void init() {
    }

    /** Starts the stand-in in-process on a copy of the sample folder. */
    static HttpCamera start() throws Exception {
        if (!HOST.equals(CameraConfig.wifiHost)) {
            // An earlier test class of this run loaded CameraConfig before the setting was made:
            // point its second-family addresses where the setting would have.
            CameraConfig.wifiHost = HOST;
            CameraConfig.rtspStreamUrl = "rtsp://" + HOST + "/xxx.mov";
            CameraConfig.wifiBaseUrl = "http://" + HOST + ":8192";
        }
        // The app's settings as a freshly started process holds them, before any camera answered.
        AppConstants.firmwareVersion = "";
        AppConstants.videoSizes.clear();
        AppConstants.videoSizeIndex = 0;
        AppConstants.segmentOptions.clear();
        AppConstants.segmentIndex = 1;
        AppConstants.gsensorLevels.clear();
        AppConstants.gsensorIndex = 0;
        HttpCamera camera = new HttpCamera(HOST, new File("stubs/camera/samples"));
        camera.start();
        return camera;
    }

    /** Drops the requests still queued for the camera and stops the stand-in. */
    static void stop(HttpCamera camera) {
        CCKit.getInstance().setConnected(false);
        CCKit.getInstance().release();
        if (camera != null) {
            camera.stop();
        }
    }

    /** The phone is on the camera's Wi-Fi: Wi-Fi on, gateway 192.168.1.254, the camera's SSID. */
    static void joinCameraWifi() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = ipInt(192, 168, 1, 254);
        dhcp.ipAddress = ipInt(192, 168, 1, 100);
        shadowOf(wifi).setDhcpInfo(dhcp);
        shadowOf(wifi).setConnectionInfo(cameraWifiInfo());
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(wifiNetwork(NetworkInfo.State.CONNECTED));
        if (wifi.getConfiguredNetworks().isEmpty()) {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"" + SSID + "\"";
            wifi.addNetwork(config);
        }
    }

    static WifiInfo cameraWifiInfo() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 1, 100}));
        return info;
    }

    static NetworkInfo wifiNetwork(NetworkInfo.State state) {
        return ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                        ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, state == NetworkInfo.State.CONNECTED, state);
    }

    /** WifiUtils' form of an address: first octet in the lowest byte. */
    private static int ipInt(int a, int b, int c, int d) {
        return a | (b << 8) | (c << 16) | (d << 24);
    }

    /**
     * Home screen, "dash cam": the first family's pairing screen sees this family's gateway and
     * answers request 1 with result 4, on which MainActivity opens this family's pairing screen.
     */
    static ActivityController<AddDeviceActivity> openDashCam() {
        // MainActivity is never destroyed here: its onDestroy ends the process.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.txt_dash_cam).performClick();
        ShadowActivity.IntentForResult first = startedForResult(main, com.garvevel.amdaDvr.AddDeviceActivity.class);
        Activity firstFamily = Robolectric.buildActivity(com.garvevel.amdaDvr.AddDeviceActivity.class, first.intent).setup().get();
        assertTrue(firstFamily.isFinishing());
        assertEquals(4, shadowOf(firstFamily).getResultCode());

        shadowOf(main).receiveResult(first.intent, shadowOf(firstFamily).getResultCode(), shadowOf(firstFamily).getResultIntent());
        ShadowActivity.IntentForResult second = startedForResult(main, AddDeviceActivity.class);
        assertEquals(1, second.requestCode);
        return Robolectric.buildActivity(AddDeviceActivity.class, second.intent).setup();
    }

    /** Pairs with the camera from the home screen and opens the live view it leads to. */
    static ActivityController<LiveView3Activity> openLiveView() throws Exception {
        AddDeviceActivity add = openDashCam().get();
        Intent live = awaitStarted(add, LiveView3Activity.class, 10000);
        return Robolectric.buildActivity(LiveView3Activity.class, live).setup();
    }

    /** From the live view, once the camera answered (settings enabled), opens the settings page. */
    static ActivityController<EditDeviceActivity> openSettings() throws Exception {
        final LiveView3Activity live = openLiveView().get();
        await("the settings button and the camera's settings", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return live.findViewById(R.id.txt_setting).isEnabled() && !AppConstants.firmwareVersion.isEmpty();
            }
        });
        live.findViewById(R.id.txt_setting).performClick();
        awaitStarted(live, EditDeviceActivity.class, 2000);
        Intent settings = startedForResult(live, EditDeviceActivity.class).intent;
        return Robolectric.buildActivity(EditDeviceActivity.class, settings).setup();
    }

    /**
     * Runs the main looper (where the screens handle the camera's replies), its clock keeping pace
     * with the real one, until probe gives a value other than null or false; fails after ms.
     */
    static <T> T await(String what, long ms, Callable<T> probe) throws Exception {
        long deadline = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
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

    /** The next screen of class screen started for a result; others started for results are passed over. */
    static ShadowActivity.IntentForResult startedForResult(Activity activity, Class<?> screen) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() != null && screen.getName().equals(started.intent.getComponent().getClassName())) {
                return started;
            }
        }
        fail(screen.getSimpleName() + " was not started for a result");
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

    /** Taps ok on the showing dialog with this message. */
    static void confirm(String message) throws Exception {
        awaitDialog(message, 2000).findViewById(R.id.dialog_ok).performClick();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Asks the camera itself (as the app does, /?custom=1&cmd=N...), for checking its state. */
    static String ask(String query) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + HOST + "/?custom=1&" + query).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /** Number of files in a folder of the camera's card (MOVIE, EMR, PHOTO). */
    static int cardFiles(HttpCamera camera, String folder) {
        File[] files = new File(camera.getCardFolder(), folder).listFiles();
        return files == null ? 0 : files.length;
    }
}
