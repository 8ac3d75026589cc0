/*
 * Shows the files stored on a networked camera in two date-grouped lists, videos and photos, and
 * lets the user select, download, delete and search them by a time range. onCreate shows a loading
 * dialog and sends the first list command. Every command reply goes to remoteListener, which picks
 * a branch by request id, rebuilds the lists in place through groupByDate and then queues
 * thumbnail requests by row position. Downloads run in a DownloadTask that reports to
 * DownloadHandler through numbered messages. Leaving always goes through goBack, which sends a
 * mode switch, and the activity finishes only when that reply reports success.
 */
package com.garvevel.amdaDvr;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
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
import com.garvevel.dvr.RemotePhotoFragment;
import com.garvevel.dvr.RemoteVideoFragment;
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
 * The same instance is the click listener for every button on the screen, so onClick chooses the
 * action from the view id.
 */
public class RemoteActivity extends BaseActivity implements  View.OnClickListener{


    private Button videoBtn;
    private Button photoBtn;
    private Button selectBtn;
    private Button editBtn;
    private ImageButton backBtn;
    private ImageButton searchBtn;
    private ImageButton downloadBtn;
    private ImageButton trashBtn;

    private LinearLayout searchLayout;
    private Button cancelBtn;
    private Button okBtn;
    private WheelView wheelView;

    /**
     * Both fragments are added to one container, and only one is visible at a time, matching mode.
     */
    private Fragment videoFragment;
    private Fragment photoFragment;
    private FragmentManager fragmentManager;

    private final int requestVideo = 11;
    private final int requestPhoto = 12;

    /**
     * These lists are filled and emptied in place (clear then addAll, or remove), never
     * reassigned. The fragments were given these same objects when they were built, and the
     * thumbnail listeners look up rows in them by index.
     */
    private final ArrayList<MediaFile> videoList = new ArrayList<>();
    private final ArrayList<MediaFile> photoList = new ArrayList<>();

    // 0 video, 1 photo
    private int mode = 0;
    /**
     * The progress dialog is non-null only while a download is running; DownloadHandler uses null
     * to ignore messages that arrive after the dialog has closed.
     */
    private ProgressDialog progressDialog;
    private TimeSearchAdapter timeAdapter;
    private DownloadTask downloadTask;
    private String todayFormat = null;
    /**
     * Counts retries for every command together. It is reset only in onResume, so after two
     * retries a non-zero status skips the retry block until the activity resumes again.
     */
    private int retryCount = 0;

    private LoadingDialog loadingDialog;
    /**
     * Every thumbnail request is tagged with this object, so goBack can cancel all pending
     * thumbnail loads with one call.
     */
    private Object cancelSign = new Object();

    /**
     * Runs on the thread that created it, which is the UI thread in onCreate. It holds the
     * activity weakly so queued download messages do not keep a closed activity alive. Message
     * codes: 0 updates progress, 1 and 2 finish with the same "complete" toast, 3 reports a
     * cancel, 4 reports an error, and 5 shows a storage-full dialog.
     */
    private static class DownloadHandler extends Handler {
        private WeakReference<RemoteActivity> activityRef;
        public DownloadHandler(RemoteActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        public RemoteActivity getActivity() {
            return activityRef.get();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The activity may have been collected while messages were still queued; in that case
            // each message is dropped.
            if(getActivity() == null) return;
            // Code 0 carries a Bundle with the bytes done, the total, a percent, and the current
            // file's index out of the total file count, all passed straight to the dialog.
            if(msg.what == 0){
                Bundle dataBle = msg.getData();
                // The null check makes sure only the first end message (1–5) closes the dialog;
                // any later messages are ignored once progressDialog is null.
                if(!getActivity().isFinishing() && getActivity().progressDialog != null) {
                    getActivity().progressDialog.updateProgress(dataBle.getString("hasCompleted"),dataBle.getString("total"),dataBle.getInt("percent"),dataBle.getInt("index"),dataBle.getInt("all"));
                }
            }else if(msg.what == 1) {
                if(!getActivity().isFinishing() && getActivity().progressDialog != null) {
                    // Clicking edit while editMode is true takes the screen out of edit mode and
                    // clears the selection, so the list returns to normal after a download ends.
                    if(getActivity().editMode){
                        getActivity().editBtn.performClick();
                    }
                    getActivity().progressDialog.dismiss();
                    getActivity().progressDialog = null;
                    Toast.makeText(getActivity(), getActivity().getString(R.string.download_complete), Toast.LENGTH_SHORT).show();
                }
            }else if(msg.what == 2) {
                if(!getActivity().isFinishing() && getActivity().progressDialog != null) {
                    if(getActivity().editMode){
                        getActivity().editBtn.performClick();
                    }
                    getActivity().progressDialog.dismiss();
                    getActivity().progressDialog = null;
                    Toast.makeText(getActivity(), getActivity().getString(R.string.download_complete), Toast.LENGTH_SHORT).show();
                }
            }else if(msg.what == 3) {
                Logger2.debug("HANDLE_CODE_CANCEL");
                if(!getActivity().isFinishing() && getActivity().progressDialog != null) {
                    if (getActivity().editMode) {
                        Logger2.debug("HANDLE_CODE_CANCEL performClick");
                        getActivity().editBtn.performClick();
                    }
                    getActivity().progressDialog.dismiss();
                    getActivity().progressDialog = null;
                    Toast.makeText(getActivity(), getActivity().getString(R.string.download_cancel), Toast.LENGTH_SHORT).show();
                }
            }else if(msg.what == 4) {
                if(!getActivity().isFinishing() && getActivity().progressDialog != null) {
                    if(getActivity().editMode){
                        getActivity().editBtn.performClick();
                    }
                    getActivity().progressDialog.dismiss();
                    getActivity().progressDialog = null;
                    Bundle dataBle = msg.getData();
                    // Uses the "msg" string from the Bundle when there is one, and the
                    // connect_fail text otherwise.
                    Toast.makeText(getActivity(), dataBle.getString("msg",getActivity().getString(R.string.connect_fail)), Toast.LENGTH_SHORT).show();
                }
            }else if(msg.what == 5) {
                // Unlike the other end codes, this one leaves edit mode and the selection as they
                // are.
                if(!getActivity().isFinishing() && getActivity().progressDialog != null) {
                    getActivity().progressDialog.dismiss();
                    getActivity().progressDialog = null;
                    new ConfirmDialog(getActivity(), getActivity().getString(R.string.memory_not_enough)).show();
                }
            }
        }
    }

