/*
 * Shows the camera's remote video list in a two-column grid and routes each tap to a selection
 * toggle, a download prompt or playback in IjkPlaybackActivity. A tap outside edit mode sets
 * clickBusy, and the dialog buttons, the one-button messages, playVideo and a failed size request
 * clear it again, so repeat taps are dropped in between. playing stays true from playVideo until
 * onActivityResult, which stops a second player from being launched. sizeCheckListener reads the
 * camera's reply about a video's resolution and either plays the video, offers a download or plays
 * it after a confirm. The hosting activity is cast to MediaActivity for its edit mode, loading
 * flags and download start.
 */
package com.garvevel.amdaDvr;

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
import com.garvevel.cckit.CameraConfig;
import com.garvevel.model.MediaFile;
import com.garvevel.utils.FileNameUtils;
import com.samoon.c004.cardvr.R;
import com.yanzhenjie.nohttp.rest.Response;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The ValidFragment lint check is silenced because of the constructor that takes a list.
 */
@SuppressLint("ValidFragment")
public class RemoteVideoFragment extends Fragment {
    private GridLayoutManager layoutManager;
    private RelativeLayout emptyLayout;
    private RemoteVideoAdapter adapter;
    /**
     * Number of grid columns. The span lookup returns the same 2 for full-width type 5 entries, so
     * both values must change together.
     */
    private final int spanCount = 2;
    private LoadingDialog loadingDialog;
    /**
     * Assigned only by the list constructor. onCreateView, the listeners and updateView all read
     * it.
     */
    private ArrayList<MediaFile> mediaFiles = null;
    private int lastVisiblePosition = 0;
    /**
     * Set by playVideo before the player starts and cleared in onActivityResult, so a second
     * playVideo call made while the player is up returns at once.
     */
    private boolean playing = false;
    /**
     * Set when a tap outside edit mode starts being handled and cleared when that handling ends,
     * so taps arriving in between are dropped.
     */
    private boolean clickBusy = false;
    private boolean autoLoad = true;

    public RemoteVideoFragment() {
    }

