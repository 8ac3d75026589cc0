package com.garvevel.amdaDvr;

import static com.garvevel.Screens.text;
import static com.garvevel.amdaDvr.Family1Camera.await;
import static com.garvevel.amdaDvr.Family1Camera.awaitDialog;
import static com.garvevel.amdaDvr.Family1Camera.awaitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;

import com.garvevel.cckit.CameraConfig;
import com.garvevel.dvr.MapAlbumActivity;
import com.garvevel.model.MediaFile;
import com.samoon.c004.cardvr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import camerastub.JsonCamera;

/**
 * Job 3, camera album: MediaActivity as the live view's "album" opens it, against the camera
 * stand-in: the listing with thumbnails, a download with its GPS track, the phone tab, delete on
 * the camera, the map album entry, and the error paths (a failed download, no card).
 */
@RunWith(RobolectricTestRunner.class)
public class Family1AlbumTest extends Family1CameraCase {
    public Family1AlbumTest() {
        super(true);
    }

    /**
     * From the home screen: pairs, stops the recording the live view starts (so no clip is being
     * written), and opens the album from the live view, as a user does.
     */
    static ActivityController<MediaActivity> openAlbum(ActivityController<LiveView3Activity> live)
            throws Exception {
        // Stopping first matters: reopenAlbum asserts that the album intent says the camera is not
        // recording.
        stopRecording(live.get());
        return reopenAlbum(live);
    }

    /** Waits for the live view to record, then stops the recording. */
    private static void stopRecording(LiveView3Activity screen) throws Exception {
        final String startRecord = screen.getString(R.string.start_record);
        final String stopRecord = screen.getString(R.string.stop_record);
        // The live view starts recording by itself; the button showing the stop text is the sign
        // that recording is on, and the start text that it is off again.
        await("the live view to record", 5000, () -> stopRecord.equals(text(screen, R.id.txt_record)));
        screen.findViewById(R.id.txt_record).performClick();
        await("the recording to stop", 5000, () -> startRecord.equals(text(screen, R.id.txt_record)));
    }

    /** The live view's "album": the MediaActivity it starts, with the extras it passes. */
    static ActivityController<MediaActivity> reopenAlbum(ActivityController<LiveView3Activity> live)
            throws Exception {
        live.get().findViewById(R.id.txt_album).performClick();
        Intent intent = awaitStarted(live.get(), MediaActivity.class, 2000);
        assertTrue(intent.getBooleanExtra("connected", false));
        // The default of true makes a missing extra fail the check, just as a recording camera
        // would.
        assertFalse(intent.getBooleanExtra("recording", true));
        // The live view is paused as if covered by the album; closeAlbum resumes it.
        live.pause();
        return Robolectric.buildActivity(MediaActivity.class, intent).setup();
    }

    /** Closes the album with back and returns to the live view. */
    static void closeAlbum(ActivityController<MediaActivity> album, ActivityController<LiveView3Activity> live) {
        // Back is sent as a key event to the album, and it must finish the album.
        album.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(album.get().isFinishing());
        // The album goes through its whole teardown before the live view resumes, as when
        // returning on a device.
        album.pause().stop().destroy();
        live.resume();
    }

    /** Switches to the camera's files and waits for the three listings (videos, urgent, photos). */
    static void showCamera(final MediaActivity album) throws Exception {
        album.findViewById(R.id.sd_btn).performClick();
        // Done only when both loading flags are false and the urgent list holds at least one file;
        // a card with no urgent videos would make this time out after 8000 ms.
        await("the camera's listing", 8000, () -> !album.remoteVideoLoading && !album.remotePhotoLoading
                && !files(album, "remoteUrgentVideos").isEmpty());
    }

    @SuppressWarnings("unchecked")
    static ArrayList<MediaFile> list(MediaActivity album, String name) throws Exception {
        // Reads a private field by name; a renamed field throws NoSuchFieldException. The field
        // must hold an ArrayList of MediaFile, because the cast is unchecked.
        Field field = MediaActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return (ArrayList<MediaFile>) field.get(album);
    }

    /** The files of one of the album's lists, without the date headers. */
    static List<MediaFile> files(MediaActivity album, String name) throws Exception {
        List<MediaFile> files = new ArrayList<>();
        for (MediaFile f : list(album, name)) {
            // Entries of type 5 are dropped; everything else counts as a file.
            if (f.type != 5) {
                files.add(f);
            }
        }
        return files;
    }

