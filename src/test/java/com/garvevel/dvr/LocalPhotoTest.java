/*
 * Drives the album and its photo screens under Robolectric with native graphics, so decoded
 * bitmaps and image matrices carry real sizes. Each test places the sample files, opens a screen,
 * and feeds the intent that a tap starts into an activity built directly from it. Touch is
 * simulated with hand-built MotionEvent sequences dispatched straight to views. The scheduler is
 * advanced between steps so that animations and posted work settle before each assertion. The
 * photo list held by LocalMediaManager is shared state: it is checked after the delete result is
 * handed back to the album.
 */
package com.garvevel.dvr;

import static com.garvevel.Screens.text;
import static com.garvevel.dvr.PhoneAlbum.confirm;
import static com.garvevel.dvr.PhoneAlbum.shownList;
import static com.garvevel.dvr.PhoneAlbum.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.garvevel.amdaDvr.ImageDetailActivity;
import com.garvevel.cckit.CameraConfig;
import com.garvevel.model.LocalMediaManager;
import com.garvevel.model.MediaFile;
import com.samoon.c004.cardvr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.ArrayList;

/**
 * Issue 8, job 3: a photo of the album opened in ImageDetailActivity (swipe, zoom, rotate, share,
 * add to the gallery, delete with the result the album reads back); job 6: LocalDisplayActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalPhotoTest {
    @Test
    public void viewsSwipesZoomsSharesAndDeletesAPhoto() throws Exception {
        PhoneAlbum.placeSampleFiles();
        LocalActivity album = PhoneAlbum.openFromHome();
        album.findViewById(R.id.txt_photo).performClick();
        PhoneAlbum.idle();
        // The reference is kept, not copied, because the end of the test expects this same list to
        // have dropped from five photos to four.
        ArrayList<MediaFile> photos = LocalMediaManager.getInstance().getPhotos();
        // Row 1 is tapped, and the detail screen then opens on three pages at page 0. As the
        // asserts below show, its page 1 is the album's photos.get(3).
        tapRow(shownList(album), 1);
        Intent open = shadowOf(album).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), open.getComponent().getClassName());

        // setup() runs create, start and resume. The run(300) that follows lets the pager lay out
        // and the first page decode before its size and adapter are read.
        Activity detail = Robolectric.buildActivity(ImageDetailActivity.class, open).setup().get();
        PhoneAlbum.run(300);
        ViewPager pager = detail.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // The sample photo is 320 by 180 pixels, the same size LocalDisplayActivity is checked
        // against below.
        assertEquals("320x180", text(detail, R.id.tv_resolution));

        // Swipe to the next photo.
        drag(pager, pager.getWidth() * 0.9f, pager.getWidth() * 0.1f);
        // The full second lets the pager's settle animation finish, so that getCurrentItem reports
        // the new page.
        PhoneAlbum.run(1000);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(photos.get(3).date + " " + photos.get(3).time, text(detail, R.id.tv_name));

        // Double tap zooms in.
        ImageView photo = currentPhoto(pager);
        // The X scale of the image matrix at its fitted state, read before zooming, so the double
        // tap is expected to give exactly twice this value.
        float fitted = scale(photo);
        // The two taps are each 30 ms long and about 130 ms apart because tap() runs the clock 100
        // ms, which keeps them within the platform's double-tap window.
        tap(photo, photo.getWidth() / 2f, photo.getHeight() / 2f);
        tap(photo, photo.getWidth() / 2f, photo.getHeight() / 2f);
        PhoneAlbum.run(500);
        assertEquals(2 * fitted, scale(photo), 0.01f);

        // Rotate asks for landscape.
        detail.findViewById(R.id.bar_right_btn).performClick();
        // Only the requested orientation is checked; no configuration change is simulated, so the
        // activity is not recreated.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, detail.getRequestedOrientation());

        // Add to the gallery, share.
        String path = photos.get(3).path;
        detail.findViewById(R.id.tv_sync).performClick();
        // getSavedPaths records every path handed to MediaScannerConnection.scanFile, so this
        // shows the sync button scanned this exact file.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
        detail.findViewById(R.id.tv_share).performClick();
        // Share starts a chooser, and the real ACTION_SEND_MULTIPLE intent sits inside it under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> shared = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Only the trailing file name is matched, so the check holds whatever directory prefix the
        // shared Uri carries.
        assertTrue(shared.get(0).getPath().endsWith("/" + new File(path).getName()));

        // Delete: the file goes, and the album drops it from its list when the result comes back.
        detail.findViewById(R.id.tv_delete).performClick();
        // The delete button only raises a confirmation, and the file is removed only after
        // confirm() accepts it.
        confirm();
        assertTrue(detail.isFinishing());
        assertFalse(new File(path).exists());
        Intent result = shadowOf(detail).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals(path, result.getStringExtra("deleteItem"));
        // Robolectric does not pass results between activities by itself, so the detail screen's
        // result is handed to the album by hand, paired with the intent that opened it.
        shadowOf(album).receiveResult(open, Activity.RESULT_OK, result);
        PhoneAlbum.idle();
        assertEquals(4, photos.size());
        // Both the model list and the shown adapter must drop the deleted photo; either could be
        // updated without the other.
        assertEquals(4, shownList(album).getAdapter().getItemCount());
        for (MediaFile file : photos) {
            assertFalse(path.equals(file.path));
        }
    }

    @Test
    public void localDisplayShowsThePhotoNamedByItsExtra() throws Exception {
        PhoneAlbum.placeSampleFiles();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalDisplayActivity.class);
        intent.putExtra("name", "20240101_120400A.JPG");
        Activity display = Robolectric.buildActivity(LocalDisplayActivity.class, intent).setup().get();
        ImageView image = display.findViewById(R.id.imgView);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(320, bitmap.getWidth());
        assertEquals(180, bitmap.getHeight());
        assertTrue(new File(CameraConfig.thirdKey, "20240101_120400A.JPG").isFile());
        display.findViewById(R.id.back_btn).performClick();
        assertTrue(display.isFinishing());
    }

    /**
     * ViewPager keeps neighbouring pages as children too, so the page on screen is the one whose
     * left edge equals currentItem times the width. For example, item 1 of a 1080-px pager sits at
     * left 1080. Every child is assumed to be an ImageView.
     */
    private static ImageView currentPhoto(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return (ImageView) child;
            }
        }
        throw new AssertionError("no page shown");
    }

    /**
     * Reads only MSCALE_X from the 3x3 image matrix, which is enough while zoom scales both axes
     * equally.
     */
    private static float scale(ImageView view) {
        float[] values = new float[9];
        Matrix matrix = view.getImageMatrix();
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * The down and up events share the down time and the point, are 30 ms apart and carry no meta
     * state. The 100 ms run afterwards lets delayed tap callbacks fire.
     */
    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
        PhoneAlbum.run(100);
    }

    /**
     * Sends five evenly spaced moves 10 ms apart and the up at 60 ms, along the view's vertical
     * middle. From 900 to 100 the moves land at 740, 580, 420, 260 and 100, which is fast enough
     * to register as a fling.
     */
    private static void drag(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 5; i++) {
            float x = fromX + (toX - fromX) * i / 5;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, y, 0));
    }

}
