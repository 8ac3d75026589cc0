/*
 * Shows the camera's remote video and photo lists in two fragments that share this activity's two
 * lists, and lets the user switch between them, select, download, delete and filter by a time
 * window. List requests go out through CameraCommands with remoteListener, whose onSucceed
 * branches on the request code: 3015 and 8013 replace both lists, videoWhat and photoWhat merge
 * new items into one list, and code 1 decides whether the activity finishes. Every list passes
 * through groupByDate, which inserts type 5 date header rows and builds URLs, and then worker
 * threads queue thumbnail requests whose replies are matched back to rows by index. Downloads run
 * in a DownloadTask that reports progress and outcome to ActivityHandler through numbered messages
 * handled on the main thread. All thumbnail requests carry cancelSign, so cancelRequests can drop
 * them before the mode switch is requested.
 */
package com.garvevel.dvr;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;
import dialog.ProgressDialog;

import app.net.CameraCommands;
import app.net.DownloadTask;
import app.net.Logger2;
import app.net.ResponseParser;

import com.garvevel.BaseActivity;
import com.garvevel.cckit.CCKit;
import com.garvevel.cckit.CameraConfig;
import com.garvevel.model.MediaFile;
import com.garvevel.model.ParseResult;
import com.garvevel.wheelview.TimeSearchAdapter;
import com.garvevel.wheelview.WheelView;
import com.samoon.c004.cardvr.R;
import com.yanzhenjie.nohttp.rest.CacheMode;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Serves as the click listener for every button wired in onCreate, dispatching on the view id in
 * onClick.
 */
public class RemoteActivity extends BaseActivity implements View.OnClickListener {
    private Button videoBtn;
    private Button photoBtn;
    private ImageButton backBtn;
    private ImageButton downloadBtn;
    private ImageButton trashBtn;
    private ImageButton searchBtn;
    private Button editBtn;
    private Button selectBtn;

    private LoadingDialog loadingDialog;
    private Fragment videoFragment;
    private Fragment photoFragment;
    private FragmentManager fragmentManager;
    /**
     * Request codes for paged list replies; they differ from 1, 3015 and 8013, so onSucceed can
     * tell them apart.
     */
    private final int videoWhat = 11;
    private final int photoWhat = 12;
    /**
     * Both lists are final and handed to the fragments at construction, and every update in this
     * class clears and refills them in place rather than replacing them. Rows with type 5 are date
     * headers and the rest are files.
     */
    private final ArrayList<MediaFile> videos = new ArrayList<>();
    private final ArrayList<MediaFile> photos = new ArrayList<>();

    private int mode = 0; // 0:video, 1:photo
    /**
     * Set in onCreate as yyyy/MM/dd and compared with MediaFile.date in groupByDate, so both must
     * use the same text format.
     */
    private String today = null;
    /**
     * Counts re-sends of command 3035 in onSucceed, which stop once it reaches 2; onResume resets
     * it.
     */
    private int retryCount = 0;

    /**
     * Tag set on every thumbnail request, so cancelRequests can cancel them as a group.
     */
    private Object cancelSign = new Object();

    /**
     * Toggled by the edit button; download and delete act only while it is true.
     */
    public boolean editMode = false;
    public boolean allSelected = false;
    public boolean dirty = false;
    public boolean deleted = false;
    public boolean loadPending = false;
    /**
     * Set by loadRemoteList and by search option 0; setSelection reads it to choose which fragment
     * update method to call.
     */
    private boolean fullRefresh = false;
    /**
     * Cleared on first use, so the load-more toast appears at most once per activity instance.
     */
    private boolean showLoadMoreHint = true;

    /**
     * Cleared before each list request and by groupByDate when an item of type -1 is met.
     */
    public boolean videoListReady = true;
    public boolean photoListReady = true;

    /**
     * Cleared once a videoWhat or photoWhat reply has been processed.
     */
    public boolean listBusy = false;

    //搜索功能
    private LinearLayout searchLayout;
    /**
     * The wheel's current index (0 to 5) picks the time window in searchByTime.
     */
    private  WheelView timeWheel;
    private  TimeSearchAdapter timeAdapter;
    private Button cancelBtn;
    private Button okBtn;


    /**
     * Non-null only while a download is shown; ActivityHandler nulls it after dismissing it.
     */
    private ProgressDialog progressDialog;
    private DownloadTask downloadTask;


    /**
     * Created in onCreate before any request is sent, because DownloadTask and the cancel listener
     * post to it.
     */
    private ActivityHandler handler;
    /**
     * Holds the activity through a weak reference, so queued messages do not keep a closed
     * activity alive.
     */
    private static class ActivityHandler extends Handler {
        private WeakReference<RemoteActivity> activityRef;

