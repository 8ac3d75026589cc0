// Stand-in for SwipeMenuAdapter of recyclerview-swipe (the served 1.1.4 AAR has SwipeMenuRecyclerView
// but no SwipeMenuAdapter): an adapter whose subclasses make the item's content view and then the
// holder around it.
package com.yanzhenjie.recyclerview.swipe;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public abstract class SwipeMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public abstract View onCreateContentView(ViewGroup parent, int viewType);

    public abstract RecyclerView.ViewHolder onCompatCreateViewHolder(View realContentView, int viewType);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passes on the bare content view; the library wraps it with swipe menus.
        return onCompatCreateViewHolder(onCreateContentView(parent, viewType), viewType);
    }
}
