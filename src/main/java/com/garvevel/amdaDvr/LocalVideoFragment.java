/*
 * Shows locally stored videos in a two-column grid built from a shared MediaFile list, with type-5
 * entries spanning a full row and an empty-state panel when the list has no entries. The same list
 * instance backs LocalMediaAdapter, which reports taps back here. In edit mode a tap toggles
 * selection through the host activity; otherwise the tapped file's path, name, resolution, size,
 * date and time, and GPS details are bundled and IjkPlaybackActivity is started. When playback
 * returns result code 2 for request 0, the entry at the returned position is removed from the list
 * and the adapter, along with any header left with no videos under it.
 */
package com.garvevel.amdaDvr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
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

import com.garvevel.dvr.LocalActivity;
import com.garvevel.model.MediaFile;
import com.samoon.c004.cardvr.R;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;

import com.bumptech.glide.Glide;

//本地视频列表内嵌Fragment
@SuppressLint("ValidFragment")
public class LocalVideoFragment extends Fragment {
    /**
     * Shared with the adapter. It stays null with the no-argument constructor, and the span
     * lookup, click handler and refreshes index into it directly.
     */
    private ArrayList<MediaFile> files = null;
    private SwipeMenuRecyclerView recyclerView;
    private LocalMediaAdapter adapter;
    private final int mode = 0;
    /**
     * Two cells per row: a type-5 entry spans both, and every other entry takes one.
     */
    private final int spanCount = 2;
    private RelativeLayout emptyLayout;
    /**
     * Forwarded unchanged to the player under the "type" extra; it is 0 until setType is called.
     */
    private int type = 0;

    public LocalVideoFragment() {}

    /**
     * Stores the caller's list reference, so entries removed or toggled here are the ones the
     * caller sees.
     */
    public LocalVideoFragment(ArrayList<MediaFile> files) {
        this.files = files;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_local, container, false);

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        emptyLayout = view.findViewById(R.id.layout_none);
        ((TextView) view.findViewById(R.id.txt_none)).setText(getString(R.string.none_file));
        ((ImageView) view.findViewById(R.id.img_none)).setImageResource(R.mipmap.ic_no_video);

        // Only a non-null empty list shows the panel; a null list leaves it hidden.
        if (null != files && files.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }

        GridLayoutManager manager = new GridLayoutManager(getActivity(), spanCount);
        // Example: for [header, v1, v2, v3] the spans are 2, 1, 1, 1, so the header fills row one,
        // v1 and v2 share row two and v3 starts row three.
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
     * Pauses Glide loads while a fling settles and resumes them when the user drags or scrolling
     * stops.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            Logger2.log("===Photo onScrollStateChanged newState:" + newState);
            if(newState == RecyclerView.SCROLL_STATE_SETTLING) {
                Glide.with(LocalVideoFragment.this).pauseRequests();
            } else if(newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_IDLE) {
                Glide.with(LocalVideoFragment.this).resumeRequests();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    };

