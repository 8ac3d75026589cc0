/*
 * Drives the clip editor and the after-cut player on real H.264 clips that ffmpeg writes into a
 * temporary folder. Each test builds a clip, opens VideoEditActivity with a player's intent and
 * waits for the frame strip to fill. It then moves the strip and the range bar with synthetic
 * touches and checks the start, end and duration labels. The cut test follows the started intent
 * into LaterVideoEditActivity to check play, share, save and re-cut, and uses ffprobe to measure
 * the cut's length. The helpers turn milliseconds in the 10 s window into pixel positions on the
 * fixed mdpi screen.
 */
package com.garvevel.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.dfsx.videoijkplayer.VideoPlayView;
import com.garvevel.cckit.CameraConfig;
import com.gxz.example.videoedit.DisplayUtils;
import com.gxz.example.videoedit.RangeSeekBar;
import com.samoon.c004.cardvr.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The cut job (issue 9) on small real clips made with the host's ffmpeg: the editor opened as a
 * player opens it (extra "path"), its frame strip and range rules, the ffmpeg cut into
 * CameraConfig.fourthKey, and LaterVideoEditActivity playing and sharing the new clip.
 * The screen is fixed at 320x470 px (mdpi) so strip and range bar positions are whole pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h470dp-mdpi")
public class VideoEditTest {
    /**
     * Gives each test a fresh folder for its source clips, which is removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void shareFromThisTestsFolder() throws Exception {
        // Clears the remembered share roots before each test so that a share resolves against this
        // test's folders.
        PhoneAlbum.forgetFileProviderRoots();
    }

    @Test
    public void cutsTheChosenRangeThenPlaysSharesAndReCutsIt() throws Exception {
        // A 14 s source is longer than the 10 s window, so the strip can scroll.
        File source = makeClip(tmp.newFolder("urgent"), "20240101_120130A.MP4", 14);
        VideoEditActivity editor = openEditor(source);
        // Expects 14 items for a 14 s clip, while the short-clip test shows a 4 s clip still gets
        // 10.
        RecyclerView strip = waitForStrip(editor, 14);

        // 10 s window over a 14 s clip: scroll the strip 2 s on, then pick 1 s..5 s of the window.
        int itemWidth = (320 - DisplayUtils.dpToPx(editor, 70)) / 10;
        // Scrolling by two items makes the window start at 2 s.
        strip.scrollBy(2 * itemWidth, 0);
        RangeSeekBar bar = rangeBar(editor);
        // Moves the left thumb from 0 to 1 s and the right thumb from 10 s to 5 s of the window.
        // With the window at 2 s this selects 3 s to 7 s, a 4 s duration, as the labels confirm.
        drag(bar, xOf(bar, 0), xOf(bar, 1000));
        drag(bar, xOf(bar, 10000), xOf(bar, 5000));
        assertLabels(editor, "00:03", "00:07", "00:04");

        editor.findViewById(R.id.btn_cut).performClick();
        final Activity cutting = editor;
        final Intent[] started = new Intent[1];
        // Polls for up to 20 s until the editor starts its next activity; the one-element array
        // lets the anonymous class hand the intent out.
        PhoneAlbum.waitFor("the cut", 20000, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                started[0] = shadowOf(cutting).getNextStartedActivity();
                return started[0] != null;
            }
        });
        Intent later = started[0];
        assertEquals(LaterVideoEditActivity.class.getName(), later.getComponent().getClassName());
        assertTrue(editor.isFinishing());
        File cut = new File(later.getStringExtra("path"));
        // The cut is written into CameraConfig.fourthKey, named with the source stem plus
        // "cut_000" plus the extension.
        assertEquals(new File(CameraConfig.fourthKey, "20240101_120130Acut_000.MP4").getPath(), cut.getPath());
        assertTrue(cut.isFile());
        // ffprobe must report 4 s, within a tolerance of 0.15 s.
        assertEquals(4.0, probeSeconds(cut), 0.15);

        // The new clip plays.
        final LaterVideoEditActivity player =
                Robolectric.buildActivity(LaterVideoEditActivity.class, later).setup().get();
        // Runs posted main-thread work so playback has started before isPlaying is checked.
        ShadowLooper.idleMainLooper();
        // The player view is the first child of layout_video.
        VideoPlayView view = (VideoPlayView) ((FrameLayout) player.findViewById(R.id.layout_video)).getChildAt(0);
        assertTrue(view.isPlaying());
        assertEquals(4000, view.getDuration(), 150);
        assertEquals("00:04", ((TextView) player.findViewById(R.id.txt_total)).getText().toString());

        // Share opens the chooser with the clip.
        player.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(stream);
        // The shared uri uses the app's FileProvider authority and ends with the cut's file name.
        assertEquals("com.samoon.c004.cardvr.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath(), stream.getPath().endsWith("/" + cut.getName()));

        // Save hands the clip to the media scanner.
        player.findViewById(R.id.btn_save).performClick();
        // Robolectric records the paths passed to MediaScannerConnection, and the cut's absolute
        // path must be among them.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(cut.getAbsolutePath()));

        // Re-cut opens the editor on the source again; a shared clip is kept.
        player.findViewById(R.id.btn_recut).performClick();
        Intent recut = shadowOf(player).getNextStartedActivity();
        assertEquals(VideoEditActivity.class.getName(), recut.getComponent().getClassName());
        // Re-cut reopens the editor on the original source, not on the cut.
        assertEquals(source.getPath(), recut.getStringExtra("path"));
        assertTrue(player.isFinishing());
        // After a share, re-cut leaves the cut file in place.
        assertTrue(cut.isFile());
    }

    @Test
    public void reCutWithoutSharingDeletesTheClip() throws Exception {
        File source = makeClip(tmp.newFolder("urgent"), "20240102_083100A.MP4", 3);
        // getCutFilePath gives the same name the cut uses, so a clip can be put there without
        // running a cut.
        File cut = new File(VideoEditActivity.getCutFilePath(source.getPath()));
        assertEquals("20240102_083100Acut_000.MP4", cut.getName());
        openEditor(source);   // stores the source for re-cut
        // Copies the source to the cut path so the player has a real file to open.
        PhoneAlbum.copy(source, cut);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LaterVideoEditActivity.class);
        intent.putExtra("path", cut.getPath());
        LaterVideoEditActivity player = Robolectric.buildActivity(LaterVideoEditActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        player.findViewById(R.id.btn_recut).performClick();
        Intent recut = shadowOf(player).getNextStartedActivity();
        assertEquals(source.getPath(), recut.getStringExtra("path"));
        // Without a share before re-cut, the cut file is deleted.
        assertFalse(cut.exists());
    }

    @Test
    public void aLongClipOffersAtMostTenSecondsClampedToItsEnd() throws Exception {
        File source = makeClip(tmp.newFolder("urgent"), "20240101_120130A.MP4", 14);
        VideoEditActivity editor = openEditor(source);
        RecyclerView strip = waitForStrip(editor, 14);
        RangeSeekBar bar = rangeBar(editor);
        // For a 14 s clip the range opens at 0 to 10 s, the whole window.
        assertLabels(editor, "00:00", "00:10", "00:10");

        // The right thumb can't go past the 10 s window.
        drag(bar, xOf(bar, 10000), bar.getWidth());
        // Dragging past the window's end to the bar's far edge still caps the value at 10000 ms.
        assertEquals(10000, bar.getSelectedMaxValue());
        assertLabels(editor, "00:00", "00:10", "00:10");

        // Scrolling the strip as far as it goes moves the window to the clip's end, not beyond.
        strip.scrollBy(10000, 0);
        assertFalse(strip.canScrollHorizontally(1));
        // The window is clamped to 4 s to 14 s, the clip's last ten seconds.
        assertLabels(editor, "00:04", "00:14", "00:10");

        // The thumbs stay at least 1 s apart.
        drag(bar, xOf(bar, 0), bar.getWidth());
        // Pulling the left thumb onto the right one stops it 1 s short, at 9000 ms in the window,
        // which is 13 s to 14 s of the clip.
        assertEquals(9000, bar.getSelectedMinValue());
        assertLabels(editor, "00:13", "00:14", "00:01");
    }

    @Test
    public void aShortClipOffersItsWholeLength() throws Exception {
        File source = makeClip(tmp.newFolder("urgent"), "20240102_083100A.MP4", 4);
        VideoEditActivity editor = openEditor(source);
        // A 4 s clip still fills 10 strip items, and the strip cannot scroll.
        RecyclerView strip = waitForStrip(editor, 10);
        assertFalse(strip.canScrollHorizontally(1));
        RangeSeekBar bar = rangeBar(editor);
        assertEquals(0, bar.getSelectedMinValue());
        // The range covers the whole 4000 ms clip rather than a 10 s window.
        assertEquals(4000, bar.getSelectedMaxValue());
        assertLabels(editor, "00:00", "00:04", "00:04");
        assertEquals("00:04", ((TextView) editor.findViewById(R.id.tv_video_duration)).getText().toString());

        // The preview loops: once playback is past the range's end it goes back to its start.
        VideoView preview = (VideoView) editor.findViewById(R.id.uVideoView);
        assertTrue(preview.isPlaying());
        // Seeks to 4.2 s, past the 4 s range end, and then advances the main looper by one second
        // so the loop can seek back to 0.
        preview.seekTo(4200);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, preview.getCurrentPosition());
    }

    @Test
    public void aMissingFileClosesTheEditor() {
        ActivityController<VideoEditActivity> controller = Robolectric.buildActivity(
                VideoEditActivity.class, editIntent(new File(tmp.getRoot(), "gone.MP4"))).create();
        // A path to a file that doesn't exist finishes the editor during create alone; destroy
        // then releases the controller.
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    // ---- helpers ----

    /** The intent a player's cut button sends (dvr/Playback4Activity). */
    private static Intent editIntent(File clip) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("path", clip.getPath());
        intent.putExtras(bundle);
        // The bundled "path" extra plus FLAG_ACTIVITY_SINGLE_TOP match what the player sends.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    private static VideoEditActivity openEditor(File clip) {
        VideoEditActivity editor = Robolectric.buildActivity(VideoEditActivity.class, editIntent(clip)).setup().get();
        // A readable clip must keep the editor open, so a bad clip fails here instead of in the
        // later range checks.
        assertFalse(editor.isFinishing());
        return editor;
    }

    private static RecyclerView waitForStrip(VideoEditActivity editor, final int frames) throws Exception {
        final RecyclerView strip = (RecyclerView) editor.findViewById(R.id.id_rv_id);
        PhoneAlbum.waitFor(frames + " frames", 20000, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Requires both the adapter count and at least one laid-out child, so the strip
                // has frames and positions before it is scrolled.
                return strip.getAdapter().getItemCount() == frames && strip.getChildCount() > 0;
            }
        });
        return strip;
    }

    private static RangeSeekBar rangeBar(VideoEditActivity editor) {
        // The range bar is the first child of id_seekBarLayout.
        return (RangeSeekBar) ((ViewGroup) editor.findViewById(R.id.id_seekBarLayout)).getChildAt(0);
    }

    /** x of a value on the bar: its 35dp margins hold the thumbs, its 10 s (or clip) span between. */
    private static float xOf(RangeSeekBar bar, long valueInWindow) {
        int margin = DisplayUtils.dpToPx(bar.getContext(), 35);
        // Maps window milliseconds to x as the 35 dp margin plus a share of the inner width. For a
        // 320 px bar the margin is 35 and the inner width 250 px, so 5000 ms maps to 35 + 125 =
        // 160.
        return margin + (bar.getWidth() - 2 * margin) * valueInWindow / 10000f;
    }

    private static void drag(RangeSeekBar bar, float fromX, float toX) {
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Sends a down, a move to the midpoint and an up, 10 ms apart and all at mid-height, so
        // the bar sees one complete drag.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private static void assertLabels(Activity editor, String start, String end, String duration) {
        assertEquals(start, ((TextView) editor.findViewById(R.id.tv_set_start_time)).getText().toString());
        assertEquals(end, ((TextView) editor.findViewById(R.id.tv_set_end_time)).getText().toString());
        assertEquals(duration, ((TextView) editor.findViewById(R.id.tv_set_duration)).getText().toString());
    }

    /** A small H.264 clip like the camera's: 160x90, 10 fps, a key frame every second. */
    private static File makeClip(File dir, String name, int seconds) throws Exception {
        File clip = new File(dir, name);
        // Uses testsrc at 160x90 and 10 fps for the given seconds. It writes no B-frames (-bf 0)
        // and a key frame every 10 frames (-g 10), which is every second at 10 fps, and -y
        // overwrites any existing file.
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x90:rate=10",
                "-t", String.valueOf(seconds), "-c:v", "libx264", "-bf", "0", "-g", "10",
                "-pix_fmt", "yuv420p", "-f", "mp4", clip.getPath());
        // Non-empty output shows that ffmpeg wrote the clip.
        assertTrue(clip.length() > 0);
        return clip;
    }

    private static double probeSeconds(File file) throws Exception {
        // Prints only the format duration value, with no key or wrapper, so the trimmed output
        // parses as a double.
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=noprint_wrappers=1:nokey=1", file.getPath()).trim());
    }

    private static String run(String... command) throws Exception {
        // stderr is merged into stdout, so a single read drains all output and any error text ends
        // up in the failure message.
        Process process = new ProcessBuilder(Arrays.asList(command)).redirectErrorStream(true).start();
        // Closing stdin gives the tool end of input at once.
        process.getOutputStream().close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Reads to the end of the stream before waitFor, so a full pipe buffer cannot stall the
        // process.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // The exit code must be 0, and the failure message carries the command and its output.
        assertEquals(Arrays.toString(command) + ": " + out, 0, process.waitFor());
        return out.toString("UTF-8");
    }

}
