/*
 * Exercises the local video players end to end. The album's rows, or a fragment tapped on its
 * behalf, yield the launch intent, whose extras are checked. The same intent is then replayed into
 * each player class built directly. Player internals (the VideoView, the map overlay and its
 * polyline or marker) are reached by reflection through the two field helpers, matched by declared
 * type or by name. Expected map points come independently from the video's GPS text via
 * GprmcParser, converted to GCJ-02 for Google or to Baidu's system. The clock is advanced with
 * PhoneAlbum.run, or polled with waitFor, because playback, track loading and marker moves happen
 * asynchronously.
 */
package com.garvevel.dvr;

import static com.garvevel.Screens.text;
import static com.garvevel.dvr.PhoneAlbum.shownList;
import static com.garvevel.dvr.PhoneAlbum.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.garvevel.cckit.CameraConfig;
import com.garvevel.model.LocalMediaManager;
import com.garvevel.model.MediaFile;
import com.garvevel.utils.GprmcParser;
import com.garvevel.utils.MapOverlayHelper;
import com.garvevel.utils.MapTrackOverlay;
import com.samoon.c004.cardvr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import app.media.CoordinateConverter;
import gps.GpsPoint;
import io.vov.vitamio.widget.VideoView;

/**
 * Issue 8, job 2: a local video played with its GPS track, in the players the album's fragments
 * open (the amdaDvr fragments of LocalActivity open IjkPlaybackActivity; the dvr fragments pick by
 * map_setting the Google or the Baidu player), and the older players nothing starts, each started
 * with the extras it reads.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalPlaybackTest {
    @Test
    public void playsOnTheGoogleMapWithTheMarkerFollowing() throws Exception {
        PhoneAlbum.placeSampleFiles();
        LocalActivity album = PhoneAlbum.openFromHome();
        // The album's own fragment opens IjkPlaybackActivity with the video and its track.
        tapRow(shownList(album), 4);
        Intent ijk = shadowOf(album).getNextStartedActivity();
        assertEquals(com.garvevel.amdaDvr.IjkPlaybackActivity.class.getName(), ijk.getComponent().getClassName());
        MediaFile video = LocalMediaManager.getInstance().getVideos().get(4);
        assertEquals(video.path, ijk.getStringExtra("path"));
        assertTrue(ijk.getBooleanExtra("hasGpsInfo", false));
        assertEquals(video.gpsPath, ijk.getStringExtra("gpsFilePath"));
        // Only checks that this player builds with these extras; nothing is asserted on it
        // afterwards.
        Robolectric.buildActivity(com.garvevel.amdaDvr.IjkPlaybackActivity.class, ijk).setup();
        // The dvr fragment picks the Google player (map_setting's default).
        Intent intent = pickedByDvrFragment(album, 4);
        assertEquals(com.garvevel.amdaDvr.Playback4GoogleActivity.class.getName(), intent.getComponent().getClassName());
        Activity player = Robolectric.buildActivity(com.garvevel.amdaDvr.Playback4GoogleActivity.class, intent).setup().get();
        VideoView videoView = field(player, VideoView.class);
        PhoneAlbum.run(300);
        assertTrue(videoView.isPlaying());
        // The total length of the sample video, shown as minutes and seconds.
        assertEquals("00:03", text(player, R.id.txt_total));

        // The track read from the video's .txt is drawn on its map, in GCJ-02.
        List<GpsPoint> fixes = GprmcParser.parseTrack(video.gpsPath);
        // The polyline is created asynchronously, so this polls until the overlay's Polyline field
        // is non-null. Reflection errors are rethrown as AssertionError because the lambda cannot
        // throw checked exceptions.
        PhoneAlbum.waitFor("the track", () -> {
            try {
                return field(field(player, MapTrackOverlay.class), com.google.android.gms.maps.model.Polyline.class) != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        MapTrackOverlay overlay = field(player, MapTrackOverlay.class);
        com.google.android.gms.maps.model.Polyline track = field(overlay, com.google.android.gms.maps.model.Polyline.class);
        // One point is expected per fix in the track file. Point 2 must equal fix 2 after the same
        // WGS-84 to GCJ-02 conversion that gcj() applies.
        assertEquals(3, track.getPoints().size());
        assertEquals(gcj(fixes.get(2)), track.getPoints().get(2));
        // Pause holds the position; a seek moves it.
        player.findViewById(R.id.btn_playpause).performClick();
        assertFalse(videoView.isPlaying());
        // The position read right after pausing must be unchanged after another simulated second.
        long paused = videoView.getCurrentPosition();
        PhoneAlbum.run(1000);
        assertEquals(paused, videoView.getCurrentPosition());
        // Seeks by driving the bar's listener as a user drag would; the progress value is in
        // milliseconds, so 2500 lands at 2500 ms.
        seek(player, 2500);
        assertEquals(2500, videoView.getCurrentPosition());
        player.findViewById(R.id.btn_playpause).performClick();
        assertTrue(videoView.isPlaying());

        // Add to the phone's gallery.
        player.findViewById(R.id.btn_sync).performClick();
        PhoneAlbum.idle();
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video.path));
        // get(0) takes the first broadcast sent in this test to be the sync's scan request; any
        // earlier broadcast would break the check.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(video.path, scan.getData().getPath());

        // A fling on the video plays the next file of the folder.
        String before = field(player, String.class, "videoPath");
        // A leftward swipe from x 900 to 100 within 50 ms on the video surface.
        fling(player.findViewById(R.id.softMonitor), 900, 100);
        PhoneAlbum.run(400);
        String after = field(player, String.class, "videoPath");
        assertNotEquals(before, after);
        // The next file must come from the same folder, CameraConfig.primaryKey.
        assertTrue(new File(after).getParent().equals(CameraConfig.primaryKey));
        assertTrue(videoView.isPlaying());

        // Cut opens the video editor on the file.
        player.findViewById(R.id.btn_crop_video).performClick();
        Intent edit = shadowOf(player).getNextStartedActivity();
        assertEquals(VideoEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(after, edit.getStringExtra("path"));
        // Opening the editor also finishes the player.
        assertTrue(player.isFinishing());
        // The dvr Google player, with the same extras, shows the map from its handle and moves
        // the marker with playback.
        Activity dvrPlayer = Robolectric.buildActivity(Playback4GoogleActivity.class, intent).setup().get();
        assertMarkerFollows(dvrPlayer, MapTrackOverlay.class, com.google.android.gms.maps.model.Marker.class,
                gcj(fixes.get(0)), gcj(fixes.get(1)));
    }

    /** Taps the show-map handle, then checks the marker at the first fix and, a second on, the next. */
    private static <M> void assertMarkerFollows(Activity player, Class<?> overlayType, Class<M> markerType,
            Object first, Object second) throws Exception {
        // Runs 300 ms for playback to start, and requires the show-map handle to be visible before
        // touching it at its top-left corner. The marker must be at the first fix 600 ms later and
        // at the second a full second after that, so it advances one fix per second of playback. M
        // only fixes the marker class that field() looks up.
        VideoView videoView = field(player, VideoView.class);
        PhoneAlbum.run(300);
        assertTrue(videoView.isPlaying());
        View handle = player.findViewById(R.id.iv_right_show_map);
        assertEquals(View.VISIBLE, handle.getVisibility());
        touch(handle, 0, 0);
        PhoneAlbum.run(600);
        Object overlay = field(player, overlayType);
        assertEquals(first, position(field(overlay, markerType)));
        PhoneAlbum.run(1000);
        assertEquals(second, position(field(overlay, markerType)));
    }

    /**
     * Any object that is not a Baidu marker is cast to a Google marker, so anything else throws
     * ClassCastException. Each branch returns its library's own LatLng, which the callers compare
     * by equals.
     */
    private static Object position(Object marker) {
        return marker instanceof com.baidu.mapapi.map.Marker
                ? ((com.baidu.mapapi.map.Marker) marker).getPosition()
                : ((com.google.android.gms.maps.model.Marker) marker).getPosition();
    }

    @Test
    public void playsOnTheBaiduMapAndSharesAnUrgentClip() throws Exception {
        PhoneAlbum.placeSampleFiles();
        LocalActivity album = PhoneAlbum.openFromHome();
        // commit() writes synchronously, so the fragment built next already reads the Baidu
        // choice.
        album.getSharedPreferences("map_setting", Context.MODE_PRIVATE).edit().putBoolean("isGoogleMode", false).commit();

        Intent intent = pickedByDvrFragment(album, 4);
        assertEquals(com.garvevel.amdaDvr.Playback4Activity.class.getName(), intent.getComponent().getClassName());
        Activity player = Robolectric.buildActivity(com.garvevel.amdaDvr.Playback4Activity.class, intent).setup().get();
        VideoView videoView = field(player, VideoView.class);
        PhoneAlbum.run(300);
        assertTrue(videoView.isPlaying());

        // The track in BD-09 on its map; the dvr Baidu player with the same extras moves the marker.
        MediaFile video = LocalMediaManager.getInstance().getVideos().get(4);
        List<GpsPoint> fixes = GprmcParser.parseTrack(video.gpsPath);
        // Here no waitFor is used: the Baidu track must already exist after these extra 300 ms.
        PhoneAlbum.run(300);
        MapOverlayHelper overlay = field(player, MapOverlayHelper.class);
        com.baidu.mapapi.map.Polyline track = field(overlay, com.baidu.mapapi.map.Polyline.class);
        assertEquals(3, track.getPoints().size());
        assertEquals(bd(fixes.get(2)), track.getPoints().get(2));
        Activity dvrPlayer = Robolectric.buildActivity(Playback4Activity.class, intent).setup().get();
        assertMarkerFollows(dvrPlayer, MapOverlayHelper.class, com.baidu.mapapi.map.Marker.class,
                bd(fixes.get(0)), bd(fixes.get(1)));

        // An urgent clip: the cut button shares it.
        MediaFile clip = LocalMediaManager.getInstance().getUrgentVideos().get(1);
        // The copy keeps every other extra of the Baidu player's intent, and only these four are
        // overridden.
        Intent urgent = new Intent(intent);
        urgent.putExtra("path", clip.path);
        urgent.putExtra("type", 2);
        urgent.putExtra("flag", 2);
        urgent.putExtra("hasGpsInfo", false);
        Activity urgentPlayer = Robolectric.buildActivity(com.garvevel.amdaDvr.Playback4Activity.class, urgent).setup().get();
        urgentPlayer.findViewById(R.id.btn_crop_video).performClick();
        Intent chooser = shadowOf(urgentPlayer).getNextStartedActivity();
        // For this intent the cut button starts a chooser carrying a single EXTRA_STREAM Uri
        // instead of opening the editor.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.getPath().endsWith("/" + new File(clip.path).getName()));
    }

    /** The older players nothing starts run when started with the extras they read. */
    @Test
    public void theOlderPlayersPlayWithTheTrack() throws Exception {
        PhoneAlbum.placeSampleFiles();
        MediaFile video = LocalMediaManager.getInstance().getVideos().get(4);
        List<GpsPoint> fixes = GprmcParser.parseTrack(video.gpsPath);
        // Two classes share the simple name PlaybackActivity; one is in this package and one in
        // amdaDvr.
        Class<?>[] players = {PlaybackActivity.class, com.garvevel.amdaDvr.PlaybackActivity.class};
        for (Class<?> type : players) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> playerClass = (Class<? extends Activity>) type;
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), playerClass);
            intent.putExtra("mode", 1);
            intent.putExtra("path", video.path);
            intent.putExtra("hasGpsInfo", true);
            intent.putExtra("gpsFilePath", video.gpsPath);
            // Date and time are joined with two spaces here, unlike the single space used for the
            // photo names.
            intent.putExtra("videoTime", video.date + "  " + video.time);
            intent.putExtra("size", "7.19KB");
            Activity player = Robolectric.buildActivity(playerClass, intent).setup().get();
            // The message carries the class name, so a timeout tells which of the two players had
            // no track.
            PhoneAlbum.waitFor("the track of " + type.getName(), () -> {
                try {
                    return field(field(player, MapOverlayHelper.class), com.baidu.mapapi.map.Polyline.class) != null;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            com.baidu.mapapi.map.Polyline track = field(field(player, MapOverlayHelper.class), com.baidu.mapapi.map.Polyline.class);
            assertEquals(bd(fixes.get(2)), track.getPoints().get(2));
            assertTrue(type.getName(), field(player, VideoView.class).isPlaying());
        }
    }

    /**
     * The dvr LocalVideoFragment over the album's videos, tapped at position: the player intent it
     * builds from map_setting.
     */
    private static Intent pickedByDvrFragment(LocalActivity album, int position) {
        // The fragment is built over the manager's own video list and added with commitNow, so its
        // view exists at once. layOut then measures the window so the RecyclerView creates the
        // rows to tap.
        LocalVideoFragment fragment = new LocalVideoFragment(LocalMediaManager.getInstance().getVideos());
        album.getFragmentManager().beginTransaction().add(R.id.container, fragment).commitNow();
        PhoneAlbum.layOut(album.getWindow().getDecorView());
        tapRow((android.support.v7.widget.RecyclerView) fragment.getView().findViewById(R.id.recyclerView), position);
        Intent intent = shadowOf(album).getNextStartedActivity();
        assertNotNull(intent);
        // The default passed is true, so this passes only if the fragment explicitly put isConnect
        // as false.
        assertFalse(intent.getBooleanExtra("isConnect", true));
        return intent;
    }

    private static com.google.android.gms.maps.model.LatLng gcj(GpsPoint fix) {
        // The converter takes longitude first and returns longitude at index 0, while LatLng wants
        // latitude first, hence the swap.
        double[] p = CoordinateConverter.wgs84ToGcj02(fix.getLongitude(), fix.getLatitude());
        return new com.google.android.gms.maps.model.LatLng(p[1], p[0]);
    }

    private static com.baidu.mapapi.model.LatLng bd(GpsPoint fix) {
        return GprmcParser.convertToBaidu(new com.baidu.mapapi.model.LatLng(fix.getLatitude(), fix.getLongitude()));
    }

    /**
     * Mirrors a user drag in order: start tracking, set the progress, report it as fromUser, then
     * stop tracking. The player may act on either of the last two calls.
     */
    private static void seek(Activity player, int ms) {
        SeekBar bar = player.findViewById(R.id.sbVideo);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(ms);
        listener.onProgressChanged(bar, ms, true);
        listener.onStopTrackingTouch(bar);
    }

    /**
     * A 50 ms press with no movement. Unlike the photo test's tap, it does not advance the clock,
     * so callers run it afterwards.
     */
    private static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Fixed at y 100, the events are a down, two moves and an up within 50 ms. From 900 to 100 the
     * moves land at 500 and 100.
     */
    private static void fling(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = 100;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** The first field of owner's class of the given type. */
    private static <T> T field(Object owner, Class<T> type) throws Exception {
        // Matches the exact declared type (not subclasses) among the class's own fields only, so
        // fields inherited from a superclass are never found. If two fields share the type, which
        // one is returned depends on reflection's order.
        for (Field f : owner.getClass().getDeclaredFields()) {
            if (f.getType() == type) {
                f.setAccessible(true);
                return type.cast(f.get(owner));
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + owner.getClass().getName());
    }

    private static <T> T field(Object owner, Class<T> type, String name) throws Exception {
        // Looks only in the object's own class; an inherited or renamed field throws
        // NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return type.cast(f.get(owner));
    }

}
