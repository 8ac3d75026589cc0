/*
 * Shows a two-column grid of a remote camera's videos, with entries of type 5 stretched across the
 * whole row. A tap does one of two things. In the host activity's edit mode it toggles that
 * entry's selection. Otherwise it starts playback directly for HI.MOV paths, or first sends the
 * camera a cmd=4005 query and lets the reply choose between a notice, a download prompt or
 * playback. The requesting flag blocks new taps while a query or dialog is pending, and launching
 * blocks a second player until onActivityResult runs. Scrolling to the end asks the host activity
 * for more entries.
 */
package com.garvevel.dvr;

import android.annotation.SuppressLint;
import android.app.Activity;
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

import dialog.ConfirmDialog;
import dialog.LoadingDialog;

import app.media.ui.OnRemoteVideoClickListener;
import app.media.ui.RemoteVideoAdapter;

import app.net.Logger2;

import com.garvevel.callback.SimpleResponseListener;
import com.garvevel.cckit.CCKit;
import com.garvevel.cckit.CameraConfig;
import com.garvevel.model.MediaFile;
import com.samoon.c004.cardvr.R;
import com.yanzhenjie.nohttp.Priority;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The lint suppression covers the list-taking constructor. The no-argument constructor leaves
 * mediaFiles null, and setRetainInstance in onCreate keeps this instance and its list across
 * configuration changes.
 */
@SuppressLint("ValidFragment")
public class RemoteVideoFragment extends Fragment {
    /**
     * Number of grid columns; a full-width entry takes all of them.
     */
    private final int spanCount = 2; //item布局所占份数
    private LoadingDialog progressDialog;
    private GridLayoutManager layoutManager;
    private RemoteVideoAdapter adapter;
    /**
     * Holds the caller's list by reference, so the caller's changes show here after a refresh
     * call. It must be non-null before onCreateView, because the span lookup and the listeners
     * index it without a check.
     */
    private ArrayList<MediaFile> mediaFiles = null;
    private RelativeLayout emptyLayout;
    /**
     * Stays -1 until the first onScrolled. The idle check treats -1 like reaching the last item,
     * so an unscrolled list also triggers load-more.
     */
    private int lastVisiblePosition = -1;
    /**
     * Set when the player is started and cleared in onActivityResult, so fast repeated taps cannot
     * open two players.
     */
    private boolean launching = false;
    /**
     * True from a non-edit tap until the query fails, a dialog is answered, or playVideo runs;
     * taps are ignored meanwhile.
     */
    private boolean requesting = false;
    /**
     * Never changed here and only read by the log in onCreateView.
     */
    private boolean connected = true;

    /**
     * 适配器item子项点击监听回调
     */
    private OnRemoteVideoClickListener itemClickListener = new OnRemoteVideoClickListener() {
        @Override
        public void onItemClick(int position) {
            Logger2.log("mOnItemClickListener onItemClick position:"
                    + position);
            // RemoteActivity shows these lists too; taps and pulls there are not handled here.
            if (!(getActivity() instanceof MediaActivity))
                return;
            MediaActivity act = (MediaActivity) getActivity();
            // The adapter position indexes mediaFiles directly, so the adapter's rows must follow
            // list order, header entries included.
            MediaFile mediaFile = mediaFiles.get(position);
            // In edit mode a tap only flips the selection, redraws that row and updates the
            // activity's select-all label; no request is sent.
            if (act.editMode) {
                mediaFile.selected = !mediaFile.selected;
                refreshItem(position);
                act.updateSelectAllLabel();
            } else {
                if (!requesting) {
                    requesting = true;
                    // HI.MOV entries skip the camera query, and playVideo clears requesting at
                    // once; every other path waits for requestCallback to clear it.
                    if(mediaFile.path.contains("HI.MOV")){
                        playVideo(mediaFile, position);
                    }else {
                        // The previous dialog is dismissed before its reference is replaced, so it
                        // is not left on screen with nothing able to close it.
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        progressDialog = new LoadingDialog(getActivity());
                        progressDialog.setMessage(getString(R.string.processing));
                        progressDialog.show();
                        Request<String> request = CCKit.getInstance().createGetRequest(mediaFile.path + "?custom=1&cmd=4005");
                        request.setPriority(Priority.HIGH);
                        // The list position is passed as the request's what value so the callback
                        // can find the same entry: tapping item 3 sends what=3, and onSucceed
                        // reads mediaFiles.get(3).
                        CCKit.getInstance().addRequest(position, request, requestCallback);
                    }
                }
            }
        }
    };