    static List<String> names(List<MediaFile> files) {
        List<String> names = new ArrayList<>();
        for (MediaFile f : files) {
            names.add(f.fileName);
        }
        return names;
    }

    /** The media names in a folder of the camera's card, newest first (as the album lists them). */
    static List<String> card(JsonCamera camera, String folder, String suffix) {
        List<String> names = new ArrayList<>();
        // list gives null for a missing folder, which then yields an empty list.
        String[] all = new File(camera.getCardRoot(), folder).list();
        if (all != null) {
            for (String n : all) {
                // The name is upper-cased before the check, so .mp4 on the card matches a suffix
                // of .MP4.
                if (n.toUpperCase(Locale.ROOT).endsWith(suffix)) {
                    names.add(n);
                }
            }
        }
        // Reverse string order. With timestamp names, 20240102_080000A.MP4 comes before
        // 20240101_120000A.MP4, which is newest first.
        names.sort((a, b) -> b.compareTo(a));
        return names;
    }

    /** The grid of one of the album's fragments. */
    static RecyclerView grid(MediaActivity album, String fragment) throws Exception {
        Field field = MediaActivity.class.getDeclaredField(fragment);
        field.setAccessible(true);
        // getView is null until the fragment has created its view, so the album must already be
        // set up.
        View view = ((Fragment) field.get(album)).getView();
        return (RecyclerView) view.findViewById(R.id.recyclerView);
    }

    /** Taps the grid cell at position (laying the grid out first, as a frame would). */
    static void tap(RecyclerView grid, int position) {
        // A RecyclerView binds holders only for cells it lays out. The first layout attaches the
        // adapter's cells, scrollToPosition marks the target, and the second layout binds it.
        // Without both, findViewHolderForAdapterPosition returns null for cells off screen.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        grid.scrollToPosition(position);
        grid.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        assertNotNull("no cell at " + position, holder);
        holder.itemView.performClick();
    }

    static void pressOk(String message) throws Exception {
        // Waits at most two seconds for the confirm dialog, then clicks its OK.
        awaitDialog(message, 2000).findViewById(R.id.dialog_ok).performClick();
    }

    @Test
    public void listsTheCamerasFilesWithThumbnailsAndOpensTheMapAlbum() throws Exception {
        ActivityController<LiveView3Activity> live = Family1Camera.openLiveView();
        final MediaActivity album = openAlbum(live).get();
        showCamera(album);

        // Videos and voice files from NORMAL/M_video, urgent videos from EVENT, photos from PHOTO,
        // newest first under date headers.
        assertEquals(card(camera, "NORMAL/M_video", ".MP4"), names(files(album, "remoteVideos")));
        // The lists are compared by fileName, the name as it appears on the card.
        assertEquals(card(camera, "NORMAL/M_video", ".AAC"), names(files(album, "remoteVoices")));
        assertEquals(card(camera, "EVENT/M_video", ".MP4"), names(files(album, "remoteUrgentVideos")));
        assertEquals(card(camera, "PHOTO/M_photo", ".JPG"), names(files(album, "remotePhotos")));
        // Each list starts with an entry of type 5, not with a file.
        assertEquals(5, list(album, "remoteVideos").get(0).type);
        MediaFile oldest = list(album, "remoteVideos").get(list(album, "remoteVideos").size() - 1);
        // The album's name drops the A that the card's file name carries (20240101_120000A.MP4
        // becomes 20240101_120000.MP4). The date and time come from the name's digits, and
        // remotePath puts the card folder under /tmp/SD0.
        assertEquals("20240101_120000.MP4", oldest.name);
        assertEquals("2024/01/01", oldest.date);
        assertEquals("12:00", oldest.time);
        assertEquals("/tmp/SD0/NORMAL/M_video/20240101_120000A.MP4", oldest.remotePath);
        // The first voice file has type 3.
        assertEquals(3, files(album, "remoteVoices").get(0).type);

        // Each video, urgent video and photo gets the camera's thumbnail over HTTP.
        await("the thumbnails", 8000, () -> {
            for (String name : new String[] {"remoteVideos", "remoteUrgentVideos", "remotePhotos"}) {
                for (MediaFile f : files(album, name)) {
                    if (f.thumbnail == null) {
                        return false;
                    }
                }
            }
            return true;
        });
        RecyclerView videos = grid(album, "remoteVideoFragment");
        // The adapter counts the headers as well, so it is compared with the full list, not with
        // files().
        assertEquals(list(album, "remoteVideos").size(), videos.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, videos.getVisibility());

        // The map album entry.
        album.findViewById(R.id.local_btn).performClick();
        album.findViewById(R.id.tv_map_album).performClick();
        // The map album is started for a result with request code 1001 and an isConnect extra set
        // to true.
        ShadowActivity.IntentForResult map = shadowOf(album).getNextStartedActivityForResult();
        assertNotNull(map);
        assertEquals(MapAlbumActivity.class.getName(), map.intent.getComponent().getClassName());
        assertTrue(map.intent.getBooleanExtra("isConnect", false));
        assertEquals(1001, map.requestCode);
        // Only checks that MapAlbumActivity sets up with the intent the album built.
        Robolectric.buildActivity(MapAlbumActivity.class, map.intent).setup();
    }

