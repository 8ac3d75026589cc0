package com.garvevel.map.baidu.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samoon.c004.cardvr.R;

/**
 * A generic utility class for creating iconic text labels.
 */
public class TextBubble {

  private final Context context;

  private int rotation;
  private ViewGroup root;
  private View content;
  private TextView textView;

  private float anchorX = 0.5f;
  private float anchorY = 1f;
  private RotationLayout rotationLayout;

  /**
   * Creates an icon text factory.
   */
  public TextBubble(Context context) {
    this.context = context;
    root = (ViewGroup) LayoutInflater.from(this.context)
        .inflate(R.layout.text_bubble, null);
    // The layout's first child must be a RotationLayout, or this cast fails.
    rotationLayout = (RotationLayout) root.getChildAt(0);
    View child = rotationLayout.getChildAt(0);
    textView = child instanceof TextView ? (TextView) child : null;
    setTextStyle(1);
  }

  /**
   * Renders the bubble into a bitmap, applying the current rotation.
   */
  public Bitmap toBitmap() {
    // Measure the content view.
    int spec = View.MeasureSpec.makeMeasureSpec(0 /* any */, View.MeasureSpec.UNSPECIFIED);
    // UNSPECIFIED lets the bubble take its natural size with no parent limit.
    root.measure(spec, spec);
    int measuredWidth = root.getMeasuredWidth();
    int measuredHeight = root.getMeasuredHeight();
    root.layout(0, 0, measuredWidth, measuredHeight);

    // If we're rotating, swap the width/height for the bitmap.
    int width = (rotation == 1 || rotation == 3) ? // 90 or 270 degrees
        root.getMeasuredHeight() : measuredWidth;
    int height = (rotation == 1 || rotation == 3) ? // 90 or 270 degrees
        root.getMeasuredWidth() : measuredHeight;

    // For rotations 1 and 3 the width and height are swapped, so 100x40 content gives a 40x100
    // bitmap.
    Bitmap r = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    // Clears the bitmap to transparent so only the bubble's own pixels appear.
    r.eraseColor(Color.TRANSPARENT);
    Canvas canvas = new Canvas(r);
    if (rotation != 0) {
      if (rotation == 1) { // 90 degrees.
        // Rotating 90 degrees about the origin moves the content to negative x. Translating by
        // width first brings it back inside the bitmap.
        canvas.translate(width, 0);
        canvas.rotate(90);
      } else if (rotation == 2) { // 180 degrees.
        // A 180-degree turn about the centre keeps the content within the same bounds, so no
        // translate is needed.
        canvas.rotate(180, measuredWidth / 2, measuredHeight / 2);
      } else { // 270 degrees.
        // For 270 degrees the content would land at negative y, so the canvas is first moved down
        // by height.
        canvas.translate(0, height);
        canvas.rotate(270);
      }
    }

    root.draw(canvas);

    return r;
  }

  /**
   * Sets the content view shown inside the rotation layout, replacing any
   * previous content.
   *
   * @param view the content view to display in the icon.
   */
  public void setContent(View view) {
    rotationLayout.removeAllViews();
    rotationLayout.addView(view);
    content = view;
    textView = view instanceof TextView ? (TextView) view : null;
  }

  /**
   * Sets text appearance.
   *
   * @param resid Resource identifier. Must correspond to a data type created
   * by the aapt tool from style resources.
   */
  public void applyTextAppearance(Context context, int resid) {
    // Does nothing while no text view is set.
    if (textView != null) {
      textView.setTextAppearance(context, resid);
    }
  }

  /**
   * Sets text style.
   *
   * @param style the style id
   */
  public void setTextStyle(int style) {

    int r = resolveStyle(style);
    applyTextAppearance(context, r);
  }

  private static int resolveStyle(int style) {
    switch (style) {
      case 4:
      case 5:
      case 6:
      case 7:
        return -1;
      default:
        return -1;
    }
  }
}
