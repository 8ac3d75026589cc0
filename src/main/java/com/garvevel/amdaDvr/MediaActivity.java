/*
 * Shows media from the remote device (the SD side) and from the phone (the local side) in four
 * tabs each: normal video, voice, urgent video and photo. It lets the user select, download, share
 * and delete files. Remote lists arrive through handle() as JSON listing events and are parsed by
 * parseFileEntry into raw lists. They are then sorted by descending name and rebuilt by
 * buildSectionList into display lists where a header row of type 5 opens each date; the fragments
 * hold these same list objects, so each change to a list is paired with a fragment refresh or a
 * removeItem at the same index. Thumbnails come either from one NoHttp request per row, keyed by
 * row index, or, on the "NBDVR612" path, from a sequential channel chain over video, then urgent,
 * then photo rows, whose raw frames ThumbnailDecoder turns into image files. sourceMode and
 * tabMode together choose the list and fragment for each action, and MediaHandler brings download
 * progress and background results back to the UI thread.
 */
package com.garvevel.amdaDvr;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.net.Logger2;
import app.net.ShareUtils;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;
import dialog.ProgressDialog;

import com.garvevel.BaseActivity;
import com.garvevel.callback.ResultCallback;
import com.garvevel.cckit.CCKit;
import com.garvevel.cckit.CameraConfig;
import com.garvevel.dvr.MapAlbumActivity;
import com.garvevel.model.MediaFile;
import com.garvevel.utils.FileNameUtils;
import com.garvevel.utils.MediaDownloadThread;
import com.samoon.c004.cardvr.R;
import com.yanzhenjie.nohttp.rest.CacheMode;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaActivity extends BaseActivity implements View.OnClickListener, ResultCallback {
    /**
     * Tag passed to Logger2's tagged calls and to android.util.Log inside ThumbnailDecoder.
     */
    private final String logTag = "MediaActivity";
    private final int videoTypeCode = 11;
    private final int photoTypeCode = 12;
    /**
     * Display lists for the remote side. They are passed by reference to the remote fragments in
     * onCreate and are refilled in place by handle(), so they are cleared and refilled, never
     * reassigned. A row's index here is also the requestCode of its NoHttp thumbnail request and
     * the position carried in refresh messages.
     */
    private final ArrayList<MediaFile> remoteVideos = new ArrayList<>();
    private final ArrayList<MediaFile> remoteVoices = new ArrayList<>();
    private final ArrayList<MediaFile> remotePhotos = new ArrayList<>();
    private final ArrayList<MediaFile> remoteUrgentVideos = new ArrayList<>();
    /**
     * Raw lists filled by parseFileEntry from one listing event; they hold no date headers and are
     * sorted and grouped by buildSectionList before anything is shown.
     */
    private final ArrayList<MediaFile> rawRemoteVideos = new ArrayList<>();
    private final ArrayList<MediaFile> rawRemoteVoices = new ArrayList<>();
    private final ArrayList<MediaFile> rawRemotePhotos = new ArrayList<>();
    private final ArrayList<MediaFile> rawRemoteUrgentVideos = new ArrayList<>();
    /**
     * Local lists come from the camera manager in onCreate and are handed to the local fragments;
     * a null list is replaced by an empty one so later loops and size checks never meet null.
     */
    private ArrayList<MediaFile> localVideos = null;
    private ArrayList<MediaFile> localVoices = null;
    private ArrayList<MediaFile> localPhotos = null;
    private ArrayList<MediaFile> localUrgentVideos = null;
    private Button sdButton, localButton;
    private RelativeLayout bottomLayout;
    private TextView videoTab, voiceTab, urgentTab, photoTab, mapAlbumView;
    private FragmentManager fragmentManager;
    private RemoteVideoFragment remoteVideoFragment, remoteVoiceFragment, remoteUrgentFragment;
    private RemotePhotoFragment remotePhotoFragment;
    private LocalVideoFragment localVideoFragment, localVoiceFragment, localUrgentFragment;
    private LocalPhotoFragment localPhotoFragment;
    private Button selectButton, editButton;
    private ImageButton backButton, downloadButton, trashButton, shareButton, searchButton;
    /**
     * Current download worker; startSingleDownload and downloadList cancel any earlier one before
     * starting a new MediaDownloadThread.
     */
    private MediaDownloadThread downloadTask;
    /**
     * Non-null while a download dialog is up; MediaHandler dismisses it and sets it back to null
     * when a download ends, fails or is cancelled, and ignores those end messages once it is null.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds this activity through a WeakReference; it receives download progress from
     * MediaDownloadThread and row refreshes from the channel callback and the decoder thread.
     */
    private MediaHandler mainHandler;
    /**
     * sourceMode 0 shows the remote (SD) lists and 1 the local ones; tabMode 0 is video, 1 photo,
     * 2 urgent and 3 voice. Select, download, share and delete all pick their list from this pair.
     */
    private int sourceMode = 0, tabMode = 0;
    /**
     * Bit flags read from CCKit when connected; applySegmentBar turns their binary text into which
     * tabs stay visible. The default 7 is "111", a case that hides nothing.
     */
    private int segmentNumber = 7;
    /**
     * Today's date in yyyy/MM/dd, the same slash-separated form parseFileEntry builds for remote
     * dates, so plain string equality can mark today's files.
     */
    private String todayDate = null;
    private int resumeCount = 0;
    /**
     * Created anew for each photo listing on the "NBDVR612" path and stopped through stopDecoder.
     */
    private ThumbnailDecoder thumbDecoder;
    /**
     * Item whose thumbnail is being fetched over the channel. Null means no chain is running,
     * which is what downloadVideoThumb and the queue starters check before beginning.
     */
    private MediaFile currentThumb;
    /**
     * Both come from the launching intent. connected decides the starting side and whether listing
     * starts; recording makes removeRedundantHeaders drop one row from the remote lists.
     */
    public boolean connected = false, recording = true;
    /**
     * Every NoHttp thumbnail request carries this sign, so leavePage can cancel all of them with
     * one cancelBySign call.
     */
    private Object cancelSign = new Object();
    /**
     * editMode is true while the edit bar is shown; allSelected mirrors the select-all button
     * label and is brought back in step by updateSelectAllLabel.
     */
    public boolean editMode = false, allSelected = false, scanDone = false;
    /**
     * updateSelection calls updateView on the remote fragment when fragmentSelectMode is true and
     * refreshAdapter otherwise.
     */
    private boolean fragmentSelectMode = true, playbackAllowed = true;
    /**
     * Loading flags start true and are cleared when a listing arrives or when buildSectionList
     * meets a type -1 entry; the SD button reopens the loading dialog while remoteVideoLoading is
     * still set.
     */
    public boolean remoteVideoLoading = true, remotePhotoLoading = true, remoteListPending = false;
    /**
     * Shared loading dialog; it is shown by the SD button and the map album result, and dismissed
     * by each listing update and in onDestroy.
     */
    private LoadingDialog loadingDialog;
    /**
     * Handles photo thumbnails queued by requestRemotePhotoThumbs; the requestCode is the row
     * index in remotePhotos.
     */
    private OnResponseListener<Bitmap> photoListener = new OnResponseListener<Bitmap>() {
        @Override
        public void onSucceed(int requestCode, Response<Bitmap> response) {
            Logger2.info("onBitmapResponseListener position:" + requestCode + ", took time:" + response.getNetworkMillis() + ", cache:" + response.isFromCache());
            // The list may have been rebuilt or shortened since the request was queued, so an
            // index past its end is dropped instead of read.
            if (requestCode < remotePhotos.size()) {
                MediaFile mf = remotePhotos.get(requestCode);
                mf.thumbnail = response.get();
                remotePhotoFragment.refreshItem(requestCode);
            }
        }

        // A failed photo request is only logged; the row keeps a null thumbnail and is not retried
        // here.
        @Override
        public void onFailed(int requestCode, Response<Bitmap> response) {
            Logger2.error("====================onBitmapResponseListener====================\nerror requestCode:" + requestCode);
        }

        @Override
        public void onStart(int what) {

        }

        @Override
        public void onFinish(int what) {

        }
    };
    /**
     * Video thumbnail listener. As with photos, requestCode is the row index, but a success with a
     * null bitmap gets one more network request.
     */
    private OnResponseListener<Bitmap> remoteVideoListener = new OnResponseListener<Bitmap>() {
        @Override
        public void onSucceed(int requestCode, Response<Bitmap> response) {
            Logger2.info("onVideoBitmapResponseListener position:" + requestCode + ", took time:" + response.getNetworkMillis() + ",  cache:" + response.isFromCache());
            if (requestCode < remoteVideos.size()) {
                MediaFile mf = remoteVideos.get(requestCode);
                Bitmap bitmap = response.get();
                // A success that carries no bitmap is treated as a miss and retried instead of
                // being stored.
                if (bitmap == null) {
                    Logger2.error(requestCode + " position +++++++++++++++++++++++getThumbnail is null+++++++++++++++++++++++++++");
                    // thumbRetries caps this at one retry per file: the first null bitmap raises
                    // it from 0 to 1 and re-queues, and a second null finds 1 and stops.
                    if (mf.thumbRetries < 1) {
                        mf.thumbRetries++;
                        // The retry reuses the same requestCode and listener so its answer lands
                        // on the same row, and it carries cancelSign so leavePage can cancel it.
                        Request<Bitmap> request = CCKit.getInstance().createBitmapRequest(CameraConfig.normalThumbUrl + FileNameUtils.videoThumbName(mf.fileName));
                        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
                        request.setCancelSign(cancelSign);
                        CCKit.getInstance().addRequest(requestCode, request, remoteVideoListener);
                    }
                } else {
                    mf.thumbnail = bitmap;
                    remoteVideoFragment.refreshItem(requestCode);
                }
            }
        }

        @Override
        public void onFailed(int requestCode, Response<Bitmap> response) {
            Logger2.error("====================onBitmapResponseListener====================\nerror requestCode:" + requestCode);
        }

        @Override
        public void onStart(int what) {
        }

        @Override
        public void onFinish(int what) {
        }
    };
    /**
     * Same as remoteVideoListener but for the urgent list; it fetches from
     * CameraConfig.eventThumbUrl and refreshes remoteUrgentFragment.
     */
    private OnResponseListener<Bitmap> urgentVideoListener = new OnResponseListener<Bitmap>() {
        @Override
        public void onSucceed(int requestCode, Response<Bitmap> response) {
            Logger2.info("onVideoBitmapResponseListener position:" + requestCode + ", took time:" + response.getNetworkMillis() + ",  cache:" + response.isFromCache());
            if (requestCode < remoteUrgentVideos.size()) {
                MediaFile mf = remoteUrgentVideos.get(requestCode);
                Bitmap bitmap = response.get();
                if (bitmap == null) {
                    Logger2.error(requestCode + " position +++++++++++++++++++++++getThumbnail is null+++++++++++++++++++++++++++");
                    if (mf.thumbRetries < 1) {
                        mf.thumbRetries++;
                        Request<Bitmap> request = CCKit.getInstance().createBitmapRequest(CameraConfig.eventThumbUrl + FileNameUtils.videoThumbName(mf.fileName));
                        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
                        request.setCancelSign(cancelSign);
                        CCKit.getInstance().addRequest(requestCode, request, urgentVideoListener);
                    }
                } else {
                    mf.thumbnail = bitmap;
                    remoteUrgentFragment.refreshItem(requestCode);
                }
            }
        }

        @Override
        public void onFailed(int requestCode, Response<Bitmap> response) {
            Logger2.error("====================onBitmapResponseListener====================\nerror requestCode:" + requestCode);
        }

        @Override
        public void onStart(int what) {
        }

        @Override
        public void onFinish(int what) {
        }
    };

    /**
     * Wires every button and tab to onClick and builds the eight fragments around the shared
     * lists. It then reads the intent flags, picks the starting side and starts a background
     * metadata read for local files.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);
        Logger2.info("MediaActivity onCreate");
        sdButton = findViewById(R.id.sd_btn);
        sdButton.setOnClickListener(this);
        localButton = findViewById(R.id.local_btn);
        localButton.setOnClickListener(this);
        videoTab = findViewById(R.id.txt_video);
        videoTab.setOnClickListener(this);
        voiceTab = findViewById(R.id.txt_voice);
        voiceTab.setOnClickListener(this);
        urgentTab = findViewById(R.id.txt_other);
        urgentTab.setOnClickListener(this);
        photoTab = findViewById(R.id.txt_photo);
        photoTab.setOnClickListener(this);
        selectButton = findViewById(R.id.select_btn);
        selectButton.setOnClickListener(this);
        editButton = findViewById(R.id.edit_btn);
        editButton.setOnClickListener(this);
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        searchButton = findViewById(R.id.search_btn);
        searchButton.setOnClickListener(this);
        shareButton = findViewById(R.id.share_btn);
        shareButton.setOnClickListener(this);
        bottomLayout = findViewById(R.id.bottom_layout);
        downloadButton = findViewById(R.id.download_btn);
        downloadButton.setOnClickListener(this);
        trashButton = findViewById(R.id.trash_btn);
        trashButton.setOnClickListener(this);
        mapAlbumView = findViewById(R.id.tv_map_album);
        mapAlbumView.setOnClickListener(this);
        localVideos = CCKit.getInstance().getCameraManager().getVideos();
        localVoices = CCKit.getInstance().getCameraManager().getAudioFiles();
        localUrgentVideos = CCKit.getInstance().getCameraManager().getUrgentVideos();
        localPhotos = CCKit.getInstance().getCameraManager().getPhotos();
        if (localVideos == null) {
            localVideos = new ArrayList<>();
        }
        if (localVoices == null) {
            localVoices = new ArrayList<>();
        }
        if (localPhotos == null) {
            localPhotos = new ArrayList<>();
        }
        if (localUrgentVideos == null) {
            localUrgentVideos = new ArrayList<>();
        }
        // Voice and urgent remote lists reuse RemoteVideoFragment, each with its own list, so all
        // three video-like tabs share one row refresh API.
        remoteVideoFragment = new RemoteVideoFragment(remoteVideos);
        remoteVoiceFragment = new RemoteVideoFragment(remoteVoices);
        remotePhotoFragment = new RemotePhotoFragment(remotePhotos);
        remoteUrgentFragment = new RemoteVideoFragment(remoteUrgentVideos);
        // The local fragments get the same list objects as the local fields, so each removal from
        // a list here is mirrored with removeItem on its fragment.
        localVideoFragment = new LocalVideoFragment(localVideos);
        localVoiceFragment = new LocalVideoFragment(localVoices);
        localPhotoFragment = new LocalPhotoFragment(localPhotos);
        localUrgentFragment = new LocalVideoFragment(localUrgentVideos);
        // setType(2) is applied only to the local urgent fragment.
        localUrgentFragment.setType(2);
        fragmentManager = getFragmentManager();
        // Created before any listing can arrive, because handle() and the decoder post to it.
        mainHandler = new MediaHandler(this);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        // Formatted in the device's default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        todayDate = sdf.format(new Date());
        // Without extras the activity stays disconnected, with recording left true.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            connected = bundle.getBoolean("connected", false);
            recording = bundle.getBoolean("recording", true);
        }
        // When connected, the screen opens on the local video tab, else on the camera's. All eight
        // fragments are added once and afterwards only shown or hidden, so their state survives
        // tab switches.
        fragmentManager.beginTransaction().add(R.id.container, remoteVideoFragment).add(R.id.container, remoteVoiceFragment).add(R.id.container, remotePhotoFragment).add(R.id.container, remoteUrgentFragment).add(R.id.container, localVideoFragment).add(R.id.container, localVoiceFragment).add(R.id.container, localPhotoFragment).add(R.id.container, localUrgentFragment)
                .hide(connected ? remoteVideoFragment : localVideoFragment).hide(remoteVoiceFragment).hide(remotePhotoFragment).hide(remoteUrgentFragment).hide(localVoiceFragment).hide(localPhotoFragment).hide(localUrgentFragment).commit();
        // A connected start opens on the local video tab (sourceMode 1). The remote listing is
        // still started when LiveView3Activity.deviceConnected is set, so the SD side fills in the
        // background.
        if (connected) {
            sourceMode = 1;
            tabMode = 0;
            // On the local side the urgent tab shows a different label; the SD button sets it back
            // to R.string.urgent.
            urgentTab.setText(R.string.wonderful);
            videoTab.setTextColor(getResources().getColor(R.color.color_selected));
            // Registering as callback routes listing and thumbnail events into handle(); onDestroy
            // removes it.
            CCKit.getInstance().addCallback(this);
            if (LiveView3Activity.deviceConnected) {
                CCKit.getInstance().startListing();
            }
            // Read after listing starts; it only takes effect when the SD button calls
            // applySegmentBar.
            segmentNumber = CCKit.getInstance().getSegmentFlags();

        }
        // Reads size, duration and resolution for local files off the UI thread, and each reader
        // posts per-row redraws back. The three readers run in sequence inside one try, so an
        // exception in one skips the readers after it.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    readLocalVideos();
                    readLocalVoices();
                    readLocalUrgentVideos();
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger2.warn("getThumbnail error!");
                }
            }
        });
        thread.start();
    }

    /**
     * Reloads the local urgent list when another screen has set "hasCut" in the "videoEidt"
     * preferences.
     */
    protected void onResume() {
        super.onResume();
        resumeCount = 0;
        // The flag is cleared before the reload so each setting of it causes a single reload.
        SharedPreferences sharedPreferences = getSharedPreferences("videoEidt", 0);
        if (sharedPreferences.getBoolean("hasCut", false)) {
            sharedPreferences.edit().putBoolean("hasCut", false).commit();
            CCKit.getInstance().getCameraManager().loadUrgentVideos();
            // The fragment refresh runs on the UI thread, and metadata for the reloaded list is
            // then read on a fresh background thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    localUrgentFragment.refreshList();
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                readLocalUrgentVideos();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger2.warn("getThumbnail error!");
                            }
                        }
                    });
                    thread.start();
                }
            });
        }
    }

    /**
     * Removes the channel callback and stops the decoder thread so neither keeps working into a
     * destroyed screen.
     */
    protected void onDestroy() {
        super.onDestroy();
        dismissLoading();
        CCKit.getInstance().removeCallback();
        stopDecoder();
    }

    /**
     * Back goes through leavePage, so edit selections are cleared and pending thumbnail requests
     * are cancelled before finishing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                leavePage();
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Channel event entry point registered through CCKit.addCallback. what selects the event: 4
     * carries an error string, 512 a thumbnail start, 514 a thumbnail result, and 80, 81 and 82
     * carry JSON listings for normal files, photos and urgent files.
     */
    @Override
    public void handle(int what, Object obj, String... strings) {
        Logger2.infoTagged(logTag, "onChannelEvent type:" + what);
        switch (what) {
            // For event 4 the payload is cast to String, so this case expects a String payload.
            case 4:
                if (((String) obj).equals("GET_THUMB failed")) {
                    Logger2.debugTagged(logTag, "GET THUMB err ");
                }
                break;
            // For 512, obj is an Integer and strings[0] the path; both are only logged.
            case 512:
                ((Integer) obj).intValue();
                Logger2.debugTagged(logTag ,"GET THUMB start path: " + strings[0]);
                break;
            // Result of one channel thumbnail fetch. An obj of -1 means failure and any other
            // value means success; either way the chain has to move on, or it stays parked on
            // currentThumb.
            case 514: {
                // On failure the chain skips straight to the next item, and the failed item gets
                // no image in this run.
                if (((Integer) obj).intValue() == -1) {
                    Logger2.debugTagged(logTag, "GET THUMB FAILED path:" + strings[0]);
                    if (currentThumb != null) {
                        downloadNextThumb();
                    }
                    break;
                }
                Logger2.debugTagged(logTag, "GET THUMB SUCCESS path:" + strings[0]);
                // A result that arrives while no chain is running is logged and otherwise ignored.
                if (currentThumb != null) {
                    if (currentThumb.type == 1) {
                        // currentThumb is captured first because downloadNextThumb replaces it
                        // with the next item before the photo is inserted locally.
                        final MediaFile mf = currentThumb;
                        // Event 514 with arg1 = type and arg2 = row index makes MediaHandler
                        // redraw that row on the UI thread.
                        mainHandler.obtainMessage(514, mf.type, mf.position).sendToTarget();
                        downloadNextThumb();
                        // For photos the fetched file sits at thumbPath in the local photo folder,
                        // so the item is also inserted into localPhotos. Message 16 with arg2 -1
                        // then refreshes the whole local photo fragment.
                        insertLocalFile(localPhotos, mf);
                        mainHandler.obtainMessage(16, mf.type, -1).sendToTarget();
                    } else if (currentThumb.type == 0 || currentThumb.type == 2) {
                        // Video results are raw .h264 frames; the decoder turns them into .JPG
                        // files and posts its own 514 refresh, so none is sent from here.
                        if (thumbDecoder != null) {
                            thumbDecoder.enqueue(currentThumb);
                        }
                        downloadNextThumb();
                    }
                }
                break;
            }
            // Normal-folder listing. Type 0 entries become videos, or voices when parseFileEntry
            // sees a name ending in AAC.
            case 80: {
                try {
                    JSONObject jsonObj = (JSONObject) obj;
                    if (jsonObj.has("listing")) {
                        JSONArray jsonArray = jsonObj.getJSONArray("listing");
                        rawRemoteVideos.clear();
                        rawRemoteVoices.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String jo = jsonArray.getJSONObject(i).toString();
                            // Entries whose JSON text contains "LO" anywhere are left out; the
                            // test runs on the whole entry text, not just the file name.
                            if (!jo.contains("LO")) {
                                parseFileEntry(jo, 0);
                            }
                        }
                        // Sorted by name in descending order, so names that begin with a timestamp
                        // list newest first. buildSectionList can then open a new header each time
                        // the date changes.
                        Collections.sort(rawRemoteVideos, new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                return compareByName((MediaFile) o1, (MediaFile) o2);
                            }

                            public int compareByName(MediaFile mf1, MediaFile mf2) {
                                return mf2.name.compareTo(mf1.name);
                            }
                        });
                        // The shared list is cleared and refilled instead of replaced, because the
                        // fragment holds this object.
                        remoteVideos.clear();
                        remoteVideos.addAll(buildSectionList(0, rawRemoteVideos));
                        // The fragment update and dialog dismissal go through runOnUiThread, which
                        // runs them at once when already on the UI thread and posts them
                        // otherwise.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                remoteVideoFragment.updateView();
                                if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                remoteListPending = false;
                                remoteVideoLoading = false;
                            }
                        });
                        // Voices get the same sort and grouping as videos, into their own list and
                        // fragment.
                        Collections.sort(rawRemoteVoices, new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                return compareByName((MediaFile) o1, (MediaFile) o2);
                            }

                            public int compareByName(MediaFile mf1, MediaFile mf2) {
                                return mf2.name.compareTo(mf1.name);
                            }
                        });
                        remoteVoices.clear();
                        remoteVoices.addAll(buildSectionList(3, rawRemoteVoices));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                remoteVoiceFragment.updateView();
                                if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                remoteListPending = false;
                                remoteVideoLoading = false;
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // continueListing sits outside the try, so the listing sequence moves on even when
                // this payload failed to parse.
                CCKit.getInstance().continueListing();
                break;
            }
            // Photo listing. Before parsing, removeRedundantHeaders may drop one row from the
            // video, urgent or voice list built by earlier events.
            case 81: {
                removeRedundantHeaders();
                try {
                    JSONObject jsonObj = (JSONObject) obj;
                    if (jsonObj.has("listing")) {
                        JSONArray jsonArray = jsonObj.getJSONArray("listing");
                        rawRemotePhotos.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String jo = jsonArray.getJSONObject(i).toString();
                            parseFileEntry(jo, 1);
                        }
                        // Same descending name sort as the other lists.
                        Collections.sort(rawRemotePhotos, new Comparator() {
                                    @Override
                                    public int compare(Object o1, Object o2) {
                                        return compareByName((MediaFile) o1, (MediaFile) o2);
                                    }

                                    public int compareByName(MediaFile mf1, MediaFile mf2) {
                                        return mf2.name.compareTo(mf1.name);
                                    }
                                });
                        remotePhotos.clear();
                        remotePhotos.addAll(buildSectionList(1, rawRemotePhotos));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                remotePhotoFragment.updateView();
                                if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                remoteListPending = false;
                                remotePhotoLoading = false;
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Thumbnails start here. On the "NBDVR612" path they come through the sequential
                // channel chain plus a fresh decoder thread. Otherwise one NoHttp request per row
                // of each remote list is queued from background threads.
                if ("NBDVR612".equals(CameraConfig.prefixSA)) {
                    downloadVideoThumb();
                    stopDecoder();
                    // stopDecoder signals any earlier decoder to end before a new one takes its
                    // place in thumbDecoder.
                    thumbDecoder = new ThumbnailDecoder();
                    thumbDecoder.start();
                } else {
                    requestRemoteVideoThumbs();
                    requestRemoteUrgentThumbs();
                    requestRemotePhotoThumbs();
                }
                break;
            }
            // Urgent listing, parsed with type 2 and grouped by buildSectionList with flag 2.
            case 82: {
                try {
                    JSONObject jsonObj = (JSONObject) obj;
                    if (jsonObj.has("listing")) {
                        JSONArray jsonArray = jsonObj.getJSONArray("listing");
                        rawRemoteUrgentVideos.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String jo = jsonArray.getJSONObject(i).toString();
                            // As in the normal listing, any entry whose text contains "LO" is left
                            // out.
                            if (!jo.contains("LO")) {
                                parseFileEntry(jo, 2);
                            }
                        }

                        Collections.sort(rawRemoteUrgentVideos, new Comparator() {
                                    @Override
                                    public int compare(Object o1, Object o2) {
                                        return compareByName((MediaFile) o1, (MediaFile) o2);
                                    }

                                    public int compareByName(MediaFile mf1, MediaFile mf2) {
                                        return mf2.name.compareTo(mf1.name);
                                    }
                                });
                        remoteUrgentVideos.clear();
                        remoteUrgentVideos.addAll(buildSectionList(2, rawRemoteUrgentVideos));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                remoteUrgentFragment.updateView();
                                if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                remoteListPending = false;
                                remoteVideoLoading = false;
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // finishListing follows the urgent listing whether or not parsing succeeded.
                CCKit.getInstance().finishListing();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Moves the channel thumbnail chain one step. It resumes scanning at currentThumb.position + 1
     * in the list matching currentThumb.type, requests the first item with no decoded image and
     * returns. When a list runs out it clears currentThumb and starts the next list, from video to
     * urgent to photo.
     */
    private void downloadNextThumb() {
        if (currentThumb != null) {
            Logger2.verbose(logTag, "==>downloadNext flag:" + currentThumb.type + ", current:" + currentThumb.fileName);
            if (currentThumb.type == 0) {
                boolean flag = true;
                // position is the row index set by buildSectionList, so position + 1 is the next
                // row; e.g. a thumbnail at row 3 resumes the scan at row 4.
                int i = currentThumb.position + 1;
                if (i < remoteVideos.size()) {
                    for (; i < remoteVideos.size(); i++) {
                        currentThumb = remoteVideos.get(i);
                        // Header rows (type 5) and entries without a thumbPath are passed over;
                        // only the "NBDVR612" parse sets thumbPath.
                        if (currentThumb.type == 0 && currentThumb.thumbPath != null) {
                            // A decoded .JPG beside the .h264 path marks the item as done; only
                            // items without one are fetched.
                            File file = new File(currentThumb.thumbPath.replace(".h264", ".JPG"));
                            if (!file.exists()) {
                                flag = false;
                                // A leftover .h264 from an earlier fetch is deleted before the
                                // request, so the file the decoder later finds at that path is the
                                // fresh one.
                                file = new File(currentThumb.thumbPath);
                                if (file.exists()) {
                                    file.delete();
                                }
                                CCKit.getInstance().getChannel().requestVideoThumb(currentThumb);
                                break;
                            }
                        }
                    }
                    // flag false means a request is now in flight and the chain waits for the next
                    // 514 event; otherwise the video list is finished.
                    if (!flag) {
                        return;
                    }
                }
                currentThumb = null;
                startUrgentThumbQueue();
            } else if (currentThumb.type == 2) {
                // Urgent step. When this list runs out the chain moves to photos, and a type-5
                // MediaFile is queued to the decoder as an end marker behind every video already
                // queued.
                boolean flag = true;
                int i = currentThumb.position + 1;
                if (i < remoteUrgentVideos.size()) {
                    for (; i < remoteUrgentVideos.size(); i++) {
                        currentThumb = remoteUrgentVideos.get(i);
                        if (currentThumb.type == 2 && currentThumb.thumbPath != null) {
                            File file = new File(currentThumb.thumbPath.replace(".h264", ".JPG"));
                            if (!file.exists()) {
                                flag = false;
                                file = new File(currentThumb.thumbPath);
                                if (file.exists()) {
                                    file.delete();
                                }
                                CCKit.getInstance().getChannel().requestVideoThumb(currentThumb);
                                break;
                            }
                        }
                    }
                    if (!flag) {
                        return;
                    }
                }
                currentThumb = null;
                startPhotoThumbQueue();
                if (thumbDecoder != null) {
                    MediaFile mediaFile = new MediaFile();
                    mediaFile.type = 5;
                    thumbDecoder.enqueue(mediaFile);
                }
            } else if (currentThumb.type == 1) {
                // Photo step: the thumbPath file itself is the done test, since photos are not
                // decoded. When the photo list runs out the chain simply ends.
                int i = currentThumb.position + 1;
                if (i < remotePhotos.size()) {
                    for (; i < remotePhotos.size(); i++) {
                        currentThumb = remotePhotos.get(i);
                        if (currentThumb.type == 1 && currentThumb.thumbPath != null) {
                            File file = new File(currentThumb.thumbPath);
                            if (!file.exists()) {
                                CCKit.getInstance().getChannel().requestPhotoThumb(currentThumb);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the chain at the first video row, but only when no chain is running. If no video
     * needs a thumbnail it moves straight on to the urgent list.
     */
    private void downloadVideoThumb() {
        Logger2.warnTagged(this.logTag, "downloadVideoThumb");
        if (currentThumb == null) {
            for (int i = 0; i < remoteVideos.size(); i++) {
                currentThumb = remoteVideos.get(i);
                if (currentThumb.type == 0 && currentThumb.thumbPath != null) {
                    File file = new File(currentThumb.thumbPath.replace(".h264", ".JPG"));
                    if (!file.exists()) {
                        file = new File(currentThumb.thumbPath);
                        if (file.exists()) {
                            file.delete();
                        }
                        CCKit.getInstance().getChannel().requestVideoThumb(currentThumb);
                        return;
                    }
                }
            }
            // Reaching here means no video row needed a fetch; currentThumb is cleared because the
            // loop left it on the last row scanned.
            currentThumb = null;
            startUrgentThumbQueue();
        }
    }

    /**
     * Starts the urgent part of the chain from row 0, only when no chain is running;
     * downloadVideoThumb and downloadNextThumb both lead here.
     */
    private void startUrgentThumbQueue() {
        Logger2.warnTagged(this.logTag, "downloadEventThumb");
        if (currentThumb == null) {
            for (int i = 0; i < remoteUrgentVideos.size(); i++) {
                currentThumb = remoteUrgentVideos.get(i);
                if (currentThumb.type == 2 && currentThumb.thumbPath != null) {
                    File file = new File(currentThumb.thumbPath.replace(".h264", ".JPG"));
                    if (!file.exists()) {
                        file = new File(currentThumb.thumbPath);
                        if (file.exists()) {
                            file.delete();
                        }
                        CCKit.getInstance().getChannel().requestVideoThumb(currentThumb);
                        return;
                    }
                }
            }
            // No urgent row needs a fetch, so photos start and the decoder gets its end marker;
            // the decoder still handles every item queued before the marker.
            currentThumb = null;
            startPhotoThumbQueue();
            if (thumbDecoder != null) {
                MediaFile mediaFile = new MediaFile();
                mediaFile.type = 5;
                thumbDecoder.enqueue(mediaFile);
            }
        }
    }

    /**
     * Starts the photo part from row 0; nothing follows it in the chain, and nothing is queued to
     * the decoder for photos.
     */
    private void startPhotoThumbQueue() {
        Logger2.warnTagged(this.logTag, "downloadPhoto");
        if (currentThumb == null) {
            for (int i = 0; i < remotePhotos.size(); i++) {
                currentThumb = remotePhotos.get(i);
                if (currentThumb.type == 1 && currentThumb.thumbPath != null) {
                    File file = new File(currentThumb.thumbPath);
                    if (!file.exists()) {
                        CCKit.getInstance().getChannel().requestPhotoThumb(currentThumb);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Queues one NoHttp bitmap request per photo row that still lacks a thumbnail, from a
     * background thread; photoListener receives the answers.
     */
    private void requestRemotePhotoThumbs(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // curPos counts header rows too, so each requestCode equals the row's index in the
                // list, which is how the listener finds the row again.
                int curPos = 0;
                for (MediaFile mf : remotePhotos) {
                    if (mf.type == 5) {
                        curPos++;
                        continue;
                    }
                    // Rows that already hold a bitmap are not requested again, so a repeated call
                    // only fills gaps.
                    if (mf.thumbnail == null) {
                        Request<Bitmap> request = CCKit.getInstance().createBitmapRequest(CameraConfig.photoThumbUrl + FileNameUtils.photoThumbName(mf.fileName));
                        request.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
                        request.setCancelSign(cancelSign);
                        CCKit.getInstance().addRequest(curPos, request, photoListener);
                    }
                    curPos++;
                }
            }
        }).start();
    }

    /**
     * Same pattern for the normal video list; remoteVideoListener answers and retries once on a
     * null bitmap.
     */
    private void requestRemoteVideoThumbs(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                int curPos = 0;
                for (MediaFile mf : remoteVideos) {
                    if (mf.type == 5) {
                        curPos++;
                        continue;
                    }
                    if (mf.thumbnail == null) {
                        Request<Bitmap> request = CCKit.getInstance().createBitmapRequest(CameraConfig.normalThumbUrl + FileNameUtils.videoThumbName(mf.fileName));
                        request.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
                        request.setCancelSign(cancelSign);
                        CCKit.getInstance().addRequest(curPos, request, remoteVideoListener);
                    }
                    curPos++;
                }
            }
        }).start();
    }

    /**
     * Same pattern for urgent videos, fetched from CameraConfig.eventThumbUrl and answered by
     * urgentVideoListener.
     */
    private void requestRemoteUrgentThumbs() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int curPos = 0;
                for (MediaFile mf : remoteUrgentVideos) {
                    if (mf.type == 5) {
                        curPos++;
                        continue;
                    }
                    if (mf.thumbnail == null) {
                        Request<Bitmap> request = CCKit.getInstance().createBitmapRequest(CameraConfig.eventThumbUrl + FileNameUtils.videoThumbName(mf.fileName));
                        request.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
                        request.setCancelSign(cancelSign);
                        CCKit.getInstance().addRequest(curPos, request, urgentVideoListener);
                    }
                    curPos++;
                }
            }
        }).start();
    }

    /**
     * Turns a name-sorted raw list into a display list with a header row (type 5, carrying only a
     * date) before each run of equal dates. flag picks the kind: 0 video, 3 voice, 2 urgent, 1
     * photo; any other flag returns an empty list. E.g. dates A, A, B give header A at 0, files at
     * 1 and 2, header B at 3 and the third file at 4.
     */
    public ArrayList<MediaFile> buildSectionList(int flag, ArrayList<MediaFile> files) {
        ArrayList<MediaFile> mediaFiles = new ArrayList<>();
        MediaFile extraFile = null;
        // pos counts headers and files alike, so each row's position equals its index in
        // mediaFiles.
        int pos = 0;
        if (flag == 0) {
            for (int i = 0; i < files.size(); i++) {
                MediaFile mf = files.get(i);
                // A type -1 entry is not shown; meeting one clears the loading flag for that list
                // kind.
                if (mf.type == -1) {
                    remoteVideoLoading = false;
                    continue;
                }
                // Header rows in the input are skipped, so input that already holds headers is not
                // doubled.
                if (mf.type != 5) {
                    // A new header opens only when the date differs from the previous file's, so a
                    // date whose files are not adjacent gets one header per run.
                    if (extraFile == null) {
                        extraFile = new MediaFile();
                        extraFile.date = mf.date;
                        extraFile.type = 5;
                        Logger2.infoTagged(logTag, "1 Remote Video: add date:" + extraFile.date);
                        extraFile.position = pos;
                        pos++;
                        mediaFiles.add(extraFile);
                    } else {
                        if (!extraFile.date.equals(mf.date)) {
                            extraFile = new MediaFile();
                            extraFile.date = mf.date;
                            extraFile.type = 5;
                            Logger2.info("2 Remote Video: add date:" + extraFile.date);
                            extraFile.position = pos;
                            pos++;
                            mediaFiles.add(extraFile);
                        }
                    }
                    // Marks a remote file as downloaded when a local video of the same flag has
                    // the name it is downloaded under. The local entry is marked as well.
                    for (MediaFile localFile : localVideos) {
                        if (localFile.type == 0 && localFile.fileName.equals(mf.name)) {
                            Logger2.info("------------>downloaded<----------");
                            mf.downloaded = true;
                            localFile.downloaded = true;
                            break;
                        }
                    }
                    // Set after any header is added, so the header takes the lower index.
                    mf.position = pos;
                    pos++;
                    mediaFiles.add(mf);
                }
            }
        } else if (flag == 3) {
            // Voices use the same grouping; a local voice counts as this file's download when it
            // has type 3 and a file name equal to this name.
            for (int i = 0; i < files.size(); i++) {
                MediaFile mf = files.get(i);
                if (mf.type == -1) {
                    remoteVideoLoading = false;
                    continue;
                }
                if (mf.type != 5) {
                    if (extraFile == null) {
                        extraFile = new MediaFile();
                        extraFile.date = mf.date;
                        extraFile.type = 5;
                        Logger2.infoTagged(logTag, "1 Remote Voice: add date:" + extraFile.date);
                        extraFile.position = pos;
                        pos++;
                        mediaFiles.add(extraFile);
                    } else {
                        if (!extraFile.date.equals(mf.date)) {
                            extraFile = new MediaFile();
                            extraFile.date = mf.date;
                            extraFile.type = 5;
                            Logger2.info("2 Remote Voice: add date:" + extraFile.date);
                            extraFile.position = pos;
                            pos++;
                            mediaFiles.add(extraFile);
                        }
                    }
                    for (MediaFile localFile : localVoices) {
                        if (localFile.type == 3 && localFile.fileName.equals(mf.name)) {
                            Logger2.info("------------>downloaded<----------");
                            mf.downloaded = true;
                            localFile.downloaded = true;
                            break;
                        }
                    }
                    mf.position = pos;
                    pos++;
                    mediaFiles.add(mf);
                }
            }
        } else if (flag == 2) {
            for (int i = 0; i < files.size(); i++) {
                MediaFile mf = files.get(i);
                if (mf.type == -1) {
                    remoteVideoLoading = false;
                    continue;
                }
                if (mf.type != 5) {
                    if (extraFile == null) {
                        extraFile = new MediaFile();
                        extraFile.date = mf.date;
                        // Only the file that opens the first group is compared with todayDate;
                        // later files keep their today value.
                        if (mf.date.equals(todayDate)) {
                            mf.today = true;
                        }
                        extraFile.type = 5;
                        Logger2.info("1 URGENT Remote Video: add date:" + extraFile.date);
                        extraFile.position = pos;
                        pos++;
                        mediaFiles.add(extraFile);
                    } else {
                        if (!extraFile.date.equals(mf.date)) {
                            extraFile = new MediaFile();
                            extraFile.date = mf.date;
                            extraFile.type = 5;
                            Logger2.info("2 URGENT Remote Video: add date:" + extraFile.date);
                            extraFile.position = pos;
                            pos++;
                            mediaFiles.add(extraFile);
                        }
                    }
                    // A local video matches when its name contains "_RO" and, with "_RO." turned
                    // into ".", equals this name; e.g. a local "X_RO.MP4" matches a remote
                    // "X.MP4".
                    for (MediaFile localFile : localVideos) {
                        if (localFile.type == 0 && localFile.fileName.contains("_RO") && localFile.fileName.replace("_RO.", ".").equals(mf.name)) {
                            Logger2.info("------------>downloaded<----------");
                            mf.downloaded = true;
                            localFile.downloaded = true;
                            break;
                        }
                    }
                    mf.position = pos;
                    pos++;
                    mediaFiles.add(mf);
                }
            }
        } else if (flag == 1) {
            // Photos are grouped the same way but get no downloaded check against local files.
            for (int i = 0; i < files.size(); i++) {
                MediaFile mf = files.get(i);
                if (mf.type == -1) {
                    remotePhotoLoading = false;
                    continue;
                }
                if (mf.type != 5) {
                    if (extraFile == null) {
                        extraFile = new MediaFile();
                        extraFile.date = mf.date;
                        if (mf.date.equals(todayDate)) {
                            mf.today = true;
                        }
                        extraFile.type = 5;
                        Logger2.info("1 Remote Photo: add date:" + extraFile.date);
                        extraFile.position = pos;
                        pos++;
                        mediaFiles.add(extraFile);
                    } else {
                        if (!extraFile.date.equals(mf.date)) {
                            extraFile = new MediaFile();
                            extraFile.date = mf.date;
                            extraFile.type = 5;
                            Logger2.info("2 Remote Photo: add date:" + extraFile.date);
                            extraFile.position = pos;
                            pos++;
                            mediaFiles.add(extraFile);
                        }
                    }
                    mf.position = pos;
                    pos++;
                    mediaFiles.add(mf);
                }
            }
        }
        return mediaFiles;
    }

    /**
     * Parses one listing entry and appends it to the raw list for its kind. value is the entry's
     * JSON text; once braces and quotes are stripped it reads "fileName:size ...", and the size is
     * the text before the next space. The rules depend on CameraConfig.prefixSA and the channel's
     * device type. The callers in handle() ignore the return value and rely on the raw list it
     * appended to.
     */
    private MediaFile parseFileEntry(String value, int type) {
        if ("C004".equals(CameraConfig.prefixSA)) {
            MediaFile mediaFile = new MediaFile();
            mediaFile.type = type;
            // Stripping braces and quotes turns {"A.MP4":"123 x"} into A.MP4:123 x. The name is
            // then cut at the first colon and the size before the next space.
            value = value.replaceAll("[{}\"]", "");
            int split = value.indexOf(':');
            mediaFile.fileName = value.substring(0, split).trim();
            value = value.substring(split + 1).trim();
            // Bytes become KB first; e.g. 5,242,880 bytes give 5120 KB, which is 1024 or more, so
            // it becomes 5 MB and shows "5MB". The text is truncated, not rounded.
            mediaFile.size = Float.valueOf(value.substring(0, value.indexOf(' '))) / 1024;
            // A zero size returns null before the entry is added to any list, so empty files never
            // show.
            if (mediaFile.size == 0) {
                return null;
            } else if (mediaFile.size < 1024) {
                mediaFile.sizeText = (int) (mediaFile.size) + "KB";
            } else {
                mediaFile.size = mediaFile.size / 1024;
                mediaFile.sizeText = (int) (mediaFile.size) + "MB";
            }
            // On this path only device type 3 is added to a list; other types are sized and
            // returned but not listed.
            if (CCKit.getInstance().getChannel().getDeviceType() == 3) {
                // The file name starts with year, month and day digits, giving the date from
                // characters 0–7 and hour and minute from characters 9–12.
                mediaFile.date = mediaFile.fileName.substring(0, 4) + "/" + mediaFile.fileName.substring(4, 6) + "/" + mediaFile.fileName.substring(6, 8);
                if (type == 0) {
                    mediaFile.time = mediaFile.fileName.substring(9, 11) + ":" + mediaFile.fileName.substring(11, 13);
                    // name is the file name with the character at index 15 removed; it is the key
                    // used for sorting and for matching local downloads.
                    mediaFile.name = mediaFile.fileName.substring(0, 15) + mediaFile.fileName.substring(16);
                    mediaFile.remotePath = CCKit.getInstance().getChannel().getVideoUrlPrefix() + mediaFile.fileName;
                    mediaFile.path = CameraConfig.normalMovieUrl + mediaFile.fileName;
                    // A normal-folder entry whose name ends in AAC is retyped to 3 and listed as a
                    // voice instead of a video.
                    if (mediaFile.name.endsWith("AAC")) {
                        mediaFile.type = 3;
                        rawRemoteVoices.add(mediaFile);
                    } else {
                        rawRemoteVideos.add(mediaFile);
                    }
                } else if (type == 2) {
                    mediaFile.time = mediaFile.fileName.substring(9, 11) + ":" + mediaFile.fileName.substring(11, 13);
                    mediaFile.name = mediaFile.fileName.substring(0, 15) + mediaFile.fileName.substring(16);
                    mediaFile.remotePath = CCKit.getInstance().getChannel().getUrgentFolder() + "/" + mediaFile.fileName;
                    mediaFile.path = CameraConfig.eventMovieUrl + mediaFile.fileName;
                    rawRemoteUrgentVideos.add(mediaFile);
                } else if (type == 1) {
                    mediaFile.time = mediaFile.fileName.substring(9, 11) + ":" + mediaFile.fileName.substring(11, 13) + ":" + mediaFile.fileName.substring(13, 15);
                    mediaFile.name = mediaFile.fileName.substring(0, 15) + mediaFile.fileName.substring(16);
                    mediaFile.remotePath = CCKit.getInstance().getChannel().getPhotoUrlPrefix() + mediaFile.fileName;
                    mediaFile.path = CameraConfig.photoUrl + mediaFile.fileName;
                    rawRemotePhotos.add(mediaFile);
                }
            }
            Logger2.infoTagged(logTag, "C004 parseFile fullName:" + mediaFile.fileName + ", name:" + mediaFile.name + ", fPath:" + mediaFile.remotePath + ", path:" + mediaFile.path +
                    ", size:" + mediaFile.sizeText + ", date:" + mediaFile.date + ", time:" + mediaFile.time + ", flag:" + mediaFile.type);
            return mediaFile;
        } else if ("NBDVR612".equals(CameraConfig.prefixSA)) {
            // This path lists only device type 1; the size is read after the device branch, in MB.
            MediaFile mediaFile = new MediaFile();
            mediaFile.type = type;
            value = value.replaceAll("[{}\"]", "");
            int split = value.indexOf(':');
            mediaFile.fileName = value.substring(0, split).trim();
            value = value.substring(split + 1).trim();
            if (CCKit.getInstance().getChannel().getDeviceType() == 1) {
                // The first six characters are a two-digit year, month and day, and "20" is put in
                // front of the year; characters 7–12 give hour, minute and second.
                mediaFile.date = "20" + mediaFile.fileName.substring(0, 2) + "/" + mediaFile.fileName.substring(2, 4) + "/" + mediaFile.fileName.substring(4, 6);
                mediaFile.time = mediaFile.fileName.substring(7, 9) + ":" + mediaFile.fileName.substring(9, 11) + ":" + mediaFile.fileName.substring(11, 13);
                if (type == 0) {
                    // name is "20" plus the first 13 characters plus the extension. It is what the
                    // list sorts on and the file name downloadSelected looks for locally.
                    mediaFile.name = "20" + mediaFile.fileName.substring(0, 13) + ".MP4";
                    // The device path and thumbnail path use the file name with "HI" replaced by
                    // "LO"; deleteRemoteSelected swaps "LO." back to "HI." when deleting a video.
                    mediaFile.remotePath = CCKit.getInstance().getChannel().getVideoFolder() + "/" + mediaFile.fileName.replace("HI", "LO");
                    mediaFile.path = CameraConfig.normalMovieUrl + mediaFile.fileName;
                    // Video thumbnails are fetched as .h264 under CameraConfig.primaryKey and
                    // decoded by ThumbnailDecoder into a .JPG at the same path.
                    mediaFile.thumbPath = CameraConfig.primaryKey + "/" + mediaFile.fileName.replace("HI", "LO").replace(".MP4", ".h264");
                    rawRemoteVideos.add(mediaFile);
                } else if (type == 2) {
                    mediaFile.name = "20" + mediaFile.fileName.substring(0, 13) + ".MP4";
                    mediaFile.remotePath = CCKit.getInstance().getChannel().getUrgentFolder() + "/" + mediaFile.fileName.replace("HI", "LO");
                    mediaFile.path = CameraConfig.eventMovieUrl + mediaFile.fileName;
                    // Urgent thumbnails get "_RO" before .h264, so their path differs from that of
                    // a normal video with the same file name.
                    mediaFile.thumbPath = CameraConfig.primaryKey + "/" + mediaFile.fileName.replace("HI", "LO").replace(".MP4", "_RO.h264");
                    rawRemoteUrgentVideos.add(mediaFile);
                } else if (type == 1) {
                    mediaFile.name = "20" + mediaFile.fileName.substring(0, 13) + ".JPG";
                    mediaFile.remotePath = CCKit.getInstance().getChannel().getPhotoFolder() + "/" + mediaFile.fileName;
                    mediaFile.path = CameraConfig.photoUrl + mediaFile.fileName;
                    // Photo thumbnails land in the local photo folder, which is why handle()
                    // inserts a fetched photo into localPhotos.
                    mediaFile.thumbPath = CameraConfig.normalLocalPath + "/" + mediaFile.fileName;
                    rawRemotePhotos.add(mediaFile);
                }
            }
            // Size in MB, truncated in the text; e.g. 3,145,728 bytes give 3.0 and show "3MB",
            // while anything under 1,048,576 bytes shows "0MB".
            mediaFile.size = Float.valueOf(value.substring(0, value.indexOf(' '))) / 1024 / 1024;
            mediaFile.sizeText = (int) (mediaFile.size) + "MB";
            Logger2.infoTagged(logTag, "612 parseFile fullName:" + mediaFile.fileName + ", name:" + mediaFile.name + ", size:" + mediaFile.sizeText + ", date:" + mediaFile.date + ", time:" + mediaFile.time);
            return mediaFile;
        } else {
            // Fallback for any other prefix: "MP4" or "JPG" in the file name decides the kind, not
            // the type passed in alone.
            MediaFile mediaFile = new MediaFile();
            mediaFile.type = type;
            value = value.replaceAll("[{}\"]", "");
            int split = value.indexOf(':');
            mediaFile.fileName = value.substring(0, split).trim();
            value = value.substring(split + 1).trim();
            if (mediaFile.fileName.contains("MP4")) {
                split = mediaFile.fileName.indexOf('_');
                // name is the text between the first underscore and the last five characters, plus
                // ".MP4"; e.g. "X_12345A.MP4" gives "12345.MP4".
                mediaFile.name = mediaFile.fileName.substring(split + 1, mediaFile.fileName.length() - 5) + ".MP4";
                if (type == 0) {
                    mediaFile.remotePath = CameraConfig.normalMovieUrl + mediaFile.fileName;
                    mediaFile.path = CameraConfig.normalMovieUrl + mediaFile.fileName;
                    rawRemoteVideos.add(mediaFile);
                } else {
                    // Any type other than 0 goes to the urgent list and is marked locked.
                    mediaFile.remotePath = CameraConfig.eventMovieUrl + mediaFile.fileName;
                    mediaFile.path = CameraConfig.eventMovieUrl + mediaFile.fileName;
                    mediaFile.locked = true;
                    rawRemoteUrgentVideos.add(mediaFile);
                }
            } else if (mediaFile.fileName.contains("JPG")) {
                // A JPG entry is listed as a photo whatever type was passed in; a name with
                // neither MP4 nor JPG is parsed but not listed.
                split = mediaFile.fileName.indexOf('_');
                mediaFile.name = mediaFile.fileName.substring(split + 1, mediaFile.fileName.length() - 5) + ".JPG";
                mediaFile.remotePath = CameraConfig.photoUrl + mediaFile.fileName;
                mediaFile.path = CameraConfig.photoUrl + mediaFile.fileName;
                rawRemotePhotos.add(mediaFile);
            }
            // Size in MB, truncated in the text, as in the other branches.
            mediaFile.size = Float.valueOf(value.substring(0, value.indexOf(' '))) * 1.0f / 1024 / 1024;
            mediaFile.sizeText = (int) (mediaFile.size) + "MB";
            StringBuilder date = new StringBuilder();
            // Date and time are cut from fixed offsets of the extracted text: year 0–3, month 5–6,
            // day 7–8, hour 10–11, minute 12–13. When the text is shorter than 13 characters, date
            // and time stay null.
            String fName = FileNameUtils.extractTimestamp(mediaFile.fileName, ".MP4");
            if (fName.length() >= 13) {
                date.delete(0, date.length());
                mediaFile.date = date.append(fName.substring(0, 4)).append("/").append(fName.substring(5, 7)).append("/").append(fName.substring(7, 9)).toString();
                mediaFile.time = fName.substring(10, 12) + ":" + fName.substring(12, 14);
            } else {
                Logger2.error("************get video date length error************");
            }
            Logger2.info("LeSee parseFile fullName:" + mediaFile.fileName + ", name:" + mediaFile.name + ", size:" + mediaFile.sizeText + ", date:" + mediaFile.date + ", time:" + mediaFile.time);
            return mediaFile;
        }
    }

    /**
     * Leaves the screen. In edit mode the current list's selections are cleared first, and when
     * connected every pending NoHttp thumbnail request is cancelled through cancelSign.
     */
    private void leavePage() {
        if (editMode) {
            updateSelection(false);
        }
        editMode = false;
        if (connected) {
            CCKit.getInstance().cancelBySign(cancelSign);
            finish();
        } else {
            finish();
        }
    }

    /**
     * Click dispatcher for every button and tab on the screen.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                leavePage();
                break;
            case R.id.edit_btn:
                // Toggles edit mode. Entering it disables the SD, local and tab buttons so a
                // selection stays within the list it was made on. Leaving it re-enables them and
                // clears every selection in the current list.
                editMode = !editMode;
                if (editMode) {
                    editButton.setText(getString(R.string.cancel));
                    backButton.setVisibility(View.GONE);
                    editButton.setFocusable(false);
                    // On the local side, download is hidden (INVISIBLE keeps its space) and trash
                    // is shown; share is hidden on both sides.
                    if (sourceMode == 1) {
                        downloadButton.setVisibility(View.INVISIBLE);
                        shareButton.setVisibility(View.GONE);
                        trashButton.setVisibility(View.VISIBLE);
                        if (tabMode == 0) {
                            // Select-all appears only when the current list has rows; header rows
                            // count, so a list holding only a header still shows it.
                            if (localVideos.size() > 0) {
                                selectButton.setText(getString(R.string.select_all));
                                selectButton.setVisibility(View.VISIBLE);
                                selectButton.requestFocus();
                            } else if (selectButton.isShown()) {
                                selectButton.setVisibility(View.GONE);
                            }
                        } else if (tabMode == 3) {
                            if (localVoices.size() > 0) {
                                selectButton.setText(getString(R.string.select_all));
                                selectButton.setVisibility(View.VISIBLE);
                                selectButton.requestFocus();
                            } else if (selectButton.isShown()) {
                                selectButton.setVisibility(View.GONE);
                            }
                        } else if (tabMode == 1) {
                            if (localPhotos.size() > 0) {
                                selectButton.setText(getString(R.string.select_all));
                                selectButton.setVisibility(View.VISIBLE);
                                selectButton.requestFocus();
                            } else if (selectButton.isShown()) {
                                selectButton.setVisibility(View.GONE);
                            }
                        } else if (tabMode == 2) {
                            if (localUrgentVideos.size() > 0) {
                                selectButton.setText(getString(R.string.select_all));
                                selectButton.setVisibility(View.VISIBLE);
                                selectButton.requestFocus();
                            } else if (selectButton.isShown()) {
                                selectButton.setVisibility(View.GONE);
                            }
                        }
                    } else if (sourceMode == 0) {
                        // On the remote side, download and trash are both shown.
                        downloadButton.setVisibility(View.VISIBLE);
                        shareButton.setVisibility(View.GONE);
                        trashButton.setVisibility(View.VISIBLE);
                        if (tabMode == 0) {
                            if (remoteVideos.size() > 0) {
                                selectButton.setText(getString(R.string.select_all));
                                selectButton.setVisibility(View.VISIBLE);
                                selectButton.requestFocus();
                            } else if (selectButton.isShown()) {
                                selectButton.setVisibility(View.GONE);
                            }
                        } else if (tabMode == 3) {
                            if (remoteVoices.size() > 0) {
                                selectButton.setText(getString(R.string.select_all));
                                selectButton.setVisibility(View.VISIBLE);
                                selectButton.requestFocus();
                            } else if (selectButton.isShown()) {
                                selectButton.setVisibility(View.GONE);
                            }
                        } else if (tabMode == 1) {
                            if (remotePhotos.size() > 0) {
                                selectButton.setText(getString(R.string.select_all));
                                selectButton.setVisibility(View.VISIBLE);
                                selectButton.requestFocus();
                            } else if (selectButton.isShown()) {
                                selectButton.setVisibility(View.GONE);
                            }
                        } else if (tabMode == 2) {
                            if (remoteUrgentVideos.size() > 0) {
                                selectButton.setText(getString(R.string.select_all));
                                selectButton.setVisibility(View.VISIBLE);
                                selectButton.requestFocus();
                            } else if (selectButton.isShown()) {
                                selectButton.setVisibility(View.GONE);
                            }
                        }
                    }
                    bottomLayout.setVisibility(View.VISIBLE);
                    sdButton.setEnabled(false);
                    localButton.setEnabled(false);
                    videoTab.setEnabled(false);
                    voiceTab.setEnabled(false);
                    photoTab.setEnabled(false);
                    urgentTab.setEnabled(false);
                } else {
                    // Focus goes back to the edit button so key navigation resumes from it.
                    editButton.setFocusable(true);
                    editButton.setFocusableInTouchMode(true);
                    editButton.requestFocus();
                    editButton.setText(getString(R.string.edit));
                    selectButton.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.GONE);
                    sdButton.setEnabled(true);
                    localButton.setEnabled(true);
                    videoTab.setEnabled(true);
                    voiceTab.setEnabled(true);
                    photoTab.setEnabled(true);
                    urgentTab.setEnabled(true);
                    // Assigns false to allSelected and passes that false on, clearing every row's
                    // selection in the current list.
                    updateSelection(allSelected = false);
                }
                break;
            // Switches to the remote side on the video tab; a click while already on it does
            // nothing.
            case R.id.sd_btn:
                if (sourceMode != 0) {
                    mapAlbumView.setVisibility(View.GONE);
                    sourceMode = 0;
                    tabMode = 0;
                    // applySegmentBar may hide tabs here; only showLocalTabs makes them visible
                    // again.
                    applySegmentBar();
                    sdButton.setBackgroundResource(R.drawable.bg_video_pressed);
                    sdButton.setTextColor(getResources().getColor(R.color.color_txt_black));
                    localButton.setBackgroundResource(R.drawable.bg_photo_normal);
                    localButton.setTextColor(getResources().getColor(R.color.color_txt_white));
                    videoTab.setTextColor(getResources().getColor(R.color.color_selected));
                    voiceTab.setTextColor(getResources().getColor(R.color.color_txt_white));
                    photoTab.setTextColor(getResources().getColor(R.color.color_txt_white));
                    urgentTab.setTextColor(getResources().getColor(R.color.color_txt_white));
                    urgentTab.setText(R.string.urgent);
                    fragmentManager.beginTransaction().show(remoteVideoFragment).hide(remoteVoiceFragment).hide(remotePhotoFragment).hide(remoteUrgentFragment).hide(localVideoFragment).hide(localVoiceFragment).hide(localPhotoFragment).hide(localUrgentFragment).commit();
                    remoteVideoFragment.updateView();
                    // The loading dialog appears only while the device is connected and the video
                    // listing has not yet arrived.
                    if (LiveView3Activity.deviceConnected && remoteVideoLoading) {
                        loadingDialog.show();
                    }
                }
                break;
            // Switches to the local side on the video tab; a click while already on it does
            // nothing.
            case R.id.local_btn:
                if (sourceMode != 1) {
                    sourceMode = 1;
                    tabMode = 0;
                    showLocalTabs();
                    sdButton.setBackgroundResource(R.drawable.bg_video_normal);
                    sdButton.setTextColor(getResources().getColor(R.color.color_txt_white));
                    localButton.setBackgroundResource(R.drawable.bg_photo_pressed);
                    localButton.setTextColor(getResources().getColor(R.color.color_txt_black));
                    videoTab.setTextColor(getResources().getColor(R.color.color_selected));
                    voiceTab.setTextColor(getResources().getColor(R.color.color_txt_white));
                    photoTab.setTextColor(getResources().getColor(R.color.color_txt_white));
                    urgentTab.setTextColor(getResources().getColor(R.color.color_txt_white));
                    urgentTab.setText(R.string.wonderful);
                    fragmentManager.beginTransaction().hide(remoteVideoFragment).hide(remoteVoiceFragment).hide(remotePhotoFragment).hide(remoteUrgentFragment).show(localVideoFragment).hide(localVoiceFragment).hide(localUrgentFragment).hide(localPhotoFragment).commit();
                }
                break;
            // Each tab click only sets tabMode; switchTab then applies colours and fragment
            // visibility for it together with sourceMode.
            case R.id.txt_video:
                tabMode = 0;
                switchTab();
                break;
            case R.id.txt_photo:
                tabMode = 1;
                switchTab();
                break;
            case R.id.txt_other:
                tabMode = 2;
                switchTab();
                break;
            case R.id.txt_voice:
                tabMode = 3;
                switchTab();
                break;
            // Toggles between selecting and clearing every non-header row of the current list, and
            // flips the label to match.
            case R.id.select_btn:
                allSelected = !allSelected;
                if (allSelected) {
                    selectButton.setText(getString(R.string.deselect_all));
                    updateSelection(true);
                } else {
                    selectButton.setText(getString(R.string.select_all));
                    updateSelection(false);
                }
                break;
            case R.id.download_btn:
                downloadSelected();
                break;
            case R.id.share_btn:
                shareSelected();
                break;
            // Trash takes the remote or local delete path by sourceMode; each path checks editMode
            // and tabMode itself.
            case R.id.trash_btn:
                if (sourceMode == 0) {
                    deleteRemoteSelected();
                } else {
                    deleteLocalSelected();
                }
                break;
            // Opens the map album with request code 1001, only outside edit mode; onActivityResult
            // reloads local photos when it returns.
            case R.id.tv_map_album:
                if (!editMode) {
                    Intent intent = new Intent(this, MapAlbumActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isConnect", true);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1001);
                }
                break;
        }
    }

    /**
     * Makes all four tabs visible again, undoing any hiding done by applySegmentBar.
     */
    private void showLocalTabs() {
        videoTab.setVisibility(View.VISIBLE);
        voiceTab.setVisibility(View.VISIBLE);
        photoTab.setVisibility(View.VISIBLE);
        urgentTab.setVisibility(View.VISIBLE);
    }

    /**
     * Hides tabs by the binary digits of segmentNumber, and only the listed patterns change
     * anything. E.g. 5 is "101" and hides the urgent tab, 4 is "100" and hides video and urgent,
     * while 6 ("110") or anything above 7 falls to the default and hides nothing. The voice tab is
     * never hidden here.
     */
    private void applySegmentBar() {
        String compressNumber = Integer.toBinaryString(segmentNumber);
        Logger2.verbose(logTag, "segmentBar number:" + segmentNumber + ", binary:" + compressNumber);
        // Nothing is made visible here, so tabs hidden by an earlier call stay hidden until
        // showLocalTabs runs.
        switch (compressNumber) {
            case "0":
                videoTab.setVisibility(View.GONE);
                photoTab.setVisibility(View.GONE);
                urgentTab.setVisibility(View.GONE);
                break;
            case "1":
                break;
            case "10":
                videoTab.setVisibility(View.GONE);
                photoTab.setVisibility(View.GONE);
                break;
            case "11":
                break;
            case "100":
                videoTab.setVisibility(View.GONE);
                urgentTab.setVisibility(View.GONE);
                break;
            case "101":
                urgentTab.setVisibility(View.GONE);
                break;
            case "111":
                break;
            default:
                break;
        }
    }

    /**
     * Applies tabMode: it highlights one tab and shows exactly one of the eight fragments, the
     * remote or the local one by sourceMode. A remote fragment is also told to updateView, since
     * handle() can refill its list while it is hidden; the local ones are not.
     */
    private void switchTab() {
        if (tabMode == 0) {
            videoTab.setTextColor(getResources().getColor(R.color.color_selected));
            voiceTab.setTextColor(getResources().getColor(R.color.color_txt_white));
            photoTab.setTextColor(getResources().getColor(R.color.color_txt_white));
            urgentTab.setTextColor(getResources().getColor(R.color.color_txt_white));
            if (sourceMode == 0) {
                fragmentManager.beginTransaction().show(remoteVideoFragment).hide(remoteVoiceFragment).hide(remotePhotoFragment).hide(remoteUrgentFragment).hide(localVideoFragment).hide(localVoiceFragment).hide(localPhotoFragment).hide(localUrgentFragment).commit();
                remoteVideoFragment.updateView();
            } else {
                fragmentManager.beginTransaction().hide(remoteVideoFragment).hide(remoteVoiceFragment).hide(remotePhotoFragment).hide(remoteUrgentFragment).show(localVideoFragment).hide(localVoiceFragment).hide(localPhotoFragment).hide(localUrgentFragment).commit();
            }
        } else if (tabMode == 2) {
            videoTab.setTextColor(getResources().getColor(R.color.color_txt_white));
            voiceTab.setTextColor(getResources().getColor(R.color.color_txt_white));
            photoTab.setTextColor(getResources().getColor(R.color.color_txt_white));
            urgentTab.setTextColor(getResources().getColor(R.color.color_selected));
            if (sourceMode == 0) {
                fragmentManager.beginTransaction().hide(remoteVideoFragment).hide(remoteVoiceFragment).hide(remotePhotoFragment).show(remoteUrgentFragment).hide(localVideoFragment).hide(localVoiceFragment).hide(localPhotoFragment).hide(localUrgentFragment).commit();
                remoteUrgentFragment.updateView();
            } else {
                fragmentManager.beginTransaction().hide(remoteVideoFragment).hide(remoteVoiceFragment).hide(remotePhotoFragment).hide(remoteUrgentFragment).hide(localVideoFragment).hide(localVoiceFragment).hide(localPhotoFragment).show(localUrgentFragment).commit();
            }
        } else if (tabMode == 1) {
            videoTab.setTextColor(getResources().getColor(R.color.color_txt_white));
            voiceTab.setTextColor(getResources().getColor(R.color.color_txt_white));
            photoTab.setTextColor(getResources().getColor(R.color.color_selected));
            urgentTab.setTextColor(getResources().getColor(R.color.color_txt_white));
            if (sourceMode == 0) {
                fragmentManager.beginTransaction().hide(remoteVideoFragment).hide(remoteVoiceFragment).show(remotePhotoFragment).hide(remoteUrgentFragment).hide(localVideoFragment).hide(localVoiceFragment).hide(localPhotoFragment).hide(localUrgentFragment).commit();
                remotePhotoFragment.updateView();
            } else {
                fragmentManager.beginTransaction().hide(remoteVideoFragment).hide(remoteVoiceFragment).hide(remotePhotoFragment).hide(remoteUrgentFragment).hide(localVideoFragment).hide(localVoiceFragment).show(localPhotoFragment).hide(localUrgentFragment).commit();
            }
        } else if (tabMode == 3) {
            videoTab.setTextColor(getResources().getColor(R.color.color_txt_white));
            voiceTab.setTextColor(getResources().getColor(R.color.color_selected));
            photoTab.setTextColor(getResources().getColor(R.color.color_txt_white));
            urgentTab.setTextColor(getResources().getColor(R.color.color_txt_white));
            if (sourceMode == 0) {
                fragmentManager.beginTransaction().hide(remoteVideoFragment).show(remoteVoiceFragment).hide(remotePhotoFragment).hide(remoteUrgentFragment).hide(localVideoFragment).hide(localVoiceFragment).hide(localPhotoFragment).hide(localUrgentFragment).commit();
                remoteVoiceFragment.updateView();
            } else {
                fragmentManager.beginTransaction().hide(remoteVideoFragment).hide(remoteVoiceFragment).hide(remotePhotoFragment).hide(remoteUrgentFragment).hide(localVideoFragment).show(localVoiceFragment).hide(localPhotoFragment).hide(localUrgentFragment).commit();
            }
        }
    }

    /**
     * Sets selected on every non-header row of the list chosen by sourceMode and tabMode, then
     * redraws that fragment; a pair outside these eight cases does nothing.
     */
    private void updateSelection(boolean selected) {
        Logger2.info("updateView type:" + sourceMode + ", mode:" + tabMode);
        if (sourceMode == 0 && tabMode == 0) {
            for (MediaFile mediaFile : remoteVideos) {
                if (mediaFile.type == 5) {
                    continue;
                }
                mediaFile.selected = selected;
            }
            if (fragmentSelectMode) {
                remoteVideoFragment.updateView();
            } else {
                remoteVideoFragment.refreshAdapter();
            }
        } else if (sourceMode == 0 && tabMode == 3) {
            for (MediaFile mediaFile : remoteVoices) {
                if (mediaFile.type == 5) {
                    continue;
                }
                mediaFile.selected = selected;
            }
            if (fragmentSelectMode) {
                remoteVoiceFragment.updateView();
            } else {
                remoteVoiceFragment.refreshAdapter();
            }
        } else if (sourceMode == 0 && tabMode == 2) {
            for (MediaFile mediaFile : remoteUrgentVideos) {
                if (mediaFile.type == 5) {
                    continue;
                }
                mediaFile.selected = selected;
            }
            if (fragmentSelectMode) {
                remoteUrgentFragment.updateView();
            } else {
                remoteUrgentFragment.refreshAdapter();
            }
        } else if (sourceMode == 0 && tabMode == 1) {
            for (MediaFile mediaFile : remotePhotos) {
                if (mediaFile.type == 5) {
                    continue;
                }
                mediaFile.selected = selected;
            }
            if (fragmentSelectMode) {
                remotePhotoFragment.updateView();
            } else {
                remotePhotoFragment.refreshAdapter();
            }
        } else if (sourceMode == 1 && tabMode == 0) {
            for (MediaFile mediaFile : localVideos) {
                if (mediaFile.type == 5) {
                    continue;
                }
                mediaFile.selected = selected;
            }
            localVideoFragment.refreshList();
        } else if (sourceMode == 1 && tabMode == 3) {
            for (MediaFile mediaFile : localVoices) {
                if (mediaFile.type == 5) {
                    continue;
                }
                mediaFile.selected = selected;
            }
            localVoiceFragment.refreshList();
        } else if (sourceMode == 1 && tabMode == 2) {
            for (MediaFile mediaFile : localUrgentVideos) {
                if (mediaFile.type == 5) {
                    continue;
                }
                mediaFile.selected = selected;
            }
            localUrgentFragment.refreshList();
        } else if (sourceMode == 1 && tabMode == 1) {
            for (MediaFile mediaFile : localPhotos) {
                if (mediaFile.type == 5) {
                    continue;
                }
                mediaFile.selected = selected;
            }
            localPhotoFragment.refreshList();
        }
    }

    /**
     * Sets the select-all label from the current list. Any unselected non-header row gives "select
     * all" and otherwise "deselect all"; a list with no file rows counts as all selected.
     */
    public void updateSelectAllLabel() {
        boolean unselectedExist = false;
        if (sourceMode == 0 && tabMode == 0) {
            for (MediaFile mf : remoteVideos) {
                if (mf.type != 5 && !mf.selected) {
                    unselectedExist = true;
                    break;
                }
            }
        } else if (sourceMode == 0 && tabMode == 3) {
            for (MediaFile mf : remoteVoices) {
                if (mf.type != 5 && !mf.selected) {
                    unselectedExist = true;
                    break;
                }
            }
        } else if (sourceMode == 0 && tabMode == 2) {
            for (MediaFile mf : remoteUrgentVideos) {
                if (mf.type != 5 && !mf.selected) {
                    unselectedExist = true;
                    break;
                }
            }
        } else if (sourceMode == 0 && tabMode == 1) {
            for (MediaFile mf : remotePhotos) {
                if (mf.type != 5 && !mf.selected) {
                    unselectedExist = true;
                    break;
                }
            }
        } else if (sourceMode == 1 && tabMode == 0) {
            for (MediaFile mf : localVideos) {
                if (mf.type != 5 && !mf.selected) {
                    unselectedExist = true;
                    break;
                }
            }
        } else if (sourceMode == 1 && tabMode == 3) {
            for (MediaFile mf : localVoices) {
                if (mf.type != 5 && !mf.selected) {
                    unselectedExist = true;
                    break;
                }
            }
        } else if (sourceMode == 1 && tabMode == 2) {
            for (MediaFile mf : localUrgentVideos) {
                if (mf.type != 5 && !mf.selected) {
                    unselectedExist = true;
                    break;
                }
            }
        } else {
            // The final else covers the local photo tab and any sourceMode/tabMode pair not
            // matched above.
            for (MediaFile mf : localPhotos) {
                if (mf.type != 5 && !mf.selected) {
                    unselectedExist = true;
                    break;
                }
            }
        }
        if (unselectedExist) {
            allSelected = false;
            selectButton.setText(getString(R.string.select_all));
        } else {
            allSelected = true;
            selectButton.setText(getString(R.string.deselect_all));
        }
    }

    /**
     * Dismisses the loading dialog only when it exists and is showing.
     */
    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Handles three request codes. 1001 is the map album, 1 is a screen that returns a remote
     * photo row index in "pos" to delete, and 0 is playback, which is only logged.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger2.info("onActivityResult resultCode:" + resultCode);
        if (requestCode == 1001) {
            Logger2.info("onActivityResult");
            loadingDialog.show();
            // Photos are reloaded through the camera manager off the UI thread; the fragment
            // refresh, dialog dismissal and onListChanged come back on it.
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    CCKit.getInstance().getCameraManager().loadPhotos();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            localPhotoFragment.refreshList();
                            loadingDialog.dismiss();
                            onListChanged();
                        }
                    });
                }
            });
            thread.start();
        }
        // The device file is deleted first, then the row, then its header if the row was the only
        // file under it.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            int pos = data.getIntExtra("pos", 0);
            MediaFile mf = remotePhotos.get(pos);
            CCKit.getInstance().deleteRemoteFile(mf.remotePath);
            remotePhotos.remove(pos);
            remotePhotoFragment.removeItem(pos);
            // Two header checks follow: either the deleted row was last and the row before it is a
            // header, or a header now sits right before another header. E.g. [H, A, H, B] with A
            // at pos 1 deleted becomes [H, H, B]; rows 0 and 1 are both headers, so row 0 goes,
            // leaving [H, B].
            if (remotePhotos.size() - 1 == pos - 1 && remotePhotos.get(pos - 1).type == 5) {
                remotePhotos.remove(pos - 1);
                remotePhotoFragment.removeItem(pos - 1);
            } else if (remotePhotos.get(pos - 1).type == 5 && remotePhotos.get(pos).type == 5) {
                remotePhotos.remove(pos - 1);
                remotePhotoFragment.removeItem(pos - 1);
            }
        } else if (requestCode == 0) {
            Logger2.info("onActivityResult REQUEST_CODE_PLAYBACK");
        }
    }

    /**
     * Runs on a background thread. For each local normal or voice entry that has no duration yet
     * and whose file exists, it fills size text, duration and, for videos, resolution, then asks
     * the fragment to redraw that row. Entries that already have a duration are skipped, so
     * repeated calls only handle new rows.
     */
    private void readLocalVideos() throws IOException {
        StringBuilder sb = new StringBuilder();
        Logger2.info("readLocalVideo size:" + localVideos.size());
        // Created lazily, only once some row needs formatting.
        DecimalFormat decimalFormat = null;
        for (int i = 0; i < localVideos.size(); i++) {
            MediaFile mediaFile = localVideos.get(i);
            Logger2.info("readLocalVideo flag:" + mediaFile.type);
            if ((mediaFile.type == 0 || mediaFile.type == 3)
                    && mediaFile.duration == null) {
                File file = new File(mediaFile.path);
                if (file.exists()) {
                    if (decimalFormat == null) {
                        decimalFormat = new DecimalFormat("0.00");
                    }
                    // Size text switches unit at 1024 KB with two decimals; e.g. 1,572,864 bytes
                    // give 1536 KB, which becomes 1.50 MB and shows "1.50MB".
                    mediaFile.size = file.length() * 1.0f / 1024;
                    if (mediaFile.size < 1024) {
                        mediaFile.sizeText = decimalFormat.format(mediaFile.size) + "KB";
                    } else {
                        mediaFile.size = mediaFile.size / 1024;
                        mediaFile.sizeText = decimalFormat.format(mediaFile.size) + "MB";
                    }
                    Logger2.debug("fileSize = " + mediaFile.sizeText);
                    Uri uri = Uri.fromFile(file);
                    // setDataSource throws a RuntimeException on media it cannot read. The catch
                    // leaves that row's duration null and lets the loop go on, and release in
                    // finally frees the retriever either way.
                    MediaMetadataRetriever retr = new MediaMetadataRetriever();
                    try {
                        retr.setDataSource(MediaActivity.this, uri);
                        String duration = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        Logger2.info("getDuration:" + duration);
                        mediaFile.duration = formatDuration(duration);
                        // Resolution is read only for videos, as width "x" height from two
                        // metadata keys.
                        if (mediaFile.type == 0) {
                            sb.delete(0, sb.length());
                            sb.append(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)).append("x").append(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                            mediaFile.resolution = sb.toString();
                        }
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    } finally {
                        retr.release();
                    }
                    // The index is copied into a final local so the posted Runnable can use it;
                    // the redraw runs on the UI thread.
                    final int index = i;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            localVideoFragment.updateItem(index);
                        }
                    });
                }
            }
        }
    }
    /**
     * Same reading as readLocalVideos for the voice list, limited to type 3 rows and without
     * resolution.
     */
    private void readLocalVoices() throws IOException {
        Logger2.info("readLocalVideo size:" + localVoices.size());
        DecimalFormat decimalFormat = null;
        for (int i = 0; i < localVoices.size(); i++) {
            MediaFile mediaFile = localVoices.get(i);
            Logger2.info("readLocalVideo flag:" + mediaFile.type);
            if (mediaFile.type == 3 && mediaFile.duration == null) {
                File file = new File(mediaFile.path);
                if (file.exists()) {
                    if (decimalFormat == null) {
                        decimalFormat = new DecimalFormat("0.00");
                    }
                    mediaFile.size = file.length() * 1.0f / 1024;
                    if (mediaFile.size < 1024) {
                        mediaFile.sizeText = decimalFormat.format(mediaFile.size) + "KB";
                    } else {
                        mediaFile.size = mediaFile.size / 1024;
                        mediaFile.sizeText = decimalFormat.format(mediaFile.size) + "MB";
                    }
                    Logger2.debug("fileSize = " + mediaFile.sizeText);
                    Uri uri = Uri.fromFile(file);
                    MediaMetadataRetriever retr = new MediaMetadataRetriever();
                    try {
                        retr.setDataSource(MediaActivity.this, uri);
                        String duration = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        Logger2.info("getDuration:" + duration);
                        mediaFile.duration = formatDuration(duration);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    } finally {
                        retr.release();
                    }
                    final int index = i;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            localVoiceFragment.updateItem(index);
                        }
                    });
                }
            }
        }
    }

    /**
     * Same reading for the local urgent list, but any non-header row qualifies, size is always in
     * MB and resolution is always read.
     */
    private void readLocalUrgentVideos() throws IOException {
        Logger2.info("readLocalVideo size:" + localUrgentVideos.size());
        DecimalFormat decimalFormat = null;
        for (int i = 0; i < localUrgentVideos.size(); i++) {
            MediaFile mediaFile = localUrgentVideos.get(i);
            Logger2.info("readLocalVideo flag:" + mediaFile.type);
            if (mediaFile.type != 5 && mediaFile.duration == null) {
                File file = new File(mediaFile.path);
                if (file.exists()) {
                    if (decimalFormat == null) {
                        // The "#.00" pattern omits a leading zero; e.g. 524,288 bytes give 0.5 MB,
                        // shown as ".50 MB".
                        decimalFormat = new DecimalFormat("#.00");
                    }
                    mediaFile.size = file.length() * 1.0f / 1024 / 1024;
                    mediaFile.sizeText = decimalFormat.format(mediaFile.size) + " MB";
                    Uri uri = Uri.fromFile(file);
                    MediaMetadataRetriever retr = new MediaMetadataRetriever();
                    try {
                        retr.setDataSource(MediaActivity.this, uri);
                        String duration = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        Logger2.info("getDuration:" + duration);
                        mediaFile.duration = formatDuration(duration);
                        StringBuilder sb = new StringBuilder();
                        sb.append(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)).append("x").append(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                        mediaFile.resolution = sb.toString();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    } finally {
                        retr.release();
                    }
                    final int index = i;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            localUrgentFragment.updateItem(index);
                        }
                    });
                }
            }
        }
    }

    /**
     * Turns a millisecond string into "mm:ss". Seconds are truncated and minutes are not capped at
     * 59; e.g. "125400" gives 125 s, "02:05", and "3725000" gives "62:05". A null or non-numeric
     * value gives "".
     */
    private String formatDuration(String duration) {
        try {
            Long d = Long.valueOf(duration) / 1000;
            duration = String.format("%1$02d:%2$02d", d / 60L, d % 60L);
        } catch (Exception e) {
            e.printStackTrace();
            duration = "";
        }
        return duration;
    }

    /**
     * Hook called after deletes and reloads change a list; it does nothing here.
     */
    public void onListChanged() {

    }

    /**
     * Marks one remote row downloaded and redraws it; MediaHandler calls it for message 6 with the
     * row index in arg2. The list is chosen by the current tabMode, and the photo tab changes
     * nothing.
     */
    private void markItemDownloaded(int mType, int index) {
        // The bounds check drops an index that no longer fits the list.
        if (tabMode == 0 && index < remoteVideos.size()) {
            MediaFile mediaFile = remoteVideos.get(index);
            mediaFile.downloaded = true;
            remoteVideoFragment.refreshItem(index);
        } else if (tabMode == 2 && index < remoteUrgentVideos.size()) {
            MediaFile mediaFile = remoteUrgentVideos.get(index);
            mediaFile.downloaded = true;
            remoteUrgentFragment.refreshItem(index);
        } else if (tabMode == 3 && index < remoteVoices.size()) {
            MediaFile mediaFile = remoteVoices.get(index);
            mediaFile.downloaded = true;
            remoteVoiceFragment.refreshItem(index);
        } else if (tabMode == 1) {
            remotePhotos.size();
        }
    }

    /**
     * Inserts a downloaded file into a date-grouped list, adding a date header where needed.
     */
    private void insertLocalFile(ArrayList<MediaFile> files, MediaFile mf) {
        // Expects a list sorted by descending name with a header before each date run. The file
        // goes before the first file whose name is not greater than its own; if no such file
        // exists, it is appended at the end.
        if (files != null && mf != null) {
            // The local copy lives at thumbPath, so that becomes the path shown and shared.
            mf.path = mf.thumbPath;
            // The name gains an underscore at index 4 unless one is already there, e.g.
            // "ABCDEFGH.JPG" becomes "ABCD_EFGH.JPG"; the comparisons below use this form.
            int split = mf.name.indexOf('_');
            if (split != 4) {
                mf.name = mf.name.substring(0, 4) + "_" + mf.name.substring(4);
            }
            // An empty list becomes [header, file]: the file is inserted first and then the header
            // in front of it.
            if (files.size() == 0) {
                files.add(0, mf);
                MediaFile header = new MediaFile();
                header.type = 5;
                header.date = mf.date;
                files.add(0, header);
                return;
            }
            for (int i = 0; i < files.size(); i++) {
                MediaFile item = files.get(i);
                if (item.type != 5) {
                    // This is the first file that should follow the new one. With the same date,
                    // the new file is inserted right before it within that group.
                    if (item.name.compareTo(mf.name) <= 0) {
                        if (item.date.equals(mf.date)) {
                            files.add(i, mf);
                            return;
                        }
                        // With a different date, i steps back one slot to the header of that
                        // file's group when the file opens its group. The new file and then a new
                        // header are inserted there, giving new header, new file, old header. At i
                        // 0 nothing is inserted.
                        if (i > 0) {
                            i--;
                            files.add(i, mf);
                            MediaFile header = new MediaFile();
                            header.type = 5;
                            header.date = mf.date;
                            files.add(i, header);
                        }
                        return;
                    }
                    // The last row was reached without finding a later file. The new file joins
                    // the last group if the dates match, and otherwise opens a new group at the
                    // end.
                    if (i == files.size() - 1) {
                        if (item.date.equals(mf.date)) {
                            files.add(mf);
                            return;
                        }
                        MediaFile header = new MediaFile();
                        header.type = 5;
                        header.date = mf.date;
                        files.add(header);
                        files.add(mf);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Downloads the selected rows of the current remote tab after a confirmation, leaving out rows
     * whose target file already exists. With nothing selected, or nothing left to fetch, a notice
     * is shown instead.
     */
    public void downloadSelected() {
        Logger2.info("downloadFiles mode:" + tabMode);
        if (editMode && tabMode == 0) {
            boolean selected = false;
            final ArrayList<MediaFile> downMedias = new ArrayList<>();
            for (MediaFile mediaFile : remoteVideos) {
                Logger2.info("downloadFiles ENUM_VIDEO select:" + mediaFile.selected);
                if (mediaFile.selected) {
                    // Video downloads are looked for by name under CameraConfig.primaryKey; voices
                    // use secondaryKey, urgent videos primaryKey with "_RO" before .MP4, and
                    // photos thirdKey.
                    File file = new File(CameraConfig.primaryKey, mediaFile.name);
                    if (!file.exists()) {
                        downMedias.add(mediaFile);
                    }
                    selected = true;
                }
            }
            // selected also counts rows already saved, so the two notices tell "nothing chosen"
            // apart from "all already saved".
            if (!selected) {
                ConfirmDialog confirmDialog = new ConfirmDialog(MediaActivity.this, getString(R.string.want_download_video));
                confirmDialog.show();
                return;
            }
            if (downMedias.size() < 1) {
                ConfirmDialog confirmDialog = new ConfirmDialog(MediaActivity.this, getString(R.string.file_exist));
                confirmDialog.show();
                return;
            }
            // downloadList runs only from the confirm button; the list is final so the listener
            // can capture it.
            ConfirmDialog confirmDialog = new ConfirmDialog(MediaActivity.this, null, getString(R.string.download_video_confirm), getString(R.string.cancel), getString(R.string.ok));
            confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }

                @Override
                public void onConfirm(DialogInterface dialog) {
                    downloadList(downMedias);
                }
            });
            confirmDialog.show();
        } else if (editMode && tabMode == 3) {
            boolean selected = false;
            final ArrayList<MediaFile> downMedias = new ArrayList<>();
            for (MediaFile mediaFile : remoteVoices) {
                Logger2.info("downloadFiles ENUM_VIDEO select:" + mediaFile.selected);
                if (mediaFile.selected) {
                    File file = new File(CameraConfig.secondaryKey, mediaFile.name);
                    if (!file.exists()) {
                        downMedias.add(mediaFile);
                    }
                    selected = true;
                }
            }
            if (!selected) {
                ConfirmDialog confirmDialog = new ConfirmDialog(MediaActivity.this, getString(R.string.want_download_voice));
                confirmDialog.show();
                return;
            }
            if (downMedias.size() < 1) {
                ConfirmDialog confirmDialog = new ConfirmDialog(MediaActivity.this, getString(R.string.file_exist));
                confirmDialog.show();
                return;
            }
            ConfirmDialog confirmDialog = new ConfirmDialog(MediaActivity.this, null, getString(R.string.download_voice_confirm), getString(R.string.cancel), getString(R.string.ok));
            confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }

                @Override
                public void onConfirm(DialogInterface dialog) {
                    downloadList(downMedias);
                }
            });
            confirmDialog.show();
        } else if (editMode && tabMode == 2) {
            boolean selected = false;
            final ArrayList<MediaFile> downMedias = new ArrayList<>();
            for (MediaFile mediaFile : remoteUrgentVideos) {
                Logger2.info("downloadFiles ENUM_URGENT select:" + mediaFile.selected);
                if (mediaFile.selected) {
                    // The "_RO" form matches the name buildSectionList uses to recognise a
                    // downloaded urgent file.
                    File file = new File(CameraConfig.primaryKey, mediaFile.name.replace(".MP4", "_RO.MP4"));
                    if (!file.exists()) {
                        downMedias.add(mediaFile);
                    }
                    selected = true;
                }
            }
            if (!selected) {
                ConfirmDialog confirmDialog = new ConfirmDialog(MediaActivity.this, getString(R.string.want_download_video));
                confirmDialog.show();
                return;
            }
            if (downMedias.size() < 1) {
                ConfirmDialog confirmDialog = new ConfirmDialog(MediaActivity.this, getString(R.string.file_exist));
                confirmDialog.show();
                return;
            }
            ConfirmDialog confirmDialog = new ConfirmDialog(MediaActivity.this, null, getString(R.string.download_video_confirm), getString(R.string.cancel), getString(R.string.ok));
            confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }

                @Override
                public void onConfirm(DialogInterface dialog) {
                    downloadList(downMedias);
                }
            });
            confirmDialog.show();
        } else if (editMode && tabMode == 1) {
            boolean selected = false;
            final ArrayList<MediaFile> downMedias = new ArrayList<>();
            for (MediaFile mediaFile : remotePhotos) {
                if (mediaFile.selected) {
                    File file = new File(CameraConfig.thirdKey, mediaFile.name);
                    if (!file.exists()) {
                        downMedias.add(mediaFile);
                    }
                    selected = true;
                }
            }
            if (!selected) {
                ConfirmDialog confirmDialog = new ConfirmDialog(MediaActivity.this, getString(R.string.want_download_photo));
                confirmDialog.show();
                return;
            }
            if (downMedias.size() < 1) {
                ConfirmDialog confirmDialog = new ConfirmDialog(MediaActivity.this, getString(R.string.file_exist));
                confirmDialog.show();
                return;
            }
            ConfirmDialog confirmDialog = new ConfirmDialog(MediaActivity.this, null, getString(R.string.download_photo_confirm), getString(R.string.cancel), getString(R.string.ok));
            confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }

                @Override
                public void onConfirm(DialogInterface dialog) {
                    downloadList(downMedias);
                }
            });
            confirmDialog.show();
        }
    }

    /**
     * Downloads one file behind a progress dialog. Any showing dialog is dismissed first, and any
     * running worker is cancelled before the new MediaDownloadThread starts.
     */
    public void startSingleDownload(MediaFile media) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.show();
        progressDialog.setCancelable(false);
        // Cancelling the dialog stops the worker and sends message 3, which leaves edit mode,
        // closes the dialog and shows the cancel toast.
        progressDialog.setCancelListener(new ProgressDialog.CancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (downloadTask != null) {
                    downloadTask.cancel();
                    downloadTask = null;
                }
                mainHandler.obtainMessage(3).sendToTarget();
            }
        });
        final ArrayList<MediaFile> downFiles = new ArrayList<>();
        downFiles.add(media);
        // A first progress message (what 0) fills the dialog before the worker reports: completed
        // "--", total is the file's size value, 0 percent, item 1 of 1.
        Bundle bundle = new Bundle();
        bundle.putString("hasCompleted", "--");
        bundle.putString("total", String.valueOf(downFiles.get(0).size));
        bundle.putInt("percent", 0);
        bundle.putInt("index", 1);
        bundle.putInt("all", downFiles.size());
        Message msg = mainHandler.obtainMessage();
        msg.what = 0;
        msg.setData(bundle);
        msg.sendToTarget();
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
        downloadTask = new MediaDownloadThread(mainHandler, downFiles);
        downloadTask.start();
    }

    /**
     * Same as startSingleDownload for several files. The list must not be empty, since the first
     * item's size seeds the progress text; downloadSelected only calls it with at least one file.
     */
    private void downloadList(ArrayList<MediaFile> medias) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.show();
        progressDialog.setCancelable(false);
        progressDialog.setCancelListener(new ProgressDialog.CancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (downloadTask != null) {
                    downloadTask.cancel();
                    downloadTask = null;
                }
                mainHandler.obtainMessage(3).sendToTarget();
            }
        });
        Bundle bundle = new Bundle();
        bundle.putString("hasCompleted", "--");
        bundle.putString("total", String.valueOf(medias.get(0).size));
        bundle.putInt("percent", 0);
        bundle.putInt("index", 1);
        bundle.putInt("all", medias.size());
        Message msg = mainHandler.obtainMessage();
        msg.what = 0;
        msg.setData(bundle);
        msg.sendToTarget();
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
        downloadTask = new MediaDownloadThread(mainHandler, medias);
        downloadTask.start();
    }

    /**
     * Returns, in list order, the paths of selected rows whose file exists on disk.
     */
    public List<String> collectSelectedPaths(ArrayList<MediaFile> files) {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            MediaFile mf = files.get(i);
            if (mf.selected && new File(mf.path).exists()) {
                paths.add(mf.path);
            }
        }
        return paths;
    }

    /**
     * Shares the selected local files of the current tab and then leaves edit mode. The voice tab
     * has no branch, so sharing there does nothing.
     */
    public void shareSelected() {
        if (editMode && tabMode == 0) {
            // Reads the local lists whatever sourceMode is.
            final List<String> paths = collectSelectedPaths(localVideos);
            if (paths.size() == 0) {
                ConfirmDialog confirmDialog = new ConfirmDialog(MediaActivity.this, getString(R.string.want_share_video));
                confirmDialog.show();
            } else if (paths.size() == 1) {
                // A single file over 20 MB (20,971,520 bytes) first shows a notice, and the share
                // starts when that notice is dismissed.
                File selected = new File(paths.get(0));
                if (selected.length() > 1024 * 1024 * 20) {
                    ConfirmDialog confirmDialog = new ConfirmDialog(MediaActivity.this, null, getString(R.string.share_video_limited), getString(R.string.ok));
                    confirmDialog.setDismissListener(new ConfirmDialog.DismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ShareUtils.shareSingle(MediaActivity.this, getString(R.string.share), getString(R.string.share), "video share",
                                    paths.get(0), "video/*");
                            // performClick on the edit button toggles edit mode off, which also
                            // clears the selection.
                            editButton.performClick();
                        }
                    });
                    confirmDialog.show();
                } else {
                    ShareUtils.shareSingle(MediaActivity.this, getString(R.string.share), getString(R.string.share), "video share",
                            paths.get(0), "video/*");
                    editButton.performClick();
                }
            } else {
                ShareUtils.shareMultiple(MediaActivity.this, getString(R.string.share), getString(R.string.share), "video share",
                        paths, "video/*");
                editButton.performClick();
            }
        } else if (editMode && tabMode == 2) {
            final List<String> paths = collectSelectedPaths(localUrgentVideos);
            if (paths.size() == 0) {
                ConfirmDialog confirmDialog = new ConfirmDialog(MediaActivity.this, getString(R.string.want_share_video));
                confirmDialog.show();
            } else if (paths.size() == 1) {
                File share = new File(paths.get(0));
                if (share.length() > (1024 * 1024 * 20)) {
                    ConfirmDialog confirmDialog = new ConfirmDialog(MediaActivity.this, null, getString(R.string.share_video_limited), getString(R.string.ok));
                    confirmDialog.setDismissListener(new ConfirmDialog.DismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ShareUtils.shareSingle(MediaActivity.this, getString(R.string.share), getString(R.string.share), "video share",
                                    paths.get(0), "video/*");
                            editButton.performClick();
                        }
                    });
                    confirmDialog.show();
                } else {
                    ShareUtils.shareSingle(MediaActivity.this, getString(R.string.share), getString(R.string.share), "video share",
                            paths.get(0), "video/*");
                    editButton.performClick();
                }
            } else {
                ShareUtils.shareMultiple(MediaActivity.this, getString(R.string.share), getString(R.string.share), "video share",
                        paths, "video/*");
                editButton.performClick();
            }
        } else if (editMode && tabMode == 1) {
            // Photos always go through shareMultiple, even when only one is selected.
            boolean selected = false;
            for (MediaFile mf : localPhotos) {
                if (mf.selected) {
                    selected = true;
                    break;
                }
            }
            if (!selected) {
                ConfirmDialog confirmDialog = new ConfirmDialog(MediaActivity.this, getString(R.string.want_share_photo));
                confirmDialog.show();
                return;
            }
            List<String> paths = new ArrayList<>();
            for (int i = 0; i < localPhotos.size(); i++) {
                MediaFile mf = localPhotos.get(i);
                if (mf.selected && new File(mf.path).exists()) {
                    paths.add(mf.path);
                }
            }
            ShareUtils.shareMultiple(MediaActivity.this, getString(R.string.share), getString(R.string.share), "photo share",
                    paths, "image/*");
            editButton.performClick();
        }
    }

    /**
     * Deletes the selected files of the current local tab after a confirmation. Each row is
     * removed from both the list and its fragment, and any header left with no files under it goes
     * too.
     */
    public void deleteLocalSelected() {
        Logger2.debug("deleteLocalFiles isEdit:" + editMode + ", mode:" + tabMode);
        if (editMode && tabMode == 0) {
            boolean selected = false;
            for (int i = 0; i < localVideos.size(); i++) {
                MediaFile mf = localVideos.get(i);
                if (mf.selected) {
                    selected = true;
                    break;
                }
            }
            if (!selected) {
                ConfirmDialog confirmDialog = new ConfirmDialog(MediaActivity.this, getString(R.string.want_del_video));
                confirmDialog.show();
                return;
            }
            ConfirmDialog confirmDialog = new ConfirmDialog(MediaActivity.this, null, getString(R.string.del_video_confirm), getString(R.string.cancel), getString(R.string.ok));
            confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }

                @Override
                public void onConfirm(DialogInterface dialog) {
                    // The loop index is adjusted by hand after each removal so the row that moves
                    // into the freed slot is not skipped.
                    for (int i = 0; i < localVideos.size(); i++) {
                        MediaFile mf = localVideos.get(i);
                        if (mf.selected) {
                            // The row is removed from the list and from the fragment at the same
                            // index, keeping the adapter in step with the shared list.
                            localVideos.remove(i);
                            localVideoFragment.removeItem(i);
                            // The removed row's bitmap is recycled and cleared.
                            if (mf.thumbnail != null && !mf.thumbnail.isRecycled()) {
                                mf.thumbnail.recycle();
                                mf.thumbnail = null;
                                Logger2.info("bitmap recycle");
                            }
                            // A row with hasGps set also has its gpsPath file deleted.
                            if (mf.hasGps) {
                                new File(mf.gpsPath).delete();
                            }
                            // The file is deleted by fileName from CameraConfig.primaryKey; the
                            // row's path field is not used here.
                            new File(CameraConfig.primaryKey, mf.fileName).delete();
                            Logger2.info("deleteLocalFiles lock:" + mf.locked);
                            // A matching remote row loses its downloaded mark. An unlocked file
                            // matches a remote video whose name contains this file name; a locked
                            // one matches a remote urgent video named like this file without
                            // "_RO".
                            if (!mf.locked) {
                                for (int j = 0; j < remoteVideos.size(); j++) {
                                    MediaFile mediaFile = remoteVideos.get(j);
                                    Logger2.info("update remoteVideo pos:" + j + ", name:" + mediaFile.fileName + ", " + mf.fileName);
                                    if (mediaFile.type == 0 && mediaFile.downloaded && mediaFile.name.contains(mf.fileName)) {
                                        mediaFile.downloaded = false;
                                        remoteVideoFragment.refreshItem(j);
                                        Logger2.info("-->update remoteVideo pos:" + j);
                                        break;
                                    }
                                }
                            } else {
                                // E.g. a local "X_RO.MP4" looks for the remote urgent row named
                                // "X.MP4".
                                String fName = mf.fileName.replace("_RO.MP4", ".MP4");
                                for (int j = 0; j < remoteUrgentVideos.size(); j++) {
                                    MediaFile muf = remoteUrgentVideos.get(j);
                                    Logger2.info("Lock del pos:" + j + ", remoteName:" + muf.fileName + ", localName:" + fName);
                                    if (muf.type == 2 && muf.downloaded && muf.name.equals(fName)) {
                                        muf.downloaded = false;
                                        remoteUrgentFragment.refreshItem(j);
                                        Logger2.info("-->Lock update remoteUrgentVideo pos:" + j);
                                        break;
                                    }
                                }
                            }
                            // The index steps back to the row before the removed one, and if that
                            // is an emptied header it goes too. E.g. [H, A, H, B] with A deleted
                            // becomes [H, H, B]; row 0 is a header followed by a header, so it is
                            // removed and the loop resumes at the remaining header.
                            i--;
                            // The first test catches a header left at the very end, the second a
                            // header followed straight by another header.
                            if ((localVideos.size() - 1) == i && localVideos.get(i).type == 5) {
                                localVideos.remove(i);
                                localVideoFragment.removeItem(i);
                                i--;
                            } else if (localVideos.get(i).type == 5 && localVideos.get(i + 1).type == 5) {
                                localVideos.remove(i);
                                localVideoFragment.removeItem(i);
                                i--;
                            }
                        }
                    }
                    // Leaves edit mode, which clears remaining selections, then calls
                    // onListChanged.
                    editButton.performClick();
                    onListChanged();
                }
            });
            confirmDialog.show();
        } else if (editMode && tabMode == 3) {
            // The voice branch works the same way, deleting from CameraConfig.secondaryKey and
            // clearing marks on remote voice rows; its locked case also searches the voice list.
            boolean selected = false;
            for (int i = 0; i < localVoices.size(); i++) {
                MediaFile mf = localVoices.get(i);
                if (mf.selected) {
                    selected = true;
                    break;
                }
            }
            if (!selected) {
                ConfirmDialog confirmDialog = new ConfirmDialog(MediaActivity.this, getString(R.string.want_del_voice));
                confirmDialog.show();
                return;
            }
            ConfirmDialog confirmDialog = new ConfirmDialog(MediaActivity.this, null, getString(R.string.del_voice_confirm), getString(R.string.cancel), getString(R.string.ok));
            confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }

                @Override
                public void onConfirm(DialogInterface dialog) {
                    for (int i = 0; i < localVoices.size(); i++) {
                        MediaFile mf = localVoices.get(i);
                        if (mf.selected) {
                            localVoices.remove(i);
                            localVoiceFragment.removeItem(i);
                            if (mf.thumbnail != null && !mf.thumbnail.isRecycled()) {
                                mf.thumbnail.recycle();
                                mf.thumbnail = null;
                                Logger2.info("bitmap recycle");
                            }
                            if (mf.hasGps) {
                                new File(mf.gpsPath).delete();
                            }
                            new File(CameraConfig.secondaryKey, mf.fileName).delete();
                            Logger2.info("deleteLocalFiles lock:" + mf.locked);
                            if (!mf.locked) {
                                for (int j = 0; j < remoteVoices.size(); j++) {
                                    MediaFile mediaFile = remoteVoices.get(j);
                                    Logger2.info("update remoteVideo pos:" + j + ", name:" + mediaFile.fileName + ", " + mf.fileName);
                                    if (mediaFile.type == 3 && mediaFile.downloaded && mediaFile.name.contains(mf.fileName)) {
                                        mediaFile.downloaded = false;
                                        remoteVoiceFragment.refreshItem(j);
                                        Logger2.info("-->update remoteVideo pos:" + j);
                                        break;
                                    }
                                }
                            } else {
                                String fName = mf.fileName.replace("_RO.MP4", ".MP4");
                                for (int j = 0; j < remoteVoices.size(); j++) {
                                    MediaFile muf = remoteVoices.get(j);
                                    Logger2.info("Lock del pos:" + j + ", remoteName:" + muf.fileName + ", localName:" + fName);
                                    if (muf.type == 3 && muf.downloaded && muf.name.equals(fName)) {
                                        muf.downloaded = false;
                                        remoteVoiceFragment.refreshItem(j);
                                        Logger2.info("-->Lock update remoteUrgentVideo pos:" + j);
                                        break;
                                    }
                                }
                            }
                            i--;
                            if ((localVoices.size() - 1) == i && localVoices.get(i).type == 5) {
                                localVoices.remove(i);
                                localVoiceFragment.removeItem(i);
                                i--;
                            } else if (localVoices.get(i).type == 5 && localVoices.get(i + 1).type == 5) {
                                localVoices.remove(i);
                                localVoiceFragment.removeItem(i);
                                i--;
                            }
                        }
                    }
                    editButton.performClick();
                    onListChanged();
                }
            });
            confirmDialog.show();
        } else if (editMode && tabMode == 2) {
            // Local urgent files are deleted from CameraConfig.eventLocalPath with no remote row
            // update.
            boolean selected = false;
            for (int i = 0; i < localUrgentVideos.size(); i++) {
                MediaFile mf = localUrgentVideos.get(i);
                if (mf.selected) {
                    selected = true;
                    break;
                }
            }
            if (!selected) {
                ConfirmDialog confirmDialog = new ConfirmDialog(MediaActivity.this, getString(R.string.want_del_video));
                confirmDialog.show();
                return;
            }
            ConfirmDialog confirmDialog = new ConfirmDialog(MediaActivity.this, null, getString(R.string.del_video_confirm), getString(R.string.cancel), getString(R.string.ok));
            confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }

                @Override
                public void onConfirm(DialogInterface dialog) {
                    for (int i = 0; i < localUrgentVideos.size(); i++) {
                        MediaFile mf = localUrgentVideos.get(i);
                        if (mf.selected) {
                            localUrgentVideos.remove(i);
                            localUrgentFragment.removeItem(i);
                            if (mf.thumbnail != null && !mf.thumbnail.isRecycled()) {
                                mf.thumbnail.recycle();
                                mf.thumbnail = null;
                                Logger2.info("bitmap recycle");
                            }
                            new File(CameraConfig.eventLocalPath, mf.fileName).delete();
                            i--;
                            if ((localUrgentVideos.size() - 1) == i && localUrgentVideos.get(i).type == 5) {
                                localUrgentVideos.remove(i);
                                localUrgentFragment.removeItem(i);
                                i--;
                            } else if (localUrgentVideos.get(i).type == 5 && localUrgentVideos.get(i + 1).type == 5) {
                                localUrgentVideos.remove(i);
                                localUrgentFragment.removeItem(i);
                                i--;
                            }
                        }
                    }
                    editButton.performClick();
                    onListChanged();
                }
            });
            confirmDialog.show();
        } else if (editMode && tabMode == 1) {
            // Local photos are deleted from CameraConfig.normalLocalPath, also with no remote row
            // update.
            boolean selected = false;
            for (MediaFile mf : localPhotos) {
                if (mf.selected) {
                    selected = true;
                    break;
                }
            }
            if (!selected) {
                ConfirmDialog confirmDialog = new ConfirmDialog(MediaActivity.this, getString(R.string.want_del_photo));
                confirmDialog.show();
                return;
            }
            ConfirmDialog confirmDialog = new ConfirmDialog(MediaActivity.this, null, getString(R.string.del_photo_confirm), getString(R.string.cancel), getString(R.string.ok));
            confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }

                @Override
                public void onConfirm(DialogInterface dialog) {
                    for (int i = 0; i < localPhotos.size(); i++) {
                        MediaFile mf = localPhotos.get(i);
                        if (mf.selected) {
                            localPhotos.remove(i);
                            localPhotoFragment.removeItem(i);
                            if (mf.thumbnail != null && !mf.thumbnail.isRecycled()) {
                                mf.thumbnail.recycle();
                                mf.thumbnail = null;
                                Logger2.info("bitmap recycle");
                            }
                            new File(CameraConfig.normalLocalPath, mf.fileName).delete();
                            i--;
                            if ((localPhotos.size() - 1) == i && localPhotos.get(i).type == 5) {
                                localPhotos.remove(i);
                                localPhotoFragment.removeItem(i);
                                i--;
                            } else if (localPhotos.get(i).type == 5 && localPhotos.get(i + 1).type == 5) {
                                localPhotos.remove(i);
                                localPhotoFragment.removeItem(i);
                                i--;
                            }
                        }
                    }
                    editButton.performClick();
                    onListChanged();
                }
            });
            confirmDialog.show();
        }
    }

    /**
     * While recording, removes the newest entry across the remote video, urgent and voice lists.
     */
    public void removeRedundantHeaders() {
        // Only while recording. Index 1 of each remote list is its first file row, since index 0
        // is a header. Of the video, urgent and voice candidates, the one with the greatest name
        // is chosen, with ties going to the list compared later, and that single row is removed
        // from its list.
        if (recording) {
            MediaFile mediaFile1 = null, mediaFile2 = null, mediaFile3 = null;
            // A size over 1 means at least a header and one file.
            if (this.remoteVideos.size() > 1) {
                mediaFile1 = this.remoteVideos.get(1);
            }
            if (this.remoteUrgentVideos.size() > 1) {
                mediaFile2 = this.remoteUrgentVideos.get(1);
                if (mediaFile1 != null) {
                    if (mediaFile1.name.compareTo(mediaFile2.name) > 0) {
                        mediaFile2 = null;
                    } else {
                        mediaFile1 = null;
                    }
                }
            }
            // The voice candidate is compared with whichever video candidate is still left; if
            // neither is left, it is chosen alone.
            if (this.remoteVoices.size() > 1) {
                MediaFile voiceFile = this.remoteVoices.get(1);
                if (mediaFile1 != null) {
                    if (mediaFile1.name.compareTo(voiceFile.name) <= 0) {
                        mediaFile1 = null;
                        mediaFile3 = voiceFile;
                    }
                } else if (mediaFile2 != null) {
                    if (mediaFile2.name.compareTo(voiceFile.name) <= 0) {
                        mediaFile2 = null;
                        mediaFile3 = voiceFile;
                    }
                } else {
                    mediaFile3 = voiceFile;
                }
            }
            // flag marks that the one removal is done; later iterations only renumber positions.
            boolean flag = false;
            if (mediaFile1 != null) {
                for (int k = 1; k < this.remoteVideos.size(); k++) {
                    MediaFile mf = this.remoteVideos.get(k);
                    // Each visited row's position is set to its index, keeping positions in step
                    // with the list after the removal.
                    mf.position = k;
                    if (!flag) {
                        // The row at index 1 is removed, and k steps back to the header at 0. That
                        // header is removed too when only the end or another header follows it.
                        this.remoteVideos.remove(k);
                        this.remoteVideoFragment.removeItem(k);
                        k--;
                        mf = this.remoteVideos.get(k);
                        // After a header removal k becomes -1, so the loop's k++ renumbers from
                        // row 0.
                        if (mf.type == 5 && ((this.remoteVideos.size() - 1) == k || this.remoteVideos.get(k + 1).type == 5)) {
                            this.remoteVideos.remove(k);
                            this.remoteVideoFragment.removeItem(k);
                            k--;
                            flag = true;
                        } else {
                            flag = true;
                        }
                    }
                }
            } else if (mediaFile2 != null) {
                // Same single removal on the urgent list.
                for (int k = 1; k < this.remoteUrgentVideos.size(); k++) {
                    MediaFile mf = this.remoteUrgentVideos.get(k);
                    mf.position = k;
                    if (!flag) {
                        this.remoteUrgentVideos.remove(k);
                        this.remoteUrgentFragment.removeItem(k);
                        k--;
                        mf = this.remoteUrgentVideos.get(k);
                        if (mf.type == 5 && ((this.remoteUrgentVideos.size() - 1) == k || this.remoteUrgentVideos.get(k + 1).type == 5)) {
                            this.remoteUrgentVideos.remove(k);
                            this.remoteUrgentFragment.removeItem(k);
                            k--;
                            flag = true;
                        } else {
                            flag = true;
                        }
                    }
                }
            } else if (mediaFile3 != null) {
                // Same single removal on the voice list.
                for (int k = 1; k < this.remoteVoices.size(); k++) {
                    MediaFile mf = this.remoteVoices.get(k);
                    mf.position = k;
                    if (!flag) {
                        this.remoteVoices.remove(k);
                        this.remoteVoiceFragment.removeItem(k);
                        k--;
                        mf = this.remoteVoices.get(k);
                        if (mf.type == 5 && ((this.remoteVoices.size() - 1) == k || this.remoteVoices.get(k + 1).type == 5)) {
                            this.remoteVoices.remove(k);
                            this.remoteVoiceFragment.removeItem(k);
                            k--;
                            flag = true;
                        } else {
                            flag = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes the selected rows of the current remote tab on the device after a confirmation. The
     * rows are removed from the list and fragment, and emptied headers are dropped the same way as
     * in deleteLocalSelected.
     */
    public void deleteRemoteSelected() {
        Logger2.debugTagged("deleteFiles ", "isEdit = " + editMode + "mode= " + tabMode);
        if (editMode && tabMode == 0) {
            boolean selected = false;
            for (MediaFile mf : remoteVideos) {
                Logger2.debugTagged("deleteFiles ", "file.lock = " + mf.locked + "file.select = " + mf.selected);
                // For videos and voices only unlocked rows count and are deleted; urgent videos
                // and photos ignore the locked mark.
                if (!mf.locked && mf.selected) {
                    selected = true;
                    break;
                }
            }
            if (!selected) {
                ConfirmDialog confirmDialog = new ConfirmDialog(MediaActivity.this, getString(R.string.want_del_video));
                confirmDialog.show();
                return;
            }
            ConfirmDialog confirmDialog = new ConfirmDialog(
                    MediaActivity.this, null, getString(R.string.del_video_confirm),
                    getString(R.string.cancel), getString(R.string.ok));
            confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }

                @Override
                public void onConfirm(DialogInterface dialog) {
                    for (int i = 0; i < remoteVideos.size(); i++) {
                        MediaFile mf = remoteVideos.get(i);
                        // Positions are renumbered to current indexes as the loop walks, so rows
                        // after a removal carry their shifted index.
                        mf.position = i;
                        if (!mf.locked && mf.selected) {
                            // The device is told to delete the "HI." form of the path, since the
                            // "NBDVR612" parse stores the "LO." form in remotePath; a path without
                            // "LO." is sent unchanged.
                            CCKit.getInstance().deleteRemoteFile(mf.remotePath.replace("LO.", "HI."));
                            Logger2.info("delete video:" + mf.remotePath);
                            remoteVideos.remove(i);
                            remoteVideoFragment.removeItem(i);
                            i--;
                            // Header cleanup as in the local delete; e.g. deleting the only file
                            // under the last header leaves that header at the end, where it is
                            // removed.
                            if ((remoteVideos.size() - 1) == i && remoteVideos.get(i).type == 5) {
                                remoteVideos.remove(i);
                                remoteVideoFragment.removeItem(i);
                                i--;
                            } else if (remoteVideos.get(i).type == 5 && remoteVideos.get(i + 1).type == 5) {
                                remoteVideos.remove(i);
                                remoteVideoFragment.removeItem(i);
                                i--;
                            }
                        }
                    }
                    // Leaves edit mode, clearing selections, then calls onListChanged.
                    editButton.performClick();
                    onListChanged();
                }
            });
            confirmDialog.show();
        } else if (editMode && tabMode == 3) {
            // Voice deletes send remotePath unchanged.
            boolean selected = false;
            for (MediaFile mf : remoteVoices) {
                Logger2.debugTagged("deleteFiles ", "file.lock = " + mf.locked + "file.select = " + mf.selected);
                if (!mf.locked && mf.selected) {
                    selected = true;
                    break;
                }
            }
            if (!selected) {
                ConfirmDialog confirmDialog = new ConfirmDialog(MediaActivity.this, getString(R.string.want_del_voice));
                confirmDialog.show();
                return;
            }

            ConfirmDialog confirmDialog = new ConfirmDialog(
                    MediaActivity.this,
                    null,
                    getString(R.string.del_voice_confirm),
                    getString(R.string.cancel),
                    getString(R.string.ok));
            confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }

                @Override
                public void onConfirm(DialogInterface dialog) {
                    for (int i = 0; i < remoteVoices.size(); i++) {
                        MediaFile mf = remoteVoices.get(i);
                        mf.position = i;
                        if (!mf.locked && mf.selected) {
                            CCKit.getInstance().deleteRemoteFile(mf.remotePath);
                            Logger2.info("delete video:" + mf.remotePath);
                            remoteVoices.remove(i);
                            remoteVoiceFragment.removeItem(i);
                            i--;
                            if ((remoteVoices.size() - 1) == i && remoteVoices.get(i).type == 5) {
                                remoteVoices.remove(i);
                                remoteVoiceFragment.removeItem(i);
                                i--;
                            } else if (remoteVoices.get(i).type == 5 && remoteVoices.get(i + 1).type == 5) {
                                remoteVoices.remove(i);
                                remoteVoiceFragment.removeItem(i);
                                i--;
                            }
                        }
                    }
                    editButton.performClick();
                    onListChanged();
                }
            });
            confirmDialog.show();
        } else if (editMode && tabMode == 2) {
            // Urgent and photo deletes send remotePath unchanged and do not check locked.
            boolean selected = false;
            for (MediaFile mf : remoteUrgentVideos) {
                if (mf.selected) {
                    selected = true;
                    break;
                }
            }
            if (!selected) {
                ConfirmDialog confirmDialog = new ConfirmDialog(MediaActivity.this, getString(R.string.select_no_lock));
                confirmDialog.show();
                return;
            }
            ConfirmDialog confirmDialog = new ConfirmDialog(
                    MediaActivity.this, null, getString(R.string.del_lock_video_confirm),
                    getString(R.string.cancel), getString(R.string.ok));
            confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }

                @Override
                public void onConfirm(DialogInterface dialog) {
                    for (int i = 0; i < remoteUrgentVideos.size(); i++) {
                        MediaFile mf = remoteUrgentVideos.get(i);
                        mf.position = i;
                        if (mf.selected) {
                            CCKit.getInstance().deleteRemoteFile(mf.remotePath);
                            Logger2.info("delete video:" + mf.remotePath);
                            remoteUrgentVideos.remove(i);
                            remoteUrgentFragment.removeItem(i);
                            i--;
                            if ((remoteUrgentVideos.size() - 1) == i && remoteUrgentVideos.get(i).type == 5) {
                                remoteUrgentVideos.remove(i);
                                remoteUrgentFragment.removeItem(i);
                                i--;
                            } else if (remoteUrgentVideos.get(i).type == 5 && remoteUrgentVideos.get(i + 1).type == 5) {
                                remoteUrgentVideos.remove(i);
                                remoteUrgentFragment.removeItem(i);
                                i--;
                            }
                        }
                    }
                    editButton.performClick();
                    onListChanged();
                }
            });
            confirmDialog.show();
        } else if (editMode && tabMode == 1) {
            boolean selected = false;
            for (MediaFile mf : remotePhotos) {
                if (mf.selected) {
                    selected = true;
                    break;
                }
            }
            if (!selected) {
                ConfirmDialog confirmDialog = new ConfirmDialog(MediaActivity.this, getString(R.string.want_del_photo));
                confirmDialog.show();
                return;
            }
            ConfirmDialog confirmDialog = new ConfirmDialog(MediaActivity.this, null,
                    getString(R.string.del_photo_confirm), getString(R.string.cancel), getString(R.string.ok));
            confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }

                @Override
                public void onConfirm(DialogInterface dialog) {
                    for (int i = 0; i < remotePhotos.size(); i++) {
                        MediaFile mf = remotePhotos.get(i);
                        mf.position = i;
                        if (mf.selected) {
                            CCKit.getInstance().deleteRemoteFile(mf.remotePath);
                            Logger2.info("delete photo:" + mf.remotePath);
                            remotePhotos.remove(i);
                            remotePhotoFragment.removeItem(i);
                            i--;
                            if ((remotePhotos.size() - 1) == i && remotePhotos.get(i).type == 5) {
                                remotePhotos.remove(i);
                                remotePhotoFragment.removeItem(i);
                                i--;
                            } else if (remotePhotos.get(i).type == 5 && remotePhotos.get(i + 1).type == 5) {
                                remotePhotos.remove(i);
                                remotePhotoFragment.removeItem(i);
                                i--;
                            }
                        }
                    }
                    editButton.performClick();
                    onListChanged();
                }
            });
            confirmDialog.show();
        }
    }

    /**
     * Runs for MediaHandler message 7. It reloads the local list for the current tab off the UI
     * thread, refreshes that fragment and, for videos and voices, reads metadata for new rows on
     * another thread. The video and urgent tabs both reload the local video list.
     */
    private void reloadByMode() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                if (tabMode == 0 || tabMode == 2) {
                    CCKit.getInstance().getCameraManager().loadVideos();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            localVideoFragment.refreshList();
                            Thread thread = new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        readLocalVideos();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Logger2.error("视频损坏");
                                    }
                                }
                            });
                            thread.start();
                        }
                    });
                } else if (tabMode == 3) {
                    CCKit.getInstance().getCameraManager().loadAudioFiles();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            localVoiceFragment.refreshList();
                            Thread thread = new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        readLocalVoices();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Logger2.error("视频损坏");
                                    }
                                }
                            });
                            thread.start();
                        }
                    });
                } else {
                    CCKit.getInstance().getCameraManager().loadPhotos();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            localPhotoFragment.refreshList();
                            onListChanged();
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Handles messages from MediaDownloadThread, the channel callback and the decoder thread on
     * the Looper of the thread that created it, the main thread in onCreate. Holding the activity
     * weakly lets a finished activity be collected while messages are still queued.
     */
    private static class MediaHandler extends Handler {
        private WeakReference<MediaActivity> activityWeakReference;

        public MediaHandler(MediaActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        public MediaActivity getActivity() {
            return activityWeakReference.get();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Once the activity is gone, every message is dropped.
            if (getActivity() == null) {
                return;
            }
            // what 0 is a progress update; its bundle carries "hasCompleted", "total", "percent",
            // "index" and "all".
            if (msg.what == 0) {
                Bundle bundle = msg.getData();
                if (!getActivity().isFinishing() && getActivity().progressDialog != null) {
                    getActivity().progressDialog.updateProgress(bundle.getString("hasCompleted"), bundle.getString("total"), bundle.getInt("percent"), bundle.getInt("index"), bundle.getInt("all"));
                }
            } else if (msg.what == 1) {
                // what 1 and 2 both end a download with the completion toast; edit mode is left
                // first, so the selection is cleared.
                if (!getActivity().isFinishing() && getActivity().progressDialog != null) {
                    if (getActivity().editMode) {
                        getActivity().editButton.performClick();
                    }
                    getActivity().progressDialog.dismiss();
                    getActivity().progressDialog = null;
                    Toast.makeText(getActivity(), getActivity().getString(R.string.download_complete), Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == 2) {
                if (!getActivity().isFinishing() && getActivity().progressDialog != null) {
                    if (getActivity().editMode) {
                        getActivity().editButton.performClick();
                    }
                    getActivity().progressDialog.dismiss();
                    getActivity().progressDialog = null;
                    Toast.makeText(getActivity(), getActivity().getString(R.string.download_complete), Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == 3) {
                // what 3 follows a cancel from the progress dialog and shows the cancel toast.
                Logger2.info("HANDLE_CODE_CANCEL");
                if (!getActivity().isFinishing() && getActivity().progressDialog != null) {
                    if (getActivity().editMode) {
                        Logger2.info("HANDLE_CODE_CANCEL performClick");
                        getActivity().editButton.performClick();
                    }
                    getActivity().progressDialog.dismiss();
                    getActivity().progressDialog = null;
                    Toast.makeText(getActivity(), getActivity().getString(R.string.download_cancel), Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == 4) {
                // what 4 is a failure; the toast shows the bundle's "msg", or the connect_fail
                // text when none is given.
                if (!getActivity().isFinishing() && getActivity().progressDialog != null) {
                    if (getActivity().editMode) {
                        getActivity().editButton.performClick();
                    }
                    getActivity().progressDialog.dismiss();
                    getActivity().progressDialog = null;
                    Toast.makeText(getActivity(), msg.getData().getString("msg", getActivity().getString(R.string.connect_fail)), Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == 5) {
                // what 5 closes the dialog and shows the memory_not_enough notice without leaving
                // edit mode.
                if (!getActivity().isFinishing() && getActivity().progressDialog != null) {
                    getActivity().progressDialog.dismiss();
                    getActivity().progressDialog = null;
                    ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), getActivity().getString(R.string.memory_not_enough));
                    confirmDialog.show();
                }
            } else if (msg.what == 6) {
                // what 6 marks the row at arg2 as downloaded in the current remote tab.
                if (!getActivity().isFinishing()) {
                    getActivity().markItemDownloaded(msg.arg1, msg.arg2);
                }
            } else if (msg.what == 7) {
                // what 7 reloads the local list for the current tab.
                if (!getActivity().isFinishing()) {
                    getActivity().reloadByMode();
                }
            } else if (msg.what == 514) {
                // 514 redraws one remote row; arg1 is the file type (0 video, 2 urgent, 1 photo)
                // and arg2 its position.
                if (msg.arg1 == 0) {
                    getActivity().remoteVideoFragment.refreshItem(msg.arg2);
                } else if (msg.arg1 == 2) {
                    getActivity().remoteUrgentFragment.refreshItem(msg.arg2);
                } else if (msg.arg1 == 1) {
                    getActivity().remotePhotoFragment.refreshItem(msg.arg2);
                }
            } else if (msg.what == 16) {
                // 16 redraws a whole local list, and only when arg2 is -1.
                if (msg.arg1 == 0 && msg.arg2 == -1) {
                    getActivity().localVideoFragment.refreshList();
                } else if (msg.arg1 == 2 && msg.arg2 == -1) {
                    getActivity().localUrgentFragment.refreshList();
                } else if (msg.arg1 == 1 && msg.arg2 == -1) {
                    getActivity().localPhotoFragment.refreshList();
                }
            }
        }
    }

    /**
     * Only asks the decoder to stop: it leaves its loop at the next check, and nothing here waits
     * for it.
     */
    private void stopDecoder() {
        if (thumbDecoder != null) {
            thumbDecoder.quit();
            thumbDecoder = null;
        }
    }

    /**
     * Single consumer that turns raw .h264 thumbnail frames into .JPG files. enqueue is
     * synchronized, and the loop reads and removes under the same lock.
     */
    private class ThumbnailDecoder extends Thread {
        private final int codecType = 78;
        /**
         * Written from the UI thread by quit and read by the decoder loop, hence volatile.
         */
        private volatile boolean running = true;
        /**
         * Reached only through the synchronized helpers below, so the queue is guarded by this
         * thread object's lock.
         */
        private volatile LinkedList<MediaFile> pendingFiles = new LinkedList<MediaFile>();

        public void quit() {
            running = false;
        }

        /**
         * Called from the channel callback and the thumbnail chain while the loop runs.
         */
        public synchronized void enqueue(MediaFile mediaFile) {
            pendingFiles.addLast(mediaFile);
        }

        private synchronized int pendingSize() {
            return pendingFiles.size();
        }

        /**
         * The loop calls this only after pendingSize() was non-zero, and as the only remover it
         * always finds an item.
         */
        private synchronized MediaFile peekPending() {
            return pendingFiles.get(0);
        }

        private synchronized void removePending() {
            pendingFiles.remove(0);
        }

        @Override
        public void run() {
            boolean initSuccess;
            // The native decoder is created for codec 78; if creation fails the thread ends at
            // once and queued items are never processed.
            com.tutk.libmediaconvert.VideoDecoder medialib = new com.tutk.libmediaconvert.VideoDecoder();
            initSuccess = medialib.create(com.tutk.libmediaconvert.VideoDecoder.VideoCodec.getVideoCodec(78));
            if (initSuccess) {
                // 240 * 320 * 3 is 230,400 bytes for the input buffer; the output buffer is eight
                // times that, 1,843,200 bytes.
                int length = 240 * 320 * 3;
                byte[] frameBuffer = new byte[length], rgbBuffer = new byte[length * 8];
                int[] infoArray = new int[2];
                try {
                    while (running) {
                        // An empty queue is polled every 10 ms instead of waited on.
                        if (pendingSize() == 0) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                        // The head item stays queued until it is handled, so a file not yet on
                        // disk is looked at again on the next pass.
                        MediaFile mediaFile = peekPending();
                        if (mediaFile == null) {
                            removePending();
                        } else if (mediaFile.type == 5) {
                            // A type-5 entry is the end marker queued after the urgent list.
                            // Because the queue is first in, first out, every item ahead of it has
                            // already been handled.
                            removePending();
                            running = false;
                            break;
                        } else {
                            // A .JPG already beside the .h264 path means the frame was decoded
                            // earlier, so the entry is dropped.
                            File file = new File(mediaFile.thumbPath.replace(".h264", ".JPG"));
                            if (file.exists()) {
                                removePending();
                            } else {
                                // The .h264 is decoded only once it exists. Until then the loop
                                // sleeps 4 ms and looks at the same head item again, holding back
                                // every item behind it.
                                file = new File(mediaFile.thumbPath);
                                if (file.exists()) {
                                    FileInputStream inputStream = new FileInputStream(file);
                                    // available() stands in for the file size. A larger file gets
                                    // a buffer of its own size, and that larger buffer is kept for
                                    // later files.
                                    if (inputStream.available() > frameBuffer.length) {
                                        frameBuffer = new byte[inputStream.available()];
                                        Log.w(logTag, "==========================buffer out==========================");
                                    }
                                    // A single read fills the buffer, and readLen is what the
                                    // decoder is given.
                                    int readLen = inputStream.read(frameBuffer);
                                    inputStream.close();
                                    if (readLen != -1) {
                                        // infoArray receives the frame width and height used to
                                        // build the bitmap below.
                                        boolean success = medialib.decode(frameBuffer, readLen, rgbBuffer, infoArray, 1);
                                        if (success) {
                                            ByteBuffer buffer = ByteBuffer.wrap(rgbBuffer);
                                            // RGB_565 takes two bytes per pixel, so
                                            // copyPixelsFromBuffer reads width × height × 2 bytes
                                            // from rgbBuffer.
                                            Bitmap bitmap = Bitmap.createBitmap(infoArray[0], infoArray[1], Bitmap.Config.RGB_565);
                                            bitmap.copyPixelsFromBuffer(buffer);
                                            // The image is saved at the .JPG path the chain
                                            // checks, which keeps this item from being fetched
                                            // again.
                                            success = saveBitmap(bitmap, mediaFile.thumbPath.replace(".h264", ".JPG"));
                                            if (!bitmap.isRecycled()) {
                                                bitmap.recycle();
                                            }
                                            if (success) {
                                                Log.w(logTag, mediaFile.thumbPath + "-->decode successfully");
                                                // The redraw uses the item's type and position, so
                                                // it lands on whatever row sits at that position in
                                                // its list.
                                                mainHandler.obtainMessage(514, mediaFile.type, mediaFile.position).sendToTarget();
                                            } else {
                                                Log.w(logTag, "==========================saveImage failed==========================");
                                            }
                                        } else {
                                            Log.w(logTag, "==========================decode failed==========================");
                                        }
                                    }
                                    // The entry is dropped after any read attempt, whether
                                    // decoding succeeded or not.
                                    removePending();
                                } else {
                                    try {
                                        Thread.sleep(4);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    // The native decoder is released once the loop ends through quit or the end
                    // marker.
                    medialib.release();
                    Log.w(logTag, "==========================H264 decode end==========================");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Writes the bitmap to the given path, replacing any existing file; returns false for a
         * null argument or on any exception.
         */
        private boolean saveBitmap(Bitmap bitmap, String local) {
            if (local == null || bitmap == null) {
                return false;
            }
            File file = new File(local);
            // The old file is deleted first because the stream below opens in append mode.
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(local, true);
                // Encoded as PNG; Android ignores the quality value 50 for PNG.
                bitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);
                fos.flush();
                fos.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
