/*
 * Shows video and audio entries in a swipe-menu RecyclerView, with date header rows between them,
 * using each MediaFile's type as the view type. Header rows get a date or "today" label. Every
 * other row gets a name, size, downloaded marker, selection mark and thumbnail. The thumbnail's
 * source depends on CameraConfig.prefixSA, the item's type and whether the item already holds a
 * bitmap. Clicks on non-header rows go to an OnRemoteVideoClickListener as an adapter position.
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

public class RemoteVideoAdapter extends SwipeMenuAdapter {
    private Fragment fragment;
    private ArrayList<MediaFile> mediaFiles = null;
    /**
     * This is a separate interface from OnItemClickListener, so callers must pass an
     * OnRemoteVideoClickListener.
     */
    private OnRemoteVideoClickListener listener;
    private LayoutInflater inflater = null;

    @Override
    public RecyclerView.ViewHolder onCompatCreateViewHolder(View realContentView, int viewType) {
        return createHolder(realContentView, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((RemoteVideoViewHolder) holder, position);
    }

    public RemoteVideoAdapter(Fragment fragment, ArrayList<MediaFile> items) {
        this.fragment = fragment;
        mediaFiles = items;
    }

    public void setOnItemClickListener(OnRemoteVideoClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return mediaFiles == null ? 0 : mediaFiles.size();
    }

    @Override
    public int getItemViewType(int position) {
        MediaFile mediaFile = mediaFiles.get(position);
        // Passed through unchanged, so holders are reused only among items of the same type.
        return mediaFile.type;
    }

    // View type 5 is a date header, everything else a video or audio file
    @Override
    public View onCreateContentView(ViewGroup parent, int viewType) {
        if (inflater == null)
            inflater = LayoutInflater.from(parent.getContext());

        View view;
        if (viewType == 5){
            view = inflater.inflate(R.layout.item_remote_date_photo, parent, false);
        } else {
            view = inflater.inflate(R.layout.item_remote_video_grid, parent, false);
        }

        return view;
    }

    public RemoteVideoViewHolder createHolder(View view, int i) {
        RemoteVideoViewHolder holder = new RemoteVideoViewHolder(fragment, view, i);
        // Copied when the holder is created, so the listener must be set before rows are first
        // built to reach every holder.
        holder.listener = listener;
        return holder;
    }

    public void bindHolder(RemoteVideoViewHolder holder, int position) {
        holder.bind(mediaFiles.get(position));
    }

    static class RemoteVideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Fragment fragment;
        private ImageView thumbnail;
        private ImageView selectIcon;
        private TextView nameText;
        private TextView downloadedText;
        private TextView sizeText;

        private int viewType;
        private TextView flagText;
        private OnRemoteVideoClickListener listener;

        private RemoteVideoViewHolder(Fragment fragment, View itemView, int type) {
            super(itemView);
            this.fragment = fragment;

            viewType = type;

            // Every non-header type, audio included, uses the grid layout and gets the same
            // widgets and a click handler.
            if (viewType == 5){
                flagText = (TextView) itemView.findViewById(R.id.txt_flag);
            } else {
                thumbnail = (ImageView) itemView.findViewById(R.id.img);
                selectIcon = (ImageView) itemView.findViewById(R.id.img_select);
                nameText = (TextView) itemView.findViewById(R.id.name_txt);
                downloadedText = (TextView) itemView.findViewById(R.id.downloaded_txt);
                sizeText = (TextView) itemView.findViewById(R.id.size_txt);

                itemView.setOnClickListener(this);
            }
        }

        public void bind(MediaFile item) {
            if (viewType == 5){
                if (item.today) {
                    flagText.setText(fragment.getString(R.string.today));
                } else {
                    flagText.setText(item.date);
                }
            } else {
                // Set unconditionally, so a null name clears the text.
                nameText.setText(item.name);
                if ("NBDVR612".equals(CameraConfig.prefixSA)) {
                    if (item.localPath != null) {
                        // The thumbnail is looked for beside the local copy with the extension
                        // swapped, so "/sd/clip.h264" becomes "/sd/clip.JPG". String.replace swaps
                        // every occurrence, and a path without ".h264" is loaded unchanged.
                        String thumbPath = item.localPath.replace(".h264", ".JPG");
                        File file = new File(thumbPath);

                        // Existence only decides whether to log; the load is requested either way.
                        if (file.exists()) {
                            Logger2.log("RemoteVideoAdapter", "path:" + item.path + ", localPath:" + item.localPath + ", targetPath:" + file.getAbsolutePath());
                        }
                        Glide.with(fragment).load(Uri.fromFile(file)).asBitmap()
                                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                                .centerCrop()
                                .placeholder(R.mipmap.placeholder_photo)
                                .into(thumbnail);
                    }
                } else {
                    // Type 3 is an audio file
                    if (item.type == 3) {
                        // With other prefixes, audio never uses a held bitmap or the file; it gets
                        // the voice placeholder, scaled to fit inside the view.
                        thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        thumbnail.setImageDrawable(fragment.getResources().getDrawable(R.mipmap.placeholder_voice));
                    } else if (item.thumbnail != null) {
                        thumbnail.setImageDrawable(new BitmapDrawable(fragment.getResources(), item.thumbnail));
                    } else {
                        // With no held bitmap, Glide decodes the file at path, center-crops it and
                        // disk-caches it in that form. A null path leaves the thumbnail unchanged.
                        if (item.path != null) {
                            File file = new File(item.path);

                            Glide.with(fragment).load(Uri.fromFile(file)).asBitmap()
                                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                                    .centerCrop()
                                    .placeholder(R.mipmap.placeholder_photo)
                                    .into(thumbnail);
                        }
                    }
                }

                Logger2.log("RemoteVideoAdapter", "downloaded:" + item.downloaded);
                // Visibility is set in both directions so a recycled row does not keep the
                // previous item's marker.
                if (item.downloaded)
                    downloadedText.setVisibility(View.VISIBLE);
                else
                    downloadedText.setVisibility(View.GONE);

                if (item.sizeText != null) {
                    sizeText.setText(item.sizeText);
                }

                if (item.selected)
                    selectIcon.setVisibility(View.VISIBLE);
                else
                    selectIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                int adapterPosition = getAdapterPosition();
                // May be RecyclerView.NO_POSITION (-1) while the row is being removed.
                listener.onItemClick(adapterPosition);
            }
        }
    }
}
