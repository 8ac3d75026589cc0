/*
 * A plain FrameLayout subclass with the two standard constructors, so a layout can inflate it by
 * class name and it lays out children as a FrameLayout.
 */
package com.garvevel.map.google.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame TextBubble puts its content in (the first child of its layout). TextBubble turns the
 * drawn bitmap itself, so the frame only holds the content.
 */
public class RotationLayout extends FrameLayout {

    public RotationLayout(Context context) {
        super(context);
    }

    public RotationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
