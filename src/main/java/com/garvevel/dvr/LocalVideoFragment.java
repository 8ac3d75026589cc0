/*
 * Shows locally stored videos in a two-column grid where items flagged 5 span a full row, and
 * routes taps either to selection toggling or to a playback screen. The list from the constructor
 * is the one data source indexed by the span lookup, the click listener and the result handler.
 * Outside edit mode a tap packs the item's path, name, resolution, size, GPS data and time into
 * extras and starts one of two playback activities, chosen by a saved preference. When playback
 * returns result code 2 with a position, that item is dropped and the adapter and empty-state hint
 * are updated. The value given to setType goes unchanged into each playback request.
 */
package com.garvevel.dvr;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.media.ui.LocalMediaAdapter;
import app.media.ui.OnItemClickListener;

import app.net.Logger2;

import com.garvevel.amdaDvr.Playback4Activity;
import com.garvevel.amdaDvr.Playback4GoogleActivity;
import com.garvevel.model.MediaFile;
import com.samoon.c004.cardvr.R;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;

import com.bumptech.glide.Glide;

@SuppressLint("ValidFragment")
public class LocalVideoFragment extends Fragment {
    /**
     * Request code for playback; onActivityResult acts only on results that carry this code.
     */
    private final int mode = 0;
    /**
     * Two columns, and also the span a flag-5 item takes so that it fills a row.
     */
    private final int spanCount = 2;
    private SwipeMenuRecyclerView recyclerView;
    private LocalMediaAdapter adapter;
    /**
     * Passed to the adapter and indexed by position in every handler; null when the no-argument
     * constructor is used.
     */
    private ArrayList<MediaFile> mediaFiles = null;
    private RelativeLayout noneLayout;
    /**
     * Sent to playback as the type extra, separate from each file's own type, which is sent as
     * flag.
     */
    private int type = 0;

    public LocalVideoFragment() {
    }

    public LocalVideoFragment(ArrayList<MediaFile> mediaFiles) {
        this.mediaFiles = mediaFiles;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_local, container, false);

        recyclerView = (SwipeMenuRecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        noneLayout = (RelativeLayout) view.findViewById(R.id.layout_none);

        TextView txtTip = (TextView) view.findViewById(R.id.txt_none);
        txtTip.setText(getString(R.string.none_video));

        ImageView imgTip = (ImageView) view.findViewById(R.id.img_none);
        imgTip.setImageResource(R.mipmap.ic_no_video);

        // The hint shows only for a list that exists and is empty; a null list leaves it hidden.
        if (mediaFiles != null && mediaFiles.size() == 0) {
            noneLayout.setVisibility(View.VISIBLE);
        } else {
            noneLayout.setVisibility(View.GONE);
        }

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
        // With two columns, [flag-5, A, B, C] gives one full row, then A B, then C alone.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // items flagged 5 take a whole row
                if (mediaFiles.get(position).type ==  5) {
                    return spanCount;
                } else {
                    return 1;
                }
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        adapter = new LocalMediaAdapter(this, mediaFiles);
        adapter.setOnItemClickListener(itemClickListener);
        recyclerView.setAdapter(adapter);
        // The scroll listener pauses image loading while a fling settles.
        recyclerView.addOnScrollListener(scrollListener);
        return view;
    }

    /**
     * adapter item click listener
     */
    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            // The preference is read on every tap; isGoogleMode defaults to true, so
            // Playback4GoogleActivity is chosen until the setting is saved as false.
            SharedPreferences preferences = getActivity().getSharedPreferences("map_setting", Context.MODE_PRIVATE);
            boolean bGoogleMode = preferences.getBoolean("isGoogleMode", true);

