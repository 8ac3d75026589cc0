/*
 * Walks from pairing to the album's camera tab, taps the last remote video, and checks both the
 * intent the album sends to IjkPlaybackActivity and what the player then shows. The album helpers
 * come from Family1AlbumTest and take the album's member names as strings, here remoteVideos and
 * remoteVideoFragment.
 */
package com.garvevel.amdaDvr;

import static com.garvevel.Screens.text;
import static com.garvevel.amdaDvr.Family1Camera.await;
import static com.garvevel.amdaDvr.Family1Camera.awaitStarted;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.garvevel.cckit.CameraConfig;
import com.garvevel.model.MediaFile;
import com.samoon.c004.cardvr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/**
 * Job 4, remote play: a camera video tapped in the album opens IjkPlaybackActivity in mode 0,
 * which shows the resolution the camera reports in the file's media info.
 */
@RunWith(RobolectricTestRunner.class)
public class Family1RemotePlayTest extends Family1CameraCase {
    public Family1RemotePlayTest() {
        super(true);
    }

    @Test
    public void aCameraVideoPlaysWithTheResolutionTheCameraReports() throws Exception {
        ActivityController<LiveView3Activity> live = Family1Camera.openLiveView();
        MediaActivity album = Family1AlbumTest.openAlbum(live).get();
        Family1AlbumTest.showCamera(album);

        ArrayList<MediaFile> videos = Family1AlbumTest.list(album, "remoteVideos");
        // The last entry is tapped, and its index must come back unchanged as the pos extra.
        int position = videos.size() - 1;
        MediaFile video = videos.get(position);
        Family1AlbumTest.tap(Family1AlbumTest.grid(album, "remoteVideoFragment"), position);

        Intent intent = awaitStarted(album, IjkPlaybackActivity.class, 2000);
        assertEquals(0, intent.getIntExtra("mode", -1));
        assertEquals(position, intent.getIntExtra("pos", -1));
        // fPath is the file's path on the camera's card, while path is a URL built from
        // normalSmallMovieUrl. The file names in the two differ, so the player is given a
        // different file from the one listed.
        assertEquals("/tmp/SD0/NORMAL/M_video/20240101_120000A.MP4", intent.getStringExtra("fPath"));
        assertEquals(CameraConfig.normalSmallMovieUrl + "20240101_120000B.MP4", intent.getStringExtra("path"));
        assertEquals("2024/01/01  12:00", intent.getStringExtra("videoTime"));
        // The size text is passed through unchanged from the listed MediaFile.
        assertEquals(video.sizeText, intent.getStringExtra("size"));

        final IjkPlaybackActivity player = Robolectric.buildActivity(IjkPlaybackActivity.class, intent)
                .setup().get();
        // The camera's media info of the clip (msg 1026, event 8): 320x180.
        await("the resolution", 5000, () -> "320x180".equals(text(player, R.id.txtResolution)));
        assertEquals(video.sizeText, text(player, R.id.txtSize));
        // In mode 0 the title bar shows the video_playback string.
        assertEquals(player.getString(R.string.video_playback), text(player, R.id.bar_gallery));
    }
}
