/*
 * onMeasure lets TextView measure normally, grows the result to a square of the larger side and
 * records the added space as offsetX or offsetY; draw then shifts the canvas by half that space
 * before normal drawing. Example: 30 by 50 becomes 50 by 50 with offsetX 20, so content draws 10
 * pixels right.
 */
package com.garvevel.map.google.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that measures itself as a square of its larger side and
 * centers its content inside that square.
 */
public class SquareTextView extends TextView {
  private int offsetX;
  private int offsetY;

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    final int measuredWidth = getMeasuredWidth();
    final int measuredHeight = getMeasuredHeight();
    final int size = Math.max(measuredWidth, measuredHeight);
    if (measuredWidth > measuredHeight) {
      offsetY = measuredWidth - measuredHeight;
      offsetX = 0;
    } else {
      offsetY = 0;
      offsetX = measuredHeight - measuredWidth;
    }
    setMeasuredDimension(size, size);
  }

  @Override
  public void draw(Canvas canvas) {
    // Integer halving rounds down, so an odd gap leaves the extra pixel on the far side.
    canvas.translate(offsetX / 2, offsetY / 2);
    super.draw(canvas);
  }

  protected SquareTextView() {
    super(null);
  }

  public SquareTextView(Context context) {
    super(context);
  }

  public SquareTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