    public RemoteVideoFragment(ArrayList<MediaFile> files) {
        mediaFiles = files;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so the list reference and the
        // playing and clickBusy flags survive a rotation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_remote, container, false);
        SwipeMenuRecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        emptyLayout = rootView.findViewById(R.id.layout_none);
        TextView txt = rootView.findViewById(R.id.txt_none);
        txt.setText(getString(R.string.none_file));
        ImageView img = rootView.findViewById(R.id.img_none);
        img.setImageResource(R.mipmap.ic_no_video);

        layoutManager = new GridLayoutManager(getActivity(), spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // entries of type 5 fill the whole row
                if (mediaFiles.get(position).type == 5) return 2;
                return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        adapter = new RemoteVideoAdapter(this, mediaFiles);
        adapter.setOnItemClickListener(itemClickListener);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger2.log("RemoteVideoFragment onActivityResult");
        // Any return from the player, whether OK or not, allows the next playback.
        playing = false;
        // On RESULT_OK the extras are expected to hold pos, path and fPath. The entry at pos is
        // marked locked and its remote path is replaced.
        if (resultCode == Activity.RESULT_OK) {
            int pos = data.getIntExtra("pos", 0);
            String path = data.getStringExtra("path");
            String fPath = data.getStringExtra("fPath");
            Logger2.log("RemoteVideoFragment onActivityResult pos:" + pos);
            // Low-quality names become high-quality ones, for example a name ending "_LO.MP4"
            // becomes "_HI.MP4". This is the reverse of the _HI to _LO swap that playVideo makes.
            if (path.contains("_LO")) path = path.replace("_LO", "_HI");
            if (fPath.contains("_LO")) fPath = fPath.replace("_LO", "_HI");
            MediaFile mediaFile = mediaFiles.get(pos);
            mediaFile.locked = true;
            mediaFile.remotePath = fPath;
            refreshItem(pos);
        }
    }

    // 视频点击事件
    private OnRemoteVideoClickListener itemClickListener = new OnRemoteVideoClickListener() {
        // A tap in edit mode only toggles selection and leaves clickBusy alone. Otherwise, a type
        // 3 entry is never played: if it is not downloaded a confirm dialog offers the download,
        // and if it is downloaded a message is shown. Entries of any other type go to playVideo.
        @Override
        public void onItemClick(int position) {
            Logger2.log("mOnItemClickListener onItemClick position:" + position);
            MediaActivity activity = (MediaActivity) getActivity();
            final MediaFile mediaFile = mediaFiles.get(position);
            if (activity.editMode) {
                mediaFile.selected = !mediaFile.selected;
                refreshItem(position);
                activity.updateSelectAllLabel();
            } else {
                // A tap that arrives while an earlier one is still in a dialog or still launching
                // the player is ignored.
                if (clickBusy) return;
                clickBusy = true;
                if (mediaFile.type == 3) {
                    if (!mediaFile.downloaded) {
                        ConfirmDialog dialog = new ConfirmDialog(
                                getActivity(), null, getString(R.string.voice_not_support),
                                getActivity().getString(R.string.cancel), getActivity().getString(R.string.ok));
                        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                clickBusy = false;
                            }

                            @Override
                            public void onConfirm(DialogInterface dialog) {
                                clickBusy = false;
                                ((MediaActivity) getActivity()).startSingleDownload(mediaFile);
                            }
                        });
                        dialog.show();
                    } else {
                        new ConfirmDialog(getActivity(), getString(R.string.voice_already_download)).show();
                        // The one-button message has no listener, so the flag is cleared right
                        // after the message is shown.
                        clickBusy = false;
                    }
                } else {
                    playVideo(mediaFile, position);
                }
            }
        }
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            MediaActivity activity = (MediaActivity) getActivity();
            if (activity.remoteListPending) return;
            // Applies the same end-of-list rule as the photo list, but checks the video loading
            // flag instead.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && (lastVisiblePosition == -1 || lastVisiblePosition == mediaFiles.size() - 1)) {
                if (!activity.remoteVideoLoading) {
                    Toast.makeText(getActivity(), getString(R.string.load_complete), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        }
    };

    // Decides from the reported resolution whether the video is played or offered for download
    private SimpleResponseListener<String> sizeCheckListener = new SimpleResponseListener<String>() {
        // what carries the list position of the file being checked. An index past the end of the
        // list gives null, and then nothing happens, clickBusy included.
        @Override
        public void onSucceed(final int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            String result = response.get();
            Logger2.log("Remote onSucceed what:" + what + ", responseCode:" + responseCode + ", headResult:"
                    + String.format(Locale.getDefault(), "{\u54cd\u5e94\u7801:%1$d, \u8017\u65f6:%2$d\u6beb\u79d2}",
                    responseCode, response.getNetworkMillis()) + ", result:\n" + result);
            final MediaFile mediaFile = what < mediaFiles.size() ? mediaFiles.get(what) : null;
            if (result != null && mediaFile != null) {
                // "1440" is tested before "1080", so a reply that contains both takes the 1440
                // branch. A reply that contains neither plays at once.
                if (result.contains("1440")) {
                    // In the 1440 branch the user is only offered a download, and only when no
                    // copy named localName exists under CameraConfig.primaryKey. If such a copy
                    // exists, a message is shown instead.
                    if (!new File(CameraConfig.primaryKey, mediaFile.localName).exists()) {
                        ConfirmDialog dialog = new ConfirmDialog(
                                getActivity(), null, getString(R.string.video_too_big_not_support_1440p),
                                getActivity().getString(R.string.cancel), getActivity().getString(R.string.ok));
                        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                clickBusy = false;
                            }

                            @Override
                            public void onConfirm(DialogInterface dialog) {
                                clickBusy = false;
                                ((MediaActivity) getActivity()).startSingleDownload(mediaFile);
                            }
                        });
                        dialog.show();
                    } else {
                        new ConfirmDialog(getActivity(), getString(R.string.video_already_download_1440p)).show();
                        clickBusy = false;
                    }
                } else if (result.contains("1080")) {
                    // In the 1080 branch a confirm plays the video after all, unless a local copy
                    // already exists, in which case a message is shown.
                    if (!new File(CameraConfig.primaryKey, mediaFile.localName).exists()) {
                        ConfirmDialog dialog = new ConfirmDialog(
                                getActivity(), null, getString(R.string.video_too_big_suggest_1080p),
                                getActivity().getString(R.string.cancel), getActivity().getString(R.string.ok));
                        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                clickBusy = false;
                            }

                            @Override
                            public void onConfirm(DialogInterface dialog) {
                                clickBusy = false;
                                playVideo(mediaFile, what);
                            }
                        });
                        dialog.show();
                    } else {
                        new ConfirmDialog(getActivity(), getString(R.string.video_already_download_1440p)).show();
                        clickBusy = false;
                    }
                } else {
                    playVideo(mediaFile, what);
                }
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            // A failed request only clears the tap guard, and no dialog or playback follows.
            clickBusy = false;
        }

        @Override
        public void onFinish(int what) {
            // The loading dialog is dismissed only while the activity is still running and the
            // dialog is actually showing.
            if (!getActivity().isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    };

    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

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
        if (adapter != null && position < mediaFiles.size()) {
            adapter.notifyItemChanged(position);
        }
    }

    public void removeItem(int position) {
        if (adapter != null) {
            adapter.notifyItemRemoved(position);
        }
    }

    /**
     * clickBusy is cleared first, so the tap guard is released even when playback is refused
     * because a player is already running. When prefixSA is "NBDVR612" the stream path is the
     * remote path with _HI swapped for _LO. Otherwise it is the matching small-movie base URL plus
     * the remote form of the name. Types other than 0 and 2 leave path null.
     */
    private void playVideo(MediaFile mediaFile, int position) {
        clickBusy = false;
        if (playing) return;
        playing = true;
        String path = null;
        if ("NBDVR612".equals(CameraConfig.prefixSA)) {
            if (mediaFile.type == 0) {
                path = mediaFile.remotePath.replace("_HI", "_LO");
            } else if (mediaFile.type == 2) {
                path = mediaFile.remotePath.replace("_HI", "_LO");
            }
        } else {
            if (mediaFile.type == 0) {
                path = CameraConfig.normalSmallMovieUrl + FileNameUtils.toRemoteName(mediaFile.name);
            } else if (mediaFile.type == 2) {
                path = CameraConfig.eventSmallMovieUrl + FileNameUtils.toRemoteName(mediaFile.name);
            }
        }
        Bundle params = new Bundle();
        // fPath keeps the full-quality remote path and path holds the one to stream.
        // onActivityResult reads keys with these same names.
        params.putString("fPath", mediaFile.remotePath);
        params.putString("path", path);
        // time needs at least five characters. For example, a time of "08:15:30" is cut to "08:15"
        // and joined to the date with two spaces.
        params.putString("videoTime", mediaFile.date + "  " + mediaFile.time.substring(0, 5));
        params.putString("size", mediaFile.sizeText);
        params.putBoolean("lock", mediaFile.locked);
        params.putInt("pos", position);
        params.putInt("mode", 0);
        Logger2.log("RemoteVideoFragment", "Remote Video path:" + path);
        Intent intent = new Intent(getActivity(), IjkPlaybackActivity.class);
        intent.putExtras(params);
        // Started from the fragment, so the result for request code 0 comes back to this
        // fragment's onActivityResult, which resets playing.
        startActivityForResult(intent, 0);
        getActivity().overridePendingTransition(R.anim.trans_in_right, R.anim.trans_out_left);
    }
}
