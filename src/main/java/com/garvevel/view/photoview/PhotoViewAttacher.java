/*
 * The photo is drawn with baseMatrix, which fits it into the view, followed by suppMatrix, which
 * holds the user's zoom and drag. Every change goes through suppMatrix and then applyMatrix, which
 * pushes the photo back against the view's edges and sets the combined matrix on the view. Touch
 * events arrive in onTouch, which feeds both gesture detectors, drags the photo by the moving
 * finger centre and tells the parent when it may intercept. Double taps zoom through a
 * ValueAnimator. update must run whenever the drawable or view size changes, because baseMatrix is
 * computed only there.
 */
package com.garvevel.view.photoview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * The zoom of an ImageView. The photo starts fitted whole into the view (1x); a pinch zooms it
 * between 1x and MAX_SCALE around the fingers, a double tap zooms in at the tapped point or back
 * out to 1x, and a zoomed photo can be dragged but never off its edges. A single tap goes to the
 * OnPhotoTapListener. Horizontal swipes are left to the parent (a pager) while the photo is not
 * zoomed, and while a zoomed photo is dragged against its side edge.
 */
public class PhotoViewAttacher implements View.OnTouchListener {
    private static final float MAX_SCALE = 3.0f;
    private static final float DOUBLE_TAP_SCALE = 2.0f;
    private static final long ZOOM_DURATION = 200;

    private final ImageView imageView;
    /** Fits the photo into the view. */
    private final Matrix baseMatrix = new Matrix();
    /** The user's zoom and drag on top of the fitted photo. */
    private final Matrix suppMatrix = new Matrix();
    /**
     * A scratch matrix rebuilt on every getDrawMatrix call; the returned object is shared, not a
     * copy.
     */
    private final Matrix drawMatrix = new Matrix();
    /**
     * Reused by getDisplayRect, so a rect a caller holds changes on the next call.
     */
    private final RectF displayRect = new RectF();
    private final float[] matrixValues = new float[9];

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    /**
     * The running double-tap zoom, if any; it is cancelled before a new one starts and on reset.
     */
    private ValueAnimator zoomAnimator;
    /**
     * The finger centre at the last event, from which ACTION_MOVE works out the drag distance.
     */
    private float lastFocusX;
    private float lastFocusY;

    private OnPhotoTapListener photoTapListener;
    private OnDoubleTouchListener doubleTouchListener;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        // setImageMatrix only takes effect in the MATRIX scale type.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);

