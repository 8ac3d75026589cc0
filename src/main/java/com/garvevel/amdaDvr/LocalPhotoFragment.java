/*
 * Shows locally stored photos in a grid built from a shared MediaFile list, with entries of type 5
 * spanning a full row and an empty-state panel when the list has no entries. The list comes in
 * through the constructor, and the same instance is handed to LocalMediaAdapter and to
 * ImageDetailActivity, so every removal here must be made on the list before the adapter is
 * notified. A tap toggles selection when the host activity is in edit mode, and otherwise opens
 * the detail screen. When that screen returns RESULT_OK with a deleted path, the matching entry is
 * removed, along with any header left with no photos under it.
 */
package com.garvevel.amdaDvr;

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

import com.garvevel.dvr.LocalActivity;
import com.garvevel.model.MediaFile;
import com.samoon.c004.cardvr.R;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;

import com.bumptech.glide.Glide;

//本地照片列表内嵌Fragment
@SuppressLint("ValidFragment")
public class LocalPhotoFragment extends Fragment {
    /**
     * Shared with the adapter and passed whole to the detail screen. It stays null when the
     * no-argument constructor is used, and the span lookup, clicks and refreshes all index into
     * it.
     */
    private ArrayList<MediaFile> files = null;
    private SwipeMenuRecyclerView recyclerView;
    private LocalMediaAdapter adapter;
    private final int mode = 0;
    /**
     * Columns per grid row. A type-5 entry spans all three and every other entry takes one cell,
     * so photos sit three to a row beneath each header.
     */
    private final int spanCount = 3;
    /**
     * Panel shown instead of the grid when the list is empty; refreshList and removeItem keep it
     * in step with the list size.
     */
    private RelativeLayout emptyLayout;

    public LocalPhotoFragment() {}

    /**
     * Keeps the caller's list reference, so entries toggled or removed here are the same objects
     * the caller sees.
     */
    public LocalPhotoFragment(ArrayList<MediaFile> files) {
        this.files = files;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_local, container, false);

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);


        emptyLayout = view.findViewById(R.id.layout_none);
        ((TextView) view.findViewById(R.id.txt_none)).setText(getString(R.string.none_file));
        ((ImageView) view.findViewById(R.id.img_none)).setImageResource(R.mipmap.ic_no_image);

        // Only a non-null empty list shows the panel; a null list leaves it hidden.
        if (null != files && files.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }

        GridLayoutManager manager = new GridLayoutManager(getActivity(), spanCount);
        // Example: for [header, p1, p2, p3, p4] the spans are 3, 1, 1, 1, 1, so the header fills
        // row one, p1 to p3 fill row two and p4 starts row three.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                MediaFile file = files.get(position);

                // 时间戳占整行
                if (file.type == 5) {
                    return spanCount;
                } else {
                    return 1;
                }
            }
        });
        recyclerView.setLayoutManager(manager);

        adapter = new LocalMediaAdapter(this, files);

        adapter.setOnItemClickListener(itemClickListener);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);

        return view;
    }

    /**
     * Pauses Glide loads while a fling settles and resumes them when the user drags again or the
     * list comes to rest.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            Logger2.log("===Photo onScrollStateChanged newState:" + newState);
            if(newState == RecyclerView.SCROLL_STATE_SETTLING) {
                Glide.with(LocalPhotoFragment.this).pauseRequests();
            } else if(newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_IDLE) {
                Glide.with(LocalPhotoFragment.this).resumeRequests();
            }

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    };

    /**
     * Both host types behave alike: in edit mode the tap toggles selection, otherwise it opens the
     * detail screen, and only the isConnected flag differs. A host of any other type ignores the
     * tap.
     */
    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            MediaFile file = files.get(position);
            if(getActivity() instanceof MediaActivity) {
                MediaActivity activity = (MediaActivity) getActivity();
                if(activity.editMode) {
                    // Flips the flag in place, redraws only that cell, then lets the host refresh
                    // its select-all label from the new state.
                    file.selected = !file.selected;
                    updateItem(position);
                    activity.updateSelectAllLabel();
                } else {
                    Intent myIntent = new Intent(LocalPhotoFragment.this.getActivity(), ImageDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isLocal", true);
                    bundle.putBoolean("isConnected", true);
                    bundle.putInt("curPos", position);
                    // The whole list and the tapped position go to the detail screen; request code
                    // 0 routes its result back to onActivityResult here.
                    bundle.putParcelableArrayList("list", files);
                    myIntent.putExtras(bundle);
                    startActivityForResult(myIntent, 0);
                }
            } else if(getActivity() instanceof LocalActivity) {
                LocalActivity activity = (LocalActivity) getActivity();
                if(activity.editMode) {
                    file.selected = !file.selected;
                    updateItem(position);
                    activity.updateSelectButton();
                } else {
                    Intent myIntent = new Intent(LocalPhotoFragment.this.getActivity(), ImageDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isLocal", true);
                    bundle.putBoolean("isConnected", false);
                    bundle.putInt("curPos", position);
                    bundle.putParcelableArrayList("list", files);
                    myIntent.putExtras(bundle);
                    startActivityForResult(myIntent, 0);
                }
            }
        }
    };

    /**
     * 回调方法，从第二个页面回来的时候，数据的刷新
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Logger2.log("LocalPhotoFragment onActivityResult");

        // Only RESULT_OK is acted on. The returned intent carries the deleted photo's path under
        // "deleteItem", and only the first entry with an equal path is removed.
        switch (resultCode) {
            case Activity.RESULT_OK:
                String path = intent.getStringExtra("deleteItem");
                for(int i = 0; i < files.size(); i++) {
                    if(files.get(i).path != null && files.get(i).path.equals(path)) {
                        // 移除
                        files.remove(i);
                        // The list shrinks before the adapter is notified, so the count the
                        // adapter reads matches the removal and removeItem sees the new size.
                        removeItem(i);
                        // Example: in [H1, a, H2, b], deleting b at i = 3 leaves [H1, a, H2]. Here
                        // i - 1 = 2 is the last index and a header, so H2 is dropped too, giving
                        // [H1, a].
                        if(i - 1 == files.size() - 1 && files.get(i - 1).type == 5) { // 前一个删了, 后一个变成最后一个, 并且 i - 1 是时间戳, 得把时间戳删掉
                            files.remove(i - 1);
                            removeItem(i - 1);
                        } else if(files.get(i-1).type == 5 && files.get(i).type == 5) { // 前一个删了, 后一个也是时间戳, 那前一个也得删掉
                            // Example: in [H1, a, H2, b], deleting a at i = 1 leaves [H1, H2, b].
                            // Indices 0 and 1 are both headers, so H1 is dropped, giving [H2, b].
                            files.remove(i - 1);
                            removeItem(i - 1);
                        }
                        break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 刷新当前列表数据
     */
    public void refreshList() {
        // Redraws every row after the list was changed in bulk, then shows or hides the empty
        // panel based on the current size.
        if(null != adapter) {
            adapter.notifyDataSetChanged();
        }

        if (files.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    public void updateItem(int pos) {
        if(adapter != null) {
            adapter.notifyItemChanged(pos);
        }
    }

    /**
     * Callers remove the entry from files first. This only notifies the adapter of the position
     * and re-evaluates the empty panel from the new size.
     */
    public void removeItem(int pos) {
        if(adapter != null) {
            adapter.notifyItemRemoved(pos);
        }
        if (files.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }
}
