/*
 * Shows the camera's remote photo list in a three-column grid and turns each tap into a selection
 * toggle, a download prompt or a detail view. The list given to the constructor is also read by
 * the span lookup, the click listener and updateView. The hosting activity is cast to
 * MediaActivity and read for its edit mode and loading flags. refreshAdapter, updateView,
 * refreshItem and removeItem let that activity push list changes into the grid after it edits the
 * list.
 */
package com.garvevel.amdaDvr;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.DialogInterface;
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
import android.widget.Toast;

import app.media.ui.OnItemClickListener;
import app.media.ui.RemotePhotoAdapter;

import dialog.ConfirmDialog;

import app.net.Logger2;

import com.garvevel.cckit.CameraConfig;
import com.garvevel.model.MediaFile;
import com.samoon.c004.cardvr.R;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.io.File;
import java.util.ArrayList;

/**
 * The ValidFragment lint check is silenced because of the constructor that takes a list, while a
 * fragment the system recreates goes through the empty constructor.
 */
@SuppressLint("ValidFragment")
public class RemotePhotoFragment extends Fragment {
    private SwipeMenuRecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private RelativeLayout emptyLayout;
    private RemotePhotoAdapter adapter;
    private ArrayList<MediaFile> mediaFiles = new ArrayList<>();
    /**
     * Last item position the grid reported on the latest scroll, or -1 when
     * findLastVisibleItemPosition finds nothing visible.
     */
    private int lastVisiblePosition = 0;
    private boolean active = true;

    public RemotePhotoFragment() {
    }

    /**
     * The list is kept by reference, and onCreateView, the click listener and updateView all read
     * it, so a fragment made through the empty constructor works from an empty list of its own.
     */
    public RemotePhotoFragment(ArrayList<MediaFile> files) {
        mediaFiles = files;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_remote_photo, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        emptyLayout = rootView.findViewById(R.id.layout_none);
        TextView txt = rootView.findViewById(R.id.txt_none);
        txt.setText(getString(R.string.none_file));
        ImageView img = rootView.findViewById(R.id.img_none);
        img.setImageResource(R.mipmap.ic_no_image);

        // Three columns, and the span lookup below lets a type 5 entry take all three of them.
        layoutManager = new GridLayoutManager(getActivity(), 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // entries of type 5 fill the whole row
                if (mediaFiles.get(position).type == 5) return 3;
                return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        adapter = new RemotePhotoAdapter(this, mediaFiles);
        adapter.setOnItemClickListener(mOnItemClickListener);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger2.log("RemotePhotoFragment onActivityResult");
    }

    // 图片点击事件
    private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
        // In edit mode a tap flips the selection flag, redraws only that cell and lets the
        // activity recount its select-all label. Outside edit mode the photo opens only if a copy
        // named after it already exists under CameraConfig.thirdKey, and otherwise the user is
        // asked to download it.
        @Override
        public void onItemClick(int position) {
            Logger2.log("mOnItemClickListener position:" + position);
            final MediaFile mediaFile = mediaFiles.get(position);
            MediaActivity activity = (MediaActivity) getActivity();
            if (activity.editMode) {
                mediaFile.selected = !mediaFile.selected;
                refreshItem(position);
                activity.updateSelectAllLabel();
            } else {
                File file = new File(CameraConfig.thirdKey, mediaFile.name);
                if (!file.exists()) {
                    // No dialog is shown while the activity is finishing, because a dialog shown
                    // then would attach to a window that is going away.
                    if (!activity.isFinishing()) {
                        ConfirmDialog dialog = new ConfirmDialog(
                                getActivity(), null, getString(R.string.download_photo_confirm),
                                getString(R.string.cancel), getString(R.string.ok));
                        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                            }

                            // The download goes through the activity fetched when the user
                            // confirms, not the one fetched at the time of the tap.
                            @Override
                            public void onConfirm(DialogInterface dialog) {
                                ((MediaActivity) getActivity()).startSingleDownload(mediaFile);
                            }
                        });
                        dialog.show();
                    }
                } else {
                    // The detail screen gets the list position, date, time and absolute local
                    // path, with isLocal false marking the photo as coming from the remote list.
                    Bundle params = new Bundle();
                    params.putBoolean("isLocal", false);
                    params.putInt("pos", position);
                    params.putString("date", mediaFile.date);
                    params.putString("time", mediaFile.time);
                    params.putString("path", file.getAbsolutePath());

                    Intent imageIntent = new Intent(getActivity(), ImageDetailActivity.class);
                    imageIntent.putExtras(params);
                    // Started from the activity rather than the fragment, so the result for
                    // request code 1 goes to the activity's onActivityResult and not to this
                    // fragment's.
                    getActivity().startActivityForResult(imageIntent, 1);
                }
            }
        }
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            Logger2.log("===Photo onScrollStateChanged newState:" + newState);
            MediaActivity activity = (MediaActivity) getActivity();
            // End-of-list checks are skipped while the activity still has a remote list request
            // pending.
            if (activity.remoteListPending) return;
            Logger2.log("===Photo onScrollStateChanged lastVisibleItem:" + lastVisiblePosition + ", size:" + mediaFiles.size());
            // Coming to rest with the last item visible, or with nothing visible (-1), counts as
            // the end of the list. For example, with 12 photos and lastVisiblePosition 11 the
            // load-complete toast shows, unless the activity is still loading photos.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && (lastVisiblePosition == -1 || lastVisiblePosition == mediaFiles.size() - 1)) {
                if (!activity.remotePhotoLoading) {
                    Toast.makeText(getActivity(), getString(R.string.load_complete), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Saved here because onScrollStateChanged gets no position of its own to check against
            // the list size.
            lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            Logger2.log("===Photo onScrolled lastVisibleItem:" + lastVisiblePosition + ", dx:" + dx + ", dy:" + dy);
        }
    };

    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Relies on onCreateView having run, since emptyLayout is only assigned there. The placeholder
     * shows for an empty list and hides otherwise.
     */
    public void updateView() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (mediaFiles.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    public void refreshItem(int position) {
        // A position past the end of the list is ignored, so a stale index after the list shrank
        // does nothing.
        if (adapter != null && position < mediaFiles.size()) {
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Only notifies the adapter. The caller takes the entry out of mediaFiles first, because
     * RecyclerView expects its data to already match a removal notice.
     */
    public void removeItem(int position) {
        if (adapter != null) {
            adapter.notifyItemRemoved(position);
        }
    }
}
