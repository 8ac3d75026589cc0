/*
 * Drives pairing from the home screen under Robolectric. The first test sets the camera's serial
 * and MAC and puts its clock wrong. It then waits for the live view and checks the stored
 * identity. It also checks that the camera's clock was reset to the phone's GMT time. The second
 * test blanks the serial and expects the illegal-device dialog, with no live view started and no
 * "add" flag stored.
 */
package com.garvevel.dvr;

import static com.garvevel.dvr.Family2Camera.ask;
import static com.garvevel.dvr.Family2Camera.awaitDialog;
import static com.garvevel.dvr.Family2Camera.awaitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvevel.Screens;
import com.samoon.c004.cardvr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Job 1, connect: home screen "dash cam" on the second family's Wi-Fi -> dvr AddDeviceActivity
 * (status 3035, serial/MAC 8015, date 3005, time 3006) -> LiveView3Activity, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpCameraConnectTest extends Family2CameraCase {
    @Test
    public void pairsStoresTheCameraSetsItsClockAndOpensLiveView() throws Exception {
        camera.setIdentity("NT96670012345", "02:00:7F:00:00:02");
        ask("cmd=3005&str=2020-01-01");   // the camera's clock is off before pairing

        AddDeviceActivity add = Family2Camera.openDashCam().get();
        // Allows up to 10 s for the pairing requests to finish and LiveView3Activity to be
        // started.
        awaitStarted(add, LiveView3Activity.class, 10000);

        assertTrue(add.isFinishing());
        SharedPreferences prefs = add.getSharedPreferences("myPref", Context.MODE_PRIVATE);
        assertEquals("NT96670012345", prefs.getString("sn", null));
        assertEquals("02:00:7F:00:00:02", prefs.getString("macAddr", null));
        // Only containment is checked, so the stored value need not be the bare SSID.
        assertTrue(prefs.getString("ssid", "").contains(Family2Camera.SSID));
        // The camera's clock now runs on the phone's time in GMT: a photo is named after it.
        ask("cmd=2001&par=1");
        // Recording (2001 par 1) and then a photo (2017) give a reply whose name begins with the
        // camera's date and time, for example 2024_0101_120000_, which the group captures without
        // the trailing underscore.
        Matcher name = Pattern.compile("<NAME>(\\d{4}_\\d{4}_\\d{6})_").matcher(ask("cmd=2017"));
        // Recording is stopped before the assertions, so a failed match still leaves the camera
        // idle.
        ask("cmd=2001&par=0");
        assertTrue(name.find());
        SimpleDateFormat format = new SimpleDateFormat("yyyy_MMdd_HHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Example: 2024_0101_120000 read as GMT against a phone clock 4 s later gives a skew of
        // 4000 ms, inside the 10 s bound.
        long skew = Math.abs(format.parse(name.group(1)).getTime() - new Date().getTime());
        assertTrue("camera clock " + name.group(1) + " is " + skew + " ms off", skew < 10000);
    }

    @Test
    public void aCameraWithoutSerialIsRefusedAsIllegal() throws Exception {
        // Only the serial differs from the first test, so the refusal rests on the empty serial
        // alone.
        camera.setIdentity("", "02:00:7F:00:00:02");
        AddDeviceActivity add = Family2Camera.openDashCam().get();
        awaitDialog(add.getString(R.string.illegal_device), 10000);
        assertNull(Screens.nextStarted(add, LiveView3Activity.class));
        assertFalse(add.getSharedPreferences("myPref", Context.MODE_PRIVATE).getBoolean("add", false));
    }
}