    @Test
    public void downloadsAVideoWithItsTrackThenThePhoneTabListsAndDeletesIt() throws Exception {
        ActivityController<LiveView3Activity> live = Family1Camera.openLiveView();
        final MediaActivity album = openAlbum(live).get();
        showCamera(album);

        // Select the oldest video and download it.
        ArrayList<MediaFile> videos = list(album, "remoteVideos");
        // The listing is newest first, so the last position is the oldest video, whose names are
        // asserted below.
        final int position = videos.size() - 1;
        final MediaFile video = videos.get(position);
        // In edit mode a tap selects the cell instead of opening it.
        album.findViewById(R.id.edit_btn).performClick();
        tap(grid(album, "remoteVideoFragment"), position);
        assertTrue(video.selected);
        album.findViewById(R.id.download_btn).performClick();
        pressOk(album.getString(R.string.download_video_confirm));

        final String done = album.getString(R.string.download_complete);
        await("the download", 8000, () -> done.equals(ShadowToast.getTextOfLatestToast()));
        // The phone copy is named without the card's A and must have the card file's length. The
        // GPS track goes to fifthKey as a .txt file of three lines, and a thumbnail named with a T
        // goes next to the video.
        File file = new File(CameraConfig.primaryKey, "20240101_120000.MP4");
        assertEquals(new File(camera.getCardRoot(), "NORMAL/M_video/20240101_120000A.MP4").length(), file.length());
        File track = new File(CameraConfig.fifthKey, "20240101_120000.txt");
        assertTrue("no GPS track " + track, track.isFile());
        assertEquals(3, java.nio.file.Files.readAllLines(track.toPath()).size());
        assertTrue(new File(CameraConfig.primaryKey, "20240101_120000T.JPG").isFile());
        // A finished download leaves edit mode and marks the camera entry as downloaded.
        assertFalse(album.editMode);
        assertTrue(video.downloaded);

        // Asked again, the album says it is there already.
        album.findViewById(R.id.edit_btn).performClick();
        // The tap selects the same video again; the download then gives the file-exists dialog
        // instead of a second copy.
        tap(grid(album, "remoteVideoFragment"), position);
        album.findViewById(R.id.download_btn).performClick();
        pressOk(album.getString(R.string.file_exist));
        album.findViewById(R.id.edit_btn).performClick();
        // The phone copy still has the card file's length after the refused second download.
        assertEquals(new File(camera.getCardRoot(), "NORMAL/M_video/20240101_120000A.MP4").length(), file.length());

        // The phone tab lists it with its track.
        album.findViewById(R.id.local_btn).performClick();
        await("the phone's video list", 5000, () -> names(files(album, "localVideos")).contains("20240101_120000.MP4"));
        ArrayList<MediaFile> local = list(album, "localVideos");
        int index = names(local).indexOf("20240101_120000.MP4");
        assertTrue(local.get(index).hasGps);
        // The phone entry links the downloaded track by its path.
        assertEquals(track.getPath(), local.get(index).gpsPath);

        // ... and deletes it there, track included.
        album.findViewById(R.id.edit_btn).performClick();
        // index is a position in the list with headers, which is what the grid's positions count
        // as well.
        tap(grid(album, "localVideoFragment"), index);
        album.findViewById(R.id.trash_btn).performClick();
        pressOk(album.getString(R.string.del_video_confirm));
        // Deleting on the phone removes both the video and its track, and clears the downloaded
        // flag on the camera tab's entry.
        assertFalse(file.exists());
        assertFalse(track.exists());
        assertFalse(names(list(album, "localVideos")).contains("20240101_120000.MP4"));
        assertFalse(video.downloaded);
    }

