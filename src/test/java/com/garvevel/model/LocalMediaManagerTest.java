/*
 * Checks that LocalMediaManager lists files from the folders named by CameraConfig's static paths,
 * and that a MediaFile survives a Parcel round trip. The listing tests create empty files in
 * temporary folders and point a CameraConfig field at them. They then call a load method and read
 * the list from the shared instance, where a date header entry sits before the files of its date.
 * Because getInstance and CameraConfig are static, the folder fields must be set before the load
 * call.
 */
package com.garvevel.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.garvevel.cckit.CameraConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;

/**
 * Uses the plain Application class instead of the app's own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalMediaManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void videosAreListedNewestFirstUnderDateHeadersWithTheirTracks() throws Exception {
        File videos = tmp.newFolder("videos");
        File tracks = tmp.newFolder("tracks");
        new File(videos, "20240101_120000A.MP4").createNewFile();
        new File(videos, "20240102_093000A_RO.MP4").createNewFile();
        // A non-video file, which the count of seven shows is left out.
        new File(videos, "notes.txt").createNewFile();
        // The second family's downloads (album and urgent) keep the camera's "YYYY_MMDD_" names.
        new File(videos, "2026_1214_070000_101.MOV").createNewFile();
        new File(videos, "2026_1214_104710_007_RO.MOV").createNewFile();
        // A track file with the same stem as the first video; the other videos have none.
        new File(tracks, "20240101_120000A.txt").createNewFile();
        CameraConfig.primaryKey = videos.getPath();
        CameraConfig.fifthKey = tracks.getPath();

        LocalMediaManager manager = LocalMediaManager.getInstance();
        manager.loadVideos();
        ArrayList<MediaFile> list = manager.getVideos();

        // Seven entries: four videos plus three date headers, one for each distinct date.
        assertEquals(7, list.size());
        // Entry 0 has type 5 and carries only a date, so it is the header of the newest group.
        assertEquals(5, list.get(0).type);
        assertEquals("2026/12/14", list.get(0).date);
        // Within a date the later time comes first, and the shown name and HH:mm time are read
        // from the file name.
        assertShown("2026_1214_104710_007_RO.MOV", "2026/12/14", "10:47", list.get(1));
        assertShown("2026_1214_070000_101.MOV", "2026/12/14", "07:00", list.get(2));
        assertEquals("2024/01/02", list.get(3).date);
        assertEquals("20240102_093000A_RO.MP4", list.get(4).fileName);
        // _RO in the name marks the video as locked, and having no track file means no GPS.
        assertTrue(list.get(4).locked);
        assertFalse(list.get(4).hasGps);
        assertEquals("2024/01/01", list.get(5).date);
        MediaFile older = list.get(6);
        assertEquals(0, older.type);
        assertEquals("12:00", older.time);
        assertTrue(older.hasGps);
        // gpsPath points to the matching .txt file in the CameraConfig.fifthKey folder.
        assertEquals(new File(tracks, "20240101_120000A.txt").getPath(), older.gpsPath);
    }

    @Test
    public void aFirstFamilyPhotoIsListedUnderItsDateAndTime() throws Exception {
        // The first family's download saves a photo without the camera's letter after the time.
        File photos = tmp.newFolder("photos");
        // The name has no letter after the time, unlike the camera's own names.
        new File(photos, "20240101_120100.JPG").createNewFile();
        CameraConfig.thirdKey = photos.getPath();

        LocalMediaManager.getInstance().loadPhotos();

        // Uses index 1 because index 0 is the date header. The shown name is rebuilt in the
        // camera's underscore form, and the time includes seconds.
        assertShown("2024_0101_120100.JPG", "2024/01/01", "12:01:00",
                LocalMediaManager.getInstance().getPhotos().get(1));
    }

    private static void assertShown(String name, String date, String time, MediaFile file) {
        assertEquals(name, file.name);
        assertEquals(date, file.date);
        assertEquals(time, file.time);
    }

    @Test
    public void anEntrySurvivesAParcelRoundTrip() {
        MediaFile file = new MediaFile();
        file.type = 2;
        file.name = "2024_0101_120000A.MP4";
        file.path = "/sdcard/x.MP4";
        file.size = 12.5f;
        file.selected = true;
        file.hasGps = true;
        file.gpsPath = "/sdcard/x.txt";

        Parcel parcel = Parcel.obtain();
        file.writeToParcel(parcel, 0);
        // Rewinds before reading, since writing leaves the position at the end.
        parcel.setDataPosition(0);
        MediaFile copy = MediaFile.CREATOR.createFromParcel(parcel);

        assertEquals(2, copy.type);
        assertEquals(file.name, copy.name);
        assertEquals(file.path, copy.path);
        // Compares with zero tolerance because 12.5 is exact in a float.
        assertEquals(12.5f, copy.size, 0f);
        assertTrue(copy.selected);
        assertTrue(copy.hasGps);
        assertEquals(file.gpsPath, copy.gpsPath);
    }
}
