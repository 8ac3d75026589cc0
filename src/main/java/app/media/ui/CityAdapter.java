/*
 * Feeds a swipe-menu RecyclerView with CityItem rows and picks one of three layouts per row from
 * the item's view type. The swipe library gets each row's content view from onCreateContentView
 * and hands it to onCompatCreateViewHolder. That call builds a CityViewHolder, which finds its
 * widgets once; onBindViewHolder then copies the item's name, size and download progress into it.
 * The button icons and the showDownloadButton flag are static, so all instances share them.
 * loadDrawables must run before rows are bound, or the button shows no icon.
 */
package app.media.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import model.CityItem;

import com.samoon.c004.cardvr.R;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuAdapter;

import java.util.ArrayList;

public class CityAdapter extends SwipeMenuAdapter {
    /**
     * Shared by every adapter instance and filled only by loadDrawables. Until it runs these are
     * null, and setCompoundDrawables with a null drawable leaves the button without an icon.
     */
    private static Drawable downloadIcon;
    private static Drawable stopIcon;
    private static Drawable deleteIcon;

    private static Drawable resumeIcon;
    private static Drawable mapDownloadIcon;

    /**
     * Static, so calling setShowDownloadButton on one adapter changes how every CityAdapter binds;
     * false replaces the progress-dependent icons with the delete icon.
     */
    private static boolean showDownloadButton = true;

    private ArrayList<CityItem> cities = null;
    private OnItemClickListener listener;
    private LayoutInflater inflater = null;

    @Override
    public RecyclerView.ViewHolder onCompatCreateViewHolder(View realContentView, int viewType) {
        return createHolder(realContentView, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((CityViewHolder) holder, position);
    }

    public CityAdapter(ArrayList<CityItem> items) {
        cities = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Each icon gets bounds of its minimum size because setCompoundDrawables, unlike its
     * WithIntrinsicBounds variant, draws nothing for a drawable whose bounds are empty.
     */
    public void loadDrawables(Context context) {
        downloadIcon = context.getResources().getDrawable(R.mipmap.btn_download_n);
        downloadIcon.setBounds(0,0, downloadIcon.getMinimumWidth(), downloadIcon.getMinimumHeight());

        stopIcon = context.getResources().getDrawable(R.mipmap.btn_download_stop_n);
        stopIcon.setBounds(0,0, stopIcon.getMinimumWidth(), stopIcon.getMinimumHeight());

        deleteIcon = context.getResources().getDrawable(R.mipmap.btn_delete_n);
        deleteIcon.setBounds(0,0, deleteIcon.getMinimumWidth(), deleteIcon.getMinimumHeight());

        resumeIcon = context.getResources().getDrawable(R.mipmap.btn_map_resume_n);
        resumeIcon.setBounds(0,0, resumeIcon.getMinimumWidth(), resumeIcon.getMinimumHeight());

        mapDownloadIcon = context.getResources().getDrawable(R.mipmap.ic_map_download);
        mapDownloadIcon.setBounds(0,0, mapDownloadIcon.getMinimumWidth(), mapDownloadIcon.getMinimumHeight());
    }

    @Override
    public int getItemCount() {
        return cities == null ? 0 : cities.size();
    }

    // View types: 105 is a city, 106 a root entry, anything else an empty row (107)
    @Override
    public int getItemViewType(int position) {
        int viewType = cities.get(position).getViewType();
        if (viewType != 105) {
            if (viewType == 106)
                return 106;
            else
                return 107;
        }
        return 105;
    }

    @Override
    public View onCreateContentView(ViewGroup parent, int viewType) {
        if (inflater == null)
            inflater = LayoutInflater.from(parent.getContext());

        View view;
        if (viewType == 107){
            view = inflater.inflate(R.layout.item_none, parent, false);
        } else if (viewType == 106) {
            view = inflater.inflate(R.layout.item_root, parent, false);
        } else {
            view = inflater.inflate(R.layout.item_city, parent, false);
        }

        return view;
    }

    /**
     * Returns null for a null view. The listener is copied into the holder when it is created, so
     * setOnItemClickListener must be called before rows are first built, or existing holders keep
     * the old one.
     */
    public CityViewHolder createHolder(View view, int i) {
        CityViewHolder holder = null;
        if (view != null) {
            holder = new CityViewHolder(view, i);
            holder.listener = listener;
        }
        return holder;
    }

    public void bindHolder(CityViewHolder holder, int position) {
        holder.bind(cities.get(position));
    }

    public void setShowDownloadButton(boolean bool) {
        showDownloadButton = bool;
    }

    /**
     * Looks up only the widgets its view type needs. A city row gets name, size, progress and
     * button, a root row gets its text, and an empty row gets none; bind touches only the widgets
     * found for its type.
     */
    static class CityViewHolder extends RecyclerView.ViewHolder {
        private int viewType;
        private TextView rootText;
        private TextView cityNameText;
        private TextView sizeText;
        private TextView progressText;
        private TextView downloadButton;

        private OnItemClickListener listener;

        private CityViewHolder(View itemView, int type) {
            super(itemView);
            if (itemView != null) {
                viewType = type;
                if (viewType == 105) {
                    cityNameText = itemView.findViewById(R.id.tv_city_name);
                    sizeText = itemView.findViewById(R.id.tv_package_size);
                    progressText = itemView.findViewById(R.id.tv_download_progress);
                    downloadButton = itemView.findViewById(R.id.tv_img_download);
                    // clickListener is a field initializer, which Java runs right after
                    // super(itemView) and before this line, so it is already set even though it is
                    // declared further down.
                    downloadButton.setOnClickListener(clickListener);
                } else if (viewType == 106) {
                    rootText = itemView.findViewById(R.id.tv_root);
                    rootText.setOnClickListener(clickListener);
                }
            }
        }

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // This is RecyclerView.NO_POSITION (-1) when the row is being removed, so the
                    // listener should check the value before using it.
                    int adapterPosition = getAdapterPosition();
                    listener.onItemClick(adapterPosition);
                }
            }
        };

