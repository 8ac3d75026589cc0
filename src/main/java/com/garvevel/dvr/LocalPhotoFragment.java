/*
 * Shows locally stored photos in a three-column grid, where items flagged 5 span a full row, and
 * lets the hosting activity either toggle selection or open a detail view. The list handed to the
 * constructor is the one data source: the span lookup, the click listener and the result handler
 * all index into it, and the adapter is built on it in onCreateView. What a tap does depends on
 * the host: a MediaActivity or LocalActivity in edit mode toggles the item's selected flag, and
 * otherwise ImageDetailActivity is started for a result. When that result carries a deleted path,
 * the matching item is dropped from the list and the adapter and empty-state hint are updated.
 */
package com.garvevel.dvr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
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

import com.garvevel.model.MediaFile;
import com.samoon.c004.cardvr.R;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;

import com.bumptech.glide.Glide;

@SuppressLint("ValidFragment")
public class LocalPhotoFragment extends Fragment {
    /**
     * Request code for starting the detail activity; its result comes back through
     * onActivityResult.
     */
    private final int mode = 0;
    /**
     * Number of grid columns, and also the span a flag-5 item returns so that it fills a whole
     * row.
     */
    private final int spanCount = 3;
    private SwipeMenuRecyclerView recyclerView;
    private LocalMediaAdapter adapter;
    /**
     * Passed to the adapter and put whole into the detail intent; stays null when the no-argument
     * constructor is used.
     */
    private ArrayList<MediaFile> mediaFiles = null;
    /**
     * Empty-state hint, shown when the list holds no items.
     */
    private RelativeLayout noneLayout;

    /**
     * Leaves mediaFiles null, so onCreateView keeps the empty-state hint hidden.
     */
    public LocalPhotoFragment() {
    }

    @SuppressLint("ValidFragment")
    public LocalPhotoFragment(ArrayList<MediaFile> mediaFiles) {
        this.mediaFiles = mediaFiles;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_local, container, false);

        recyclerView = (SwipeMenuRecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        noneLayout = (RelativeLayout) view.findViewById(R.id.layout_none);

        TextView txtTip = (TextView) view.findViewById(R.id.txt_none);
        txtTip.setText(getString(R.string.none_photo));

        ImageView imgTip = (ImageView) view.findViewById(R.id.img_none);
        imgTip.setImageResource(R.mipmap.ic_no_image);

        // The hint shows only for a list that exists and is empty; a null list leaves it hidden.
        if (mediaFiles != null && mediaFiles.size() == 0) {
            noneLayout.setVisibility(View.VISIBLE);
        } else {
            noneLayout.setVisibility(View.GONE);
        }

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
        // With three columns, a run like [flag-5, A, B, C, D] lays out as one full row, then A B
        // C, then D alone on the next row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // items flagged 5 take a whole row
                if (mediaFiles.get(position).type == 5) {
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

            MediaFile file = mediaFiles.get(position);

            // A host that is neither MediaActivity nor LocalActivity makes the tap do nothing.
            if (getActivity() instanceof MediaActivity) {
                MediaActivity activity = (MediaActivity) getActivity();
                if (activity.editMode) {
                    // In edit mode a tap flips selection, redraws just that cell and lets the
                    // activity update its select-all label.
                    file.selected = !file.selected;
                    refreshItem(position);
                    activity.updateSelectAllLabel();
                } else {
                    Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isLocal", true);
                    // isConnected is true here and false in the LocalActivity branch; the other
                    // extras match.
                    bundle.putBoolean("isConnected", true);
                    bundle.putInt("curPos", position);
                    // The whole list goes along with curPos, the tapped index within it.
                    bundle.putParcelableArrayList("list", mediaFiles);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, mode);
                }
            } else if (getActivity() instanceof LocalActivity) {
                LocalActivity activity = (LocalActivity) getActivity();
                if (activity.editMode) {
                    file.selected = !file.selected;
                    refreshItem(position);
                    activity.updateSelectButton();
                } else {
                    Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isLocal", true);
                    bundle.putBoolean("isConnected", false);
                    bundle.putInt("curPos", position);
                    bundle.putParcelableArrayList("list", mediaFiles);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, mode);
                }
            }
        }
    };

    /**
     * on activity result from ImageDetailActivity, refresh its adapter
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger2.debug("LocalPhotoFragment onActivityResult");
        // Any OK result is handled as a deletion without checking requestCode; the deleteItem path
        // is compared with each item's path.
        if (resultCode == Activity.RESULT_OK) {
            String path = data.getStringExtra("deleteItem");
            for (int i = 0; i < mediaFiles.size(); i++) {
                MediaFile file = mediaFiles.get(i);
                if (file.path != null && file.path.equals(path)) {
                    // The list is changed before removeItem so that its empty check sees the new
                    // size.
                    mediaFiles.remove(i);
                    removeItem(i);
                    // drop a preceding flag-5 row that no longer has items after it
                    int pos = i - 1;
                    // Example: in [H5, A, H5, B], deleting B at 3 leaves size 3, and pos 2 is the
                    // last item and flagged 5, so it goes too; deleting A at 1 leaves [H5, H5, B],
                    // where pos 0 and 1 are both flagged 5, so the first is removed.
                    if (pos == mediaFiles.size() - 1 && mediaFiles.get(pos).type == 5) {
                        mediaFiles.remove(pos);
                        removeItem(pos);
                        return;
                    } else if (mediaFiles.get(pos).type == 5 && mediaFiles.get(pos + 1).type == 5) {
                        mediaFiles.remove(pos);
                        removeItem(pos);
                        return;
                    } else {
                        // Every branch returns, so at most one matching path is handled per
                        // result.
                        return;
                    }
                }
            }

        }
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
                Glide.with(LocalPhotoFragment.this).pauseRequests();
            } else {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_IDLE) {
                    Glide.with(LocalPhotoFragment.this).resumeRequests();
                }
            }
        }
    };

}