    private DownloadHandler handler;

    /**
     * Flags read and written by the fragments and the reply handlers. The "complete" flags are
     * cleared before each list request and again in groupByDate when an entry of type -1 is seen.
     */
    public boolean editMode = false;
    public boolean selectAll = false;
    public boolean pendingRefresh = false;
    public boolean deleted = false;
    public boolean shown = false;
    /**
     * Chooses how setAllSelected refreshes the fragment. fetchRemoteList sets it, and so does a
     * search with the first wheel option.
     */
    private boolean showAll = false;
    /**
     * Makes sure the pull-to-load tip is shown at most once for this activity instance.
     */
    private boolean loadMoreTipPending = true;

    public boolean videoComplete = true;
    public boolean photoComplete = true;
    public boolean listBusy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote);
        Logger2.debug("RemoteActivity onCreate");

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

        cancelBtn = (Button)findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(this);
        okBtn = (Button)findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(this);
        wheelView = (WheelView)findViewById(R.id.wheelView);
        // The wheel's row index is what searchByTime later turns into a time range, so the order
        // of this array must match the pos cases there.
        String[] timeList = getResources().getStringArray(R.array.array_time_search);
        timeAdapter = new TimeSearchAdapter(this, timeList);
        wheelView.setViewAdapter(timeAdapter);

        videoFragment = new RemoteVideoFragment(videoList);
        photoFragment = new RemotePhotoFragment(photoList);
        fragmentManager = getFragmentManager();
        // Adding both fragments up front, with the photo one hidden, lets the tab buttons switch
        // by show/hide without rebuilding either list.
        fragmentManager.beginTransaction()
                .add(R.id.container, videoFragment).add(R.id.container,photoFragment)
                .hide(photoFragment).commit();

        handler = new DownloadHandler(this);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        // The dialog stays up until a list reply or a failure closes it.
        loadingDialog.show();

