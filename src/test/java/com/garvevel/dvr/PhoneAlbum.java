/*
 * Fills the app's media folders from a sample card and opens the album from the home screen, for
 * tests that need real files behind the album. It also offers small helpers that lay out lists,
 * tap rows, press dialog buttons and drive the main looper. placeSampleFiles waits for the app's
 * own scan, clears FileProvider's cached roots, copies each kind of sample into its CameraConfig
 * folder, and turns each video's GPS sentences into a track file. It then reloads
 * LocalMediaManager's lists so screens see the files. Every helper is static and keeps no state of
 * its own.
 */
package com.garvevel.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.garvevel.cckit.CameraConfig;
import com.garvevel.model.LocalMediaManager;
import com.garvevel.utils.GprmcParser;
import com.samoon.c004.cardvr.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import gps.GpsPoint;

/**
 * The phone album for the album, player and map tests: the sample "SD card" (stubs/camera/samples)
 * copied into the app's folders the way the downloaders leave it, and the album opened from the
 * home screen. Not a test itself.
 */
final class PhoneAlbum {
    /**
     * This is a relative path, resolved against the working folder of the test run.
     */
    static final String SAMPLES = "stubs/camera/samples";

    private PhoneAlbum() {
    }

    /**
     * Videos with their GPS tracks, photos, urgent clips and the voice file, then the lists loaded
     * as a finished download leaves them (LocalMediaManager.loadX).
     */
    static void placeSampleFiles() throws Exception {
        // Waiting first keeps the app's scan from running while files are copied and the lists
        // reloaded.
        awaitAlbumScan();
        forgetFileProviderRoots();
        for (File video : samples("video", ".MP4")) {
            copy(video, new File(CameraConfig.primaryKey, video.getName()));
            // Each video's .txt beside it in the samples holds the camera's sentences. Its
            // converted track goes to fifthKey under the same base name.
            writeTrack(new File(video.getPath().replace(".MP4", ".txt")),
                    new File(CameraConfig.fifthKey, video.getName().replace(".MP4", ".txt")));
        }
        for (File photo : samples("photo", ".JPG")) {
            copy(photo, new File(CameraConfig.thirdKey, photo.getName()));
        }
        for (File clip : samples("urgent", ".MP4")) {
            copy(clip, new File(CameraConfig.fourthKey, clip.getName()));
        }
        for (File voice : samples("voice", ".AAC")) {
            copy(voice, new File(CameraConfig.secondaryKey, voice.getName()));
        }
        // The lists are loaded only after every folder is filled, so each list sees all its files.
        reloadLists();
    }