    /**
     * 列表滚动监听
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        // 表示滚动时的状态（是否停在呢，是否开始滚动了呢）
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // RemoteActivity shows these lists too; taps and pulls there are not handled here.
            if (!(getActivity() instanceof MediaActivity))
                return;
            MediaActivity act = (MediaActivity) getActivity();
            // While the activity is already fetching a page, idle events are ignored, so load
            // requests do not overlap.
            if (act.remoteLoading)
                return;

            // Only a scroll that comes to rest counts. With 10 entries, stopping with position 9
            // visible loads more; stopping at 8 does nothing.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // 终点位置是否在最后一项
                if (lastVisiblePosition == -1
                        || lastVisiblePosition == mediaFiles.size() - 1) {
                    // remoteLoading is set before the request, so idle events that arrive while it
                    // runs return early.
                    if (act.remoteVideoAvailable) {
                        act.remoteLoading = true;
                        Logger2.log("Video onScrollStateChanged load more");
                        Toast.makeText(getActivity(),
                                getString(R.string.load_more),
                                Toast.LENGTH_SHORT).show();
                        act.requestRemoteVideoList();
                    } else {
                        Toast.makeText(getActivity(),
                                getString(R.string.load_complete),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        // 滚动时
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Recorded on every scroll step, so the next idle event sees where the list stopped.
            lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        }
    };

    public RemoteVideoFragment() {

    }

    public RemoteVideoFragment(ArrayList<MediaFile> mediaFiles) {
        this.mediaFiles = mediaFiles;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 保留Fragment
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_remote, container, false);
        SwipeMenuRecyclerView mRecyclerView = (SwipeMenuRecyclerView) view
                .findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);

        emptyLayout = (RelativeLayout) view.findViewById(R.id.layout_none);
        ((TextView) view.findViewById(R.id.txt_none))
                .setText(getString(R.string.none_video));
        ((ImageView) view.findViewById(R.id.img_none))
                .setImageResource(R.mipmap.ic_no_video);

        // 设置网格布局的layoutManager，标题项占满整行
        layoutManager = new GridLayoutManager(getActivity(), spanCount);
        // Header entries of type 5 return spanCount and fill a row; all others take one of the two
        // columns.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (mediaFiles.get(position).type == 5) {
                    return spanCount;
                } else {
                    return 1;
                }
            }
        });
        mRecyclerView.setLayoutManager(layoutManager);// 给RecyclerView设置layoutManager

        // 设置Adapter
        adapter = new RemoteVideoAdapter(this, mediaFiles);
        // The adapter gets the same list reference, which is why the refresh helpers only need to
        // send notifications.
        adapter.setOnItemClickListener(itemClickListener);
        mRecyclerView.setAdapter(adapter);

        mRecyclerView.addOnScrollListener(scrollListener);
        Logger2.log("isConnect:" + connected);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger2.log("RemoteVideoFragment onActivityResult");
        // Cleared for any result, cancel included, so playback can be started again.
        launching = false;
        if (resultCode == Activity.RESULT_OK) {
            // The extras are read only on RESULT_OK; pos defaults to 0 when absent.
            int pos = data.getIntExtra("pos", 0);
            String fPath = data.getStringExtra("fPath");
            String path = data.getStringExtra("path");
            Logger2.log("RemoteVideoFragment onActivityResult pos:" + pos);
            // This maps the low-quality name back to the list's form. For example, playVideo sends
            // "A_LO.MOV" for "A_HI.MOV", and this step restores "A_HI.MOV".
            if (path.contains("_LO")) {
                path = path.replace("_LO", "_HI");
            }

            if (fPath.contains("_LO")) {
                fPath = fPath.replace("_LO", "_HI");
            }
            MediaFile mediaFile = mediaFiles.get(pos);
            // An OK result marks the entry locked, stores the returned paths and redraws only that
            // row.
            mediaFile.locked = true;
            mediaFile.localPath = fPath;
            mediaFile.path = path;
            refreshItem(pos);
        }
    }

    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Uses emptyLayout, which exists only after onCreateView, so call this once the view is built.
     */
    public void updateEmptyView() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
        if (mediaFiles.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    public void refreshItem(int position) {
        if (adapter != null)
            adapter.notifyItemChanged(position);
    }

    /**
     * Only sends the notification; removing the entry from mediaFiles is left to the caller, and
     * it must do so first.
     */
    public void removeItem(int position) {
        if (adapter != null)
            adapter.notifyItemRemoved(position);
    }

    private SimpleResponseListener<String> requestCallback = new SimpleResponseListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            String headResult = String.format(Locale.getDefault(),
                    "{响应码:%1$d, 耗时:%2$d毫秒}", responseCode,
                    response.getNetworkMillis());
            String result = response.get();
            String str = "Remote onSucceed what:" + what + ", responseCode:"
                    + responseCode + ", headResult:" + headResult + ", result:\n"
                    + result;
            Logger2.log(str);

            MediaFile mf = null;
            // The bounds check covers a list that shrank after the request was sent; mf then stays
            // null.
            if (what < mediaFiles.size())
                mf = mediaFiles.get(what);

            // If result or mf is null, requesting is reset here so later taps are handled again.
            if (result == null || mf == null)
                requesting = false;
            if (result != null && mf != null) {
                // "1440" is tested before "1080", so a reply containing both takes this branch.
                if (result.contains("1440")) {
                    // If a file named after the entry already exists in the
                    // CameraConfig.primaryKey directory, only a notice is shown instead of a
                    // download offer.
                    if (new File(CameraConfig.primaryKey,mf.name).exists()) {
                        new ConfirmDialog(getActivity(), getString(R.string.video_already_download_1440p)).show();
                        requesting = false;
                    }else {
                        // A final copy lets the anonymous dialog listener capture the entry.
                        final MediaFile pendingMf = mf;
                        ConfirmDialog dlg = new ConfirmDialog(getActivity(), null, getString(R.string.video_too_big_not_support_1440p),
                                getActivity().getString(R.string.cancel),getActivity().getString(R.string.ok));
                        dlg.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                requesting = false;
                            }

                            @Override
                            public void onConfirm(DialogInterface dialog) {
                                // Confirming hands the entry to the activity's download progress;
                                // no playback starts.
                                requesting = false;
                                MediaActivity act = (MediaActivity) getActivity();
                                act.showDownloadProgress(pendingMf);
                            }
                        });
                        dlg.show();
                    }
                } else if (result.contains("1080")) {
                    if (new File(CameraConfig.primaryKey,mf.name).exists()) {
                        new ConfirmDialog(getActivity(), getString(R.string.video_already_download_1440p)).show();
                        requesting = false;
                    }else {
                        final MediaFile pendingMf = mf;
                        ConfirmDialog dlg = new ConfirmDialog(getActivity(), null, getString(R.string.video_too_big_suggest_1080p),
                                getActivity().getString(R.string.cancel),getActivity().getString(R.string.ok));
                        dlg.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                requesting = false;
                            }

                            @Override
                            public void onConfirm(DialogInterface dialog) {
                                requesting = false;
                                // In the 1080 case, confirming still plays the video, passing the
                                // original position so the result updates the same entry.
                                playVideo(pendingMf, what);
                            }
                        });
                        dlg.show();
                    }
                } else {
                    // Any other reply plays the entry directly.
                    playVideo(mf, what);
                }
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            // A failed request only resets requesting; onFinish closes the loading dialog.
            requesting = false;
        }

        @Override
        public void onFinish(int what) {
            // Runs after both success and failure, and skips dismissal when the activity is gone
            // or finishing.
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };

    private void playVideo(MediaFile mediaFile, int position) {
        requesting = false;
        if (!launching) {
            launching = true;
            String path = null;
            // Both the remote and local paths are switched from HI.MOV to LO.MOV, e.g.
            // "REC_HI.MOV" becomes "REC_LO.MOV"; localPath must be non-null.
            if (mediaFile.path.contains("HI.MOV")) {
                path = mediaFile.path.replace("HI.MOV", "LO.MOV");
            } else {
                path = mediaFile.path;
            }
            String fPath = null;
            if (mediaFile.localPath.contains("HI.MOV")) {
                fPath = mediaFile.localPath.replace("HI.MOV", "LO.MOV");
            } else {
                fPath = mediaFile.localPath;
            }

            Bundle bundle = new Bundle();
            bundle.putString("fPath", fPath);
            bundle.putString("path", path);
            bundle.putString("videoTime", mediaFile.startTime + "  "
                    + mediaFile.endTime);
            bundle.putString("size", mediaFile.sizeText);
            bundle.putBoolean("lock", mediaFile.locked);
            // pos goes back in the result, so onActivityResult updates the same entry.
            bundle.putInt("pos", position);
            bundle.putInt("mode", 0);
            Logger2.log("Remote Video path:" + path + ", fPath:" + fPath);
            Intent intent = new Intent(getActivity(), Playback4Activity.class);
            intent.putExtras(bundle);
            // The fragment's own startActivityForResult delivers the result to this fragment's
            // onActivityResult.
            startActivityForResult(intent, 0);
            getActivity().overridePendingTransition(R.anim.trans_in_right,
                    R.anim.trans_out_left);
        }
    }
}