        public void bind(CityItem item) {
            // Read for every row type before the type check, so each item needs a non-null record,
            // even one shown as an empty row.
            String cityName = item.getRecord().cityName;

            if (viewType == 105) {
                String size = formatSize(item.getDataSize());
                int downloadProgress = item.getRatio();

                cityNameText.setText(cityName);
                sizeText.setText(size);

                itemView.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);

                // A ratio of 0 or more means the download has started. For example, 42 while
                // downloading shows "42%" with the stop icon and 42 paused shows the resume icon.
                // At 100 or more, the second setCompoundDrawables call replaces either icon with
                // the map icon.
                if (downloadProgress >= 0) {
                    progressText.setText(downloadProgress + "%");
                    // If downloading, then show the stop button, else the button should be resume.
                    boolean downloading = item.isDownloading();

                    if (!showDownloadButton) {
                        downloadButton.setVisibility(View.VISIBLE);
                        downloadButton.setCompoundDrawables(null, null, deleteIcon, null);
                    } else {
                        downloadButton.setCompoundDrawables(null, null, downloading ? stopIcon : resumeIcon, null);
                        if (downloadProgress >= 100)
                            downloadButton.setCompoundDrawables(null, null, mapDownloadIcon, null);
                    }
                } else {
                    // A negative ratio means no download yet, so the row shows no percentage and
                    // the plain download icon.
                    progressText.setText("");
                    downloadButton.setVisibility(View.VISIBLE);
                    downloadButton.setCompoundDrawables(null, null, downloadIcon, null);
                }
            } else if (viewType == 106) {
                rootText.setText(cityName);
            }
        }
    }

    public static String formatSize(long size) {
        if (size >= 1024L * 1024L) {
            // Sizes of 1 MiB or more show one decimal, so 1572864 bytes gives "1.5M". Smaller
            // sizes use integer division, so 512000 gives "500K" and anything under 1024 gives
            // "0K". The default locale may print a comma as the decimal mark.
            return String.format("%.1fM", size / (1024.0 * 1024.0));
        } else {
            return String.format("%dK", (size / 1024L));
        }
    }
}
