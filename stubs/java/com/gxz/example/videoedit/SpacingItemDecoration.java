package com.gxz.example.videoedit;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Stand-in for the video-edit sample's (com.gxz.example.videoedit) item decoration: `space` px
 * before the first and after the last of `count` items, so the strip starts and ends aligned with
 * the range bar.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;
    private final int count;

    public SpacingItemDecoration(int space, int count) {
        this.space = space;
        this.count = count;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.left = position == 0 ? space : 0;
        outRect.right = position == count - 1 ? space : 0;
    }
}
