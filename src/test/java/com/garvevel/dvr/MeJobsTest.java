/*
 * Follows each job reached from the "me" screen, starting from a home screen built by Robolectric
 * and walking from screen to screen through the intents each click records. Nothing is launched
 * automatically, so the helpers near the end pop the recorded intent, check its target class and
 * request code, and build the next activity from it. Results are handed back with receiveResult,
 * which drives the caller's result handling. Background and delayed work runs by idling the main
 * looper, either for fake time with idle(Duration) or in polling loops with real-time deadlines.
 * Global state a test changes, such as a security manager or a system property, is restored in
 * finally blocks so later tests never see it.
 */
package com.garvevel.dvr;

import static com.garvevel.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.samoon.c004.cardvr.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.time.Duration;

import model.CityItem;

/**
 * The jobs behind "me" (issue 10), each followed from the home screen. Robolectric starts no
 * screen by itself: each test reads the intent a click started, opens that screen from it, and
 * hands results back to the caller as Android would. MainActivity is never destroyed (its
 * onDestroy ends the process).
 */
@RunWith(RobolectricTestRunner.class)
public class MeJobsTest {
    /**
     * Each test gets a fresh folder that is deleted afterwards; only the QR test writes to it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void meAddDeviceAndAlbumComeBackToHomeAsItsOwnPaths() {
        MainActivity home = home();
        // Home opens me with request 3. Me answers with result code 1 for add-device and 2 for
        // album, and home maps each code to its own screen and request code.
        Intent meIntent = clickStartsForResult(home, R.id.txt_me, MeActivity.class, 3);
        MeActivity me = open(MeActivity.class, meIntent);
        me.findViewById(R.id.layout_add_device).performClick();
        assertTrue(me.isFinishing());
        assertEquals(1, shadowOf(me).getResultCode());
        // Home reacts only when the result is delivered to it, so without this call nothing would
        // be started.
        shadowOf(home).receiveResult(meIntent, 1, null);
        startedForResult(home, com.garvevel.amdaDvr.AddDeviceActivity.class, 1);

        // The first me screen finished above, so home is clicked again to open a new one for the
        // second path.
        meIntent = clickStartsForResult(home, R.id.txt_me, MeActivity.class, 3);
        me = open(MeActivity.class, meIntent);
        me.findViewById(R.id.layout_album).performClick();
        assertTrue(me.isFinishing());
        assertEquals(2, shadowOf(me).getResultCode());
        shadowOf(home).receiveResult(meIntent, 2, null);
        startedForResult(home, LocalActivity.class, 2);
    }

    @Test
    public void settingsShowTheCacheSizeAndClearingEndsAtTheClearedSize() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File cached = new File(app.getCacheDir(), "thumbs/one.jpg");
        cached.getParentFile().mkdirs();
        write(cached, 3 * 1024);
        write(new File(app.getExternalCacheDir(), "http.cache"), 1024 + 512);
        // 3072 + 1536 = 4608 bytes are written. The app may already hold other cache files, so the
        // check is only a lower bound, and the measured total is what the screen is compared with.
        long total = sizeOf(app.getCacheDir()) + sizeOf(app.getExternalCacheDir());
        assertTrue(total >= 4608);

        CommonSettingActivity settings = open(CommonSettingActivity.class,
                clickStarts(me(home()), R.id.layout_setting, CommonSettingActivity.class));
        TextView size = (TextView) settings.findViewById(R.id.tv_cache_size);
        // The screen shows the total bytes divided by 1024, with two decimals. For example, 4608
        // bytes give "4.50KB".
        assertEquals(String.format("%.2fKB", total / 1024.0), size.getText().toString());

        settings.findViewById(R.id.layout_clear_cache).performClick();
        // Clearing asks for confirmation first; only the dialog's ok button starts it.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.dialog_ok).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue("a progress dialog shows while clearing", progress != confirm && progress.isShowing());
        // Clearing does not finish within one idle. The loop runs posted work and sleeps real
        // time, giving up after 5 s; the progress dialog closes once clearing is done.
        long deadline = System.currentTimeMillis() + 5000;
        while (progress.isShowing() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertFalse("clearing reached 100", progress.isShowing());
        assertEquals("0.00KB", size.getText().toString());
        assertFalse(cached.exists());
        // Both the internal and the external cache folders must end empty, not only the file this
        // test wrote.
        assertEquals(0, sizeOf(app.getCacheDir()) + sizeOf(app.getExternalCacheDir()));
    }

    @Test
    public void frenchChosenInLanguageShowsFrenchAfterTheRestart() {
        CommonSettingActivity settings = open(CommonSettingActivity.class,
                clickStarts(me(home()), R.id.layout_setting, CommonSettingActivity.class));
        LanguageActivity language = open(LanguageActivity.class,
                clickStarts(settings, R.id.layout_language, LanguageActivity.class));
        RecyclerView list = (RecyclerView) language.findViewById(R.id.recyclerView);
        // Six languages are listed. Row 2 is French, and the position of the chosen row is the
        // value saved below.
        assertEquals(6, list.getAdapter().getItemCount());
        View french = row(list, 2);
        assertEquals("Français", ((TextView) french.findViewById(R.id.txt)).getText().toString());
        View ok = language.findViewById(R.id.btn_sure);
        // The row of the language already in use leaves OK disabled until another row is tapped.
        assertFalse("the language in use can't be chosen again", ok.isEnabled());
        french.performClick();
        assertTrue(ok.isEnabled());

        // OK saves the choice, restarts into the home screen and ends the process (System.exit);
        // a security manager refuses the exit so the test run lives on (Java 17 allows one).
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new NoExit());
        try {
            // performClick runs the handler synchronously up to System.exit. NoExit turns that
            // call into a SecurityException carrying the status, so reaching the next line means
            // exit was never called.
            ok.performClick();
            throw new AssertionError("OK did not end the process");
        } catch (SecurityException exited) {
            assertEquals("exit 0", exited.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // The preference and the restart intent are checked after the refused exit, which shows
        // the handler wrote both before calling exit.
        assertEquals(2, RuntimeEnvironment.getApplication()
                .getSharedPreferences("Language", Context.MODE_PRIVATE).getInt("language", -1));
        Intent restart = shadowOf(language).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // CLEAR_TASK on the restart intent drops the screens opened before it.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // The new process starts the home screen again.
        MainActivity home = open(MainActivity.class, restart);
        // Rebuilt from the restart intent, the home screen reads the saved choice and shows French
        // strings, and so does the me screen it opens.
        assertEquals("Caméra embarquée", text(home, R.id.txt_dash_cam));
        assertEquals("Moi", text(home, R.id.txt_me));
        MeActivity me = open(MeActivity.class, clickStartsForResult(home, R.id.txt_me, MeActivity.class, 3));
        assertEquals("Moi", text(me, R.id.toolbar_title));
    }

    @Test
    public void helpPagesAndAboutWithTheAppVersionOpen() throws Exception {
        // One me screen serves both the help path and the about path. Help stays open so that each
        // of its three entries can be clicked in turn.
        MeActivity me = me(home());
        HelpActivity help = open(HelpActivity.class, clickStarts(me, R.id.layout_help, HelpActivity.class));
        FunctionActivity function = open(FunctionActivity.class,
                clickStarts(help, R.id.layout_function, FunctionActivity.class));
        assertEquals(function.getString(R.string.function_introduction), text(function, R.id.toolbar_title));
        ProblemActivity problem = open(ProblemActivity.class,
                clickStarts(help, R.id.layout_question, ProblemActivity.class));
        assertEquals(problem.getString(R.string.common_problem), text(problem, R.id.toolbar_title));
        // The contact entry is hidden, as the code has it; its handler still opens the page.
        assertEquals(View.GONE, help.findViewById(R.id.layout_contact).getVisibility());
        ContactActivity contact = open(ContactActivity.class,
                clickStarts(help, R.id.layout_contact, ContactActivity.class));
        assertEquals(contact.getString(R.string.contact), text(contact, R.id.toolbar_title));

        // The first family's help is registered and runs too.
        com.garvevel.amdaDvr.HelpActivity help1 = open(com.garvevel.amdaDvr.HelpActivity.class, null);
        open(com.garvevel.amdaDvr.FunctionActivity.class,
                clickStarts(help1, R.id.layout_function, com.garvevel.amdaDvr.FunctionActivity.class));
        open(com.garvevel.amdaDvr.ProblemActivity.class,
                clickStarts(help1, R.id.layout_question, com.garvevel.amdaDvr.ProblemActivity.class));

        AboutActivity about = open(AboutActivity.class, clickStarts(me, R.id.layout_about, AboutActivity.class));
        // Robolectric's package info gives the version name "1.0" here. The about screen shows the
        // app_version string, a colon, and that name.
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertEquals("1.0", version);
        assertEquals(about.getString(R.string.app_version) + ":1.0", text(about, R.id.tv_app_version));
    }

    @Test
    public void baiduChosenInSwitchMapIsWhatTheMapAlbumFollows() {
        SwitchMapActivity switchMap = open(SwitchMapActivity.class,
                clickStarts(me(home()), R.id.layout_switch_map, SwitchMapActivity.class));
        // Before any choice, the Google mark is visible and the offline-map entry is hidden;
        // choosing the other map flips both.
        assertEquals(View.VISIBLE, switchMap.findViewById(R.id.iv_google).getVisibility());
        assertEquals(View.INVISIBLE, switchMap.findViewById(R.id.layout_offline_map).getVisibility());
        switchMap.findViewById(R.id.layout_baidu).performClick();
        assertEquals(View.VISIBLE, switchMap.findViewById(R.id.iv_baidu).getVisibility());
        assertEquals(View.INVISIBLE, switchMap.findViewById(R.id.iv_google).getVisibility());
        assertEquals(View.VISIBLE, switchMap.findViewById(R.id.layout_offline_map).getVisibility());
        // The name and key the album screens and players read.
        assertFalse(switchMap.getSharedPreferences("map_setting", Context.MODE_PRIVATE)
                .getBoolean("isGoogleMode", true));

        // Home, album: the map album is now the Baidu one.
        MainActivity home = home();
        // The album stays open across the map switch below. The later click on it therefore shows
        // that the preference is read at click time, not when the album was created.
        LocalActivity album = open(LocalActivity.class,
                clickStartsForResult(home, R.id.txt_album, LocalActivity.class, 2));
        // Both map album screens are started with request 1001.
        clickStartsForResult(album, R.id.tv_map_album, MapAlbumActivity.class, 1001);

        // Choosing Google again sends the album to the Google map album.
        SwitchMapActivity again = open(SwitchMapActivity.class,
                clickStarts(me(home), R.id.layout_switch_map, SwitchMapActivity.class));
        assertEquals(View.VISIBLE, again.findViewById(R.id.iv_baidu).getVisibility());
        again.findViewById(R.id.layout_google).performClick();
        clickStartsForResult(album, R.id.tv_map_album, MapAlbum2Activity.class, 1001);
    }

    @Test
    public void offlineMapsListSearchDownloadPauseAndRemoveCities() {
        SwitchMapActivity switchMap = open(SwitchMapActivity.class,
                clickStarts(me(home()), R.id.layout_switch_map, SwitchMapActivity.class));
        // The other map is chosen first, as a user would have to, because the offline entry is
        // hidden until then.
        switchMap.findViewById(R.id.layout_baidu).performClick();
        OfflineMapActivity offline = open(OfflineMapActivity.class,
                clickStarts(switchMap, R.id.layout_offline_map, OfflineMapActivity.class));
        RecyclerView list = (RecyclerView) offline.findViewById(R.id.recyclerView);

        // The list: 21 entries of the stand-in's data, provinces as headers over their cities.
        assertEquals(21, list.getAdapter().getItemCount());
        // indexOf finds an entry by city ID. The province entry (ID 7) and the first city under it
        // have different view types.
        int guangdong = indexOf(offline, 7);
        assertEquals(106, offline.displayItems.get(guangdong).getViewType());
        assertEquals(105, offline.displayItems.get(guangdong + 1).getViewType());
        assertEquals("广州市", offline.displayItems.get(guangdong + 1).getRecord().cityName);

        // Search, then pick the result: back to the whole list.
        EditText search = (EditText) offline.findViewById(R.id.edit_city);
        search.requestFocus();
        search.setText("深圳");
        // Typing filters the adapter down to the one matching city. Tapping that result restores
        // all 21 entries.
        assertEquals(1, list.getAdapter().getItemCount());
        View found = row(list, 0);
        assertEquals("深圳市", ((TextView) found.findViewById(R.id.tv_root)).getText().toString());
        found.findViewById(R.id.tv_root).performClick();
        assertEquals(21, list.getAdapter().getItemCount());

        // Download Guangzhou to the end.
        int guangzhou = indexOf(offline, 257);
        row(list, guangzhou).findViewById(R.id.tv_img_download).performClick();
        // idle(Duration) advances the looper's fake clock, so the download's timed steps run.
        // After 300 ms the download is under way, and 5 s more carries it to 100.
        idle(Duration.ofMillis(300));
        assertTrue(offline.displayItems.get(guangzhou).isDownloading());
        idle(Duration.ofSeconds(5));
        assertEquals(100, offline.displayItems.get(guangzhou).getRatio());
        assertFalse(offline.displayItems.get(guangzhou).isDownloading());
        assertEquals("100%", ((TextView) row(list, guangzhou).findViewById(R.id.tv_download_progress))
                .getText().toString());

        // Start Shenzhen and pause it half way: it stays where it was.
        int shenzhen = indexOf(offline, 340);
        row(list, shenzhen).findViewById(R.id.tv_img_download).performClick();
        idle(Duration.ofMillis(1000));
        assertTrue(offline.displayItems.get(shenzhen).isDownloading());
        // A second click on the same control pauses the download. The ratio read right after it
        // must stay put through another 5 s of fake time.
        row(list, shenzhen).findViewById(R.id.tv_img_download).performClick();
        idle(Duration.ofMillis(100));
        int paused = offline.displayItems.get(shenzhen).getRatio();
        assertTrue("paused at " + paused, paused > 0 && paused < 100);
        assertFalse(offline.displayItems.get(shenzhen).isDownloading());
        idle(Duration.ofSeconds(5));
        assertEquals(paused, offline.displayItems.get(shenzhen).getRatio());

        // Remove Guangzhou from the downloaded cities.
        offline.findViewById(R.id.tv_done).performClick();
        // After tv_done, the same control on Guangzhou's row removes the city, which the entry's
        // changed view type shows.
        row(list, guangzhou).findViewById(R.id.tv_img_download).performClick();
        assertEquals(107, offline.displayItems.get(guangzhou).getViewType());

        // Opened again, the screen shows what the offline-map module kept.
        OfflineMapActivity reopened = open(OfflineMapActivity.class,
                clickStarts(switchMap, R.id.layout_offline_map, OfflineMapActivity.class));
        // In a fresh screen, the removed city reads -1 and the paused city keeps its paused ratio.
        // This state therefore outlives the first screen.
        assertEquals(-1, reopened.displayItems.get(indexOf(reopened, 257)).getRatio());
        assertEquals(paused, reopened.displayItems.get(indexOf(reopened, 340)).getRatio());
    }

    @Test
    public void cameraModelComesBackToHomeWhichOpensPairingWithIt() {
        // The phone is on some other Wi-Fi, not the camera's.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        MainActivity home = home();
        // Home opens add-device with request 1. Add-device starts the model list with
        // FORWARD_RESULT and finishes, so the list's result goes straight to home under request 1.
        Intent addIntent = clickStartsForResult(home, R.id.txt_dash_cam,
                com.garvevel.amdaDvr.AddDeviceActivity.class, 1);
        com.garvevel.amdaDvr.AddDeviceActivity add = open(com.garvevel.amdaDvr.AddDeviceActivity.class, addIntent);
        Intent selectIntent = clickStarts(add, R.id.tv_select_model, SelectDeviceActivity.class);
        assertTrue("the model answers home's request", (selectIntent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(add.isFinishing());

        SelectDeviceActivity select = open(SelectDeviceActivity.class, selectIntent);
        ListView models = (ListView) select.findViewById(R.id.select_itm);
        // getView builds row 2 straight from the adapter, with no layout needed. The label shown
        // and the model code returned are different strings.
        View l180 = models.getAdapter().getView(2, null, models);
        assertEquals("L180", ((TextView) l180.findViewById(R.id.select_itm)).getText().toString());
        l180.findViewById(R.id.select_itm).performClick();
        assertTrue(select.isFinishing());
        assertEquals(3, shadowOf(select).getResultCode());
        Intent model = shadowOf(select).getResultIntent();
        assertEquals("1S", model.getStringExtra("DEV_MODEL"));

        // Home handles result code 3 by reopening add-device for request 1, with the chosen model
        // as an extra.
        shadowOf(home).receiveResult(addIntent, 3, model);
        Intent pairing = startedForResult(home, com.garvevel.amdaDvr.AddDeviceActivity.class, 1);
        assertEquals("1S", pairing.getStringExtra("DEV_MODEL"));
    }

    /**
     * NATIVE graphics are needed so that Bitmap holds real pixels and compress writes a PNG that
     * can be decoded.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void qrScanAnswersTheSerialEntryWithTheSerial() throws Exception {
        String serial = "C004A1B2C3D4E5F60718";
        File png = tmp.newFile("label.png");
        // The label holds the serial, a semicolon, and more text; only the part before the
        // semicolon must come back.
        writeQr(serial + ";00:11:22:33:44:55", png);
        // The scan screen is pointed at the label image through this property. The finally block
        // clears it so other tests don't see it.
        System.setProperty("cardvr.scan.image", png.getAbsolutePath());
        try {
            // As the pairing screen opens it when the camera has no serial (request 10).
            EnterSNActivity enter = open(EnterSNActivity.class, null);
            // With FORWARD_RESULT, the serial-entry screen finishes and the scan's result goes to
            // whoever opened serial entry.
            Intent scanIntent = clickStarts(enter, R.id.btn_scan_sn, QrScanActivity.class);
            assertTrue("the scan answers the serial entry's caller",
                    (scanIntent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
            assertTrue(enter.isFinishing());

            QrScanActivity scan = open(QrScanActivity.class, scanIntent);
            // Decoding does not complete within one idle, so the loop polls with real sleeps for
            // up to 8 s.
            long deadline = System.currentTimeMillis() + 8000;
            while (!scan.isFinishing() && System.currentTimeMillis() < deadline) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            assertTrue("the scan ended", scan.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
            assertEquals(serial, shadowOf(scan).getResultIntent().getStringExtra("sn"));
        } finally {
            System.clearProperty("cardvr.scan.image");
        }
    }

    // ---- following the screens

    private static MainActivity home() {
        // setup runs create, start, postCreate, resume and visible, so the home views are ready to
        // be clicked.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static MeActivity me(MainActivity home) {
        // Request 3 is the one home uses for me; the helper asserts it.
        return open(MeActivity.class, clickStartsForResult(home, R.id.txt_me, MeActivity.class, 3));
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Idling after setup runs the work posted during creation before the caller reads any
        // views.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Clicks the view and returns the intent of the screen it started (not for a result). */
    private static Intent clickStarts(Activity from, int viewId, Class<?> screen) {
        from.findViewById(viewId).performClick();
        // Both recorded queues are popped together, so the next lookup on this activity starts at
        // the following start. A plain startActivity is recorded with a negative request code.
        ShadowActivity shadow = shadowOf(from);
        Intent started = shadow.getNextStartedActivity();
        assertNotNull(screen.getSimpleName() + " was not started", started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
        assertTrue("started for a result", forResult.requestCode < 0);
        return started;
    }

    private static Intent clickStartsForResult(Activity from, int viewId, Class<?> screen, int request) {
        from.findViewById(viewId).performClick();
        return startedForResult(from, screen, request);
    }

    private static Intent startedForResult(Activity from, Class<?> screen, int request) {
        ShadowActivity shadow = shadowOf(from);
        Intent started = shadow.getNextStartedActivity();
        ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
        assertNotNull(screen.getSimpleName() + " was not started", started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        assertNotNull("not started for a result", forResult);
        // filterEquals compares action, data, type, class and categories but not extras. It
        // confirms that both queues recorded the same start.
        assertTrue(forResult.intent.filterEquals(started));
        assertEquals(request, forResult.requestCode);
        return started;
    }

    /** Lays the list out around the row and returns the row's view. */
    private static View row(RecyclerView list, int position) {
        // No layout pass happens on its own. The list is scrolled to the row, then measured and
        // laid out as 1080 by 1920, and only rows bound in that window have a holder, hence the
        // null check.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " not shown", holder);
        return holder.itemView;
    }

    private static int indexOf(OfflineMapActivity offline, int cityId) {
        // This is a linear scan of the screen's display list by cityID; a missing ID fails the
        // test rather than returning -1.
        for (int i = 0; i < offline.displayItems.size(); i++) {
            CityItem item = offline.displayItems.get(i);
            if (item.getRecord().cityID == cityId) {
                return i;
            }
        }
        throw new AssertionError("city " + cityId + " not listed");
    }

    private static void idle(Duration time) {
        // Advances the main looper's clock by the given time, running every task that falls due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    // ---- files

    private static void write(File file, int bytes) throws Exception {
        // Missing folders are created. The file is filled with zeros, so only its length matters.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }

    private static long sizeOf(File file) {
        // Null counts as 0, since getExternalCacheDir can return null. A folder's size is the
        // recursive sum of its files, and a folder that can't be listed adds 0.
        if (file == null) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    /** The printed label: a QR code of the text, as a PNG. */
    private static void writeQr(String text, File png) throws Exception {
        // The matrix is 300 by 300. Set modules become black pixels, stored row by row at y * 300
        // + x.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        int[] pixels = new int[300 * 300];
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                pixels[y * 300 + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, 300, 300, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Lets everything but ending the process. */
    private static final class NoExit extends SecurityManager {
        /**
         * Both checkPermission overloads allow everything, which lets the finally block put the
         * earlier manager back. Only checkExit refuses, and it puts the status in the message the
         * test compares.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }
    }
}