    /**
     * Both host types behave alike: edit mode toggles the entry's selection, and otherwise
     * playback starts. A host of any other type ignores the tap.
     */
    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            SharedPreferences preferences = getActivity().getSharedPreferences("map_setting", Activity.MODE_PRIVATE);
            boolean isGoogle = preferences.getBoolean("isGoogleMode", true);
            if(getActivity() instanceof MediaActivity) {
                MediaActivity activity = (MediaActivity) getActivity();
                if(activity.editMode) {
                    // Toggles the flag in place, redraws only that cell, then lets the host
                    // refresh its select-all label from the new state.
                    files.get(position).selected = !files.get(position).selected;
                    updateItem(position);
                    activity.updateSelectAllLabel();
                } else {
                    MediaFile file = files.get(position);
                    Logger2.info("file resolution = " + file.resolution + ", file size:" + file.sizeText + " hasGpsInfo" + file.hasGps);
                    Bundle bundle = new Bundle();
                    bundle.putString("path", file.path);
                    bundle.putString("name", file.name);
                    bundle.putString("resolution", file.resolution);
                    bundle.putString("gpsFilePath", file.gpsPath);
                    bundle.putBoolean("hasGpsInfo", file.hasGps);
                    bundle.putString("size", file.sizeText);
                    bundle.putString("videoTime", file.date + "  " + file.time);
                    bundle.putInt("mode", 1);
                    bundle.putInt("type", type);
                    bundle.putInt("flag", file.type);
                    // Under MediaActivity, isConnect is true and edit is set to false. The
                    // LocalActivity branch sets isConnect to false and leaves edit out.
                    bundle.putBoolean("edit", false);
                    bundle.putBoolean("isConnect", true);
                    // onActivityResult finds the entry to drop from a "pos" extra in the returned
                    // intent.
                    bundle.putInt("pos", position);
                    Logger2.log("Local Video path:" + file.path);
                    Intent intent2 = new Intent(getActivity(), IjkPlaybackActivity.class);
                    intent2.putExtras(bundle);
                    // Request code 0 is what onActivityResult checks. The slide animation replaces
                    // the default transition and has to be set right after the activity is
                    // started.
                    startActivityForResult(intent2, 0);
                    getActivity().overridePendingTransition(R.anim.trans_in_right, R.anim.trans_out_left);
                }
            } else if(getActivity() instanceof LocalActivity) {
                LocalActivity activity = (LocalActivity) getActivity();
                if(activity.editMode) {
                    files.get(position).selected = !files.get(position).selected;
                    updateItem(position);
                    activity.updateSelectButton();
                } else {
                    // Builds the same bundle as the MediaActivity branch, except that isConnect is
                    // false and edit is not set.
                    MediaFile file = files.get(position);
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
                    Logger2.log("Local Video path:" + file.path);
                    Intent intent2 = new Intent(getActivity(), IjkPlaybackActivity.class);
                    intent2.putExtras(bundle);
                    startActivityForResult(intent2, 0);
                    getActivity().overridePendingTransition(R.anim.trans_in_right, R.anim.trans_out_left);
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        //0 表示本页面发起的请求, 2 表示删除了一个视频文件
        if (0==requestCode && 2==resultCode) {
            // Reached only for request 0 with result 2. The index comes from the returned intent's
            // "pos" extra and falls back to 0 when that extra is absent.
            Logger2.log("there is one video file have been deleted, now refresh view!");

            //被删除文件的位置
            int pos = intent.getIntExtra("pos", 0);
            // The list shrinks before the adapter is notified, so the adapter's count matches and
            // removeItem sets the empty panel from the new size.
            files.remove(pos);
            removeItem(pos);
            // Example: in [H1, v1, H2, v2], deleting v2 at pos = 3 leaves [H1, v1, H2]. Here pos -
            // 1 = 2 is the last index and a header, so H2 is dropped too, giving [H1, v1].
            if(files.size() - 1 == pos - 1 && files.get(pos - 1).type == 5) { // 前一个删了, 后一个变成最后一个, 并且 i - 1 是时间戳, 得把时间戳删掉
                files.remove(pos - 1);
                removeItem(pos - 1);
            } else if(files.get(pos-1).type == 5 && files.get(pos).type == 5) { // 前一个删了, 后一个也是时间戳, 那前一个也得删掉
                // Example: in [H1, v1, H2, v2], deleting v1 at pos = 1 leaves [H1, H2, v2].
                // Indices 0 and 1 are both headers, so H1 is dropped, giving [H2, v2].
                files.remove(pos - 1);
                removeItem(pos - 1);
            }

        }

        // Logged for every result, including results the check above ignores.
        Logger2.log("LocalVideoFragment onActivityResult requestcode == "+requestCode+"--resultcode =="+resultCode);
    }

    /**
     * The value only reaches the player if this is called before the tap that starts playback.
     */
    public void setType(int type) {
        this.type = type;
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

    /**
     * Redraws only the cell at pos; the selection toggles in the click handler use it.
     */
    public void updateItem(int pos) {
        if(adapter != null) {
            adapter.notifyItemChanged(pos);
        }
    }

    /**
     * Callers remove the entry from files first. This notifies the adapter of the removed position
     * and updates the empty panel.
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