        public ActivityHandler(RemoteActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        public RemoteActivity getActivity() {
            return activityRef.get();
        }

        @Override
        public void handleMessage(Message msg) {
            // A collected activity means the message has nowhere to go, so it is dropped.
            super.handleMessage(msg);
            if (getActivity() == null) {
                return;
            }

            // 0: progress update, 1/2: complete, 3: cancel, 4: fail, 5: no storage
            if (msg.what == 0) {
                // Keys match those put by startDownload for the first progress message.
                Bundle bundle = msg.getData();
                // Progress arriving after the dialog was dismissed or the activity began finishing
                // is ignored.
                if (!getActivity().isFinishing() && getActivity().progressDialog != null) {
                    getActivity().progressDialog.updateProgress(bundle.getString("hasCompleted"),
                        bundle.getString("total"),
                        bundle.getInt("percent"),
                        bundle.getInt("index"),
                        bundle.getInt("all"));
                }
            } else if (msg.what == 1) {
                // Codes 1 and 2 are handled the same way: leave edit mode, close the dialog and
                // report completion.
                if (!getActivity().isFinishing() && getActivity().progressDialog != null) {
                    // performClick runs the edit button's branch in onClick, which clears
                    // selections and restores the normal buttons.
                    if (getActivity().editMode) {
                        getActivity().editBtn.performClick();
                    }
                    getActivity().progressDialog.dismiss();
                    getActivity().progressDialog = null;
                    Toast.makeText(getActivity(), getActivity().getString(R.string.download_complete), Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == 2) {
                if (!getActivity().isFinishing() && getActivity().progressDialog != null) {
                    if (getActivity().editMode) {
                        getActivity().editBtn.performClick();
                    }
                    getActivity().progressDialog.dismiss();
                    getActivity().progressDialog = null;
                    Toast.makeText(getActivity(), getActivity().getString(R.string.download_complete), Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == 3) {
                // Sent by the progress dialog's cancel listener in startDownload after the task is
                // cancelled.
                Logger2.log("HANDLE_CODE_CANCEL");
                if (!getActivity().isFinishing() && getActivity().progressDialog != null) {
                    if (getActivity().editMode) {
                        Logger2.log("HANDLE_CODE_CANCEL performClick");
                        getActivity().editBtn.performClick();
                    }
                    getActivity().progressDialog.dismiss();
                    getActivity().progressDialog = null;
                    Toast.makeText(getActivity(), getActivity().getString(R.string.download_cancel), Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == 4) {
                if (!getActivity().isFinishing() && getActivity().progressDialog != null) {
                    if (getActivity().editMode) {
                        getActivity().editBtn.performClick();
                    }
                    getActivity().progressDialog.dismiss();
                    getActivity().progressDialog = null;
                    // Uses the "msg" string from the message data when present, otherwise the
                    // connect_fail text.
                    Toast.makeText(getActivity(), msg.getData().getString("msg", getActivity().getString(R.string.connect_fail)), Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == 5) {
                // Unlike the other outcomes, this one leaves edit mode on and shows a confirm
                // dialog instead of a toast.
                if (!getActivity().isFinishing() && getActivity().progressDialog != null) {
                    getActivity().progressDialog.dismiss();
                    getActivity().progressDialog = null;
                    new ConfirmDialog(getActivity(), getActivity().getString(R.string.memory_not_enough)).show();
                }
            }
        }
    }

    /**
     * Both fragments are added to the same container with the photo one hidden, so switching mode
     * only toggles visibility. The loading dialog stays up until the first list reply dismisses
     * it. loadRemoteList runs last, so the handler, dialog and today are already set when a reply
     * arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote);

        Logger2.log("RemoteActivity onCreate");

        videoBtn = (Button) findViewById(R.id.video_btn);
        videoBtn.setOnClickListener(this);
        photoBtn = (Button) findViewById(R.id.photo_btn);
        photoBtn.setOnClickListener(this);

        selectBtn = (Button) findViewById(R.id.select_btn);
        selectBtn.setOnClickListener(this);
        editBtn = (Button) findViewById(R.id.edit_btn);
        editBtn.setOnClickListener(this);
        backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        searchBtn = (ImageButton) findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(this);

        downloadBtn = (ImageButton) findViewById(R.id.download_btn);
        downloadBtn.setOnClickListener(this);
        trashBtn = (ImageButton) findViewById(R.id.trash_btn);
        trashBtn.setOnClickListener(this);

        searchLayout = (LinearLayout) findViewById(R.id.search_layout);
        cancelBtn = (Button) findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(this);
        okBtn = (Button)findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(this);


        timeWheel = (WheelView) findViewById(R.id.wheelView);
        // Entries are listed by index, and searchByTime maps each index to a window length.
        String[] timeStr = this.getResources().getStringArray(R.array.array_time_search);

        timeAdapter = new TimeSearchAdapter(this, timeStr);
        timeWheel.setViewAdapter(timeAdapter);

        videoFragment = new RemoteVideoFragment(videos);
        photoFragment = new RemotePhotoFragment(photos);
        fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.container, videoFragment)
                        .add(R.id.container, photoFragment)
                        .hide(photoFragment).commit();

        handler = new ActivityHandler(this);

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        // Uses the default locale and time zone of the device.
        today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        Logger2.log("todayFormat:" + today);

        loadRemoteList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets each return to this screen start with a fresh budget of two retries.
        retryCount = 0;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key does not reach the superclass. It cancels thumbnail requests and asks for a
        // mode switch, and the activity finishes only when the code 1 reply in remoteListener
        // carries an accepted status.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            cancelRequests();
            return false;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_btn:
                // Acts only when the mode actually changes; mode, button looks and fragment
                // visibility are updated together.
                if (mode == 1) {
                    mode = 0;
                    videoBtn.setBackgroundResource(R.drawable.bg_video_pressed);
                    videoBtn.setTextColor(getResources().getColor(R.color.color_txt_black));
                    photoBtn.setBackgroundResource(R.drawable.bg_photo_normal);
                    photoBtn.setTextColor(getResources().getColor(R.color.color_txt_white));

                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.hide(photoFragment).show(videoFragment).commit();
                }
                break;
            case R.id.photo_btn:
                if (mode == 0) {
                    mode = 1;

                    videoBtn.setBackgroundResource(R.drawable.bg_video_normal);
                    videoBtn.setTextColor(getResources().getColor(android.R.color.white));
                    photoBtn.setBackgroundResource(R.drawable.bg_photo_pressed);
                    photoBtn.setTextColor(getResources().getColor(android.R.color.black));
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.show(photoFragment).hide(videoFragment).commit();
                }
                break;
            case R.id.back_btn:
                cancelRequests();
                break;
            case R.id.edit_btn:
                // The same branch is reused by download and delete outcomes through performClick
                // to leave edit mode.
                editMode = !editMode;
                if (editMode) {
                    editBtn.setText(getString(R.string.cancel));
                    backBtn.setVisibility(View.GONE);
                    editBtn.setFocusable(false);
                    // Select all is offered only when the shown list has rows; an empty list hides
                    // it.
                    if (mode == 0) {
                        if (videos.size() > 0) {
                            selectBtn.setText(getString(R.string.select_all));
                            selectBtn.setVisibility(View.VISIBLE);
                            selectBtn.requestFocus();
                        } else {
                            if (selectBtn.isShown()) {
                                selectBtn.setVisibility(View.GONE);
                            }
                        }
                    } else if (mode == 1) {
                        if (photos.size() > 0) {
                            selectBtn.setText(getString(R.string.select_all));
                            selectBtn.setVisibility(View.VISIBLE);
                            selectBtn.requestFocus();
                        } else {
                            if (selectBtn.isShown()) {
                                selectBtn.setVisibility(View.GONE);
                            }
                        }
                    }
                    searchBtn.setVisibility(View.GONE);
                    downloadBtn.setVisibility(View.VISIBLE);
                    trashBtn.setVisibility(View.VISIBLE);



                    // Locking the mode buttons keeps mode fixed while editing, so selection,
                    // download and delete all apply to one list.
                    videoBtn.setEnabled(false);
                    photoBtn.setEnabled(false);
                } else {
                    editBtn.setFocusable(true);
                    editBtn.setFocusableInTouchMode(true);
                    editBtn.requestFocus();

                    editBtn.setText(getString(R.string.edit));
                    selectBtn.setVisibility(View.GONE);
                    backBtn.setVisibility(View.VISIBLE);
                    searchBtn.setVisibility(View.VISIBLE);
                    downloadBtn.setVisibility(View.GONE);
                    trashBtn.setVisibility(View.GONE);


                    videoBtn.setEnabled(true);
                    photoBtn.setEnabled(true);

                    // Leaving edit mode clears every file's selected flag, so a later edit starts
                    // empty.
                    setSelection(false);
                    allSelected = false;
                }
                break;
            case R.id.select_btn:
                // The button text always shows the action its next press will take.
                allSelected = !allSelected;
                if (allSelected) {
                    selectBtn.setText(getString(R.string.deselect_all));
                    setSelection(true);
                } else {
                    selectBtn.setText(getString(R.string.select_all));
                    setSelection(false);
                }
                break;
            case R.id.download_btn:
                downloadSelected();
                break;
            case R.id.trash_btn:
                deleteSelected();
                break;

            case R.id.search_btn:
                searchLayout.setVisibility(View.VISIBLE);
                break;

            case R.id.cancel_btn:
                searchLayout.setVisibility(View.GONE);
                break;

            case R.id.ok_btn:
                // Both ready flags are cleared before the search request. Option 0 also sets
                // fullRefresh because it requests a two-year window.
                searchLayout.setVisibility(View.GONE);
                Logger2.log("item:" + timeWheel.getCurrentItem());

                loadingDialog.setMessage(getString(R.string.processing));
                loadingDialog.show();
                videoListReady = false;
                photoListReady = false;

                int search_time = timeWheel.getCurrentItem();
                if(search_time == 0)
                    fullRefresh = true;

                searchByTime(search_time);
                break;

            default:
                break;
        }
    }

    /**
     * Header rows (type 5) are skipped, so only file rows can be selected. The fragment is then
     * redrawn with updateEmptyView or updateList when fullRefresh is set, otherwise with refresh.
     */
    private void setSelection(boolean isSelected) {
        if (mode == 0) {
            for (MediaFile mediaFile : videos) {
                if (mediaFile.type != 5) {
                    mediaFile.selected = isSelected;
                }
            }
            if (fullRefresh) {
                ((RemoteVideoFragment)videoFragment).updateEmptyView();
            } else {
                ((RemoteVideoFragment)videoFragment).refresh();
            }
        } else {
            for (MediaFile mediaFile : photos) {
                if (mediaFile.type != 5) {
                    mediaFile.selected = isSelected;
                }
            }
            if (fullRefresh) {
                ((RemotePhotoFragment)photoFragment).updateList();
            } else {
                ((RemotePhotoFragment)photoFragment).refresh();
            }
        }
    }

    /**
     * The edit button is hidden while both lists are empty, and shown again once a later load
     * finds files.
     */
    public void hideEditIfEmpty() {
        if(videos.size() ==0 && photos.size() == 0)
            editBtn.setVisibility((View.GONE));
        else
            editBtn.setVisibility(View.VISIBLE);
    }

    private void showLoadMoreToast() {
        // The flag is cleared before the toast, so repeated calls show it only once.
        if (showLoadMoreHint) {
            showLoadMoreHint = false;
            Toast.makeText(this, getString(R.string.load_more_pull), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with request code 1 and RESULT_OK carries the row index "pos". That photo's
        // remotePath is sent with code 4003, and its row is removed from the list and the
        // fragment. A date header left with no files is then removed as well. For example,
        // removing pos 3 from [H1, P1, H2, P2] leaves H2 last, and removing pos 1 leaves H1
        // followed by H2.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            int pos = data.getIntExtra("pos", 0);
            MediaFile mediaFile = photos.get(pos);

            dirty = true;
            CameraCommands.lockFile(4003, mediaFile.remotePath, 4003, remoteListener);

            photos.remove(pos);

            ((RemotePhotoFragment)photoFragment).removeItem(pos);

            if (photos.size() - 1 == pos - 1 && photos.get(pos - 1).type == 5) {
                photos.remove(pos - 1);

                ((RemotePhotoFragment)photoFragment).removeItem(pos - 1);
            } else if (photos.get(pos - 1).type == 5 &&
                    photos.get(pos).type == 5) {
                photos.remove(pos - 1);

                ((RemotePhotoFragment)photoFragment).removeItem(pos - 1);
            }
        }
    }

    /**
     * One listener receives every command reply in this class, and onSucceed branches on the
     * request code passed as what.
     */
    private OnResponseListener<String> remoteListener = new OnResponseListener<String>() {
        @Override
        public void onStart(int what) {Logger2.log("onStart what:" + what);}

        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            String result = response.get();
            Logger2.log("Remote onSucceed what:" + what + ", responseCode:" + responseCode +
                    ", headResult:" + String.format(Locale.getDefault(), "{响应码:%1$d, 耗时:%2$d毫秒}", responseCode, response.getNetworkMillis()) + ", result:\n" + result);
            // status stays null when the reply cannot be parsed or carries none.
            ParseResult localResult = ResponseParser.parse(result);
            String status = null;
            if (localResult != null && localResult.status != null)
                status = localResult.status;
            // Only a non-zero status with fewer than two retries reaches here. The condition reads
            // as "-22" for any code, or "-256" for codes 2001 and 3001, because && binds tighter
            // than ||. A failed code 1 reply re-sends the switch and returns. Other codes fall
            // through to their normal handling after any 3035 re-send.
            if (status != null && !status.equals("0") && retryCount < 2) {
                if (status.equals("-22") || (what == 2001 || what == 3001) && status.equals("-256")) {
                    retryCount++;
                    CameraCommands.sendCommand(3035, 3035, remoteListener);
                }
                if (what == 1) {
                    switchToRemoteMode();
                    return;
                }
            }

            // Statuses "0", "-11" and "-13" count as success. The camera manager's mode is set to
            // 1 and the activity finishes; any other status shows a failure dialog.
            if (what == 1) {
                if (status != null && (status.equals("0") || status.equals("-11") || status.equals("-13"))) {
                    CCKit.getInstance().getCameraManager().setMode(1);
                    finish();
                } else {
                    new ConfirmDialog(RemoteActivity.this, getString(R.string.switch_mode_fail)).show();
                }
            } else if (what == videoWhat) {
                // On "-256" the page is not merged and a full reload through loadRemoteList is
                // requested instead.
                if (status != null && status.equals("-256")) {
                    loadRemoteList();
                    return;
                }
                if (!RemoteActivity.this.isFinishing()) {
                    ParseResult parseResult = ResponseParser.parseMedia(result);

                    if (parseResult != null && parseResult.getLocalVideos() != null) {
                        // Existing rows, headers included, are joined with the new files, and
                        // groupByDate drops the old headers and builds new ones. For example,
                        // [H(D1), A] plus [B(D1), C(D2)] gives [H(D1), A, B, H(D2), C].
                        ArrayList<MediaFile> temp = new ArrayList<>();
                        temp.addAll(videos);
                        temp.addAll(parseResult.getLocalVideos());
                        ArrayList<MediaFile> result1 = groupByDate(0, temp);
                        videos.clear();
                        videos.addAll(result1);

                        ((RemoteVideoFragment)videoFragment).updateEmptyView();

                        if (showLoadMoreHint && videos.size() > 0)
                            showLoadMoreToast();
                        // Thumbnails are requested for every row that still lacks one, including
                        // rows merged earlier.
                        loadVideoThumbs();
                    }
                    if (!RemoteActivity.this.isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }
                listBusy = false;
            } else if (what == photoWhat) {
                // For photos, "-256" ends handling here without a reload; the loading dialog and
                // listBusy are left as they are.
                if (status != null && status.equals("-256")) {
                    return;
                }
                if (!RemoteActivity.this.isFinishing()) {
                    ParseResult parseResult = ResponseParser.parseMedia(result);

                    if (parseResult != null && parseResult.getLocalPhotos() != null) {
                        ArrayList<MediaFile> temp = new ArrayList<>();
                        temp.addAll(photos);
                        temp.addAll(parseResult.getLocalPhotos());
                        ArrayList<MediaFile> result1 = groupByDate(1, temp);
                        photos.clear();
                        photos.addAll(result1);

                        ((RemotePhotoFragment)photoFragment).updateList();
                        if (showLoadMoreHint && photos.size() > 0)
                            showLoadMoreToast();
                        loadPhotoThumbs();
                    }
                    if (!RemoteActivity.this.isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // The edit button is updated only after the photo list has changed.
                    hideEditIfEmpty();
                }
                listBusy = false;
            } else if (what == 3015 || what == 8013) {
                // "-256" triggers a full list request only for the 8013 search reply; a 3015 reply
                // with that status is processed as below.
                if (status != null && status.equals("-256") && what == 8013) {
                    loadRemoteList();
                    return;
                }
                videoListReady = false;
                photoListReady = false;
                if (!RemoteActivity.this.isFinishing()) {
                    ParseResult parseResult = ResponseParser.parseMedia(result);
                    ArrayList<MediaFile> localVideos = new ArrayList<>();
                    if (parseResult != null && parseResult.getLocalVideos() != null) {
                        // Sorts in reverse lexicographic order of fileName. groupByDate compares
                        // each file only with the date of the previous header, so this order
                        // decides where headers fall. For example, F3(D2), F2(D1), F1(D2) yields
                        // H(D2), F3, H(D1), F2, H(D2), F1.
                        Collections.sort(parseResult.getLocalVideos(), new Comparator() {
                            @Override
                            public int compare(Object lhs, Object rhs) {
                                return compareByName((MediaFile) lhs, (MediaFile) rhs);
                            }

                            public int compareByName(MediaFile l, MediaFile r) {
                                return r.fileName.compareTo(l.fileName);
                            }
                        });
                        localVideos = groupByDate(0, parseResult.getLocalVideos());
                    }
                    // A full or search reply replaces the list instead of merging, so rows from
                    // earlier pages are dropped.
                    videos.clear();
                    videos.addAll(localVideos);
                    Logger2.log("onResponse videoFragment refreshViewWithSize");
                    ((RemoteVideoFragment)videoFragment).updateEmptyView();
                    Logger2.log("onResponse videoFragment refreshViewWithSize after");
                    loadVideoThumbs();

                    ArrayList<MediaFile> localPhotos = new ArrayList<>();
                    if (parseResult != null && parseResult.getLocalPhotos() != null) {
                        Collections.sort(parseResult.getLocalPhotos(), new Comparator() {
                            @Override
                            public int compare(Object lhs, Object rhs) {
                                return compareByName((MediaFile) lhs, (MediaFile) rhs);
                            }

                            public int compareByName(MediaFile l, MediaFile r) {
                                return r.fileName.compareTo(l.fileName);
                            }
                        });
                        localPhotos = groupByDate(1, parseResult.getLocalPhotos());
                    } else {
                        localPhotos.clear();
                    }
                    photos.clear();
                    photos.addAll(localPhotos);
                    Logger2.log("onResponse photoFragment refreshViewWithSize");
                    ((RemotePhotoFragment)photoFragment).updateList();
                    Logger2.log("onResponse photoFragment refreshViewWithSize after");
                    // The dialog is closed before photo thumbnails are queued; video thumbnails
                    // were queued above.
                    if (!RemoteActivity.this.isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    loadPhotoThumbs();
                    hideEditIfEmpty();
                }
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            // Failures are not retried; the dialog is closed and the exception text logged.
            if (!RemoteActivity.this.isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            Logger2.error("Error:" + response.getException().getMessage());
        }

        @Override
        public void onFinish(int what) {
            Logger2.log("onFinish what:" + what);
        }
    };

    /**
     * Rebuilds a list for type 0 (videos) or 1 (photos). Items of type -1 are dropped and clear
     * that list's ready flag, incoming headers are dropped, and a new header is emitted whenever a
     * file's date differs from the last header's. Each kept file gets its URL and has its type set
     * to 0 or 1. Other type values produce an empty list.
     */
    public ArrayList<MediaFile> groupByDate(int type, ArrayList<MediaFile> temp) {
        ArrayList<MediaFile> result = new ArrayList<>();
        Logger2.log("remote original len:" + temp.size());
        MediaFile lastMediaFile = null;
        if (type == 0) {
            for (int i = 0; i < temp.size(); i++) {
                MediaFile mediaFile = temp.get(i);
                if (mediaFile.type == -1) {
                    videoListReady = false;
                } else if (mediaFile.type != 5) {
                    if (lastMediaFile == null) {
                        lastMediaFile = new MediaFile();
                        lastMediaFile.date = mediaFile.date;
                        if (mediaFile.date.equals(today)) {
                            mediaFile.today = true;
                        }
                        lastMediaFile.type = 5;
                        Logger2.log("1 Remote Video: add date:" + lastMediaFile.date);
                        result.add(lastMediaFile);
                    } else if (!lastMediaFile.date.equals(mediaFile.date)) {
                        lastMediaFile = new MediaFile();
                        lastMediaFile.date = mediaFile.date;
                        lastMediaFile.type = 5;
                        Logger2.log("2 Remote Video: add date:" + lastMediaFile.date);
                        result.add(lastMediaFile);
                    }
                    Logger2.log("Remote Video fPath:" + mediaFile.remotePath);
                    // Only videos whose remotePath contains "RO" are marked locked; the photo
                    // branch sets no lock.
                    if (mediaFile.remotePath != null && mediaFile.remotePath.contains("RO")) {
                        mediaFile.locked = true;
                    }
                    mediaFile.url = mediaFile.remotePath.replace("A:", "http://" + CameraConfig.wifiHost).replace("\\", "/");
                    mediaFile.type = 0;
                    result.add(mediaFile);
                }
            }
        } else if (type == 1) {
            for (int i = 0; i < temp.size(); i++) {
                MediaFile mediaFile = temp.get(i);
                if (mediaFile.type == -1) {
                    photoListReady = false;
                } else if (mediaFile.type != 5) {
                    if (lastMediaFile == null) {
                        lastMediaFile = new MediaFile();
                        lastMediaFile.date = mediaFile.date;
                        if (mediaFile.date.equals(today)) {
                            mediaFile.today = true;
                        }
                        lastMediaFile.type = 5;
                        Logger2.log("1 Remote Photo: add date:" + lastMediaFile.date);
                        result.add(lastMediaFile);
                    } else if (!lastMediaFile.date.equals(mediaFile.date)) {
                        lastMediaFile = new MediaFile();
                        lastMediaFile.date = mediaFile.date;
                        lastMediaFile.type = 5;
                        Logger2.log("2 Remote Photo: add date:" + lastMediaFile.date);
                        result.add(lastMediaFile);
                    }
                    mediaFile.url = mediaFile.remotePath.replace("A:", "http://" + CameraConfig.wifiHost).replace("\\", "/");
                    mediaFile.type = 1;
                    result.add(mediaFile);
                }
            }
        }
        Logger2.log("remote new len:" + result.size());
        return result;
    }

    /**
     * Runs on a worker thread over a copy of the list taken by the caller. The request code is the item's index
     * in the list, headers included, so the response can be matched back to its row. If the list
     * changes before the reply arrives, the index may point at a different item. The size check in
     * the listener only guards against going past the end.
     */
    private void loadVideoThumbs() {
        final ArrayList<MediaFile> snapshot = new ArrayList<>(videos);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int pos = 0;
                for (MediaFile mediaFile : snapshot) {
                    // Header rows are skipped but still counted, so pos stays equal to the row's
                    // index in the snapshot.
                    if (mediaFile.type == 5) {
                        pos++;
                        continue;
                    }
                    if (mediaFile.thumbnail == null) {
                        // The thumbnail URL appends the query "/?custom=1&cmd=4001" to the file's
                        // URL.
                        Request<Bitmap> bitmapRequest = CCKit.getInstance().createImageRequest(mediaFile.url + "/?custom=1&cmd=4001");
                        bitmapRequest.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
                        bitmapRequest.setCancelSign(cancelSign);
                        // pos is passed as the request code, which the listener receives as what.
                        CCKit.getInstance().addRequest(pos, bitmapRequest, videoThumbListener);
                    }
                    pos++;
                }
            }
        }).start();
    }

    private void loadPhotoThumbs() {
        // Works like loadVideoThumbs over the photo list, but its replies go to
        // photoThumbListener, which has no retry.
        final ArrayList<MediaFile> snapshot = new ArrayList<>(photos);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int pos = 0;
                for (MediaFile mediaFile : snapshot) {
                    if (mediaFile.type == 5) {
                        pos++;
                        continue;
                    }
                    if (mediaFile.thumbnail == null) {
                        Request<Bitmap> bitmapRequest = CCKit.getInstance().createImageRequest(mediaFile.url + "/?custom=1&cmd=4001");
                        bitmapRequest.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
                        bitmapRequest.setCancelSign(cancelSign);
                        CCKit.getInstance().addRequest(pos, bitmapRequest, photoThumbListener);
                    }
                    pos++;
                }
            }
        }).start();
    }

    private OnResponseListener<Bitmap> photoThumbListener = new OnResponseListener<Bitmap>() {
        @Override
        public void onStart(int what) {
        }

        @Override
        public void onSucceed(int what, Response<Bitmap> response) {
            Logger2.log("onBitmapResponseListener" +
                    " position:" + what +
                    ", took time:" + response.getNetworkMillis() +
                    ", cache:" + response.isFromCache());

            // The index check skips replies whose row no longer exists after the list shrank.
            if (what < photos.size()) {
                MediaFile mediaFile = photos.get(what);
                mediaFile.thumbnail = response.get();
                ((RemotePhotoFragment)photoFragment).refreshItem(what);
            }
        }

        @Override
        public void onFailed(int what, Response<Bitmap> response) {
            Logger2.error("====================onBitmapResponseListener====================" +
                    "\nerror requestCode:" + what);
        }

        @Override
        public void onFinish(int what) {
        }
    };

    private OnResponseListener<Bitmap> videoThumbListener = new OnResponseListener<Bitmap>() {
        @Override
        public void onStart(int what) {
        }

        @Override
        public void onSucceed(int what, Response<Bitmap> response) {
            Logger2.log("onVideoBitmapResponseListener" +
                    " position:" + what +
                    ", took time:" + response.getNetworkMillis() +
                    ",  cache:" + response.isFromCache());
            // Indexes past the list end are ignored. A null bitmap is retried once per file,
            // tracked in thumbRetries, with a network-only request under the same index. A second
            // null is only logged.
            if (what < videos.size()) {
                MediaFile mediaFile = videos.get(what);
                Bitmap thumb = response.get();
                if (thumb == null) {
                    Logger2.error(what + " position +++++++++++++++++++++++getThumbnail is null+++++++++++++++++++++++++++");
                    // retry the thumbnail once
                    if (mediaFile.thumbRetries < 1) {
                        mediaFile.thumbRetries++;
                        Request<Bitmap> bitmapRequest = CCKit.getInstance().createImageRequest(mediaFile.url + "/?custom=1&cmd=4001");
                        bitmapRequest.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
                        bitmapRequest.setCancelSign(cancelSign);
                        CCKit.getInstance().addRequest(what, bitmapRequest, videoThumbListener);
                    }
                } else {
                    mediaFile.thumbnail = thumb;
                    ((RemoteVideoFragment)videoFragment).refreshItem(what);
                }
            }
        }

        @Override
        public void onFailed(int what, Response<Bitmap> response) {
            Logger2.error("====================onBitmapResponseListener====================" +
                    "\nerror requestCode:" + what);
        }

        @Override
        public void onFinish(int what) {
        }
    };

    private void cancelRequests() {
        // Cancels only requests tagged with cancelSign, which are the thumbnail requests, before
        // the mode switch is sent.
        CCKit.getInstance().cancelRequests(cancelSign);
        switchToRemoteMode();
    }

    /**
     * Sends command 3001 with parameter 1 under request code 1, so its reply reaches the code 1
     * branch of remoteListener, which may finish the activity.
     */
    public void switchToRemoteMode() {
        if (loadingDialog != null) {
            loadingDialog.setMessage(getString(R.string.switch_mode));
            loadingDialog.show();
        }
        CameraCommands.sendCommandWithParam(1, 3001, 1, remoteListener);
    }

    /**
     * Sets fullRefresh and clears both ready flags before the 3015 request, whose reply replaces
     * both lists.
     */
    public void loadRemoteList() {
        Logger2.log("getRemoteList 3015");
        videoListReady = false;
        photoListReady = false;
        fullRefresh = true;
        CameraCommands.sendCommand(3015, 3015, remoteListener);
    }

    /**
     * The end time is now, and the start is moved back by the window chosen by index: 0 is two
     * years, 1 is two hours, then 90, 60, 30 and 10 minutes. An unknown index leaves start equal
     * to end. Epoch seconds do not depend on the calendar's zone.
     */
    public void searchByTime(int search_time) {
        Calendar startTime = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        Calendar endTime = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        if(search_time == 0)
            startTime.add(Calendar.YEAR, -2);
        else if(search_time == 1)
            startTime.add(Calendar.HOUR, -2);
        else if(search_time == 2)
            startTime.add(Calendar.MINUTE, -90);
        else if(search_time == 3)
            startTime.add(Calendar.MINUTE, -60);
        else if(search_time == 4)
            startTime.add(Calendar.MINUTE, -30);
        else if(search_time == 5)
            startTime.add(Calendar.MINUTE, -10);
        // The period is "start-end" in whole seconds; option 4 gives two values 1800 apart.
        String timePeriod = startTime.getTimeInMillis() / 1000 + "-" + endTime.getTimeInMillis() / 1000;
        CameraCommands.sendCommandWithString(8013, 8013, timePeriod, remoteListener);
    }

    /**
     * Files already on the device are left out of the download: videos are checked by localName
     * under CameraConfig.primaryKey, photos by fileName under CameraConfig.thirdKey. Nothing
     * selected and everything already present show different dialogs. Only a non-empty list
     * reaches startDownload.
     */
    public void downloadSelected() {
        if (editMode && mode == 0) {
            boolean selected = false;
            final ArrayList<MediaFile> toDownload = new ArrayList<>();
            for (MediaFile mediaFile : videos) {
                if (mediaFile.selected) {
                    if (!new File(CameraConfig.primaryKey, mediaFile.localName).exists()) {
                        toDownload.add(mediaFile);
                    }
                    selected = true;
                }
            }
            if (!selected) {
                new ConfirmDialog(this, getString(R.string.want_download_video)).show();
                return;
            }
            if (toDownload.size() < 1) {
                new ConfirmDialog(this, getString(R.string.file_exist)).show();
                return;
            }
            ConfirmDialog dialog = new ConfirmDialog(this, null, getString(R.string.download_video_confirm), getString(R.string.cancel), getString(R.string.ok));
            dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm(DialogInterface dialog) {
                    startDownload(toDownload);
                }

                @Override
                public void onCancel(DialogInterface dialog) {}
            });
            dialog.show();
        } else if (editMode && mode == 1) {
            boolean selected = false;
            final ArrayList<MediaFile> toDownload = new ArrayList<>();
            for (MediaFile mediaFile : photos) {
                if (mediaFile.selected) {
                    if (!new File(CameraConfig.thirdKey, mediaFile.fileName).exists()) {
                        toDownload.add(mediaFile);
                    }
                    selected = true;
                }
            }
            if (!selected) {
                new ConfirmDialog(this, getString(R.string.want_download_photo)).show();
                return;
            }
            if (toDownload.size() < 1) {
                new ConfirmDialog(this, getString(R.string.file_exist)).show();
                return;
            }
            ConfirmDialog dialog = new ConfirmDialog(this, null, getString(R.string.download_photo_confirm), getString(R.string.cancel), getString(R.string.ok));
            dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm(DialogInterface dialog) {
                    startDownload(toDownload);
                }

                @Override
                public void onCancel(DialogInterface dialog) {}
            });
            dialog.show();
        }
    }

    /**
     * For videos, locked files are skipped both in the check and in the removal, so selecting only
     * locked ones shows the select_no_lock dialog. Photos are not checked for a lock.
     */
    public void deleteSelected() {
        boolean selected = false;
        if (editMode && mode == 0) {
            for (MediaFile mediaFile : videos) {
                if (!mediaFile.locked && mediaFile.selected) {
                    selected = true;
                    break;
                }
            }
            if (!selected) {
                new ConfirmDialog(this, getString(R.string.select_no_lock)).show();
                return;
            }
            ConfirmDialog dialog = new ConfirmDialog(this, null, getString(R.string.del_video_confirm), getString(R.string.cancel), getString(R.string.ok));
            dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm(DialogInterface dialog) {
                    // After each removal i is decreased so the loop revisits the row that moved
                    // into place, and an orphaned header is removed too. For example, deleting V1
                    // from [H1, V1, H2, V2] leaves H1 next to H2, H1 is removed, and the loop goes
                    // on from [H2, V2].
                    for (int i = 0; i < videos.size(); i++) {
                        MediaFile mediaFile = videos.get(i);
                        if (!mediaFile.locked && mediaFile.selected) {
                            CameraCommands.lockFile(4003, mediaFile.remotePath, 4003, remoteListener);
                            videos.remove(i);
                            ((RemoteVideoFragment)videoFragment).removeItem(i);

                            i--;
                            // drop a date header left without items
                            if (videos.size() - 1 == i && videos.get(i).type == 5) {
                                videos.remove(i);

                                ((RemoteVideoFragment)videoFragment).removeItem(i);
                                i--;
                            } else if (videos.get(i).type == 5 &&
                                    videos.get(i + 1).type == 5) {
                                videos.remove(i);

                                ((RemoteVideoFragment)videoFragment).removeItem(i);
                                i--;
                            }
                        }
                    }
                    // The flags are set before performClick leaves edit mode, which also clears
                    // the remaining selections.
                    deleted = true;
                    dirty = true;
                    editBtn.performClick();
                    hideEditIfEmpty();
                }

                @Override
                public void onCancel(DialogInterface dialog) {}
            });
            dialog.show();
        } else if (editMode && mode == 1) {
            for (MediaFile mediaFile : photos) {
                if (mediaFile.selected) {
                    selected = true;
                    break;
                }
            }
            if (!selected) {
                new ConfirmDialog(this, getString(R.string.want_del_photo)).show();
                return;
            }
            ConfirmDialog dialog = new ConfirmDialog(this, null, getString(R.string.del_photo_confirm), getString(R.string.cancel), getString(R.string.ok));
            dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm(DialogInterface dialog) {
                    // Unlike the video branch, deleted is set here before the removal loop runs.
                    deleted = true;
                    for (int i = 0; i < photos.size(); i++) {
                        MediaFile mediaFile = photos.get(i);
                        if (mediaFile.selected) {
                            CameraCommands.lockFile(4003, mediaFile.remotePath, 4003, remoteListener);
                            photos.remove(i);
                            ((RemotePhotoFragment)photoFragment).removeItem(i);

                            i--;
                            if (photos.size() - 1 == i && photos.get(i).type == 5) {
                                photos.remove(i);

                                ((RemotePhotoFragment)photoFragment).removeItem(i);
                                i--;
                            } else if (photos.get(i).type == 5 &&
                                    photos.get(i + 1).type == 5) {
                                photos.remove(i);

                                ((RemotePhotoFragment)photoFragment).removeItem(i);
                                i--;
                            }
                        }
                    }
                    dirty = true;
                    editBtn.performClick();
                    hideEditIfEmpty();
                }

                @Override
                public void onCancel(DialogInterface dialog) {}
            });
            dialog.show();
        }
    }