        // Formats today's date the same way file dates are compared in groupByDate; with the
        // default locale and time zone it looks like yyyy/MM/dd.
        todayFormat = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        Logger2.debug("todayFormat:" + todayFormat);
        fetchRemoteList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets the retry logic in remoteListener run again after the user returns to the screen.
        retryCount=0;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back does not close the activity directly; goBack asks the camera to switch mode and the
        // activity finishes only when that reply succeeds. Returning false stops the default back
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.video_btn:
                // Only acts when the tab actually changes, so tapping the current tab does
                // nothing.
                if(mode==1) {
                    mode=0;
                    videoBtn.setBackgroundResource(R.drawable.bg_video_pressed);
                    videoBtn.setTextColor(getResources().getColor(R.color.color_txt_black));
                    photoBtn.setBackgroundResource(R.drawable.bg_photo_normal);
                    photoBtn.setTextColor(getResources().getColor(R.color.color_txt_white));
                    fragmentManager.beginTransaction().hide(photoFragment).show(videoFragment).commit();
                }
                break;
            case R.id.photo_btn:
                if(mode==0) {
                    mode=1;
                    videoBtn.setBackgroundResource(R.drawable.bg_video_normal);
                    videoBtn.setTextColor(getResources().getColor(android.R.color.white));
                    photoBtn.setBackgroundResource(R.drawable.bg_photo_pressed);
                    photoBtn.setTextColor(getResources().getColor(android.R.color.black));
                    fragmentManager.beginTransaction().show(photoFragment).hide(videoFragment).commit();
                }
                break;
            case R.id.back_btn:
                goBack();
                break;
            case R.id.search_btn:
                searchLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.download_btn:
                downloadSelected();
                break;
            case R.id.trash_btn:
                deleteSelected();
                break;
            // Entering edit mode disables both tab buttons, so mode cannot change while a
            // selection exists. Leaving it clears every selection and resets selectAll, which is
            // why the download, delete and handler code leave edit mode by calling performClick on
            // this button.
            case R.id.edit_btn:
                editMode=!editMode;
                if(editMode){
                    editBtn.setText(getString(R.string.cancel));
                    backBtn.setVisibility(View.GONE);
                    editBtn.setFocusable(false);
                    // Show the select button only when the current list has files
                    if(mode==0){
                        if (videoList.size() > 0) {
                            selectBtn.setText(getString(R.string.select_all));
                            selectBtn.setVisibility(View.VISIBLE);
                            selectBtn.requestFocus();
                        } else {
                            if(selectBtn.isShown()) {
                                selectBtn.setVisibility(View.GONE);
                            }
                        }
                    }else if(mode==1){
                        if (photoList.size() > 0) {
                            selectBtn.setText(getString(R.string.select_all));
                            selectBtn.setVisibility(View.VISIBLE);
                            selectBtn.requestFocus();
                        } else {
                            if(selectBtn.isShown()) {
                                selectBtn.setVisibility(View.GONE);
                            }
                        }
                    }
                    searchBtn.setVisibility(View.GONE);
                    downloadBtn.setVisibility(View.VISIBLE);
                    trashBtn.setVisibility(View.VISIBLE);

                    videoBtn.setEnabled(false);
                    photoBtn.setEnabled(false);

                }else{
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
                    setAllSelected(false);
                    selectAll=false;
                }
                break;
            case R.id.select_btn:
                // The select button toggles between selecting and clearing every file row in the
                // current list; header rows are skipped in setAllSelected.
                selectAll = !selectAll;
                if(selectAll){
                    selectBtn.setText(getString(R.string.deselect_all));
                    setAllSelected(true);
                }else{
                    selectBtn.setText(getString(R.string.select_all));
                    setAllSelected(false);
                }
                break;
            case R.id.cancel_btn:
                searchLayout.setVisibility(View.GONE);
                break;
            case R.id.ok_btn:
                searchLayout.setVisibility(View.GONE);
                // Wheel position 0 asks for the widest range and also sets showAll. Both
                // "complete" flags are cleared before the request goes out.
                Logger2.debug("item:"+wheelView.getCurrentItem());

                loadingDialog.setMessage(getString(R.string.processing));
                loadingDialog.show();

                videoComplete = false;
                photoComplete = false;
                int pos = wheelView.getCurrentItem();
                if(pos == 0){
                    showAll = true;
                }
                searchByTime(pos);

