/*
 * Provides a default post-processing step that draws the source at the origin onto a provider
 * bitmap of the same size.
 */
package postprocess;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import bitmap.BitmapProvider;
import cache.ImageKey;
import reference.SharedRef;

/**
 * Turns a loaded bitmap into the one to show. The result is a new bitmap from the provider, which
 * the caller closes; the source stays the caller's. Subclasses override process; the default
 * copies the source unchanged.
 */
public class BitmapPostprocessor {

    public SharedRef<Bitmap> process(Bitmap source, BitmapProvider provider) {
        SharedRef<Bitmap> ref = provider.createBitmap(source.getWidth(), source.getHeight());
        try {
            new Canvas(ref.get()).drawBitmap(source, 0, 0, null);
            // The clone raises the count to 2 and the finally closes the first handle, so the
            // caller gets the only open handle. If drawing throws, the finally drops the count to
            // 0 and the bitmap is released.
            return SharedRef.cloneOf(ref);
        } finally {
            SharedRef.closeQuietly(ref);
        }
    }

    /** A name for logs. */
    public String getName() {
        return getClass().getName();
    }

    /** The key results are cached under, or null when they must not be cached. */
    public ImageKey getCacheKey() {
        return null;
    }
}
