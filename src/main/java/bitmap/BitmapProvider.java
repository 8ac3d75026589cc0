/*
 * Wraps each new bitmap in a SharedRef, with a releaser that recycles it, so its owners share a
 * bitmap through references instead of recycling it themselves.
 */
package bitmap;

import android.graphics.Bitmap;

import reference.SharedRef;

/**
 * Hands out new bitmaps under a counted reference; the bitmap is recycled when its last
 * reference is closed.
 */
public class BitmapProvider {

    /**
     * The releaser keeps no state, so one static instance serves every bitmap this class creates.
     */
    private static final SharedRef.Releaser<Bitmap> RECYCLER = new SharedRef.Releaser<Bitmap>() {
        @Override
        public void release(Bitmap bitmap) {
            bitmap.recycle();
        }
    };

    /** A transparent ARGB_8888 bitmap of the given size. */
    public SharedRef<Bitmap> createBitmap(int width, int height) {
        // The caller owns the returned reference and must close it before the bitmap is recycled.
        return new SharedRef<>(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), RECYCLER);
    }
}