            // A host that is neither MediaActivity nor LocalActivity makes the tap do nothing.
            if (getActivity() instanceof MediaActivity) {
                MediaActivity activity = (MediaActivity) getActivity();
                // In edit mode the tap only flips selection and redraws that cell, then the
                // activity refreshes its select-all label.
                if (activity.editMode) {
                    MediaFile file = mediaFiles.get(position);
                    file.selected = !file.selected;
                    refreshItem(position);
                    activity.updateSelectAllLabel();
                } else {
                    MediaFile file = mediaFiles.get(position);
                    Logger2.info("file resolution = " + file.resolution + ", file size:" + file.sizeText + "gpsFilePath" + file.gpsPath);
                    Bundle bundle = new Bundle();
                    bundle.putString("path", file.path);
                    bundle.putString("name", file.name);
                    bundle.putString("resolution", file.resolution);
                    bundle.putString("gpsFilePath", file.gpsPath);
                    bundle.putBoolean("hasGpsInfo", file.hasGps);
                    bundle.putString("size", file.sizeText);
                    // videoTime is the date and time joined by two spaces.
                    bundle.putString("videoTime", file.date + "  " + file.time);
                    bundle.putInt("mode", 1);
                    bundle.putInt("type", type);
                    bundle.putInt("flag", file.type);
                    bundle.putBoolean("edit", false);
                    // This branch sends isConnect true and adds edit=false; the LocalActivity
                    // branch sends isConnect false and no edit extra.
                    bundle.putBoolean("isConnect", true);
                    // onActivityResult later reads a pos extra from the returned data to know
                    // which item to remove.
                    bundle.putInt("pos", position);
                    Logger2.debug("Local Video path:" + file.path);

                    Intent intent;
                    // Both branches choose the playback class by the same preference value read at
                    // the top.
                    if (bGoogleMode) {
                        intent = new Intent(getActivity(), Playback4GoogleActivity.class);
                    } else {
                        intent = new Intent(getActivity(), Playback4Activity.class);
                    }
                    intent.putExtras(bundle);
                    startActivityForResult(intent, mode);
                    // Slide transition applied right after playback is started.
                    getActivity().overridePendingTransition(R.anim.trans_in_right, R.anim.trans_out_left);
                }
            } else if (getActivity() instanceof LocalActivity) {
                LocalActivity activity = (LocalActivity) getActivity();
                // Same toggle as above, but this host updates its select button instead of a
                // select-all label.
                if (activity.editMode) {
                    MediaFile file = mediaFiles.get(position);
                    file.selected = !file.selected;
                    refreshItem(position);
                    activity.updateSelectButton();
                } else {
                    MediaFile file = mediaFiles.get(position);
                    Logger2.info("file resolution = " + file.resolution + ", file size:" + file.sizeText);
                    Bundle bundle = new Bundle();
                    bundle.putString("path", file.path);
                    bundle.putString("name", file.name);
                    bundle.putString("resolution", file.resolution);
                    bundle.putString("size", file.sizeText);
                    bundle.putString("gpsFilePath", file.gpsPath);
                    bundle.putBoolean("hasGpsInfo", file.hasGps);
                    bundle.putBoolean("isConnect", false);
                    bundle.putString("videoTime", file.date + "  " + file.time);
                    bundle.putInt("mode", 1);
                    bundle.putInt("type", type);
                    bundle.putInt("flag", file.type);
                    bundle.putInt("pos", position);
                    Logger2.debug("Local Video path:" + file.path);

                    Intent intent;
                    if (bGoogleMode) {
                        intent = new Intent(getActivity(), Playback4GoogleActivity.class);
                    } else {
                        intent = new Intent(getActivity(), Playback4Activity.class);
                    }
                    intent.putExtras(bundle);
                    startActivityForResult(intent, mode);
                    getActivity().overridePendingTransition(R.anim.trans_in_right, R.anim.trans_out_left);
                }
            }
        }
    };

    /**
     * Only affects playback started after the call, since the field is read on each tap.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * on activity result from the playback activity, refresh its adapter
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 2 marks a deletion; any other result is only logged.
        if (requestCode == mode) {
            if (resultCode == 2) {
                Logger2.debug("there is one video file have been deleted, now refresh view!");
                // A missing pos falls back to 0, the first item.
                int index = data.getIntExtra("pos", 0);
                // The list is updated before removeItem so that its empty check sees the new size.
                mediaFiles.remove(index);
                removeItem(index);
                // drop a preceding flag-5 row that no longer has items after it
                int pos = index - 1;
                // pos >= 0 skips both checks when the first item was deleted. Example: in [H5, A,
                // H5, B], deleting A at 1 leaves [H5, H5, B]; pos 0 and 1 are both flagged 5, so
                // the first H5 goes, leaving [H5, B]. Deleting B at 3 instead leaves pos 2 as the
                // last item, flagged 5, so it is removed.
                if (pos >= 0 && mediaFiles.size() - 1 == pos && mediaFiles.get(pos).type == 5) {
                    mediaFiles.remove(pos);
                    removeItem(pos);
                } else if (pos >= 0 && mediaFiles.get(pos).type == 5 && mediaFiles.get(pos + 1).type == 5) {
                    mediaFiles.remove(pos);
                    removeItem(pos);
                }

            }
        }
        // Logged for every result, including those not acted on.
        Logger2.debug("LocalVideoFragment onActivityResult requestcode == " + requestCode + "--resultcode ==" + resultCode);
    }


    /**
     * For bulk changes to the list: redraws every item and resets the empty-state hint.
     */
    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (mediaFiles.size() == 0) {
            noneLayout.setVisibility(View.VISIBLE);
        } else {
            noneLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Rebinds a single cell, as after a selection toggle.
     */
    public void refreshItem(int position) {
        if (adapter != null) {
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Call only after the item is already gone from mediaFiles, since the empty check reads its
     * current size.
     */
    public void removeItem(int position) {
        if (adapter != null) {
            adapter.notifyItemRemoved(position);
        }
        if (mediaFiles.size() == 0) {
            noneLayout.setVisibility(View.VISIBLE);
        } else {
            noneLayout.setVisibility(View.GONE);
        }
    }


    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            Logger2.debug("===Photo onScrollStateChanged newState:" + newState);
            // A settling fling pauses Glide requests for this fragment; dragging or coming to rest
            // resumes them, and other states change nothing.
            if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                Glide.with(LocalVideoFragment.this).pauseRequests();
            } else {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_IDLE) {
                    Glide.with(LocalVideoFragment.this).resumeRequests();
                }
            }
        }
    };

}
