/*
 * Lists local media files in a swipe-menu RecyclerView and uses each MediaFile's type field
 * directly as the view type. onCreateContentView picks a date header, photo or video/audio layout,
 * and the LocalMediaViewHolder constructor finds the widgets that layout holds. bind fills a
 * header with a date or "today" label. For a file it fills a thumbnail, name and selection mark,
 * plus resolution, size, duration and lock mark for video and audio. Clicks on file rows reach the
 * OnItemClickListener as an adapter position; header rows take no clicks.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvevel.model.MediaFile;
import com.samoon.c004.cardvr.R;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.ArrayList;

public class LocalMediaAdapter extends SwipeMenuAdapter {
    /**
     * Used for string and resource lookups and as the Glide lifecycle owner, so thumbnail loads
     * are tied to this fragment.
     */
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
        bindHolder((LocalMediaViewHolder) holder, position);
    }

    public LocalMediaAdapter(Fragment fragment, ArrayList<MediaFile> items) {
        this.fragment = fragment;
        this.mediaFiles = items;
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
        // The type goes straight to the RecyclerView, so holders are reused only between items of
        // the same type, which keeps each holder's widget set matching its layout.
        return mediaFile.type;
    }

    // View types: 5 is a date header, 1 a photo, 0/2/3 a video or audio file
    @Override
    public View onCreateContentView(ViewGroup parent, int viewType) {
        if (inflater == null)
            inflater = LayoutInflater.from(parent.getContext());

        View view;
        if (viewType == 5){
            view = inflater.inflate(R.layout.item_remote_date_photo, parent, false);
        } else if (viewType == 1) {
            view = inflater.inflate(R.layout.item_local_photo, parent, false);
        } else {
            // Types 0, 2 and 3 land here, as does any value other than 1 and 5.
            view = inflater.inflate(R.layout.item_local_video, parent, false);
        }

        return view;
    }

    public LocalMediaViewHolder createHolder(View view, int i) {
        LocalMediaViewHolder holder = new LocalMediaViewHolder(fragment, view, i);
        // The listener is copied when the holder is created, so it must be set before rows are
        // first built for every holder to use it.
        holder.listener = listener;

        return holder;
    }

    public void bindHolder(LocalMediaViewHolder holder, int position) {
        MediaFile mediaFile = mediaFiles.get(position);
        holder.bind(mediaFile);
    }

    static class LocalMediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Fragment fragment;
        private ImageView thumbnail;
        private ImageView lockIcon;
        private ImageView selectIcon;
        private RelativeLayout durationLayout;
        private TextView resolutionText;
        private TextView nameText;
        private TextView durationText;
        private TextView sizeText;

        private int viewType;
        private TextView flagText;
        private OnItemClickListener listener;

        /**
         * For any type other than 0, 1, 2, 3 or 5, no widgets are looked up and no click handler
         * is set.
         */
        private LocalMediaViewHolder(Fragment fragment, View itemView, int type) {
            super(itemView);
            this.fragment = fragment;

            viewType = type;

            if (viewType == 5){
                flagText = itemView.findViewById(R.id.txt_flag);
            } else if (viewType == 0 || viewType == 2 || viewType == 3) {
                thumbnail = itemView.findViewById(R.id.img);
                lockIcon = itemView.findViewById(R.id.img_lock);
                selectIcon = itemView.findViewById(R.id.img_select);
                durationLayout = itemView.findViewById(R.id.duration_layout);
                nameText = itemView.findViewById(R.id.name_txt);
                resolutionText = itemView.findViewById(R.id.resolution_txt);
                durationText = itemView.findViewById(R.id.duration_txt);
                sizeText = itemView.findViewById(R.id.size_txt);

                itemView.setOnClickListener(this);
            } else if (viewType == 1) {
                thumbnail = itemView.findViewById(R.id.img);
                selectIcon = itemView.findViewById(R.id.img_select);
                nameText = itemView.findViewById(R.id.name_txt);

                itemView.setOnClickListener(this);
            }
        }

        public void bind(MediaFile item) {
            if (viewType == 5){
                if (item.today) {
                    // A header shows the localized today string when the flag is set, and
                    // otherwise the item's date text as given.
                    flagText.setText(fragment.getString(R.string.today));
                } else {
                    flagText.setText(item.date);
                }
            } else if (viewType == 0 || viewType == 2 || viewType == 3) {
                // A bitmap already held by the item wins. Otherwise Glide decodes types 0 and 2
                // from the file path, center-crops them and caches the cropped result on disk,
                // showing a placeholder until loaded. Type 3 gets a voice placeholder with no
                // decoding.
                if (item.thumbnail != null) {
                    thumbnail.setImageDrawable(new BitmapDrawable(fragment.getResources(), item.thumbnail));
                } else {
                    if (item.type == 0 || item.type == 2) {
                        File file = new File(item.path);

                        Glide.with(fragment).load(Uri.fromFile(file)).asBitmap()
                                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                                .centerCrop()
                                .placeholder(R.mipmap.placeholder_photo)
                                .into(thumbnail);
                    } else if (item.type == 3) {
                        thumbnail.setImageResource(R.mipmap.placeholder_voice);
                    }
                }
                nameText.setText(item.name);

                // 音频文件显示 AAC
                if (item.type == 3) {
                    resolutionText.setText("AAC");
                } else if (item.resolution != null) {
                    // The first substring found in this order decides the label, and a string
                    // matching none keeps 1080P. For example, "2560x1440" gives 1440P, "3840x2160"
                    // gives 4K, "2304x1296" gives 1296P and "1280x720" gives 720P.
                    String resolution = "1080P";

                    if (item.resolution.contains("1440")) {
                        resolution = "1440P";
                    } else if (item.resolution.contains("3840")) {
                        resolution = "4K";
                    } else if (item.resolution.contains("1296")) {
                        resolution = "1296P";
                    } else if (item.resolution.contains("1080")) {
                        resolution = "1080P";
                    } else if (item.resolution.contains("720")) {
                        resolution = "720P";
                    } else if (item.resolution.contains("480")) {
                        resolution = "480P";
                    }
                    resolutionText.setText(resolution);
                }

                if (item.sizeText != null) {
                    sizeText.setText(item.sizeText);
                }
                // Shows the duration block whenever a duration is known and hides it again
                // for items without one.
                if (item.duration != null) {
                    durationText.setText(item.duration);
                    durationLayout.setVisibility(View.VISIBLE);
                } else if (durationLayout.isShown() && item.duration == null) {
                    durationLayout.setVisibility(View.GONE);
                }
                // Visibility is set in both directions because holders are recycled, and a mark
                // from a previous item would otherwise remain.
                if (item.selected)
                    selectIcon.setVisibility(View.VISIBLE);
                else
                    selectIcon.setVisibility(View.GONE);

                if (item.locked)
                    lockIcon.setVisibility(View.VISIBLE);
                else
                    lockIcon.setVisibility(View.GONE);
            } else {
                // Photo rows use the same bitmap-or-Glide choice without the voice case, so
                // item.path must be non-null when no thumbnail is held.
                if (item.thumbnail != null) {
                    thumbnail.setImageDrawable(new BitmapDrawable(fragment.getResources(), item.thumbnail));
                } else {
                    File file = new File(item.path);

                    Glide.with(fragment).load(Uri.fromFile(file)).asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .centerCrop()
                            .placeholder(R.mipmap.placeholder_photo)
                            .into(thumbnail);
                }

                // The name view is made visible only when a name exists; a null name leaves the
                // view's visibility and text as they are.
                if (item.name != null) {
                    nameText.setVisibility(View.VISIBLE);
                    nameText.setText(item.name);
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
                // May be RecyclerView.NO_POSITION (-1) if the row is being removed.
                int adapterPosition = getAdapterPosition();
                listener.onItemClick(adapterPosition);
            }
        }
    }
}
