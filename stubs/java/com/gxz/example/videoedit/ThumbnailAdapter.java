package com.gxz.example.videoedit;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the video-edit sample's (com.gxz.example.videoedit) thumbnail strip adapter: one
 * ImageView of the given width per extracted frame, in the order the frames arrive.
 */
public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.FrameHolder> {
    private final Context context;
    private final int itemWidth;
    private final List<GpsParser> items = new ArrayList<GpsParser>();

    public ThumbnailAdapter(Context context, int itemWidth) {
        this.context = context;
        this.itemWidth = itemWidth;
    }

    public void addItem(GpsParser item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public FrameHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView image = new ImageView(context);
        image.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new FrameHolder(image);
    }

    @Override
    public void onBindViewHolder(FrameHolder holder, int position) {
        holder.image.setImageBitmap(BitmapFactory.decodeFile(items.get(position).path));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class FrameHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        FrameHolder(ImageView image) {
            super(image);
            this.image = image;
        }
    }
}
