/*
 * Runs the firmware upgrade from the settings page against an OTA server on port 8080 that serves
 * files from stubs/camera/ota; it is started and stopped around each test, next to the camera.
 * Robolectric has no real network, so the test plays the system. Once the app turns Wi-Fi off, it
 * sets mobile data as the active network and broadcasts the change. Once Wi-Fi is back on, it
 * broadcasts a disconnected state and then a connected one carrying the camera's WifiInfo. The
 * upgrade counts as done when the success dialog appears and 3012 reports the new version.
 */
package com.garvevel.dvr;

import static com.garvevel.Screens.text;
import static com.garvevel.dvr.Family2Camera.ask;
import static com.garvevel.dvr.Family2Camera.await;
import static com.garvevel.dvr.Family2Camera.awaitDialog;
import static com.garvevel.dvr.Family2Camera.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import com.garvevel.Screens;
import com.samoon.c004.cardvr.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.concurrent.Callable;

import camerastub.OtaServer;

/**
 * Job 4, firmware upgrade (dvr UpgradeActivity, from the settings page): the phone leaves the
 * camera's Wi-Fi for mobile data, asks the OTA stand-in, downloads the firmware, rejoins the
 * camera, uploads it (multipart POST), triggers 3013 and shows the outcome.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpCameraUpgradeTest extends Family2CameraCase {
    /**
     * Created anew for every test; JUnit 4 runs the superclass's startCamera before startOta.
     */
    private OtaServer ota;

    @Before
    public void startOta() throws Exception {
        ota = new OtaServer(Family2Camera.HOST, 8080, new File("stubs/camera/ota"));
        ota.start();
    }

    @After
    public void stopOta() {
        ota.stop();
    }

    @Test
    public void downloadsTheNewFirmwareUploadsItAndTheCameraRunsIt() throws Exception {
        EditDeviceActivity edit = Family2Camera.openSettings().get();
        edit.findViewById(R.id.ota_btn).performClick();
        ShadowActivity.IntentForResult started = Screens.startedForResult(edit, UpgradeActivity.class);
        final UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, started.intent).setup().get();
        // The page first shows the camera's current version, the one the newer firmware must
        // replace.
        assertEquals("CARDV_V1.0.0", text(upgrade, R.id.txt_version));

        upgrade.findViewById(R.id.layout_upgrade).performClick();
        // After this network confirmation the app must have switched Wi-Fi off.
        confirm(upgrade.getString(R.string.upgrade_need_network));
        final Context app = RuntimeEnvironment.getApplication();
        final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertFalse("the app turns Wi-Fi off", wifi.isWifiEnabled());

        // The host: with Wi-Fi off the phone is on mobile data, and the system says so.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the active network and the broadcast are set, so the app sees mobile data whether
        // it queries or listens.
        shadowOf(connectivity).setActiveNetworkInfo(mobile);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobile));

        // The OTA server's description names CARDV_V1.0.1, newer than the camera's.
        confirm(String.format(upgrade.getString(R.string.firmware_latest), "CARDV_V1.0.1"));
        // Up to 10 s covers the download; Wi-Fi coming back on marks that the download has ended.
        await("Wi-Fi on again after the download", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return wifi.isWifiEnabled();
            }
        });

        // The host: Wi-Fi comes up; the app picks the camera's network, which then connects.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, Screens.wifiNetwork(NetworkInfo.State.DISCONNECTED)));
        Pair<Integer, Boolean> enabled = await("the camera's network picked", 2000, new Callable<Pair<Integer, Boolean>>() {
            @Override
            public Pair<Integer, Boolean> call() {
                return shadowOf(wifi).getLastEnabledNetwork();
            }
        });
        // The configured network must be the camera's, with the SSID in quotes as
        // WifiConfiguration stores it, and it must be the one that was enabled.
        assertEquals("\"" + Family2Camera.SSID + "\"", wifi.getConfiguredNetworks().get(0).SSID);
        assertEquals(wifi.getConfiguredNetworks().get(0).networkId, (int) enabled.first);
        // The camera's Wi-Fi is joined before the connected broadcast carries its WifiInfo.
        Family2Camera.joinCameraWifi();
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, Screens.wifiNetwork(NetworkInfo.State.CONNECTED))
                .putExtra(WifiManager.EXTRA_WIFI_INFO, Family2Camera.cameraWifiInfo()));

        // 15 s covers the upload and the 3013 trigger, after which the camera answers 3012 with
        // the new version.
        Dialog done = awaitDialog(upgrade.getString(R.string.upgrading_suc), 15000);
        assertTrue(ask("cmd=3012").contains("<String>CARDV_V1.0.1</String>"));
        // OK on the dialog ends the page and starts MainActivity.
        done.findViewById(R.id.dialog_ok).performClick();
        await("back to the home screen", 2000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return upgrade.isFinishing();
            }
        });
        assertNotNull(Screens.nextStarted(upgrade, MainActivity.class));
    }
}
