/*
 * Supplies the helpers that the camera-album and time-search tests share: an HttpCamera server
 * over a sample card folder, mounted phone storage with room on it, waits that move the main
 * looper's clock on, and reading or touching a list screen's rows. Rows are read straight from a
 * RecyclerView's adapter, with one freshly bound holder per position. That way rows, names and
 * rowOf see every entry, and the index rowOf returns is the adapter position that tapRow needs.
 * tapRow and the touch helpers need the window laid out first, which layout does. The dialog
 * helpers find the showing dialog by its class or its message.
 */
package com.garvevel.dvr;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garvevel.Screens;
import com.garvevel.cckit.CCKit;
import com.samoon.c004.cardvr.R;

import dialog.ProgressDialog;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import camerastub.HttpCamera;

/**
 * What the camera-album and time-search tests share: the second family's camera stand-in on this
 * machine (127.0.0.2, the address setting cardvr.camera.wifi), the phone's storage (mounted, with
 * room), waiting for the camera's replies on the main looper, and reading a list screen's rows
 * through its own adapter.
 */
final class AlbumCamera {
    /**
     * A relative path, resolved against the test run's working directory; a test that needs
     * another card passes its own folder to start instead.
     */
    static final File SAMPLES = new File("stubs/camera/samples");
    /** How far the main looper's clock moves on each round of await. */
    private static final Duration STEP = Duration.ofMillis(20);

    private AlbumCamera() {
    }

    /** The stand-in camera on a copy of samples. */
    static HttpCamera start(File samples) throws Exception {
        HttpCamera camera = new HttpCamera(Family2Camera.HOST, samples);
        camera.start();
        return camera;
    }

    /** Drops what the app still has queued for the camera and stops the stand-in. */
    static void stop(HttpCamera camera) {
        // The app's queued camera work is released before the server goes, so nothing left over
        // talks to it; the null check covers a test that never started a server.
        CCKit.getInstance().release();
        if (camera != null) {
            camera.stop();
        }
    }

