package com.garvevel.amdaDvr;

import static com.garvevel.Screens.text;
import static com.garvevel.amdaDvr.Family1Camera.await;
import static com.garvevel.amdaDvr.Family1Camera.awaitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;

import com.garvevel.cckit.CameraConfig;
import com.samoon.c004.cardvr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Job 2, live view: LiveView3Activity as the pairing opens it, against the camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest extends Family1CameraCase {
    private int cameraPhotos() {
        String[] names = new File(camera.getCardRoot(), "PHOTO/M_photo").list();
        return names == null ? 0 : names.length;
    }

    @Test
    public void playsTheStreamRecordsAndTakesAPhoto() throws Exception {
        ActivityController<LiveView3Activity> controller = Family1Camera.openLiveView();
        final LiveView3Activity live = controller.get();
        // Pairing alone sets this static flag; it is read again after the link drops.
        assertTrue(LiveView3Activity.deviceConnected);

        // The camera's live stream goes to the player.
        assertEquals("rtsp://" + Family1Camera.HOST + "/live", CameraConfig.apBaseRtspUrl);
        await("the live stream to play", 3000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return live.videoPlayer.isPlaying();
            }
        });

        // An idle camera is told to record once; the screen follows the camera's status.
        await("the camera to record", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.isRecording()
                        && live.findViewById(R.id.loading_progressbar).getVisibility() == View.GONE;
            }
        });
        assertEquals(live.getString(R.string.stop_record), text(live, R.id.txt_record));

        // Each click toggles recording. The probe waits until the camera and the button text
        // agree, since either may change first.
        live.findViewById(R.id.txt_record).performClick();
        await("recording to stop", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !camera.isRecording()
                        && live.getString(R.string.start_record).equals(text(live, R.id.txt_record));
            }
        });

        live.findViewById(R.id.txt_record).performClick();
        await("recording to start again", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.isRecording()
                        && live.getString(R.string.stop_record).equals(text(live, R.id.txt_record));
            }
        });

        // A photo: the camera stores one more, and the button comes back a second later.
        final int photos = cameraPhotos();
        final View snapshot = live.findViewById(R.id.snapshot_btn);
        snapshot.performClick();
        // The button is disabled at once on click, before any reply.
        assertFalse(snapshot.isEnabled());
        await("the photo on the camera", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cameraPhotos() == photos + 1;
            }
        });
        await("the photo reply", 3000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each probe advances the main looper by 1.1 seconds, so the delay that re-enables
                // the button can elapse; with the clock standing it would never run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
                return snapshot.isEnabled();
            }
        });
        // Either still playing or still attached to a view counts as the player surviving the
        // photo.
        assertTrue(live.videoPlayer.isPlaying() || live.videoPlayer.getParent() != null);

        // The camera drops the link while the recording dot shows: the screen's abort listener
        // runs on the main thread and the lost-connection dialog is shown.
        View dot = live.findViewById(R.id.iv_recording);
        // If the dot is not showing at this moment, the clock is advanced 500 ms, and the dot must
        // show after that.
        if (dot.getVisibility() != View.VISIBLE) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals(View.VISIBLE, dot.getVisibility());
        // Stopping the JSON camera mid-session is the dropped link.
        camera.stop();
        awaitDialog(live.getString(R.string.lost_connection), 3000);
        assertFalse(LiveView3Activity.deviceConnected);
        // Another 1.1 seconds on the looper after the drop must leave the dot hidden, so the
        // recording display ends with the link.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.GONE, dot.getVisibility());
    }

    @Test
    public void followsTheCardFullScreenAndALostWifi() throws Exception {
        ActivityController<LiveView3Activity> controller = Family1Camera.openLiveView();
        LiveView3Activity live = controller.get();
        await("the camera to record", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.isRecording();
            }
        });

        // The SD card is taken out: the camera's notice is shown, and a photo is refused.
        camera.setCardPresent(false);
        final String removed = live.getString(R.string.sd_card_removed);
        await("the SD card notice", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return removed.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(LiveView3Activity.sdCardReady);
        live.findViewById(R.id.snapshot_btn).performClick();
        // With no card, the snapshot click shows a dialog with the same text. It is dismissed so
        // later clicks reach the screen.
        awaitDialog(removed, 1000).dismiss();
        // Put back, the card is ready again.
        camera.setCardPresent(true);
        await("the card ready again", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LiveView3Activity.sdCardReady;
            }
        });

        // Full screen and back.
        live.findViewById(R.id.right_btn).performClick();
        // The click only requests landscape and Robolectric does not rotate. The qualifiers are
        // therefore set and the configuration change replayed, which recreates the activity, so
        // controller.get() must be read again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, live.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        live = controller.get();
        // The landscape layout must offer left_btn1, the way back to portrait.
        assertNotNull(live.findViewById(R.id.left_btn1));
        live.findViewById(R.id.left_btn1).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, live.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        live = controller.get();
        assertNotNull(live.findViewById(R.id.txt_record));

        // The phone leaves the camera's Wi-Fi while connected.
        Family1Camera.leaveCameraWifi();
        awaitDialog(live.getString(R.string.lost_connection), 3000);
        assertFalse(LiveView3Activity.deviceConnected);
    }
}
