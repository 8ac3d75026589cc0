/*
 * Shows the photo markers of a cluster as a RecyclerView list of thumbnails. Rows bind each
 * marker's thumbnail by position from the list given at construction. A tap on a row's image
 * reports its adapter position to the listener set through setOnItemClickListener.
 */
package app.cluster;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.photo2.PhotoMarker;

import com.samoon.c004.cardvr.R;

import java.util.ArrayList;

/**
 * 聚合列表
 */
public class ClusterItemAdapter extends RecyclerView.Adapter<ClusterItemAdapter.ItemHolder> {
    private Context context;
    /**
     * Held by reference, not copied; getItemCount and onBindViewHolder read it directly.
     */
    private ArrayList<PhotoMarker> items;

    private OnItemClickListener listener;

    public ClusterItemAdapter(Context context, ArrayList<PhotoMarker> items) {
        this.context = context;
        this.items = items;
    }


    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.img_item,parent,false);
        final ItemHolder holder = new ItemHolder(v);
        // The listener field is read at click time, so a listener set after holders exist still
        // receives clicks.
        holder.image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Read from the holder on each click rather than captured at creation, because a
                // holder is rebound to other rows as it is recycled; it can be
                // RecyclerView.NO_POSITION (-1) during a pending layout and is passed on as is.
                int position=holder.getAdapterPosition();
                if(listener!=null){
                    listener.onItemClick(position);
                }
            }
        });
        holder.root.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int position=holder.getAdapterPosition();

            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {

        final PhotoMarker item=items.get(position);

        Bitmap bitmap=item.getThumbnail();
        holder.image.setImageBitmap(bitmap);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Keeps the item_img view and the row root so binding does no view lookups.
     */
    class ItemHolder extends RecyclerView.ViewHolder{
        ImageView image;
        View root;

        public ItemHolder(View itemView) {
            super(itemView);
            image=(ImageView)itemView.findViewById(R.id.item_img);
            root=itemView;
        }
    }

    /**
     * Receives the adapter position of a tapped thumbnail.
     */
    public interface OnItemClickListener{
        void onItemClick(int index);
    }

    public void setOnItemClickListener(OnItemClickListener handler){
        listener=handler;
    }
}
