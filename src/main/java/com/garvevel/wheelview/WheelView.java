/*
 * Turns touches into a pixel scroll position and draws the adapter's rows around it; every move
 * goes through scrollTo, which clamps the position to the rows. Drags move it directly, and flings
 * start a Scroller whose positions computeScroll applies each frame. When a fling ends, or a
 * finger lifts without one, snapToItem animates to the nearest row. The flinging flag separates
 * these cases so each gesture snaps once.
 */
package com.garvevel.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * A vertical wheel of text rows. Dragging scrolls it, a fling keeps it turning, and it always
 * comes to rest with one row in the middle band: the current item.
 */
public class WheelView extends View {
    /**
     * The measured height holds this many rows, and onDraw reaches VISIBLE_ITEMS / 2, i.e. 2, rows
     * each way from the middle.
     */
    private static final int VISIBLE_ITEMS = 5;
    private static final int SNAP_DURATION = 200;

    private TimeSearchAdapter adapter;
    /**
     * Scroll position in pixels: row i is in the middle when it equals i * itemHeight.
     */
    private int scrollPosition;
    /**
     * Row height in pixels, 2.2 times the text size; it is also the scroll distance from one row
     * to the next.
     */
    private int itemHeight;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final GestureDetector gestureDetector;
    private final Scroller scroller;
    /**
     * Set while a fling runs; computeScroll clears it and snaps once the fling stops.
     */
    private boolean flinging;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                getResources().getDisplayMetrics());
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
        itemHeight = (int) (textSize * 2.2f);

        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops any fling or snap, so the finger takes the wheel where it is.
                scroller.forceFinished(true);
                flinging = false;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                getParent().requestDisallowInterceptTouchEvent(true);
                // distanceY is old Y minus new Y, so dragging up raises the position and brings
                // later rows to the middle.
                scrollTo((int) (scrollPosition + distanceY));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Negated because an upward fling has negative velocity but must raise the
                // position; the end point is bounded to 0..maxPosition.
                scroller.fling(0, scrollPosition, 0, (int) -velocityY, 0, 0, 0, maxPosition());
                flinging = true;
                postInvalidateOnAnimation();
                return true;
            }
        });
    }

    public void setViewAdapter(TimeSearchAdapter adapter) {
        this.adapter = adapter;
        scroller.forceFinished(true);
        scrollPosition = 0;
        // The measured width depends on the texts, so a new adapter needs a new measure.
        requestLayout();
        invalidate();
    }

    /**
     * The row in the middle, or the row the wheel is settling on while it still turns.
     */
    public int getCurrentItem() {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return 0;
        }
        // While a fling or snap runs, this reads where the Scroller will stop, not where it is
        // now.
        int position = scroller.isFinished() ? scrollPosition : scroller.getFinalY();
        // E.g. itemHeight 100 and position 250 give round(2.5) = 3, which is then clamped to the
        // last row.
        int item = Math.round(position / (float) itemHeight);
        return Math.max(0, Math.min(item, adapter.getItemsCount() - 1));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || adapter == null) {
            return false;
        }
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // After a fling the snap waits for computeScroll, so it is not started here.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !flinging) {
            snapToItem();
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrY());
            postInvalidateOnAnimation();
        } else if (flinging) {
            flinging = false;
            snapToItem();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight();
        if (adapter != null) {
            float widest = 0;
            for (int i = 0; i < adapter.getItemsCount(); i++) {
                widest = Math.max(widest, textPaint.measureText(adapter.getItemText(i)));
            }
            // One row height on top of the widest text leaves half a row on each side.
            width += (int) widest + itemHeight;
        }
        int height = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        // the middle band
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);

        if (adapter == null) {
            return;
        }
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // ascent is negative and descent positive, so this puts the text's vertical middle on the
        // row's centre.
        float baselineOffset = -(metrics.ascent + metrics.descent) / 2f;
        // Draws three rows each way from the row at position / itemHeight; e.g. position 250 and
        // height 100 give rows 0 to 5, cut to the last index.
        int first = Math.max(0, scrollPosition / itemHeight - VISIBLE_ITEMS / 2 - 1);
        int last = Math.min(adapter.getItemsCount() - 1, scrollPosition / itemHeight + VISIBLE_ITEMS / 2 + 1);
        for (int i = first; i <= last; i++) {
            float offset = i * itemHeight - scrollPosition;
            // rows fade and lighten away from the middle
            float distance = Math.min(1f, Math.abs(offset) / (itemHeight * (VISIBLE_ITEMS / 2 + 0.5f)));
            textPaint.setColor(Math.abs(offset) < itemHeight / 2f ? Color.BLACK : Color.GRAY);
            // setColor resets alpha, so alpha is set after it; rows 2.5 rows or more from the
            // middle get 30% opacity, the middle row full.
            textPaint.setAlpha((int) (255 * (1f - 0.7f * distance)));
            canvas.drawText(adapter.getItemText(i), centerX, centerY + offset + baselineOffset, textPaint);
        }
    }

    private void scrollTo(int position) {
        scrollPosition = Math.max(0, Math.min(position, maxPosition()));
        invalidate();
    }

    private void snapToItem() {
        int target = getCurrentItem() * itemHeight;
        if (target != scrollPosition) {
            scroller.startScroll(0, scrollPosition, 0, target - scrollPosition, SNAP_DURATION);
            postInvalidateOnAnimation();
        }
    }

    private int maxPosition() {
        // With no rows the product is negative and becomes 0.
        return adapter == null ? 0 : Math.max(0, (adapter.getItemsCount() - 1) * itemHeight);
    }
}
