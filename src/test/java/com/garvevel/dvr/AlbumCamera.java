package com.garvevel.dvr;

import static org.junit.Assert.assertEquals;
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

import com.garvevel.cckit.CCKit;
import com.garvevel.cckit.CameraConfig;
import com.samoon.c004.cardvr.R;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
    static final String HOST = "127.0.0.2";
    static final File SAMPLES = new File("stubs/camera/samples");

    static {
        // Must be set before CameraConfig is loaded; the test classes load this class first.
        System.setProperty("cardvr.camera.wifi", HOST);
    }

    private AlbumCamera() {
    }

    /** Loads this class (and so sets the address setting) from a test class's static block. */
    static void init() {
    }

    /** The stand-in camera on a copy of samples. */
    static HttpCamera start(File samples) throws Exception {
        pointAtStandIn();
        HttpCamera camera = new HttpCamera(HOST, samples);
        camera.start();
        return camera;
    }

    /**
     * An earlier test class of this run may have loaded CameraConfig before the setting was made:
     * point the second family's address where the setting would have.
     */
    static void pointAtStandIn() {
        if (!HOST.equals(CameraConfig.wifiHost)) {
            CameraConfig.wifiHost = HOST;
            CameraConfig.rtspStreamUrl = "rtsp://" + HOST + "/xxx.mov";
            CameraConfig.wifiBaseUrl = "http://" + HOST + ":8192";
        }
        assertEquals(HOST, CameraConfig.wifiHost);
    }

    /** Drops what the app still has queued for the camera and stops the stand-in. */
    static void stop(HttpCamera camera) {
        CCKit.getInstance().release();
        if (camera != null) {
            camera.stop();
        }
    }

    /** The phone's shared storage is mounted and has about 4 GB free (the host's part). */
    static void phoneStorage() {
        pointAtStandIn();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2_000_000, 1_000_000, 1_000_000);
    }

    /**
     * Runs the main looper (where the screens get the camera's replies) until probe gives a value
     * other than null or false, failing after ms.
     */
    static <T> T await(String what, long ms, Callable<T> probe) throws Exception {
        long deadline = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T value = probe.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Lays the screen out on a tall window so every row of a list is on it. */
    static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 6000);
    }

    /** The list of the fragment the screen shows now. */
    static RecyclerView shownList(Activity activity) {
        activity.getFragmentManager().executePendingTransactions();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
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
        for (int i = 0; i < adapter.getItemCount(); i++) {
            int type = adapter.getItemViewType(i);
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, type);
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            if (type == 5) {
                rows.add("# " + ((TextView) row.findViewById(R.id.txt_flag)).getText());
            } else {
                android.widget.ImageView image = (android.widget.ImageView) row.findViewById(R.id.img);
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
            if (!rows.get(i).startsWith("# ") && rows.get(i).contains(part)) {
                return i;
            }
        }
        fail("no row with " + part + " in " + rows);
        return -1;
    }

    /** A slow upward drag of the finger (the list's "pull up to load more"), then let go. */
    static void pullUp(View view) {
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
        float x = 50, y = 200;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, y + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 4000, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** A showing app dialog (ConfirmDialog) with this message, or null. */
    static Dialog shownDialog(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) {
                continue;
            }
            TextView text = (TextView) dialog.findViewById(R.id.dialog_message);
            if (text != null && message.contentEquals(text.getText())) {
                return dialog;
            }
        }
        return null;
    }

    /** Presses the ok button of the showing dialog with this message. */
    static void confirm(String message) throws Exception {
        Dialog dialog = await("dialog \"" + message + "\"", 5000, () -> shownDialog(message));
        dialog.findViewById(R.id.dialog_ok).performClick();
    }

    /** The showing dialog of this class, or null. */
    static Dialog shownDialogOf(Class<?> type) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && type.isInstance(dialog)) {
                return dialog;
            }
        }
        return null;
    }

    /** Names of the files in one folder of the camera's card (MOVIE, EMR, PHOTO). */
    static List<String> card(HttpCamera camera, String folder) {
        List<String> names = new ArrayList<>();
        String[] list = new File(camera.getCardFolder(), folder).list();
        if (list != null) {
            java.util.Arrays.sort(list);
            names.addAll(java.util.Arrays.asList(list));
        }
        return names;
    }

    /** The test's own request to the camera (not the app's): the reply's text. */
    static String ask(String query) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + HOST + "/?custom=1&" + query).openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
