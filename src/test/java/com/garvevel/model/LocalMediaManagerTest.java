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
        new File(videos, "notes.txt").createNewFile();
        new File(tracks, "20240101_120000A.txt").createNewFile();
        CameraConfig.primaryKey = videos.getPath();
        CameraConfig.fifthKey = tracks.getPath();

        LocalMediaManager manager = LocalMediaManager.getInstance();
        manager.loadVideos();
        ArrayList<MediaFile> list = manager.getVideos();

        assertEquals(4, list.size());
        assertEquals(5, list.get(0).type);
        assertEquals("2024/01/02", list.get(0).date);
        assertEquals("20240102_093000A_RO.MP4", list.get(1).fileName);
        assertTrue(list.get(1).locked);
        assertFalse(list.get(1).hasGps);
        assertEquals("2024/01/01", list.get(2).date);
        MediaFile older = list.get(3);
        assertEquals(0, older.type);
        assertEquals("12:00", older.time);
        assertTrue(older.hasGps);
        assertEquals(new File(tracks, "20240101_120000A.txt").getPath(), older.gpsPath);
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
        parcel.setDataPosition(0);
        MediaFile copy = MediaFile.CREATOR.createFromParcel(parcel);

        assertEquals(2, copy.type);
        assertEquals(file.name, copy.name);
        assertEquals(file.path, copy.path);
        assertEquals(12.5f, copy.size, 0f);
        assertTrue(copy.selected);
        assertTrue(copy.hasGps);
        assertEquals(file.gpsPath, copy.gpsPath);
    }
}