    /** The album scan the Application starts (LocalMediaManager.refresh) ends before the lists are loaded. */
    static void awaitAlbumScan() throws InterruptedException {
        // Snapshots the stack of every live thread and joins each thread running code of a
        // LocalMediaManager nested class. The break stops at the first matching frame, and a
        // thread started after the snapshot is not waited for.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(LocalMediaManager.class.getName() + "$")) {
                    thread.getKey().join();
                    break;
                }
            }
        }
    }

    /**
     * FileProvider keeps the roots it read in a static cache, which outlives the storage folder of
     * an earlier test run in the same sandbox; each test's files are shared from its own folder.
     */
    static void forgetFileProviderRoots() throws Exception {
        // sCache is a private static field, so it is read by reflection; the map's own lock is
        // held while it is cleared.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        synchronized (cache.get(null)) {
            ((Map<?, ?>) cache.get(null)).clear();
        }
    }

    static void reloadLists() {
        LocalMediaManager manager = LocalMediaManager.getInstance();
        manager.loadVideos();
        manager.loadAudioFiles();
        manager.loadPhotos();
        manager.loadUrgentVideos();
    }

    /**
     * The track as the downloaders write it beside a video: the camera's GPRMC sentences, each
     * with its time as seconds from the first fix (GpsPoint.toString()).
     */
    static void writeTrack(File cameraSentences, File track) throws Exception {
        ArrayList<GpsPoint> points = GprmcParser.parseTrack(cameraSentences.getPath());
        // Times become offsets from the first point. For example, fixes at 3600, 3601 and 3605 s
        // are written as 0, 1 and 5. An empty track makes get(0) throw.
        int start = points.get(0).getTimeSeconds();
        try (FileOutputStream out = new FileOutputStream(track)) {
            for (GpsPoint point : points) {
                point.setTime(point.getTimeSeconds() - start);
                // Each point is written in the form its toString gives, as US-ASCII bytes, back to
                // back with nothing added between.
                out.write(point.toString().getBytes("US-ASCII"));
            }
        }
    }

    /** A copy of a sample video grown past the 20 MB share limit (sparse, so it is quick). */
    static File bigVideo(String folder, String name) throws Exception {
        File big = new File(folder, name);
        copy(samples("video", ".MP4").get(0), big);
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // 21 MB is 22020096 bytes, past the 20 MB limit. setLength grows the file without
            // writing data, and the sample's bytes stay at the start.
            file.setLength(21L * 1024 * 1024);
        }
        return big;
    }

    static ArrayList<File> samples(String folder, String extension) {
        ArrayList<File> files = new ArrayList<>();
        // listFiles gives null for a missing folder, which throws here, and the extension match is
        // case-sensitive. Sorting in natural File order makes get(0) the same file on every run.
        for (File file : new File(SAMPLES, folder).listFiles()) {
            if (file.getName().endsWith(extension)) {
                files.add(file);
            }
        }
        files.sort(null);
        return files;
    }

    static void copy(File from, File to) throws Exception {
        // Without a replace option, an existing target makes the copy fail, so each target may be
        // written only once per test.
        Files.copy(from.toPath(), to.toPath());
    }

    /**
     * Home, "album": the intent MainActivity starts, and LocalActivity built from it. MainActivity
     * is never destroyed (its onDestroy ends the process).
     */
    static LocalActivity openFromHome() {
        // the user has granted what the home screen asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // The album click records an intent, which is built into LocalActivity; idling then runs
        // the album's first load.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.txt_album).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LocalActivity.class.getName(), intent.getComponent().getClassName());
        LocalActivity album = Robolectric.buildActivity(LocalActivity.class, intent).setup().get();
        idle();
        return album;
    }

    /** The list of the fragment now shown in LocalActivity's container. */
    static RecyclerView shownList(Activity album) {
        // The shown tab is the first visible child of the container. fail throws, so the null
        // return is never reached.
        ViewGroup container = album.findViewById(R.id.container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View page = container.getChildAt(i);
            if (page.getVisibility() == View.VISIBLE) {
                return page.findViewById(R.id.recyclerView);
            }
        }
        fail("no tab shown");
        return null;
    }

    /** Lays the list out on a phone-sized screen and taps its row at position. */
    static void tapRow(RecyclerView list, int position) {
        // Laying out the whole root as 1080 by 1920 binds the rows in view; rows off screen have
        // no holder.
        layOut(list.getRootView());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " shown", holder);
        holder.itemView.performClick();
        idle();
    }

    static void layOut(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** Presses the ok button of the dialog on top. */
    static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog", dialog);
        dialog.findViewById(R.id.dialog_ok).performClick();
        idle();
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog", dialog);
        return ((android.widget.TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper (and its clock) for ms. */
    static void run(long ms) {
        // Runs tasks due within the given milliseconds, advancing the looper's clock by that much.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Lets the main looper run until done, for at most 10 s of real time. */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        waitFor(what, 10000, done);
    }

    /** Lets the main looper (and its clock) run until done, for at most ms of real time. */
    static void waitFor(String what, long ms, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // done is checked first, so a condition that is already true returns at once. Each turn
        // runs 50 ms of looper time and sleeps 10 ms of real time so other threads can progress.
        // The limit is measured in real time.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }
}
