/*
 * Forwards its listeners and reset to the attacher created in the constructor. It asks the
 * attacher to fit the photo again whenever the drawable or the view size changes.
 */
package com.garvevel.view.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * An ImageView whose photo can be zoomed by pinch and double tap and dragged while zoomed; the
 * work is done by its PhotoViewAttacher.
 */
public class PhotoView extends ImageView {
    private PhotoViewAttacher attacher;

    public PhotoView(Context context) {
        super(context);
        attacher = new PhotoViewAttacher(this);
    }

    /**
     * Drops the zoom, e.g. before a pooled view shows another page.
     */
    public void reset() {
        attacher.reset();
    }

    public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
        attacher.setOnPhotoTapListener(listener);
    }

    public void setOnDoubleTouchListener(PhotoViewAttacher.OnDoubleTouchListener listener) {
        attacher.setOnDoubleTouchListener(listener);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // null while the ImageView constructor runs
        if (attacher != null) {
            // A new drawable is fitted afresh, and any zoom from the previous photo is dropped.
            attacher.update();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change refits the photo and also resets the zoom.
        attacher.update();
    }
}
