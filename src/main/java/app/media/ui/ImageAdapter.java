/*
 * Shows one clickable ImageView per ImageItem, filled from the bitmap of the item's drawable.
 * createHolder inflates the row and wires its click handlers, and bindImage sets the bitmap. Image
 * taps reach OnImageClickListener as an adapter position.
 */
package app.media.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import entity.ImageItem;

import com.samoon.c004.cardvr.R;

import java.util.ArrayList;

public class ImageAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<ImageItem> items;
    private OnImageClickListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindImage((ImageViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ImageAdapter(Context context, ArrayList<ImageItem> items) {
        this.context = context;
        this.items = items;
    }

    public ImageViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.img_item, parent, false);
        final ImageViewHolder holder = new ImageViewHolder(view);
        // The listener field is read when the click happens rather than when the holder is
        // created, so setOnItemClickListener also takes effect for rows already on screen. The
        // position can be RecyclerView.NO_POSITION (-1) while a row is being removed.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();

                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read, but clicks on the row itself are not forwarded
                holder.getAdapterPosition();
            }
        });

        return holder;
    }

    public void bindImage(ImageViewHolder holder, int position) {
        ImageItem imageItem = items.get(position);
        // Each item's drawable must be non-null; its bitmap is set on the view as is, with no
        // scaling done here.
        Bitmap bmp = imageItem.getDrawable().getBitmap();
        holder.image.setImageBitmap(bmp);
    }

    @Override
    public int getItemCount() {
        // items must be non-null, since its size is read directly.
        return items.size();
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        View container;

        public ImageViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.item_img);
            container = itemView;
        }
    }

    public void setOnItemClickListener(OnImageClickListener listener) {
        this.listener = listener;
    }

    /**
     * Kept separate from OnItemClickListener even though its single method has the same signature,
     * so an implementation of one cannot be passed where the other is expected.
     */
    public interface OnImageClickListener {
        void onItemClick(int position);
    }
}
