/*
 * Drives the camera album screen, opened with the "connected" extra, against an HttpCamera server
 * over a sample card, and checks what the app does with its replies. Each test starts a server (or
 * none, or one over an empty folder), opens the album, picks the SD source and a tab, and waits
 * until the list shows the expected files with thumbnails. The expected names come from the
 * server's card folder through Family2Camera.card, in reverse name order. A started server goes in
 * the inherited camera field so that AlbumCameraCase stops it after each test.
 */
package com.garvevel.dvr;

import static com.garvevel.dvr.AlbumCamera.await;
import static com.garvevel.dvr.AlbumCamera.confirm;
import static com.garvevel.dvr.AlbumCamera.names;
import static com.garvevel.dvr.AlbumCamera.rowOf;
import static com.garvevel.dvr.AlbumCamera.rows;
import static com.garvevel.dvr.AlbumCamera.shownList;
import static com.garvevel.dvr.Family2Camera.card;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.garvevel.cckit.CameraConfig;
import com.samoon.c004.cardvr.R;

import dialog.LoadingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Job 5, the camera album (dvr MediaActivity as dvr LiveView3Activity opens it, "connected"),
 * against the second family's camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraAlbumTest extends AlbumCameraCase {
    /**
     * The controller of the album opened last; each openAlbum replaces it.
     */
    private ActivityController<MediaActivity> controller;

    /** The album as LiveView3Activity.openMediaPage starts it. */
    private MediaActivity openAlbum() {
        // Only the "connected" extra is set; setup then takes the activity from creation through
        // resume to visible.
        Intent intent = new Intent();
        intent.putExtra("connected", true);
        controller = Robolectric.buildActivity(MediaActivity.class, intent).setup();
        return controller.get();
    }

    /** The camera ("SD") source, then one of its lists. */
    private RecyclerView cameraTab(MediaActivity album, int tab) {
        // The SD source is picked before the tab, and idle lets the clicks' posted work run before
        // the shown list is looked up.
        album.findViewById(R.id.sd_btn).performClick();
        album.findViewById(tab).performClick();
        AlbumCamera.idle();
        return shownList(album);
    }

    /** Waits until the shown list has this many files, each with its camera thumbnail. */
    private List<String> awaitFilesWithThumbs(final MediaActivity album, final int count) throws Exception {
        // The rows are read afresh on every round, since the list fills in as replies and
        // thumbnails arrive.
        return await(count + " files with thumbnails", 10000, () -> {
            List<String> rows = rows(shownList(album));
            int thumbs = 0;
            for (String row : rows) {
                thumbs += row.endsWith(" [thumb]") ? 1 : 0;
            }
            // Both counts must equal count. With three videos, that means three file rows and
            // three rows ending " [thumb]", so a file still drawn without its picture keeps the
            // wait going; until then the probe gives null.
            return thumbs == count && names(shownList(album)).size() == count ? rows : null;
        });
    }

    private static List<String> newestFirst(List<String> names) {
        List<String> sorted = new ArrayList<>(names);
        // Reverse name order, so [a, b, c] becomes [c, b, a]; the tests take that as the list's
        // newest-first order.
        Collections.sort(sorted, Collections.reverseOrder());
        return sorted;
    }

    @Test
    public void listsTheCamerasVideosUrgentVideosAndPhotosWithThumbnails() throws Exception {
        camera = AlbumCamera.start(AlbumCamera.SAMPLES);
        MediaActivity album = openAlbum();

        cameraTab(album, R.id.txt_video);
        // Three, two and three here and below are the numbers of files in the sample card's MOVIE,
        // EMR and PHOTO folders.
        List<String> videos = awaitFilesWithThumbs(album, 3);
        assertEquals(newestFirst(card(camera, "MOVIE")), names(shownList(album)));
        // The first row of the video list must be a date header, not a file.
        assertTrue("date headers: " + videos, videos.get(0).startsWith("# 20"));

        cameraTab(album, R.id.txt_other);
        awaitFilesWithThumbs(album, 2);
        assertEquals(newestFirst(card(camera, "EMR")), names(shownList(album)));

        cameraTab(album, R.id.txt_photo);
        awaitFilesWithThumbs(album, 3);
        assertEquals(newestFirst(card(camera, "PHOTO")), names(shownList(album)));
        System.out.println("camera album, photos: " + rows(shownList(album)));
    }

    @Test
    public void whenTheFullListFailsLoadMoreFetchesPages() throws Exception {
        // No camera answers: the full list (3015) fails and the SD tab stays empty.
        MediaActivity album = openAlbum();
        // No server was started, so camera stays null until the load-more half, and the app's
        // first list request has nothing to reach.
        final RecyclerView videoList = cameraTab(album, R.id.txt_video);
        await("the full list to fail", 10000, () -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                // The wait ends on the first log line with this prefix.
                if (item.msg.startsWith("Error:Failed to connect")) {
                    return true;
                }
            }
            return false;
        });
        // A spinner still up (the tab was opened after the failure) is closed with back.
        Dialog loading = AlbumCamera.shownDialogOf(LoadingDialog.class);
        if (loading != null) {
            loading.onBackPressed();
        }
        assertEquals(0, videoList.getAdapter().getItemCount());

        // The camera is back; pulling the empty list up loads a page of videos (8021).
        camera = AlbumCamera.start(AlbumCamera.SAMPLES);
        // The touch helpers need the list laid out; pullUp sends its events straight to the list
        // view.
        AlbumCamera.layout(album);
        AlbumCamera.pullUp(videoList);
        // The load_more toast is already there once the finger lifts, before any page arrives.
        assertEquals(album.getString(R.string.load_more), ShadowToast.getTextOfLatestToast());
        awaitFilesWithThumbs(album, 3);
        assertEquals(newestFirst(card(camera, "MOVIE")), names(videoList));

        // The photo tab takes the same load-more path on its own list.
        final RecyclerView photoList = cameraTab(album, R.id.txt_photo);
        AlbumCamera.layout(album);
        AlbumCamera.pullUp(photoList);
        awaitFilesWithThumbs(album, 3);
        assertEquals(newestFirst(card(camera, "PHOTO")), names(photoList));
        System.out.println("load-more pages: " + rows(videoList) + " " + rows(photoList));
    }

    @Test
    public void playsACameraVideoAfterAskingItsSize() throws Exception {
        camera = AlbumCamera.start(AlbumCamera.SAMPLES);
        MediaActivity album = openAlbum();
        RecyclerView list = cameraTab(album, R.id.txt_video);
        awaitFilesWithThumbs(album, 3);

        // Index 0 is the first name in ascending order.
        String name = card(camera, "MOVIE").get(0);
        AlbumCamera.tapRow(album, list, rowOf(list, name));
        // The camera's info (4005) says 320x180: no size warning, the player opens at once.
        final Activity player = album;
        // The probe gives the next started intent, or null while none has started.
        Intent play = await("the player to start", 10000,
                () -> shadowOf(player).getNextStartedActivity());
        assertEquals(Playback4Activity.class.getName(), play.getComponent().getClassName());
        // Checks mode 0 and both paths: the HTTP one on the server and the card path written with
        // backslashes.
        assertEquals(0, play.getIntExtra("mode", -1));
        assertEquals("http://127.0.0.2/CARDV/MOVIE/" + name, play.getStringExtra("path"));
        assertEquals("A:\\CARDV\\MOVIE\\" + name, play.getStringExtra("fPath"));
        // size only has to be present; its value is not checked here.
        assertNotNull(play.getStringExtra("size"));

        // The player asks the camera for the video's size itself (4005) and shows it.
        Playback4Activity playback = Robolectric.buildActivity(Playback4Activity.class, play).setup().get();
        // The resolution comes from the player's own request to the server, after it was built
        // from the album's intent.
        assertEquals("320x180", ((TextView) playback.findViewById(R.id.txtResolution)).getText().toString());
    }

    @Test
    public void downloadsOnePhotoAndThenShowsIt() throws Exception {
        camera = AlbumCamera.start(AlbumCamera.SAMPLES);
        MediaActivity album = openAlbum();
        RecyclerView list = cameraTab(album, R.id.txt_photo);
        awaitFilesWithThumbs(album, 3);

        // The middle one of the three sorted photo names.
        String name = card(camera, "PHOTO").get(1);
        AlbumCamera.tapRow(album, list, rowOf(list, name));
        // Answers the download question, then waits up to 10 s for the progress dialog to close
        // and the download_complete toast.
        AlbumCamera.confirmDownload(album, R.string.download_photo_confirm, 10000);
        // The copy lands under CameraConfig.thirdKey with the card's file name and must have the
        // card file's byte length.
        File local = new File(CameraConfig.thirdKey, name);
        assertEquals(new File(new File(camera.getCardFolder(), "PHOTO"), name).length(), local.length());

        // Downloaded, the photo opens in the viewer with the phone's copy.
        AlbumCamera.tapRow(album, list, rowOf(list, name));
        // A second tap on the now downloaded photo starts the viewer for a result.
        ShadowActivity.IntentForResult viewer = shadowOf(album).getNextStartedActivityForResult();
        assertEquals(ImageDetailActivity.class.getName(), viewer.intent.getComponent().getClassName());
        assertEquals(local.getAbsolutePath(), viewer.intent.getStringExtra("path"));
        // The default is true, so the extra must be present and false.
        assertFalse(viewer.intent.getBooleanExtra("isLocal", true));
        ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, viewer.intent).setup().get();
        assertFalse(detail.isFinishing());
    }

    @Test
    public void downloadsASelectionWithItsProgressDialog() throws Exception {
        camera = AlbumCamera.start(AlbumCamera.SAMPLES);
        MediaActivity album = openAlbum();
        cameraTab(album, R.id.txt_video);
        awaitFilesWithThumbs(album, 3);

        // Edit, select all, download: every video on the card.
        AlbumCamera.onAll(album, R.id.download_btn);
        // 15 s here, for three videos in one go.
        AlbumCamera.confirmDownload(album, R.string.download_video_confirm, 15000);

        for (String name : card(camera, "MOVIE")) {
            File local = new File(CameraConfig.primaryKey, name);
            assertTrue(name + " downloaded", local.isFile());
            assertEquals(new File(new File(camera.getCardFolder(), "MOVIE"), name).length(), local.length());
            // Each video also leaves a non-empty track file in fifthKey, named after it with .txt
            // in place of .MOV.
            assertTrue(name + "'s track", new File(CameraConfig.fifthKey, name.replace(".MOV", ".txt")).length() > 0);
        }
        // Once the download is done, the album has left edit mode.
        assertFalse("edit mode left", album.editMode);
    }

    @Test
    public void deletesASelectedPhotoOnTheCamera() throws Exception {
        camera = AlbumCamera.start(AlbumCamera.SAMPLES);
        MediaActivity album = openAlbum();
        final RecyclerView list = cameraTab(album, R.id.txt_photo);
        awaitFilesWithThumbs(album, 3);

        final String name = card(camera, "PHOTO").get(0);
        // In edit mode, the row tap below marks the photo for the trash button.
        album.findViewById(R.id.edit_btn).performClick();
        AlbumCamera.tapRow(album, list, rowOf(list, name));
        album.findViewById(R.id.trash_btn).performClick();
        confirm(album.getString(R.string.del_photo_confirm));

        // The card folder itself is read on every round, so this waits until the server's file is
        // gone.
        await("the camera to delete " + name, 10000, () -> !card(camera, "PHOTO").contains(name));
        // The three sample photos, less the deleted one.
        assertEquals(2, card(camera, "PHOTO").size());
        assertFalse(names(list).contains(name));
        // The list, refreshed without reopening, matches the card in reverse name order.
        assertEquals(newestFirst(card(camera, "PHOTO")), names(list));
    }

    @Test
    public void backSwitchesTheCameraBackToMovieMode() throws Exception {
        camera = AlbumCamera.start(AlbumCamera.SAMPLES);
        MediaActivity album = openAlbum();
        cameraTab(album, R.id.txt_video);
        awaitFilesWithThumbs(album, 3);
        // The test puts the server into that mode itself, so the back press has a mode to change.
        Family2Camera.ask("cmd=3001&par=2");     // the camera in playback mode, as for browsing
        // Before the back press, the server reports value 2.
        assertTrue(Family2Camera.ask("cmd=3035").contains("<Value>2</Value>"));

        // onKeyDown is called directly with a back key-down event.
        album.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(album.isFinishing());
        // The mode request may land after the album is already finishing, hence the wait.
        await("the camera to be in movie mode", 10000,
                () -> Family2Camera.ask("cmd=3035").contains("<Value>1</Value>"));
    }

    @Test
    public void anEmptyCardShowsTheEmptyNotices() throws Exception {
        // A new, empty temporary folder serves as the card.
        camera = AlbumCamera.start(tmp.newFolder("empty-card"));
        MediaActivity album = openAlbum();
        cameraTab(album, R.id.txt_video);
        final MediaActivity screen = album;
        // remoteVideoAvailable false with no loading dialog showing means the empty reply has been
        // handled.
        await("the empty list", 10000, () -> !screen.remoteVideoAvailable
                && AlbumCamera.shownDialogOf(LoadingDialog.class) == null);
        for (int tab : Arrays.asList(R.id.txt_video, R.id.txt_other, R.id.txt_photo)) {
            RecyclerView list = cameraTab(album, tab);
            // Every tab must have zero adapter items and show its own empty notice.
            assertEquals(0, list.getAdapter().getItemCount());
            assertEquals(View.VISIBLE, AlbumCamera.shownEmptyNotice(album).getVisibility());
        }
        // With the whole (empty) list in, pulling up loads nothing more.
        AlbumCamera.layout(album);
        AlbumCamera.pullUp(shownList(album));
        // With nothing more to fetch, the pull gives load_complete, not load_more.
        assertEquals(album.getString(R.string.load_complete), ShadowToast.getTextOfLatestToast());
    }
}
