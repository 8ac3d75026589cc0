/*
 * Checks the phone album over sample files placed in the app's folders. The tests use
 * CameraConfig.primaryKey for videos, fifthKey for GPS tracks and fourthKey for urgent clips. The
 * first test covers tab lists grouped by date, edit-mode selection, and deleting a video together
 * with its track, including the case where its date header goes too. It inspects
 * LocalMediaManager's video list, which shares positions with the adapter. The second test covers
 * sharing through the chooser, with a size notice for a large clip. The helpers read the shown row
 * views and count selected entries.
 */
package com.garvevel.dvr;

import static com.garvevel.dvr.PhoneAlbum.confirm;
import static com.garvevel.dvr.PhoneAlbum.dialogMessage;
import static com.garvevel.dvr.PhoneAlbum.shownList;
import static com.garvevel.dvr.PhoneAlbum.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garvevel.cckit.CameraConfig;
import com.garvevel.model.LocalMediaManager;
import com.garvevel.model.MediaFile;
import com.samoon.c004.cardvr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

/**
 * Issue 8, job 1: the phone album (LocalActivity and the amdaDvr Local fragments it hosts) over
 * the app's folders, opened from the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalAlbumTest {
    @Test
    public void listsTheTabsByDateAndDeletesASelectionWithItsTrack() throws Exception {
        // Files are placed before the album opens, so its first load lists them.
        PhoneAlbum.placeSampleFiles();
        LocalActivity album = PhoneAlbum.openFromHome();

        // Videos, newest day first, each day under its date.
        RecyclerView videos = shownList(album);
        // 5 rows for 3 videos: the header for 2024/01/02 at row 0 with its one clip, and the
        // header for 2024/01/01 at row 2 with two clips.
        assertEquals(5, videos.getAdapter().getItemCount());
        // Row views exist only after layout, so the view holders read below need this call first.
        PhoneAlbum.layOut(album.getWindow().getDecorView());
        assertEquals("2024/01/02", headerText(videos, 0));
        assertEquals("2024/01/01", headerText(videos, 2));
        // The file 20240101_120000A.MP4 shows as 2024_0101_120000A.MP4, with underscores after the
        // year and after the month-day.
        assertEquals("2024_0101_120000A.MP4", nameText(videos, 4));

        // The other tabs list their folders the same way.
        album.findViewById(R.id.txt_photo).performClick();
        // Each tab click is followed by idle before its list is read.
        PhoneAlbum.idle();
        assertEquals(5, shownList(album).getAdapter().getItemCount());
        album.findViewById(R.id.txt_other).performClick();
        PhoneAlbum.idle();
        assertEquals(4, shownList(album).getAdapter().getItemCount());
        album.findViewById(R.id.txt_voice).performClick();
        PhoneAlbum.idle();
        assertEquals(2, shownList(album).getAdapter().getItemCount());
        album.findViewById(R.id.txt_video).performClick();
        PhoneAlbum.idle();
        // The same RecyclerView object comes back, so the video tab keeps its list instead of
        // building a new one.
        assertTrue(shownList(album) == videos);

        // Edit: a tap selects, select all selects every video, a second press none.
        album.findViewById(R.id.edit_btn).performClick();
        Button selectAll = album.findViewById(R.id.select_btn);
        assertEquals(View.VISIBLE, selectAll.getVisibility());
        assertEquals(View.VISIBLE, album.findViewById(R.id.bottom_layout).getVisibility());
        ArrayList<MediaFile> list = LocalMediaManager.getInstance().getVideos();
        // Row 4 is the oldest clip; the list includes the headers, so list.get(4) is that same
        // clip.
        tapRow(videos, 4);
        assertTrue(list.get(4).selected);
        assertEquals(album.getString(R.string.select_all), selectAll.getText().toString());
        selectAll.performClick();
        // Select all marks 3 of the 5 entries, the clips and not the two headers.
        assertEquals(3, selectedCount(list));
        assertEquals(album.getString(R.string.deselect_all), selectAll.getText().toString());
        selectAll.performClick();
        assertEquals(0, selectedCount(list));

        // Delete the oldest video: the file and its GPS track go, after a confirmation.
        File video = new File(CameraConfig.primaryKey, "20240101_120000A.MP4");
        File track = new File(CameraConfig.fifthKey, "20240101_120000A.txt");
        assertTrue(list.get(4).hasGps);
        assertEquals(track.getPath(), list.get(4).gpsPath);
        // Row 4 is tapped again after the second select-all press cleared it, so only this clip is
        // deleted.
        tapRow(videos, 4);
        album.findViewById(R.id.trash_btn).performClick();
        assertEquals(album.getString(R.string.del_video_confirm), dialogMessage());
        confirm();
        assertFalse(video.exists());
        assertFalse(track.exists());
        // 5 rows drop to 4: 1 January still has a clip, so its header stays.
        assertEquals(4, videos.getAdapter().getItemCount());
        // Deletion ends edit mode: the button reads edit again and the bottom bar is gone.
        assertEquals(album.getString(R.string.edit), ((Button) album.findViewById(R.id.edit_btn)).getText().toString());
        assertEquals(View.GONE, album.findViewById(R.id.bottom_layout).getVisibility());

        // Delete the only video of 2 January: its date goes with it.
        album.findViewById(R.id.edit_btn).performClick();
        // Row 1 is now the only 2 January clip; deleting it also drops its header, leaving 2 rows,
        // the 1 January header and 20240101_120300A.
        tapRow(videos, 1);
        album.findViewById(R.id.trash_btn).performClick();
        confirm();
        assertFalse(new File(CameraConfig.primaryKey, "20240102_083000A.MP4").exists());
        assertFalse(new File(CameraConfig.fifthKey, "20240102_083000A.txt").exists());
        assertEquals(2, list.size());
        assertEquals("2024/01/01", list.get(0).date);
        assertEquals(2, videos.getAdapter().getItemCount());
        assertTrue(new File(CameraConfig.primaryKey, "20240101_120300A.MP4").exists());
    }

    @Test
    public void sharesPhotosAndWarnsBeforeSharingAClipOver20Mb() throws Exception {
        PhoneAlbum.placeSampleFiles();
        // reloadLists runs before the album opens, so the urgent list includes the large clip.
        File big = PhoneAlbum.bigVideo(CameraConfig.fourthKey, "20240103_090000A.MP4");
        PhoneAlbum.reloadLists();
        LocalActivity album = PhoneAlbum.openFromHome();

        // Photos: select all, share; the chooser gets the three files.
        album.findViewById(R.id.txt_photo).performClick();
        album.findViewById(R.id.edit_btn).performClick();
        assertEquals(View.VISIBLE, album.findViewById(R.id.share_btn).getVisibility());
        // Select all followed by share sends all three photos in one ACTION_SEND_MULTIPLE, with
        // URIs from the app's FileProvider authority.
        album.findViewById(R.id.select_btn).performClick();
        album.findViewById(R.id.share_btn).performClick();
        Intent send = chosen(album);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/*", send.getType());
        ArrayList<Uri> photos = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, photos.size());
        assertEquals("com.samoon.c004.cardvr.fileprovider", photos.get(0).getAuthority());
        assertEquals(album.getString(R.string.edit), ((Button) album.findViewById(R.id.edit_btn)).getText().toString());

        // Urgent clips: one over 20 MB is shared only after the size notice.
        album.findViewById(R.id.txt_other).performClick();
        PhoneAlbum.idle();
        RecyclerView urgent = shownList(album);
        // The added 3 January clip sits at row 1 under its header at row 0.
        assertEquals(6, urgent.getAdapter().getItemCount());
        album.findViewById(R.id.edit_btn).performClick();
        tapRow(urgent, 1);
        assertEquals(big.getPath(), LocalMediaManager.getInstance().getUrgentVideos().get(1).path);
        album.findViewById(R.id.share_btn).performClick();
        assertEquals(album.getString(R.string.share_video_limited), dialogMessage());
        // Nothing is started while the notice is open; the chooser comes only after confirm.
        assertEquals(null, shadowOf(album).peekNextStartedActivity());
        confirm();
        send = chosen(album);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        Uri clip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(clip.getPath().endsWith("/" + big.getName()));

        // A small clip goes to the chooser at once.
        album.findViewById(R.id.edit_btn).performClick();
        // Row 3 is a small 2 January clip, which skips the size notice.
        tapRow(urgent, 3);
        album.findViewById(R.id.share_btn).performClick();
        send = chosen(album);
        Uri small = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(small.getPath().endsWith("/20240102_083100A.MP4"));
    }

    /**
     * Robolectric records the started chooser, and the share intent itself travels as its
     * EXTRA_INTENT.
     */
    private static Intent chosen(LocalActivity album) {
        Intent chooser = shadowOf(album).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Needs layOut first, because the view holder is null for rows not yet laid out.
     */
    private static String headerText(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.txt_flag)).getText().toString();
    }

    private static String nameText(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.name_txt)).getText().toString();
    }

    /**
     * Counts entries flagged selected, headers included if they were ever flagged.
     */
    private static int selectedCount(ArrayList<MediaFile> list) {
        int n = 0;
        for (MediaFile file : list) {
            if (file.selected) {
                n++;
            }
        }
        return n;
    }

}
