/*
 * Runs each remote-album scenario against both RemoteActivity classes, with one private helper per
 * scenario. Each helper starts the camera on the sample card, opens the screen with Robolectric
 * and waits for the video list. It then presses buttons and compares what the screen shows with
 * names read straight off the card folders. Expected orders are built by sorting file names in
 * reverse, so the newest-first checks rely on the names sorting by time. The inherited camera
 * field is set before the screen opens and is read by the card, lastTwoHours and download checks.
 */
package com.garvevel.dvr;

import static com.garvevel.dvr.AlbumCamera.await;
import static com.garvevel.dvr.AlbumCamera.confirm;
import static com.garvevel.dvr.AlbumCamera.names;
import static com.garvevel.dvr.AlbumCamera.shownList;
import static com.garvevel.dvr.Family2Camera.card;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import com.garvevel.Screens;
import com.garvevel.cckit.CameraConfig;
import com.garvevel.wheelview.WheelView;
import com.samoon.c004.cardvr.R;

import dialog.LoadingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Job 6, the time search (RemoteActivity of both packages, started by intent: nothing in the app
 * opens them and they read no extras), against the second family's camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeSearchTest extends AlbumCameraCase {
    /**
     * Joins the two folders' names and sorts them in reverse string order, which is newest first
     * for time-stamped names. For example, [A1, A3] and [A2] give [A3, A2, A1], and neither input
     * list is changed.
     */
    private static List<String> newestFirst(List<String> a, List<String> b) {
        List<String> all = new ArrayList<>(a);
        all.addAll(b);
        Collections.sort(all, Collections.reverseOrder());
        return all;
    }

    /** Files of these card folders that the camera closed less than two hours ago, newest first. */
    private List<String> lastTwoHours(String... folders) {
        // The cutoff in epoch milliseconds, where the L on 1000 makes the product a long. A file
        // counts when its modification time is at or after the cutoff, so one closed exactly two
        // hours ago is still included.
        long since = System.currentTimeMillis() - 2 * 3600 * 1000L;
        List<String> recent = new ArrayList<>();
        for (String folder : folders) {
            for (String name : card(camera, folder)) {
                // Recency is judged by the modification time of the file in the card folder, not
                // by the time in its name.
                if (new File(new File(camera.getCardFolder(), folder), name).lastModified() >= since) {
                    recent.add(name);
                }
            }
        }
        // Uses the same reverse name order as newestFirst, so the result can be compared directly
        // with the shown list.
        Collections.sort(recent, Collections.reverseOrder());
        return recent;
    }

    private Activity open(Class<? extends Activity> screen) {
        // setup() runs the lifecycle through resume, so the screen has already begun loading its
        // list before the helpers look at it.
        return Robolectric.buildActivity(screen).setup().get();
    }

    private List<String> awaitVideos(final Activity screen, final int count) throws Exception {
        // Waits up to 10 s. The lambda returns the names only when the count matches and no
        // LoadingDialog is shown, and null otherwise to keep waiting, so a list that is still
        // filling or loading is never returned.
        return await(count + " videos", 10000, () -> {
            List<String> names = names(shownList(screen));
            return names.size() == count && AlbumCamera.shownDialogOf(LoadingDialog.class) == null ? names : null;
        });
    }

    private List<String> photos(Activity screen) {
        // Switches to the photo tab and reads it, then switches back so later steps see the video
        // list again. The idle() after each click lets the switch finish before anything is read.
        screen.findViewById(R.id.photo_btn).performClick();
        AlbumCamera.idle();
        List<String> names = names(shownList(screen));
        screen.findViewById(R.id.video_btn).performClick();
        AlbumCamera.idle();
        return names;
    }

    /** Opens the search panel, turns the wheel down by rows and presses ok. */
    private void search(Activity screen, int rows) {
        screen.findViewById(R.id.search_btn).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.search_layout).getVisibility());
        WheelView wheel = (WheelView) screen.findViewById(R.id.wheelView);
        // Row height in pixels is 18 sp text times scaledDensity times 2.2, which is 39.6 px at
        // density 1.
        float rowHeight = 18 * screen.getResources().getDisplayMetrics().scaledDensity * 2.2f;
        // Drags up (a negative distance) by one row height per row from the current item, so row 0
        // to row 1 is -39.6 px at density 1. Going back from 1 to 0 gives a positive drag.
        AlbumCamera.drag(wheel, -rowHeight * (rows - wheel.getCurrentItem()));
        // Checks that the drag landed on the wanted row before ok is pressed, so a wrong row
        // height fails here rather than in the list check.
        assertEquals(rows, wheel.getCurrentItem());
        screen.findViewById(R.id.ok_btn).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.search_layout).getVisibility());
    }

    private void findsTheRecentFiles(Class<? extends Activity> type) throws Exception {
        camera = AlbumCamera.start(AlbumCamera.SAMPLES);
        Activity screen = open(type);
        List<String> videos = newestFirst(card(camera, "MOVIE"), card(camera, "EMR"));
        // The samples hold five videos across MOVIE and EMR, so this count both waits for the list
        // and pins the sample set.
        assertEquals(videos, awaitVideos(screen, 5));
        // Photos come from the PHOTO folder alone; the empty second list only reuses newestFirst
        // for its ordering.
        assertEquals(newestFirst(card(camera, "PHOTO"), new ArrayList<String>()), photos(screen));
        // Browsing: the list scrolls and takes taps (the lists are MediaActivity's fragments).
        AlbumCamera.layout(screen);
        // Pulling up and tapping row 1 must leave the list's contents and order unchanged, which
        // the assertion below checks.
        AlbumCamera.pullUp(shownList(screen));
        AlbumCamera.tapRow(screen, shownList(screen), 1);
        AlbumCamera.idle();
        assertEquals(videos, names(shownList(screen)));

        // "Last 2 hours": the samples of the second day, which the camera recorded a few minutes
        // ago; those of the first day lie 20 hours before them.
        String[] wheel = screen.getResources().getStringArray(R.array.array_time_search);
        // The wheel has six entries, and this test uses row 1 for the two-hour search and row 0
        // for all.
        assertEquals(6, wheel.length);
        search(screen, 1);
        List<String> recent = lastTwoHours("MOVIE", "EMR");
        List<String> recentPhotos = lastTwoHours("PHOTO");
        // Exactly two recent videos, which shows the search drops the older ones instead of
        // returning all five.
        assertEquals(2, recent.size());
        List<String> found = awaitVideos(screen, recent.size());
        assertEquals(recent, found);
        assertEquals(recentPhotos, photos(screen));
        // Prints the wheel label and the results to the test output; nothing depends on this line.
        System.out.println(type.getName() + " search \"" + wheel[1] + "\": " + found + " " + recentPhotos);

        // "All": everything again.
        search(screen, 0);
        // Row 0 brings back the full five videos.
        assertEquals(videos, awaitVideos(screen, 5));
    }

    @Test
    public void dvrRemoteFindsTheRecentFiles() throws Exception {
        findsTheRecentFiles(RemoteActivity.class);
    }

    @Test
    public void amdaRemoteFindsTheRecentFiles() throws Exception {
        findsTheRecentFiles(com.garvevel.amdaDvr.RemoteActivity.class);
    }

    private void downloadsASelection(Class<? extends Activity> type) throws Exception {
        camera = AlbumCamera.start(AlbumCamera.SAMPLES);
        final Activity screen = open(type);
        awaitVideos(screen, 5);

        // Selects every entry and taps download. The following call confirms the download, with
        // 15000 as its wait limit in ms.
        AlbumCamera.onAll(screen, R.id.download_btn);
        AlbumCamera.confirmDownload(screen, R.string.download_video_confirm, 15000);

        for (String name : card(camera, "MOVIE")) {
            // Each MOVIE file must land in CameraConfig.primaryKey under the same name with the
            // same byte length, and the name serves as the assertion message.
            assertEquals(name, new File(new File(camera.getCardFolder(), "MOVIE"), name).length(),
                    new File(CameraConfig.primaryKey, name).length());
        }
        // Urgent (read-only) videos are kept as NAME_RO.MOV.
        for (String name : card(camera, "EMR")) {
            // EMR files are compared against their renamed copies, since replace turns every
            // ".MOV" in the name into "_RO.MOV", so X.MOV becomes X_RO.MOV.
            assertEquals(name, new File(new File(camera.getCardFolder(), "EMR"), name).length(),
                    new File(CameraConfig.primaryKey, name.replace(".MOV", "_RO.MOV")).length());
        }

        // Again: everything is on the phone already.
        AlbumCamera.onAll(screen, R.id.download_btn);
        // Downloading the same selection a second time must show the file_exist dialog.
        assertNotNull(Screens.shownDialog(screen.getString(R.string.file_exist)));
    }

    @Test
    public void dvrRemoteDownloadsASelection() throws Exception {
        downloadsASelection(RemoteActivity.class);
    }

    @Test
    public void amdaRemoteDownloadsASelection() throws Exception {
        downloadsASelection(com.garvevel.amdaDvr.RemoteActivity.class);
    }

    private void deletesOnlyUnlockedVideos(Class<? extends Activity> type) throws Exception {
        camera = AlbumCamera.start(AlbumCamera.SAMPLES);
        final Activity screen = open(type);
        awaitVideos(screen, 5);
        // Captured before deleting so the locked set can be compared afterwards.
        List<String> urgent = card(camera, "EMR");

        AlbumCamera.onAll(screen, R.id.trash_btn);
        confirm(screen.getString(R.string.del_video_confirm));

        // Waits up to 10 s for MOVIE to empty instead of checking at once.
        await("the camera to delete its unlocked videos", 10000, () -> card(camera, "MOVIE").isEmpty());
        // Locked videos stay on the card, and the three photos are left alone by a video delete.
        assertEquals(urgent, card(camera, "EMR"));
        assertEquals(newestFirst(urgent, new ArrayList<String>()), names(shownList(screen)));
        assertEquals(3, card(camera, "PHOTO").size());

        // Only locked videos left: deleting asks for an unlocked one.
        AlbumCamera.onAll(screen, R.id.trash_btn);
        // When only locked entries remain selected, trash shows select_no_lock instead of the
        // delete confirmation.
        assertNotNull(Screens.shownDialog(screen.getString(R.string.select_no_lock)));
    }

    @Test
    public void dvrRemoteDeletesOnlyUnlockedVideos() throws Exception {
        deletesOnlyUnlockedVideos(RemoteActivity.class);
    }

    @Test
    public void amdaRemoteDeletesOnlyUnlockedVideos() throws Exception {
        deletesOnlyUnlockedVideos(com.garvevel.amdaDvr.RemoteActivity.class);
    }

    @Test
    public void withNoCameraTheListsStayEmpty() throws Exception {
        // No camera is started here, so the list load fails; the test waits for the loading dialog
        // to close and then expects zero rows.
        final Activity screen = open(RemoteActivity.class);
        await("the failed list to close the loading dialog", 10000,
                () -> AlbumCamera.shownDialogOf(LoadingDialog.class) == null);
        assertEquals(0, shownList(screen).getAdapter().getItemCount());
    }

    @Test
    public void anEmptyCardHidesEditAndBackSwitchesTheMode() throws Exception {
        // An empty new folder used as the card gives a camera with no files.
        camera = AlbumCamera.start(tmp.newFolder("empty-card"));
        final Activity screen = open(com.garvevel.amdaDvr.RemoteActivity.class);
        await("the empty list", 10000, () -> screen.findViewById(R.id.edit_btn).getVisibility() == View.GONE);
        assertEquals(0, shownList(screen).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, AlbumCamera.shownEmptyNotice(screen).getVisibility());

        // Sent before Back so the check after it can see Back change the camera's answer to
        // cmd=3035 to Value 1.
        Family2Camera.ask("cmd=3001&par=2");
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        await("the screen to close once the camera is in movie mode", 10000, screen::isFinishing);
        assertTrue(Family2Camera.ask("cmd=3035").contains("<Value>1</Value>"));
        assertFalse(screen.findViewById(R.id.edit_btn).isShown());
    }
}
