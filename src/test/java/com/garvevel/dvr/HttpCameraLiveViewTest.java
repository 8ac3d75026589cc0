/*
 * Exercises the live page against the camera. It waits until the player is playing and the
 * settings button is enabled, then checks the stream URL and the card status read on the way. It
 * then drives record, snapshot and record-stop, comparing the camera's PHOTO and MOVIE folder
 * counts before and after. Finally it marks the card removed and pauses and resumes the page,
 * which must show the removal notice. Replies arrive asynchronously, so every check after a click
 * polls through Family2Camera.await.
 */
package com.garvevel.dvr;

import static com.garvevel.Screens.text;
import static com.garvevel.dvr.Family2Camera.await;
import static com.garvevel.dvr.Family2Camera.card;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.garvevel.cckit.CameraConfig;
import com.samoon.c004.cardvr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * Job 2, live view: the live link (2019) reaches the player, the heartbeat reaches the camera,
 * SD status (3024) and firmware version (3012) are read, recording starts and stops (2001) and a
 * photo is taken (2017), all against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpCameraLiveViewTest extends Family2CameraCase {
    @Test
    public void playsTheLiveLinkBeatsRecordsTakesAPhotoAndReportsTheCard() throws Exception {
        // Cleared first, so the equality below proves the page set it from the 2019 reply and not
        // from a value left by an earlier test.
        CameraConfig.rtspStreamUrl = null;
        ActivityController<LiveView3Activity> controller = Family2Camera.openLiveView();
        final LiveView3Activity live = controller.get();

        await("the live stream", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions must hold, and together they are the ready point the later
                // checks rely on.
                return live.videoPlayView.isPlaying() && live.findViewById(R.id.txt_setting).isEnabled();
            }
        });
        assertEquals("rtsp://127.0.0.2/xxx.mov", CameraConfig.rtspStreamUrl);
        // -1 is the default for a missing key, so an absent write fails instead of passing as 0.
        assertEquals(1, live.getSharedPreferences("editDevice", Context.MODE_PRIVATE).getInt("sd_status", -1));
        await("a heartbeat", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.heartbeatCount() > 0;
            }
        });
        // Before any click the record button offers to start, which means the camera was not
        // recording.
        assertEquals(live.getString(R.string.start_record), text(live, R.id.txt_record));

        // The version read from the camera goes with the settings page.
        live.findViewById(R.id.txt_setting).performClick();
        Intent settings = Family2Camera.awaitStarted(live, EditDeviceActivity.class, 2000);
        assertEquals("CARDV_V1.0.0", settings.getStringExtra("version"));

        // Counts are taken before the clicks, so the checks below need exactly one more file
        // whatever the card already held.
        int photos = card(camera, "PHOTO").size();
        int clips = card(camera, "MOVIE").size();
        live.findViewById(R.id.txt_record).performClick();
        awaitText(live, R.id.txt_record, live.getString(R.string.stop_record));

        live.findViewById(R.id.snapshot_btn).performClick();
        await("the photo", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return live.getString(R.string.take_pic_suc).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(photos + 1, card(camera, "PHOTO").size());

        live.findViewById(R.id.txt_record).performClick();
        awaitText(live, R.id.txt_record, live.getString(R.string.start_record));
        assertEquals(clips + 1, card(camera, "MOVIE").size());

        // Back on the page after the card was pulled: the card's status is shown.
        camera.setCardStatus(0);
        // The page is paused and resumed without being recreated, so the card notice must come
        // from the resume path.
        controller.pause().resume();
        await("the card notice", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return live.getString(R.string.sd_card_removed).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * Polls for up to 5 s until the view shows the expected text and is enabled again, so the next
     * click is not made on a disabled button.
     */
    private static void awaitText(final LiveView3Activity live, final int id, final String expected) throws Exception {
        await("\"" + expected + "\"", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(text(live, id)) && live.findViewById(id).isEnabled();
            }
        });
    }
}