        scaleDetector = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float factor = detector.getScaleFactor();
                        // An unusable factor is dropped instead of being written into the matrix.
                        if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                            return false;
                        }
                        // The product is clamped and turned back into a relative step. At 2.5x, a
                        // factor of 1.5 asks for 3.75x, which is held at 3x, so scaleBy gets 3/2.5
                        // = 1.2.
                        float target = Math.max(1f, Math.min(getScale() * factor, MAX_SCALE));
                        scaleBy(target / getScale(), detector.getFocusX(), detector.getFocusY());
                        return true;
                    }
                });

        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (photoTapListener != null) {
                    // the tap as a fraction of the shown photo (outside 0..1 beside it)
                    RectF rect = getDisplayRect();
                    // With the photo shown from x 100 to 500, a tap at x 300 gives 0.5; an empty
                    // rect gives 0.
                    float x = rect.width() > 0 ? (e.getX() - rect.left) / rect.width() : 0f;
                    float y = rect.height() > 0 ? (e.getY() - rect.top) / rect.height() : 0f;
                    photoTapListener.onPhotoTap(PhotoViewAttacher.this.imageView, x, y);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleTouchListener != null) {
                    doubleTouchListener.onDoubleTouchStart();
                }
                // Below 2x (with a small margin for float error) it zooms in to 2x, otherwise out
                // to 1x, so a photo pinched to 2.8x goes back to 1x.
                float target = getScale() < DOUBLE_TAP_SCALE - 0.01f ? DOUBLE_TAP_SCALE : 1f;
                animateZoom(target, e.getX(), e.getY());
                return true;
            }
        });
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        this.photoTapListener = listener;
    }

    public void setOnDoubleTouchListener(OnDoubleTouchListener listener) {
        this.doubleTouchListener = listener;
    }

    /**
     * Fits the current drawable into the view again and drops any zoom; for a new photo or a new
     * view size.
     */
    public void update() {
        Drawable drawable = imageView.getDrawable();
        int width = imageView.getWidth();
        int height = imageView.getHeight();
        // Without a drawable, a measured view or a drawable with a size, baseMatrix stays the
        // identity.
        baseMatrix.reset();
        if (drawable != null && width > 0 && height > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            RectF source = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF target = new RectF(0, 0, width, height);
            baseMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
        }
        reset();
    }

    /**
     * Back to the whole photo at 1x.
     */
    public void reset() {
        if (zoomAnimator != null) {
            // Cancelling still fires onAnimationEnd, so onDoubleTouchEnd is also called for an
            // interrupted zoom.
            zoomAnimator.cancel();
        }
        suppMatrix.reset();
        applyMatrix();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        ViewParent parent = v.getParent();

        // The focus is the middle of the fingers still down, so adding or lifting one does not
        // make the photo jump.
        int skipIndex = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float focusX = 0f;
        float focusY = 0f;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skipIndex) {
                focusX += event.getX(i);
                focusY += event.getY(i);
                count++;
            }
        }
        if (count > 0) {
            focusX /= count;
            focusY /= count;
        }

        if (action == MotionEvent.ACTION_DOWN && parent != null) {
            // At the first touch, the pager may take the gesture only while the photo is at 1x.
            parent.requestDisallowInterceptTouchEvent(getScale() > 1f);
        } else if (action == MotionEvent.ACTION_POINTER_DOWN && parent != null) {
            // a pinch belongs to the photo, not to the pager
            parent.requestDisallowInterceptTouchEvent(true);
        }

        // Both detectors see every event, so pinches and taps are recognised from the same stream.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // When a finger goes down or up, the reference point jumps to the new centre, so
                // the next move carries no sudden delta.
                lastFocusX = focusX;
                lastFocusY = focusY;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = focusX - lastFocusX;
                float dy = focusY - lastFocusY;
                lastFocusX = focusX;
                lastFocusY = focusY;
                // Dragging happens only while zoomed and not during a pinch, where the scale
                // detector moves the photo through its focus.
                if (getScale() > 1f && !scaleDetector.isInProgress()) {
                    suppMatrix.postTranslate(dx, dy);
                    applyMatrix();
                    // This check covers single-finger drags only, so a pinch keeps the pager out.
                    if (event.getPointerCount() == 1 && parent != null) {
                        RectF rect = getDisplayRect();
                        // Half a pixel of slack absorbs float error after applyMatrix has pinned
                        // the edge.
                        boolean atLeftEdge = rect.left >= -0.5f;
                        boolean atRightEdge = rect.right <= imageView.getWidth() + 0.5f;
                        // A rightward move with the left edge showing, or a leftward move with the
                        // right edge showing, hands the gesture back so the pager can turn the
                        // page.
                        if ((atLeftEdge && dx > 0) || (atRightEdge && dx < 0)) {
                            parent.requestDisallowInterceptTouchEvent(false);
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Consuming every event keeps the rest of the gesture coming here.
        return true;
    }

    private void animateZoom(float targetScale, final float focusX, final float focusY) {
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
        }
        // Starts from the current scale, so a zoom started during another continues from wherever
        // that one stopped.
        zoomAnimator = ValueAnimator.ofFloat(getScale(), targetScale);
        zoomAnimator.setDuration(ZOOM_DURATION);
        zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = (Float) animation.getAnimatedValue();
                // The animator gives absolute scales but scaleBy multiplies, so each frame asks
                // for the ratio to the scale reached so far, and the last frame lands on the
                // target.
                scaleBy(scale / getScale(), focusX, focusY);
            }
        });
        zoomAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (doubleTouchListener != null) {
                    doubleTouchListener.onDoubleTouchEnd();
                }
            }
        });
        zoomAnimator.start();
    }

    private void scaleBy(float factor, float focusX, float focusY) {
        // Scaling after the current contents zooms around the focus point in view coordinates;
        // applyMatrix then pulls the photo back onto the view.
        suppMatrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
    }

    private float getScale() {
        suppMatrix.getValues(matrixValues);
        // Only scale and translation are ever put into suppMatrix, so MSCALE_X is the zoom, which
        // is 1 at the fitted size.
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * Keeps the photo on the view: centred along a side where it is smaller than the view,
     * otherwise with no gap at its edges. Then shows it.
     */
    private void applyMatrix() {
        if (imageView.getDrawable() != null) {
            RectF rect = getDisplayRect();
            int width = imageView.getWidth();
            int height = imageView.getHeight();
            float dx = 0f;
            float dy = 0f;
            // With the view 1000 wide and the photo drawn 800 wide from x 50, dx = 100 - 50 = 50,
            // which centres it.
            if (rect.width() <= width) {
                dx = (width - rect.width()) / 2f - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < width) {
                dx = width - rect.right;
            }
            if (rect.height() <= height) {
                dy = (height - rect.height()) / 2f - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < height) {
                dy = height - rect.bottom;
            }
            // The correction is stored in suppMatrix, so later drags and zooms start from the
            // clamped position.
            suppMatrix.postTranslate(dx, dy);
        }
        imageView.setImageMatrix(getDrawMatrix());
    }

    private Matrix getDrawMatrix() {
        // Fitting is applied first and the user's matrix second, so zoom and drag work in view
        // pixels.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        return drawMatrix;
    }

    /**
     * Where the photo is drawn in the view, after fitting, zoom and drag.
     */
    private RectF getDisplayRect() {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            displayRect.setEmpty();
        } else {
            // The drawable's own size is mapped through the same matrix the view draws with.
            displayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            getDrawMatrix().mapRect(displayRect);
        }
        return displayRect;
    }

    public interface OnPhotoTapListener {
        /**
         * x and y are the tap's place as fractions of the shown photo's width and height.
         */
        void onPhotoTap(View view, float x, float y);
    }

    public interface OnDoubleTouchListener {
        /** A double tap starts zooming in or out. */
        void onDoubleTouchStart();

        /** That zoom has finished. */
        void onDoubleTouchEnd();
    }
}