    @Test
    public void downloadsTheSelectedPhotosThenViewsAndDeletesOneOnThePhone() throws Exception {
        ActivityController<LiveView3Activity> live = Family1Camera.openLiveView();
        final MediaActivity album = openAlbum(live).get();
        showCamera(album);

        // All photos selected and downloaded into the app's photo folder.
        album.findViewById(R.id.txt_photo).performClick();
        album.findViewById(R.id.edit_btn).performClick();
        // select_btn selects every photo in edit mode, so the download takes them all.
        album.findViewById(R.id.select_btn).performClick();
        album.findViewById(R.id.download_btn).performClick();
        pressOk(album.getString(R.string.download_photo_confirm));
        final String done = album.getString(R.string.download_complete);
        await("the download", 8000, () -> done.equals(ShadowToast.getTextOfLatestToast()));
        List<MediaFile> photos = files(album, "remotePhotos");
        for (MediaFile photo : photos) {
            // Each phone copy, stored under the album's name, must match its card file's length.
            assertEquals(new File(camera.getCardRoot(), "PHOTO/M_photo/" + photo.fileName).length(),
                    new File(CameraConfig.thirdKey, photo.name).length());
        }

        // A downloaded camera photo opens in the viewer; deleted there, it goes from the camera.
        ArrayList<MediaFile> remote = list(album, "remotePhotos");
        final MediaFile first = files(album, "remotePhotos").get(0);
        final File onCard = new File(camera.getCardRoot(), "PHOTO/M_photo/" + first.fileName);
        // Edit mode ended with the download, so this tap opens the viewer (request code 1) instead
        // of selecting.
        tap(grid(album, "remotePhotoFragment"), remote.indexOf(first));
        ShadowActivity.IntentForResult shown = shadowOf(album).getNextStartedActivityForResult();
        assertEquals(ImageDetailActivity.class.getName(), shown.intent.getComponent().getClassName());
        assertEquals(1, shown.requestCode);
        ImageDetailActivity cameraPhoto = Robolectric.buildActivity(ImageDetailActivity.class, shown.intent)
                .setup().get();
        cameraPhoto.findViewById(R.id.tv_delete).performClick();
        // pressOk looks through all shown dialogs, so it finds the viewer's confirm dialog by the
        // album's string.
        pressOk(album.getString(R.string.del_photo_confirm));
        // The album only acts on the viewer's result once it is handed over here, as Android would
        // on return; the camera-side delete that is awaited next follows from it.
        shadowOf(album).receiveResult(shown.intent, shadowOf(cameraPhoto).getResultCode(),
                shadowOf(cameraPhoto).getResultIntent());
        await("the camera to delete the photo", 3000, () -> !onCard.exists());
        assertFalse(names(files(album, "remotePhotos")).contains(first.fileName));
        // Deleting the camera's photo leaves the phone copy in place.
        assertTrue(new File(CameraConfig.thirdKey, first.name).isFile());

        // The phone's photo tab lists them; one opens in the viewer and is deleted there.
        album.findViewById(R.id.local_btn).performClick();
        album.findViewById(R.id.txt_photo).performClick();
        // The phone tab must list as many photos as were downloaded.
        await("the phone's photo list", 5000, () -> files(album, "localPhotos").size() == photos.size());
        ArrayList<MediaFile> local = list(album, "localPhotos");
        // The grid needs the first photo's position in the list with headers, not its place among
        // the files.
        int index = local.indexOf(files(album, "localPhotos").get(0));
        String path = local.get(index).path;
        tap(grid(album, "localPhotoFragment"), index);
        ShadowActivity.IntentForResult view = shadowOf(album).getNextStartedActivityForResult();
        assertEquals(ImageDetailActivity.class.getName(), view.intent.getComponent().getClassName());
        ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, view.intent).setup().get();
        // Sharing needs the internet, which the camera's Wi-Fi has not: not offered here.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.tv_share).getVisibility());
        detail.findViewById(R.id.tv_delete).performClick();
        pressOk(album.getString(R.string.del_photo_confirm));
        assertTrue(detail.isFinishing());
        assertFalse(new File(path).exists());
        shadowOf(album).receiveResult(view.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        // Once it gets the result, the album lists one photo less and no longer lists the deleted
        // file.
        assertEquals(photos.size() - 1, files(album, "localPhotos").size());
        assertFalse(names(files(album, "localPhotos")).contains(new File(path).getName()));
    }

