/*
 * Shows photo entries in a swipe-menu RecyclerView, with date header rows between them, using each
 * MediaFile's type as the view type. Type 5 rows get a date or "today" label, and every other type
 * gets a photo row. The photo thumbnail comes either from a local file through Glide or from a
 * bitmap held by the item, depending on CameraConfig.prefixSA. Photo-row clicks reach the
 * OnItemClickListener as an adapter position.
 */
package app.media.ui;

import android.app.Fragment;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvevel.cckit.CameraConfig;
import com.garvevel.model.MediaFile;
import com.samoon.c004.cardvr.R;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuAdapter;

import app.net.Logger2;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.ArrayList;

public class RemotePhotoAdapter extends SwipeMenuAdapter {
    private Fragment fragment;
    private ArrayList<MediaFile> mediaFiles = null;
    private OnItemClickListener listener;
    private LayoutInflater inflater = null;

    @Override
    public RecyclerView.ViewHolder onCompatCreateViewHolder(View realContentView, int viewType) {
        return createHolder(realContentView, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((RemotePhotoViewHolder) holder, position);
    }

    public RemotePhotoAdapter(Fragment fragment, ArrayList<MediaFile> items) {
        this.fragment = fragment;
        mediaFiles = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return mediaFiles == null ? 0 : mediaFiles.size();
    }

    @Override
    public int getItemViewType(int position) {
        MediaFile mediaFile = mediaFiles.get(position);
        // Returned unchanged, so holders are reused only among items of the same type, which keeps
        // header and photo holders apart.
        return mediaFile.type;
    }

    // View type 5 is a date header, everything else a photo
    @Override
    public View onCreateContentView(ViewGroup parent, int viewType) {
        if (inflater == null)
            inflater = LayoutInflater.from(parent.getContext());

        View view;
        if (viewType == 5){
            view = inflater.inflate(R.layout.item_remote_date_photo, parent, false);
        } else {
            view = inflater.inflate(R.layout.item_local_photo, parent, false);
        }

        return view;
    }

    public RemotePhotoViewHolder createHolder(View view, int i) {
        RemotePhotoViewHolder holder = new RemotePhotoViewHolder(fragment, view, i);
        // Copied when the holder is created, so setOnItemClickListener must come before rows are
        // first built to reach every holder.
        holder.listener = listener;
        return holder;
    }

    public void bindHolder(RemotePhotoViewHolder holder, int position) {
        holder.bind(mediaFiles.get(position));
    }

    static class RemotePhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private Fragment fragment;
        private ImageView thumbnail;
        private ImageView selectIcon;
        private TextView nameText;

        private int viewType;
        private TextView flagText;
        private OnItemClickListener listener;

        private RemotePhotoViewHolder(Fragment fragment, View itemView, int type) {
            super(itemView);
            this.fragment = fragment;

            viewType = type;

            // Every non-header type gets the photo widgets and a click handler, which matches the
            // two-way layout choice in onCreateContentView.
            if (viewType == 5){
                flagText = (TextView) itemView.findViewById(R.id.txt_flag);
            } else {
                thumbnail = (ImageView) itemView.findViewById(R.id.img);
                selectIcon = (ImageView) itemView.findViewById(R.id.img_select);
                nameText = (TextView) itemView.findViewById(R.id.name_txt);

                itemView.setOnClickListener(this);
            }
        }

        public void bind(MediaFile item) {
            Logger2.print("photo setData type:" + item.date + ", time:" + item.name + ", type:" + viewType + ", pos:" + getAdapterPosition());

            if (viewType == 5){
                if (item.today) {
                    flagText.setText(fragment.getString(R.string.today));
                } else {
                    flagText.setText(item.date);
                }
            } else {
                if (item.name != null) {
                    nameText.setVisibility(View.VISIBLE);
                    nameText.setText(item.name);
                }

                // The thumbnail is loaded from the local copy only when prefixSA equals this
                // literal exactly, compared with equals. With a null localPath, nothing is set on
                // the thumbnail.
                if ("NBDVR612".equals(CameraConfig.prefixSA)) {
                    if (item.localPath != null) {
                        File file = new File(item.localPath);

                        // The existence check only decides whether to log; Glide is asked to load
                        // the file either way.
                        if (file.exists()) {
                            Logger2.log("RemotePhotoAdapter", "path:" + item.path + ", localPath:" + item.localPath);
                        }

                        Glide.with(fragment).load(Uri.fromFile(file)).asBitmap()
                                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                                .centerCrop()
                                .placeholder(R.mipmap.placeholder_photo)
                                .into(thumbnail);
                    }
                } else {
                    // Other prefixes use the bitmap already held by the item, or the photo
                    // placeholder when there is none, without touching any file.
                    if (item.thumbnail != null)
                        thumbnail.setImageDrawable(new BitmapDrawable(fragment.getResources(), item.thumbnail));
                    else
                        thumbnail.setImageDrawable(fragment.getResources().getDrawable(R.mipmap.placeholder_photo));
                }

                // Set in both directions because holders are recycled, and the mark must not carry
                // over from a previous item.
                if (item.selected)
                    selectIcon.setVisibility(View.VISIBLE);
                else
                    selectIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // May be RecyclerView.NO_POSITION (-1) while the row is being removed.
                int adapterPosition = getAdapterPosition();
                listener.onItemClick(adapterPosition);
            }
        }
    }
}