                break;
        }
    }

    /**
     * Changes only the list for the current mode, then asks that fragment to redraw. When showAll
     * is set it uses the same update methods as the list replies; otherwise it calls refresh.
     */
    private void setAllSelected(boolean selected){
        if(mode==0) {
            for (MediaFile file : videoList) {
                // type 5 marks a date header row
                if (file.type != 5) {
                    file.selected = selected;
                }
            }
            if(showAll) {
                ((RemoteVideoFragment) videoFragment).updateEmptyView();
            }else{
                ((RemoteVideoFragment) videoFragment).refresh();
            }
        }else{
            for (MediaFile file : photoList) {
                if (file.type != 5) {
                    file.selected = selected;
                }
            }
            if(showAll) {
                ((RemotePhotoFragment) photoFragment).updateList();
            }else {
                ((RemotePhotoFragment) photoFragment).refresh();
            }
        }
    }

    public void updateEditVisibility() {
        // Hides edit only when both lists are empty, and shows it again otherwise.
        if(videoList.size()==0 && photoList.size()==0){
            editBtn.setVisibility(View.GONE);
        }else{
            editBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called only once a list reply has added at least one row.
     */
    private void showLoadMoreTip() {
        if(loadMoreTipPending) {
            loadMoreTipPending = false;
            Toast.makeText(this, getString(R.string.load_more_pull), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles replies to every camera command, told apart by the request id what. First, a
     * non-zero status may trigger a retry command; then the id chooses a branch: 1 is the mode
     * switch, 11 and 12 add more videos or photos, and 3015 or 8013 replace both lists.
     */
    private OnResponseListener<String> remoteListener = new OnResponseListener<String>() {
        @Override
        public void onStart(int what) {
            Logger2.debug("onStart what:"+what);
        }

        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            String result = response.get();
            Logger2.debug("Remote onSucceed what:"+what + ", responseCode:" + responseCode + ", headResult:" + String.format(Locale.getDefault(), "{\u54cd\u5e94\u7801:%1$d, \u8017\u65f6:%2$d\u6beb\u79d2}", responseCode,response.getNetworkMillis()) + ", result:\n"+result);

            // status stays null when the reply cannot be parsed. A null status skips the retry
            // block, and for id 1 it leads to the failure dialog.
            ParseResult parseResult = ResponseParser.parseStatus(result);
            String status = null;
            if(parseResult!=null && parseResult.status!=null){
                status = parseResult.status;
            }

            // With fewer than two retries so far, status -22 sends command 3035 for any request.
            // Status -256 does the same only for ids 2001 and 3001. A failed mode switch (id 1) is
            // sent again through switchMode and this reply is dropped.
            if(status!=null&&!status.equals("0")){
                if(retryCount<2) {
                    if(status.equals("-22")){
                        retryCount++;
                        CameraCommands.sendCommand(3035, 3035, remoteListener);
                    }else if(what == 2001 || what == 3001){
                        if(status.equals("-256")){
                            retryCount++;
                            CameraCommands.sendCommand(3035, 3035, remoteListener);
                        }
                    }
                    if(what == 1){
                        switchMode();
                        return;
                    }
                }
            }

            if(what == 1){
                // Statuses 0, -11 and -13 all count as a successful switch. The activity closes
                // only here, after the camera manager's mode is set to 1.
                if(status!=null&&(status.equals("0")||status.equals("-11")||status.equals("-13"))) {
                    CCKit.getInstance().getCameraManager().setMode(1);
                    finish();
                }else{
                    new ConfirmDialog(RemoteActivity.this, getString(R.string.switch_mode_fail)).show();
                }
                return;
            }else if(what == 11){
                // A -256 reply to a video page starts over with a full list request rather than
                // adding anything.
                if(status!=null && status.equals("-256")){
                    fetchRemoteList();
                    return;
                }
                if(!isFinishing()) {
                    parseResult = ResponseParser.parseFileList(result);
                    if(parseResult!=null && parseResult.getLocalVideos()!=null) {
                        // The current rows and the new page are merged and grouped again.
                        // groupByDate drops the old header rows and builds new ones, so a date
                        // that spans two pages gets one header. For example, [H1, a] plus [b] on
                        // the same date becomes [H1, a, b].
                        ArrayList<MediaFile> videoList2 = new ArrayList<>();
                        videoList2.addAll(videoList);
                        videoList2.addAll(parseResult.getLocalVideos());
                        ArrayList<MediaFile> newVideoList2 = groupByDate(0, videoList2);

                        videoList.clear();
                        videoList.addAll(newVideoList2);

                        ((RemoteVideoFragment) videoFragment).updateEmptyView();

                        if(loadMoreTipPending&&videoList.size()>0) {
                            showLoadMoreTip();
                        }
                        // Load video thumbnails in the background
                        loadVideoThumbs();
                    }
                    if(!isFinishing() && loadingDialog!=null && loadingDialog.isShowing()){
                        loadingDialog.dismiss();
                    }
                }
                listBusy = false;
                return;
            }else if(what == 12){
                // A -256 reply to a photo page is dropped, with no refetch and no change to the
                // list.
                if(status!=null && status.equals("-256")){
                    return;
                }
                if(!isFinishing()) {
                    parseResult = ResponseParser.parseFileList(result);
                    if(parseResult!=null && parseResult.getLocalPhotos()!=null) {
                        ArrayList<MediaFile> photoList2 = new ArrayList<>();
                        photoList2.addAll(photoList);
                        photoList2.addAll(parseResult.getLocalPhotos());
                        ArrayList<MediaFile> newPhotoList2 = groupByDate(1, photoList2);

                        photoList.clear();
                        photoList.addAll(newPhotoList2);

                        ((RemotePhotoFragment) photoFragment).updateList();

                        if(loadMoreTipPending&&photoList.size()>0) {
                            showLoadMoreTip();
                        }
                        // Load photo thumbnails in the background
                        loadPhotoThumbs();
                    }
                    if(!isFinishing() && loadingDialog!=null && loadingDialog.isShowing()){
                        loadingDialog.dismiss();
                    }
                    updateEditVisibility();
                }
                listBusy = false;
                return;
            }else if(what == 3015 || what == 8013){
                // Only a search reply (8013) with -256 falls back to a full list request; a 3015
                // reply with that status goes on and is parsed.
                if(status!=null && status.equals("-256") && what == 8013){
                    fetchRemoteList();
                    return;
                }
                videoComplete = false;
                photoComplete = false;
                if(!isFinishing()) {
                    parseResult = ResponseParser.parseFileList(result);
                    ArrayList<MediaFile> videoList2 = new ArrayList<>();
                    if(parseResult!=null && parseResult.getLocalVideos()!=null) {
                        // Sorts by name in descending order: the comparator compares the second
                        // name to the first, so names "b" and "a" end up as b, a. Grouping then
                        // follows this order.
                        Collections.sort(parseResult.getLocalVideos(), new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                return compareDescending((MediaFile) o1, (MediaFile) o2);
                            }

                            public int compareDescending(MediaFile str1, MediaFile str2) {
                                return str2.name.compareTo(str1.name);
                            }
                        });

                        // If the reply has no video list, videoList2 stays empty, so the video
                        // list is cleared below.
                        videoList2 = groupByDate(0, parseResult.getLocalVideos());
                    }
                    videoList.clear();
                    videoList.addAll(videoList2);

                    Logger2.debug("onResponse videoFragment refreshViewWithSize");
                    ((RemoteVideoFragment) videoFragment).updateEmptyView();
                    Logger2.debug("onResponse videoFragment refreshViewWithSize after");

                    // Load video thumbnails in the background
                    loadVideoThumbs();

                    if(parseResult!=null && parseResult.getLocalPhotos()!=null) {
                        // The photo branch checks the photo list for null. If the reply has no
                        // photos, the photo list is cleared.
                        Collections.sort(parseResult.getLocalPhotos(), new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                return compareDescending((MediaFile) o1, (MediaFile) o2);
                            }

                            public int compareDescending(MediaFile str1, MediaFile str2) {
                                return str2.name.compareTo(str1.name);
                            }
                        });

                        // The same local list is reused for the photos, and it is emptied when the
                        // reply has no photo list.
                        videoList2 = groupByDate(1, parseResult.getLocalPhotos());
                    }else{
                        videoList2.clear();
                    }
                    photoList.clear();
                    photoList.addAll(videoList2);

                    Logger2.debug("onResponse photoFragment refreshViewWithSize");
                    ((RemotePhotoFragment) photoFragment).updateList();
                    Logger2.debug("onResponse photoFragment refreshViewWithSize after");

                    if(!isFinishing() && loadingDialog!=null && loadingDialog.isShowing()){
                        loadingDialog.dismiss();
                    }
                    // Load photo thumbnails in the background
                    loadPhotoThumbs();
                    updateEditVisibility();
                }
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            // On failure the loading dialog is closed but the lists are left as they were, so the
            // previous contents stay on screen.
            if(!isFinishing() && loadingDialog!=null && loadingDialog.isShowing()){
                loadingDialog.dismiss();
            }
            Logger2.error("Error:" + response.getException().getMessage());
        }

        @Override
        public void onFinish(int what) {
            Logger2.debug("onFinish what:"+what);
        }
    };
    /**
     * The request id is the row position used when the request was queued, so each bitmap is
     * stored on that row of photoList. The bounds check skips replies whose row no longer exists
     * because the list shrank; a reply that lands on a shorter or reordered list is still stored
     * on whatever row is now at that index.
     */
    private OnResponseListener<Bitmap> photoThumbListener = new OnResponseListener<Bitmap>() {
        @Override
        public void onStart(int what) {
        }

        @Override
        public void onSucceed(int position, Response<Bitmap> response) {
            Logger2.debug("onBitmapResponseListener position:"+position+", took time:" + response.getNetworkMillis() + ", cache:" + response.isFromCache());
            if(position < photoList.size()) {
                photoList.get(position).thumbnail = response.get();
                ((RemotePhotoFragment)photoFragment).refreshItem(position);
            }
        }

        @Override
        public void onFailed(int position, Response<Bitmap> response) {
            Logger2.error("====================onBitmapResponseListener====================\nerror requestCode:" + position);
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
        public void onSucceed(final int position, Response<Bitmap> response) {
            Logger2.debug("onVideoBitmapResponseListener position:"+position+", took time:" + response.getNetworkMillis() + ",  cache:" + response.isFromCache());
            // Same position-based lookup as the photo listener. A null bitmap is requested once
            // more, bypassing the cache; thumbRetries starting below 1 means at most one retry per
            // file.
            if(position < videoList.size()) {
                final MediaFile file = videoList.get(position);
                Bitmap thumb = response.get();
                if(thumb == null){
                    Logger2.error(position+" position +++++++++++++++++++++++getThumbnail is null+++++++++++++++++++++++++++");
                    if(file.thumbRetries < 1) {
                        file.thumbRetries++;
                        Request<Bitmap> request = CCKit.getInstance().createBitmapRequest(file.url + "/?custom=1&cmd=4001");
                        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
                        request.setCancelSign(cancelSign);
                        CCKit.getInstance().addRequest(position, request, videoThumbListener);
                    }
                }else {
                    file.thumbnail = thumb;
                    ((RemoteVideoFragment) videoFragment).refreshItem(position);
                }
            }
        }

        @Override
        public void onFailed(int position, Response<Bitmap> response) {
            Logger2.error("====================onBitmapResponseListener====================\nerror requestCode:" + position);
        }

        @Override
        public void onFinish(int what) {
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 with RESULT_OK means the caller returned the "pos" extra, default 0. That
        // photo is removed locally after command 4003 is sent with its path, and pendingRefresh is
        // set.
        if(requestCode==1 && resultCode == Activity.RESULT_OK){
            int position = data.getIntExtra("pos",0);
            final MediaFile file = photoList.get(position);
            pendingRefresh = true;
            CameraCommands.lockFile(4003, file.path, 4003, remoteListener);
            photoList.remove(position);
            ((RemotePhotoFragment) photoFragment).removeItem(position);
            // Removes a date header left with no files. Either the removed photo was the last row
            // and came right after its header, or the header is now followed directly by the next
            // header. For example, [H1, a, H2, b] with a removed becomes [H1, H2, b], and then H1
            // goes.
            if((photoList.size()-1) == (position-1) && photoList.get(position - 1).type==5){
                photoList.remove(position-1);
                ((RemotePhotoFragment) photoFragment).removeItem(position-1);
            }else if(photoList.get(position-1).type==5 && photoList.get(position).type==5){
                photoList.remove(position-1);
                ((RemotePhotoFragment) photoFragment).removeItem(position-1);
            }
        }
    }

    /**
     * Request id 1 is what remoteListener uses to spot the mode-switch reply, which decides
     * whether the activity finishes.
     */
    public void switchMode(){
        if(loadingDialog !=null) {
            loadingDialog.setMessage(getString(R.string.switch_mode));
            loadingDialog.show();
        }
        CameraCommands.sendCommandWithParam(1,3001, 1, remoteListener);
    }

    /**
     * Asks for the full list under id 3015. The reply replaces both lists rather than adding to
     * them.
     */
    public void fetchRemoteList() {
        Logger2.debug("getRemoteList 3015");
        videoComplete = false;
        photoComplete = false;
        showAll = true;
        CameraCommands.sendCommand(3015, 3015, remoteListener);
    }

    /**
     * Builds a range that ends now and starts 2 years back for pos 0, 2 hours back for 1, and 90,
     * 60, 30 or 10 minutes back for 2–5. Any other pos leaves the start equal to the end. Both
     * values are epoch seconds, which the time zone does not change. For example, pos 4 with an
     * end of 1,000,000 s sends "998200-1000000" under id 8013.
     */
    public void searchByTime(int pos){
        Calendar currentTime=Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        Calendar endTime=Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        if(pos==0){
            currentTime.add(Calendar.YEAR,-2);
        }else if(pos==1){
            currentTime.add(Calendar.HOUR,-2);
        }else if(pos==2){
            currentTime.add(Calendar.MINUTE,-90);
        }else if(pos==3){
            currentTime.add(Calendar.MINUTE,-60);
        }else if(pos==4){
            currentTime.add(Calendar.MINUTE,-30);
        }else if(pos==5){
            currentTime.add(Calendar.MINUTE,-10);
        }
        long currentMillis = currentTime.getTimeInMillis()/1000;
        long endMillis = endTime.getTimeInMillis()/1000;
        CameraCommands.sendCommandWithString(8013, 8013,currentMillis+"-"+endMillis,remoteListener);
    }

    /**
     * Builds the display list: each file row gets a type-5 header row whenever its date differs
     * from the previous file's date. Header rows already in the source are dropped, and type -1
     * entries only clear the matching "complete" flag. For example, dates A, A, B give [H(A), f1,
     * f2, H(B), f3]. The source order is kept, so equal dates are grouped only if they are next to
     * each other.
     */
    public  ArrayList<MediaFile> groupByDate(int type, ArrayList<MediaFile> sourceArray) {
        ArrayList<MediaFile> destArray = new ArrayList<>();
        MediaFile lastDateFile = null;
        Logger2.debug("remote original len:"+sourceArray.size());
        if(type==0) {
            for(int i=0;i<sourceArray.size();i++) {
                MediaFile file = sourceArray.get(i);

                if(file.type == -1){
                    videoComplete = false;
                }else{
                    if(file.type != 5) {
                        if(lastDateFile == null) {
                            lastDateFile = new MediaFile();
                            lastDateFile.date = file.date;
                            // today is checked only for the file that starts the first group.
                            if (file.date.equals(todayFormat)) {
                                file.today=true;
                            }
                            lastDateFile.type = 5;
                            Logger2.debug("1 Remote Video: add date:"+lastDateFile.date);
                            destArray.add(lastDateFile);
                        }else if (!lastDateFile.date.equals(file.date)) {

                            lastDateFile = new MediaFile();
                            lastDateFile.date = file.date;
                            lastDateFile.type = 5;
                            Logger2.debug("2 Remote Video: add date:"+lastDateFile.date);
                            destArray.add(lastDateFile);
                        }

                        Logger2.debug("Remote Video fPath:"+file.path);
                        // A video is marked locked when its path contains "RO"; deleteSelected
                        // then skips locked videos. Photos never get this flag.
                        if(file.path != null && file.path.contains("RO")){
                            file.locked = true;
                        }
                        file.url = file.path.replace("A:", "http://" + CameraConfig.wifiHost).replace("\\","/");
                        file.type = 0;
                        destArray.add(file);
                    }
                }
            }
        }else if (type==1) {
            for(int i=0;i<sourceArray.size();i++) {
                MediaFile file = sourceArray.get(i);

                if(file.type == -1){
                    photoComplete = false;
                }else {
                    if(file.type != 5) {
                        if(lastDateFile == null) {
                            lastDateFile = new MediaFile();
                            lastDateFile.date = file.date;
                            if (file.date.equals(todayFormat)) {
                                file.today=true;
                            }
                            lastDateFile.type = 5;
                            Logger2.debug("1 Remote Photo: add date:"+lastDateFile.date);
                            destArray.add(lastDateFile);
                        }else if (!lastDateFile.date.equals(file.date)) {

                            lastDateFile = new MediaFile();
                            lastDateFile.date = file.date;
                            lastDateFile.type = 5;
                            Logger2.debug("2 Remote Photo: add date:"+lastDateFile.date);
                            destArray.add(lastDateFile);
                        }

                        file.url = file.path.replace("A:", "http://" + CameraConfig.wifiHost).replace("\\","/");
                        file.type = 1;
                        destArray.add(file);
                    }
                }
            }
        }
        Logger2.debug("remote new len:"+destArray.size());
        return destArray;
    }

    private void loadVideoThumbs() {
        // Requests are queued from a worker thread while the UI thread may rebuild the same list.
        // The loop walks a copy taken here, so it never sees the list changing under it.
        final ArrayList<MediaFile> videoSnapshot = new ArrayList<>(videoList);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // position counts header rows as well, so it matches the row index in the full
                // list and in the fragment. Header rows are counted but never requested.
                int position = 0;
                for (MediaFile file : videoSnapshot) {
                    if (file.type==5){
                        position++;
                        continue;
                    }
                    // Rows that already have a thumbnail, for example after a page merge, are not
                    // requested again.
                    if(file.thumbnail==null) {
                        Request<Bitmap> request = CCKit.getInstance().createBitmapRequest(file.url + "/?custom=1&cmd=4001");
                        request.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
                        request.setCancelSign(cancelSign);
                        CCKit.getInstance().addRequest(position, request, videoThumbListener);
                    }
                    position++;
                }
            }
        }).start();
    }

    private void loadPhotoThumbs() {
        // Same snapshot-and-position scheme as loadVideoThumbs, with replies going to
        // photoThumbListener.
        final ArrayList<MediaFile> photoSnapshot = new ArrayList<>(photoList);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int position = 0;
                for (MediaFile file : photoSnapshot) {
                    if (file.type==5){
                        position++;
                        continue;
                    }
                    if(file.thumbnail==null) {
                        Request<Bitmap> request = CCKit.getInstance().createBitmapRequest(file.url + "/?custom=1&cmd=4001");
                        request.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
                        request.setCancelSign(cancelSign);
                        CCKit.getInstance().addRequest(position, request, photoThumbListener);
                    }
                    position++;
                }
            }
        }).start();
    }

    private void goBack(){
        // Cancels thumbnail loads first so their replies stop arriving; the activity stays open
        // until the mode-switch reply succeeds.
        CCKit.getInstance().cancelBySign(cancelSign);
        switchMode();
    }

    /**
     * Only acts in edit mode. It collects selected files that have no local copy: videos by
     * videoName under CameraConfig.primaryKey, photos by name under CameraConfig.thirdKey. There
     * are three outcomes: nothing selected shows a prompt, everything already downloaded shows
     * file_exist, and otherwise a confirm dialog starts the download.
     */
    public void downloadSelected(){
        if(editMode && mode==0) {
            boolean toDownload = false;
            final ArrayList<MediaFile> toDownLoadList=new ArrayList<>();
            for (MediaFile file : videoList) {
                if (file.selected) {
                    toDownload = true;

                    File video = new File(CameraConfig.primaryKey, file.videoName);
                    if(!video.exists()){
                        toDownLoadList.add(file);
                    }
                }
            }
            if (!toDownload) {
                new ConfirmDialog(this, getString(R.string.want_download_video)).show();
            } else {
                // Selected files that already exist locally are left out without a message; only
                // when all of them exist is the user told.
                if(toDownLoadList.size()<1){
                    new ConfirmDialog(this, getString(R.string.file_exist)).show();
                }else {
                    ConfirmDialog confirmDialog = new ConfirmDialog(this, null, getString(R.string.download_video_confirm), getString(R.string.cancel), getString(R.string.ok));
                    confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm(DialogInterface dialog) {
                            startDownload(toDownLoadList);
                        }

                        @Override
                        public void onCancel(DialogInterface dialog) {

                        }
                    });
                    confirmDialog.show();
                }
            }
        }else if(editMode && mode==1){
            boolean toDownload = false;
            final ArrayList<MediaFile> toDownLoadList=new ArrayList<>();
            for (MediaFile file : photoList) {
                if (file.selected) {
                    toDownload = true;
                    File picture = new File(CameraConfig.thirdKey, file.name);
                    if(!picture.exists()){
                        toDownLoadList.add(file);
                    }
                }
            }
            if (!toDownload) {
                new ConfirmDialog(this, getString(R.string.want_download_photo)).show();
            } else {
                if(toDownLoadList.size()<1){
                    new ConfirmDialog(this, getString(R.string.file_exist)).show();
                }else {
                    ConfirmDialog confirmDialog = new ConfirmDialog(this, null, getString(R.string.download_photo_confirm), getString(R.string.cancel), getString(R.string.ok));
                    confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm(DialogInterface dialog) {
                            startDownload(toDownLoadList);
                        }

                        @Override
                        public void onCancel(DialogInterface dialog) {

                        }
                    });
                    confirmDialog.show();
                }
            }
        }
    }

    /**
     * Deletion sends command 4003 for each chosen path and removes the rows right away, without
     * waiting for the replies. Videos need at least one selected, unlocked file. Photos do not
     * check the lock flag.
     */
    public void deleteSelected(){
        if(editMode && mode==0) {
            boolean toDelete = false;
            for (MediaFile file : videoList) {
                if (!file.locked && file.selected) {
                    toDelete = true;
                    break;
                }
            }
            if (!toDelete) {
                new ConfirmDialog(this, getString(R.string.select_no_lock)).show();
            } else {
                ConfirmDialog confirmDialog = new ConfirmDialog(this, null, getString(R.string.del_video_confirm), getString(R.string.cancel), getString(R.string.ok));
                confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(DialogInterface dialog) {
                        //Delete from remote
                        for (int i = 0; i < videoList.size(); i++) {
                            MediaFile file = videoList.get(i);
                            if (!file.locked && file.selected) {
                                CameraCommands.lockFile(4003, file.path, 4003, remoteListener);
                                videoList.remove(i);
                                ((RemoteVideoFragment) videoFragment).removeItem(i);
                                // Stepping i back makes the next pass read the row that moved into
                                // the freed slot. For example, deleting a from [H1, a, H2, b]
                                // leaves [H1, H2, b] with i = 0. The header check then finds H1
                                // followed by H2, removes H1, and i = -1, so the loop goes on at
                                // index 0 with H2.
                                i--;
                                if ((videoList.size() - 1) == i && videoList.get(i).type == 5) {
                                    videoList.remove(i);
                                    ((RemoteVideoFragment) videoFragment).removeItem(i);
                                    i--;
                                } else if (videoList.get(i).type == 5 && videoList.get(i + 1).type == 5) {
                                    videoList.remove(i);
                                    ((RemoteVideoFragment) videoFragment).removeItem(i);
                                    i--;
                                }
                            }
                        }
                        deleted = true;
                        pendingRefresh = true;
                        // editMode is still true here, so this click leaves edit mode and clears
                        // whatever selection is left.
                        editBtn.performClick();
                        updateEditVisibility();
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });
                confirmDialog.show();
            }
        }else if(editMode && mode==1) {
            boolean toDelete = false;
            for (MediaFile file : photoList) {
                if (file.selected) {
                    toDelete = true;
                    break;
                }
            }
            if (!toDelete) {
                new ConfirmDialog(this, getString(R.string.want_del_photo)).show();
            } else {
                ConfirmDialog confirmDialog = new ConfirmDialog(this, null, getString(R.string.del_photo_confirm), getString(R.string.cancel), getString(R.string.ok));
                confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(DialogInterface dialog) {
                        // Unlike the video branch, deleted is set before the loop rather than
                        // after it.
                        deleted = true;
                        for (int i = 0; i < photoList.size(); i++) {
                            MediaFile file = photoList.get(i);
                            if (file.selected) {
                                CameraCommands.lockFile(4003, file.path, 4003, remoteListener);
                                photoList.remove(i);
                                ((RemotePhotoFragment) photoFragment).removeItem(i);
                                i--;
                                if ((photoList.size() - 1) == i && photoList.get(i).type == 5) {
                                    photoList.remove(i);
                                    ((RemotePhotoFragment) photoFragment).removeItem(i);
                                    i--;
                                } else if (photoList.get(i).type == 5 && photoList.get(i + 1).type == 5) {
                                    photoList.remove(i);
                                    ((RemotePhotoFragment) photoFragment).removeItem(i);
                                    i--;
                                }
                            }
                        }
                        pendingRefresh = true;
                        editBtn.performClick();
                        updateEditVisibility();
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                confirmDialog.show();
            }
        }
    }

    private void startDownload(final ArrayList<MediaFile> toDownLoadList){
        // Closes any dialog left from a previous run so only one progress dialog shows at a time.
        if(progressDialog!=null && progressDialog.isShowing()){
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.show();
        progressDialog.setCancelable(false);
        // Cancelling stops the task and sends code 3, so the handler closes the dialog, leaves
        // edit mode and shows the cancel toast.
        progressDialog.setCancelListener(new ProgressDialog.CancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(downloadTask!=null){
                    downloadTask.cancel();
                    downloadTask=null;
                }
                handler.obtainMessage(3).sendToTarget();
            }
        });

        // The first progress message shows the first file's size as the total, with the count at
        // file 1, before the task reports anything itself.
        Bundle data = new Bundle();
        data.putString("hasCompleted","--");
        data.putString("total",toDownLoadList.get(0).size+"");
        data.putInt("percent",0);
        data.putInt("index",1);
        data.putInt("all",toDownLoadList.size());
        Message msg = handler.obtainMessage();
        msg.what=0;
        msg.setData(data);
        msg.sendToTarget();
        // A task still running is cancelled before the new one is created, so the handler's
        // messages come from one task at a time.
        if(downloadTask!=null){
            downloadTask.cancel();
            downloadTask=null;
        }
        downloadTask = new DownloadTask(handler,toDownLoadList);
        downloadTask.start();
    }

}