    @Test
    public void deletesOnTheCameraAndTheNextListingLacksIt() throws Exception {
        ActivityController<LiveView3Activity> live = Family1Camera.openLiveView();
        // The controller is kept so that closeAlbum can later run the album's teardown.
        ActivityController<MediaActivity> controller = openAlbum(live);
        MediaActivity album = controller.get();
        showCamera(album);

        ArrayList<MediaFile> photos = list(album, "remotePhotos");
        MediaFile photo = files(album, "remotePhotos").get(0);
        final File onCard = new File(camera.getCardRoot(), "PHOTO/M_photo/" + photo.fileName);
        assertTrue(onCard.isFile());
        album.findViewById(R.id.txt_photo).performClick();
        album.findViewById(R.id.edit_btn).performClick();
        tap(grid(album, "remotePhotoFragment"), photos.indexOf(photo));
        album.findViewById(R.id.trash_btn).performClick();
        pressOk(album.getString(R.string.del_photo_confirm));
        // The album drops the photo from its list at once; the card file goes later, hence the
        // await.
        assertFalse(names(files(album, "remotePhotos")).contains(photo.fileName));
        await("the camera to delete the photo", 3000, () -> !onCard.exists());

        // The album opened again lists the camera without it.
        closeAlbum(controller, live);
        final MediaActivity again = reopenAlbum(live).get();
        showCamera(again);
        assertEquals(card(camera, "PHOTO/M_photo", ".JPG"), names(files(again, "remotePhotos")));
        assertFalse(names(files(again, "remotePhotos")).contains(photo.fileName));
        assertEquals(card(camera, "NORMAL/M_video", ".MP4"), names(files(again, "remoteVideos")));
    }

    @Test
    public void aDownloadOfAFileGoneFromTheCardFailsAndLeavesNothing() throws Exception {
        ActivityController<LiveView3Activity> live = Family1Camera.openLiveView();
        final MediaActivity album = openAlbum(live).get();
        showCamera(album);

        ArrayList<MediaFile> videos = list(album, "remoteVideos");
        int position = videos.size() - 1;
        MediaFile video = videos.get(position);
        // The file leaves the card after the listing (the camera overwrote it).
        assertTrue(camera.cameraFile(video.remotePath).delete());
        // The album still lists the deleted file, so the download request goes to a file that is
        // missing on the card.
        album.findViewById(R.id.edit_btn).performClick();
        tap(grid(album, "remoteVideoFragment"), position);
        album.findViewById(R.id.download_btn).performClick();
        pressOk(album.getString(R.string.download_video_confirm));

        // A failed download is reported by a toast whose text is the file's URL (its path field).
        final String url = video.path;
        await("the download to fail", 8000, () -> url.equals(ShadowToast.getTextOfLatestToast()));
        // The failure leaves neither the video nor its track on the phone, and edit mode is ended
        // as after a success.
        assertFalse(new File(CameraConfig.primaryKey, video.name).exists());
        assertFalse(new File(CameraConfig.fifthKey, "20240101_120000.txt").exists());
        assertFalse(album.editMode);
    }

    @Test
    public void withNoCardTheCameraTabStaysEmpty() throws Exception {
        ActivityController<LiveView3Activity> live = Family1Camera.openLiveView();
        stopRecording(live.get());
        // The card is removed only after recording has stopped and before the album opens, so only
        // the listing meets a missing card.
        camera.setCardPresent(false);

        final MediaActivity album = reopenAlbum(live).get();
        album.findViewById(R.id.sd_btn).performClick();
        // The camera refuses the listing: nothing is listed, the album waits (its loading dialog
        // shows) and the phone tab still works.
        long end = System.currentTimeMillis() + 1500;
        // Checks on every round for 1.5 seconds, not only at the end, so a listing that showed up
        // and was cleared would also fail.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(list(album, "remoteVideos").isEmpty());
            Thread.sleep(20);
        }
        assertTrue(list(album, "remoteVideos").isEmpty());
        assertTrue(list(album, "remotePhotos").isEmpty());
        assertTrue(list(album, "remoteUrgentVideos").isEmpty());
        // The video listing still counts as loading, and the camera keeps its session.
        assertTrue(album.remoteVideoLoading);
        assertTrue(camera.hasSession());
        album.findViewById(R.id.local_btn).performClick();
        // Switching to the phone tab still shows its video grid.
        assertEquals(View.VISIBLE, grid(album, "localVideoFragment").getVisibility());
    }
}