    /** The phone's shared storage is mounted and has about 4 GB free (the host's part). */
    static void phoneStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 2,000,000 blocks in all at the external storage directory, with 1,000,000 of
        // them free and 1,000,000 available, so the app finds the storage mounted and with room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2_000_000, 1_000_000, 1_000_000);
    }

    /** Screens.await with the main looper's clock moved on 20 ms a round. */
    static <T> T await(String what, long ms, Callable<T> probe) throws Exception {
        return Screens.await(what, ms, STEP, probe);
    }

    static void idle() {
        // Runs whatever the main looper has due within the next 50 ms of its clock, giving a
        // click's posted work time to happen before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Lays the screen out on a tall window so every row of a list is on it. */
    static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Measures exactly 1080 by 6000 pixels, then does a layout pass. RecyclerView only
        // attaches holders for laid-out rows, so without this, findViewHolderForAdapterPosition
        // and touch dispatch find nothing, and the tall height keeps every row in the window.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 6000);
    }

    /** The list of the fragment the screen shows now. */
    static RecyclerView shownList(Activity activity) {
        // A tab click may only queue the fragment switch, so pending transactions run first;
        // otherwise the old fragment could still be the visible one.
        activity.getFragmentManager().executePendingTransactions();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            // The first visible fragment whose view holds a recyclerView wins; visible fragments
            // without one are passed over.
            if (fragment.isVisible()) {
                RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.recyclerView);
                if (list != null) {
                    return list;
                }
            }
        }
        fail("no list is shown");
        return null;
    }

    /** The "nothing here" notice of the fragment the screen shows now. */
    static View shownEmptyNotice(Activity activity) {
        // The notice is looked up under the list's parent view, so it must sit beside the list in
        // the same layout.
        return ((View) shownList(activity).getParent()).findViewById(R.id.layout_none);
    }

    /**
     * Each row as the list's adapter draws it: "# date" for a date header, else the file name,
     * with " [thumb]" when the row shows a picture from the camera.
     */
    @SuppressWarnings("unchecked")
    static List<String> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        // Each position gets a holder created and bound here, apart from the list's own children,
        // so every row is read whether or not it is on the screen, and index i of the result is
        // adapter position i.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            int type = adapter.getItemViewType(i);
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, type);
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            // View type 5 is read as a date header through its txt_flag text; every other type is
            // read as a file row.
            if (type == 5) {
                rows.add("# " + ((TextView) row.findViewById(R.id.txt_flag)).getText());
            } else {
                android.widget.ImageView image = (android.widget.ImageView) row.findViewById(R.id.img);
                // A row counts as having a picture only when its image holds a BitmapDrawable; any
                // other drawable, or none, leaves the marker off.
                boolean thumb = image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable;
                rows.add(((TextView) row.findViewById(R.id.name_txt)).getText() + (thumb ? " [thumb]" : ""));
            }
        }
        return rows;
    }

    /** File rows only (headers left out), in list order. */
    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (String row : rows(list)) {
            if (!row.startsWith("# ")) {
                names.add(row.replace(" [thumb]", ""));
            }
        }
        return names;
    }

    /** Taps the row at position of a laid-out list. */
    static void tapRow(Activity activity, RecyclerView list, int position) {
        // Lays out first so the holder exists; position is an adapter position as rowOf returns
        // it, with headers counted.
        layout(activity);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            fail("row " + position + " is not on the screen");
        }
        holder.itemView.performClick();
    }

    /** Position of the first file row whose name contains part. */
    static int rowOf(RecyclerView list, String part) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            // Header rows are skipped even when their text contains part, and the first match in
            // list order is returned.
            if (!rows.get(i).startsWith("# ") && rows.get(i).contains(part)) {
                return i;
            }
        }
        fail("no row with " + part + " in " + rows);
        return -1;
    }

    /** A slow upward drag of the finger (the list's "pull up to load more"), then let go. */
    static void pullUp(View view) {
        // The finger goes down at y 400, moves up 30 px twice a second apart, then lifts at y 340,
        // a slow 60 px pull over three seconds.
        long t = SystemClock.uptimeMillis();
        float x = 100;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, 370, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_MOVE, x, 340, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, x, 340, 0));
    }

    /** A slow drag of the finger by dy pixels (negative: upwards), then let go. */
    static void drag(View view, float dy) {
        long t = SystemClock.uptimeMillis();
        // Starts at y 200 and moves half of dy, then all of it; for dy -120 the finger goes to
        // 140, then 80, and lifts there four seconds after touching down.
        float x = 50, y = 200;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, y + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 4000, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** Presses the ok button of the showing dialog with this message. */
    static void confirm(String message) throws Exception {
        // Waits up to 5 s, with the clock moved 20 ms a round, for the dialog with this message,
        // then clicks its dialog_ok view.
        Screens.awaitDialog(message, 5000, STEP).findViewById(R.id.dialog_ok).performClick();
    }

    /** Edit, select all, then button (download or delete) of a list screen. */
    static void onAll(Activity screen, int button) {
        screen.findViewById(R.id.edit_btn).performClick();
        screen.findViewById(R.id.select_btn).performClick();
        screen.findViewById(button).performClick();
    }

    /** Confirms a download (question) and waits while its progress dialog shows, for "download complete". */
    static void confirmDownload(Activity screen, int question, long ms) throws Exception {
        confirm(screen.getString(question));
        // The progress dialog must already be showing right after ok; the wait then needs it gone
        // and download_complete as the latest toast, both at once.
        assertNotNull("progress dialog", shownDialogOf(ProgressDialog.class));
        await("the download to complete", ms, () -> shownDialogOf(ProgressDialog.class) == null
                && screen.getString(R.string.download_complete).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The showing dialog of this class, or null. */
    static Dialog shownDialogOf(Class<?> type) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // isShowing leaves out dialogs that were shown once and have since closed; the first
            // match is returned.
            if (dialog.isShowing() && type.isInstance(dialog)) {
                return dialog;
            }
        }
        return null;
    }
}