    /**
     * Any open progress dialog is replaced by a new one that cannot be dismissed by tapping out.
     * Cancelling it stops the task and posts code 3 to the handler.
     */
    private void startDownload(ArrayList<MediaFile> list) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        progressDialog = new ProgressDialog(RemoteActivity.this);
        progressDialog.show();
        progressDialog.setCancelable(false);
        progressDialog.setCancelListener(new ProgressDialog.CancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (downloadTask != null) {
                    downloadTask.cancel();
                    downloadTask = null;
                }
                handler.obtainMessage(3).sendToTarget();
            }
        });

        Bundle bundle = new Bundle();
        bundle.putString("hasCompleted", "--");
        // The first progress message shows the first file's size and "1 of list.size()"; callers
        // ensure the list is not empty, so get(0) exists.
        bundle.putString("total", String.valueOf(list.get(0).size));
        bundle.putInt("percent", 0);
        bundle.putInt("index", 1);
        bundle.putInt("all", list.size());
        Message message = handler.obtainMessage();
        message.what = 0;
        message.setData(bundle);
        message.sendToTarget();

        // Only one task runs at a time, so an earlier task is cancelled before the new one starts.
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }

        // The task posts its progress and outcome to handler using the codes handled in
        // ActivityHandler.
        downloadTask = new DownloadTask(handler, list);
        downloadTask.start();
    }
}
