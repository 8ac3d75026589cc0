/*
 * Each test drives AddDeviceActivity through Family1Camera.openDashCam against the camera object
 * from the base case, after changing that camera's behaviour where needed. The test then waits for
 * either the live view starting or a dialog, toast or log line naming the failure. Success is
 * checked on both sides: the screen that started and what the camera now holds.
 */
package com.garvevel.amdaDvr;

import static com.garvevel.amdaDvr.Family1Camera.await;
import static com.garvevel.amdaDvr.Family1Camera.awaitDialog;
import static com.garvevel.amdaDvr.Family1Camera.awaitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.garvevel.Screens;
import com.garvevel.dvr.EnterSNActivity;
import com.samoon.c004.cardvr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import camerastub.JsonCamera;

/**
 * Job 1, connect: home screen "dash cam" -> AddDeviceActivity against the camera stand-in, and
 * the error paths the pairing rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends Family1CameraCase {
    @Test
    public void pairsSetsTheClockAndOpensLiveView() throws Exception {
        // Only a successful pairing starts LiveView3Activity, so waiting for that start is the
        // signal that pairing finished.
        ActivityController<AddDeviceActivity> add = Family1Camera.openDashCam();
        awaitStarted(add.get(), LiveView3Activity.class, 10000);

        assertTrue(camera.hasSession());
        assertTrue(add.get().isFinishing());
        // The serial the camera reports is stored under "sn" in the "myPref" preferences.
        assertEquals(camera.getSerial(), add.get().getSharedPreferences("myPref", Context.MODE_PRIVATE).getString("sn", null));
        // The camera's clock was set to the phone's time in GMT.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // One formatter does both jobs. The phone's time is written out in GMT, then both that
        // string and the camera's clock string are parsed in the default zone, so the zone cancels
        // and the difference is the camera's offset from GMT now. For example, GMT 10:00:00
        // against camera 10:00:03 is 3000 ms and passes; the 10-second window covers the time
        // between the clock being set and this check.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String gmtNow = format.format(new Date());
        format.setTimeZone(TimeZone.getDefault());
        long cameraClock = format.parse(camera.getSetting("camera_clock")).getTime();
        assertTrue("camera clock " + camera.getSetting("camera_clock") + ", GMT now " + gmtNow,
                Math.abs(cameraClock - format.parse(gmtNow).getTime()) < 10000);
    }

    @Test
    public void aCameraWithoutSerialGetsTheOneTheUserEnters() throws Exception {
        // An empty serial is what makes the add screen show the no-serial dialog below.
        camera.setSerial("");
        ActivityController<AddDeviceActivity> add = Family1Camera.openDashCam();
        Dialog noSn = awaitDialog(add.get().getString(R.string.tips_no_sn), 10000);
        noSn.findViewById(R.id.dialog_ok).performClick();
        // Runs what the OK click posted, so the EnterSNActivity request is already queued before
        // it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = Screens.startedForResult(add.get(), EnterSNActivity.class);
        assertEquals(10, request.requestCode);
        // Pausing and stopping stand for the add screen being covered by the entry screen; restart
        // and resume bring it back below.
        add.pause().stop();

        EnterSNActivity enter = Robolectric.buildActivity(EnterSNActivity.class, request.intent).setup().get();
        EditText input = (EditText) enter.findViewById(R.id.enter);
        // This 17-character entry gets the error dialog and the screen stays open; the
        // 20-character entry below is accepted.
        input.setText("01Y0C004000765432");
        enter.findViewById(R.id.btn_sure).performClick();
        awaitDialog(enter.getString(R.string.enter_number_error), 1000);
        assertFalse(enter.isFinishing());
        String serial = "01Y0C0040007654321CD";
        input.setText(serial);
        enter.findViewById(R.id.btn_sure).performClick();
        assertTrue(enter.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(enter).getResultCode());

        add.restart();
        // The result is delivered between restart and resume, which is the order Android follows
        // when a screen comes back from another screen it started.
        shadowOf(add.get()).receiveResult(request.intent, shadowOf(enter).getResultCode(), shadowOf(enter).getResultIntent());
        add.resume();
        awaitStarted(add.get(), LiveView3Activity.class, 10000);
        // The entered serial ends up on the camera itself, not only on the phone.
        assertEquals(serial, camera.getSerial());
    }

    @Test
    public void aRefusedSessionShowsTheRestartDialog() throws Exception {
        camera.setRefuseSessions(true);
        ActivityController<AddDeviceActivity> add = Family1Camera.openDashCam();
        awaitDialog(add.get().getString(R.string.restart_device), 10000);
        // No live view is started, and the camera keeps no session.
        assertNull(Screens.nextStarted(add.get(), LiveView3Activity.class));
        assertFalse(camera.hasSession());
    }

    @Test
    public void aBadSerialReplyShowsTheIllegalDeviceDialog() throws Exception {
        // The test relies on this shortened MAC to get both the illegal-device dialog and the MAC
        // ADDRESS ERROR toast.
        camera.setMac("7C:DD:90:A1");
        ActivityController<AddDeviceActivity> add = Family1Camera.openDashCam();
        awaitDialog(add.get().getString(R.string.illegal_device), 10000);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("MAC ADDRESS ERROR"));
        assertNull(Screens.nextStarted(add.get(), LiveView3Activity.class));
    }

    @Test
    public void aSilentCameraTimesOutAndThePairingWaits() throws Exception {
        camera.setSilent(true);
        final ActivityController<AddDeviceActivity> add = Family1Camera.openDashCam();
        // The timeout is seen only through AddDeviceActivity's log, so the probe scans every line
        // logged under that tag on each round.
        await("the request timeout (event 128)", 8000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AddDeviceActivity")) {
                    if (item.msg.contains("CMD_CHANNEL_ERROR_TIMEOUT")) {
                        return true;
                    }
                }
                return false;
            }
        });
        assertNull(Screens.nextStarted(add.get(), LiveView3Activity.class));
        // After the timeout the screen neither opens the live view nor closes.
        assertFalse(add.get().isFinishing());
    }

    @Test
    public void anotherClientHoldingTheSessionIsReported() throws Exception {
        // A second client connects straight to the command port and opens a session before the app
        // tries to.
        Socket other = new Socket(Family1Camera.HOST, JsonCamera.COMMAND_PORT);
        try {
            OutputStream out = other.getOutputStream();
            out.write("{\"msg_id\":257,\"token\":0}".getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = other.getInputStream();
            byte[] reply = new byte[256];
            int n = in.read(reply);
            // Only the first read is checked, and it must contain rval 0 before the app is
            // started; a read that returns -1 would make the String constructor throw.
            assertTrue(new String(reply, 0, n, StandardCharsets.UTF_8).contains("\"rval\":0"));

            ActivityController<AddDeviceActivity> add = Family1Camera.openDashCam();
            await("the other-client notice", 10000, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The notice is matched by its exact toast text.
                    return "Another Session Hold!".equals(ShadowToast.getTextOfLatestToast());
                }
            });
            assertNull(Screens.nextStarted(add.get(), LiveView3Activity.class));
        } finally {
            other.close();
        }
    }
}
