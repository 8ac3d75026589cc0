/*
 * Shows the phone's local camera media in four tabs: normal videos, voice files, urgent videos and
 * photos. Each tab has a list taken from the CCKit camera manager and a fragment that draws it.
 * onCreate adds all four fragments to one container and switches tabs by hiding and showing them.
 * A background thread fills in size, duration and resolution for entries whose duration is still
 * null, posting a row update to the UI thread after each file. The edit button toggles an edit
 * mode in which select-all, delete and share act only on the current tab, and tab switching and
 * the map album are ignored until edit mode ends again.
 */
package com.garvevel.dvr;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;

import app.net.Logger2;
import app.net.ShareUtils;
import app.net.LicenseChecker;
import app.net.WifiUtils;

import com.garvevel.BaseActivity;
import com.garvevel.amdaDvr.LocalPhotoFragment;
import com.garvevel.amdaDvr.LocalVideoFragment;
import com.garvevel.cckit.CCKit;
import com.garvevel.cckit.CameraConfig;
import com.garvevel.model.MediaFile;
import com.samoon.c004.cardvr.R;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Every click from the tabs, toolbar buttons and the map album label comes through the single
 * onClick switch below, keyed on the view id.
 */
public class LocalActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Toolbar controls. Back and edit swap roles when edit mode toggles, and share and trash act
     * only while editMode is true.
     */
    private ImageButton backButton;
    private Button editButton;
    private Button selectButton;
    private ImageButton shareButton;
    private ImageButton trashButton;

    /**
     * Tab labels. The label of the current tab is coloured color_selected and the other three
     * color_txt_white. otherTab is the urgent tab.
     */
    private TextView videoTab;
    private TextView voiceTab;
    private TextView photoTab;
    private TextView otherTab;
    /**
     * Opens one of two map album activities, chosen by a stored preference. It does nothing while
     * editing.
     */
    private TextView mapAlbumText;

    /**
     * One fragment per tab. Video, voice and urgent all use LocalVideoFragment, and only urgent is
     * marked with setType(2). Only the fragment that matches currentTab is visible.
     */
    private LocalVideoFragment videoFragment;
    private LocalVideoFragment voiceFragment;
    private LocalVideoFragment urgentVideoFragment;
    private LocalPhotoFragment photoFragment;
    private FragmentManager fragmentManager;

    /**
     * Lists from the camera manager, one per tab. deleteSelected removes an entry here and calls
     * removeItem on the fragment with the same index, so the list and the fragment rows must stay
     * in step. After onCreate none of them is null.
     */
    private ArrayList<MediaFile> videoFiles = null;
    private ArrayList<MediaFile> voiceFiles = null;
    private ArrayList<MediaFile> urgentFiles = null;
    private ArrayList<MediaFile> photoFiles = null;

    /**
     * Created in onCreate but shown only while photos reload after returning from the map album.
     */
    private LoadingDialog loadingDialog = null;

    /**
     * Public. True between one click on edit and the next. Tab switches and the map album are
     * ignored while it is true, and delete and share act only while it is true.
     */
    public boolean editMode = false;
    /**
     * Mirrors the label of selectButton: true means it reads deselect_all. It is reset to false
     * when edit mode ends.
     */
    private boolean allSelected = false;

    /**
     * 0 is video, 1 photo, 2 urgent and 3 voice. It starts at 0 to match the video fragment that
     * onCreate leaves visible.
     */
    private int currentTab = 0;
    /**
     * Made visible on entering edit mode and hidden on leaving it.
     */
    private RelativeLayout bottomLayout;

    /**
     * Lets onActivityResult recognise the return from either map album activity.
     */
    private static final int REQUEST_MAP_ALBUM = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.activity_local);

        Logger2.info("LocalActivity onCreate");

        // Each tab, button and the map album label register this activity, so all their clicks
        // reach onClick.
        videoTab = (TextView) findViewById(R.id.txt_video);
        videoTab.setOnClickListener(this);

        voiceTab = (TextView) findViewById(R.id.txt_voice);
        voiceTab.setOnClickListener(this);

        otherTab = (TextView) findViewById(R.id.txt_other);  // Urgent tab
        otherTab.setOnClickListener(this);

        photoTab = (TextView) findViewById(R.id.txt_photo);
        photoTab.setOnClickListener(this);

        mapAlbumText = (TextView) findViewById(R.id.tv_map_album);
        mapAlbumText.setOnClickListener(this);

        selectButton = (Button) findViewById(R.id.select_btn);
        selectButton.setOnClickListener(this);

        editButton = (Button) findViewById(R.id.edit_btn);
        editButton.setOnClickListener(this);

        backButton = (ImageButton) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        bottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);

        shareButton = (ImageButton) findViewById(R.id.share_btn);
        shareButton.setOnClickListener(this);

        trashButton = (ImageButton) findViewById(R.id.trash_btn);
        trashButton.setOnClickListener(this);

        // The camera manager may hand back null for any of the four lists. Each null is replaced
        // with an empty list so later size() calls and loops in this class never meet null.
        videoFiles = CCKit.getInstance().getCameraManager().getVideos();
        voiceFiles = CCKit.getInstance().getCameraManager().getAudioFiles();
        urgentFiles = CCKit.getInstance().getCameraManager().getUrgentVideos();
        photoFiles = CCKit.getInstance().getCameraManager().getPhotos();

        if (videoFiles == null) {
            videoFiles = new ArrayList<>();
        }

        if (voiceFiles == null) {
            voiceFiles = new ArrayList<>();
        }

        if (photoFiles == null) {
            photoFiles = new ArrayList<>();
        }
        if (urgentFiles == null) {
            urgentFiles = new ArrayList<>();
        }

        // Each fragment is built with its own tab's list. Metadata filled in by the loaders lands
        // on these same MediaFile objects before updateItem is posted.
        videoFragment = new LocalVideoFragment(videoFiles);
        voiceFragment = new LocalVideoFragment(voiceFiles);
        photoFragment = new LocalPhotoFragment(photoFiles);
        urgentVideoFragment = new LocalVideoFragment(urgentFiles);
        urgentVideoFragment.setType(2);

        fragmentManager = getFragmentManager();
        // All four fragments are added in one transaction and three of them hidden. Later tab
        // switches then only hide and show, without rebuilding any fragment. Video stays visible,
        // matching currentTab 0.
        fragmentManager.beginTransaction().add(R.id.container, videoFragment)
                .add(R.id.container, voiceFragment)
                .add(R.id.container, urgentVideoFragment)
                .add(R.id.container, photoFragment)
                .hide(voiceFragment)
                .hide(urgentVideoFragment)
                .hide(photoFragment)
                .commit();

        // Built once here so onActivityResult can show and dismiss the same dialog.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));

        // Metadata is read off the UI thread because MediaMetadataRetriever opens each file. The
        // three loaders share one try, so an exception thrown from one ends the thread before the
        // later ones run. Photos are not part of this pass.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadVideos();
                    loadVoices();
                    loadUrgentVideos();
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger2.error("视频损坏");
                }
            }
        }).start();


    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preferences file named videoEidt holds a hasCut flag. The flag is cleared before the
        // reload, so one set flag causes exactly one reload.
        SharedPreferences preferences = getSharedPreferences("videoEidt", Context.MODE_PRIVATE);

        if (preferences.getBoolean("hasCut", false)) {
            preferences.edit().putBoolean("hasCut", false).commit();
            // onResume already runs on the UI thread, so runOnUiThread runs its block at once. The
            // urgent list is redrawn, and then a new thread fills in metadata for urgent entries
            // whose duration is still null.
            CCKit.getInstance().getCameraManager().loadUrgentVideos();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    urgentVideoFragment.refreshList();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                loadUrgentVideos();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger2.error("视频损坏");
                            }
                        }
                    }).start();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. The tab and map album cases do nothing while
        // editMode is true.
        switch (v.getId()) {
            case R.id.back_btn:
                handleBack();
                break;
            case R.id.select_btn:
                // Flips allSelected and applies it to the current tab. For example, going from
                // false to true sets the label to deselect_all and marks every entry of that tab's
                // type as selected.
                allSelected = !allSelected;
                if (allSelected) {
                    selectButton.setText(getString(R.string.deselect_all));
                    setAllSelected(true);
                } else {
                    selectButton.setText(getString(R.string.select_all));
                    setAllSelected(false);
                }
                break;
            case R.id.edit_btn:
                // Entering edit mode hides back and shows the bottom bar. select all appears only
                // when the current tab's list has entries. Share is hidden on the video (0) and
                // voice (3) tabs and shown on the urgent (2) and photo (1) tabs.
                editMode = !editMode;
                if (editMode) {
                    editButton.setText(getString(R.string.cancel));
                    backButton.setVisibility(View.GONE);
                    // Edit loses focusability while editing, and select all asks for focus in its
                    // place. The leaving branch makes edit focusable again and moves focus back to
                    // it.
                    editButton.setFocusable(false);

                    bottomLayout.setVisibility(View.VISIBLE);

                    if (currentTab == 0) {
                        shareButton.setVisibility(View.INVISIBLE);
                        if (videoFiles.size() > 0) {
                            selectButton.setText(getString(R.string.select_all));
                            selectButton.setVisibility(View.VISIBLE);
                            selectButton.requestFocus();
                        }
                    } else if (currentTab == 3) {
                        shareButton.setVisibility(View.INVISIBLE);
                        if (voiceFiles.size() > 0) {
                            selectButton.setText(getString(R.string.select_all));
                            selectButton.setVisibility(View.VISIBLE);
                            selectButton.requestFocus();
                        }
                    } else if (currentTab == 2) {
                        shareButton.setVisibility(View.VISIBLE);
                        if (urgentFiles.size() > 0) {
                            selectButton.setText(getString(R.string.select_all));
                            selectButton.setVisibility(View.VISIBLE);
                            selectButton.requestFocus();
                        }
                    } else if (currentTab == 1) {
                        shareButton.setVisibility(View.VISIBLE);
                        if (photoFiles.size() > 0) {
                            selectButton.setText(getString(R.string.select_all));
                            selectButton.setVisibility(View.VISIBLE);
                            selectButton.requestFocus();
                        }
                    }
                } else {
                    // Leaving edit mode restores the normal toolbar and clears every selection on
                    // the current tab, so the next edit session starts with nothing selected. Tabs
                    // cannot change while editing, so the current tab is the only one that can
                    // hold selections.
                    editButton.setFocusable(true);
                    editButton.setFocusableInTouchMode(true);
                    editButton.requestFocus();
                    editButton.setText(getString(R.string.edit));
                    selectButton.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.GONE);

                    setAllSelected(false);
                    allSelected = false;
                }
                break;
            case R.id.trash_btn:
                // deleteSelected and shareSelected both check editMode and currentTab themselves.
                deleteSelected();
                break;
            case R.id.share_btn:
                shareSelected();
                break;

            case R.id.txt_video:
                // Switching tabs recolours all four labels and shows only that tab's fragment. A
                // click on the tab that is already current changes nothing.
                if (!editMode) {
                    if (this.currentTab != 0) {
                        this.currentTab = 0;
                        videoTab.setTextColor(getResources().getColor(R.color.color_selected));
                        voiceTab.setTextColor(getResources().getColor(R.color.color_txt_white));
                        otherTab.setTextColor(getResources().getColor(R.color.color_txt_white));
                        photoTab.setTextColor(getResources().getColor(R.color.color_txt_white));
                        fragmentManager.beginTransaction().hide(voiceFragment).hide(urgentVideoFragment).hide(photoFragment).show(videoFragment).commit();
                    }
                }
                break;
            case R.id.txt_voice:
                if (!editMode) {
                    if (this.currentTab != 3) {
                        this.currentTab = 3;
                        videoTab.setTextColor(getResources().getColor(R.color.color_txt_white));
                        voiceTab.setTextColor(getResources().getColor(R.color.color_selected));
                        otherTab.setTextColor(getResources().getColor(R.color.color_txt_white));
                        photoTab.setTextColor(getResources().getColor(R.color.color_txt_white));
                        fragmentManager.beginTransaction().show(voiceFragment).hide(urgentVideoFragment).hide(photoFragment).hide(videoFragment).commit();
                    }
                }
                break;

            case R.id.txt_photo:
                if (!editMode) {
                    if (this.currentTab != 1) {
                        this.currentTab = 1;
                        videoTab.setTextColor(getResources().getColor(R.color.color_txt_white));
                        voiceTab.setTextColor(getResources().getColor(R.color.color_txt_white));
                        otherTab.setTextColor(getResources().getColor(R.color.color_txt_white));
                        photoTab.setTextColor(getResources().getColor(R.color.color_selected));
                        fragmentManager.beginTransaction().show(photoFragment).hide(videoFragment).hide(voiceFragment).hide(urgentVideoFragment).commit();
                    }
                }
                break;
            // The urgent tab, currentTab 2, shows urgentVideoFragment.
            case R.id.txt_other:    // urgent
                if (!editMode) {
                    if (this.currentTab != 2) {
                        this.currentTab = 2;
                        videoTab.setTextColor(getResources().getColor(R.color.color_txt_white));
                        voiceTab.setTextColor(getResources().getColor(R.color.color_txt_white));
                        otherTab.setTextColor(getResources().getColor(R.color.color_selected));
                        photoTab.setTextColor(getResources().getColor(R.color.color_txt_white));
                        fragmentManager.beginTransaction().show(urgentVideoFragment).hide(videoFragment).hide(voiceFragment).hide(photoFragment).commit();
                    }
                }
                break;

            case R.id.tv_map_album:
                if (!editMode) {

                    // In the map_setting preferences, isGoogleMode defaults to true. True starts
                    // MapAlbum2Activity and false starts MapAlbumActivity. Both receive
                    // isConnect=false and are started for REQUEST_MAP_ALBUM so that photos reload
                    // on return.
                    SharedPreferences sp = getSharedPreferences("map_setting", Context.MODE_PRIVATE);

                    boolean isGoogle = sp.getBoolean("isGoogleMode", true);

                    Class intent_class;

                    if (isGoogle) {
                        intent_class = MapAlbum2Activity.class;
                    } else {
                        intent_class = MapAlbumActivity.class;
                    }

                    Intent intent = new Intent(LocalActivity.this, intent_class);

                    Bundle bundle = new Bundle();

                    bundle.putBoolean("isConnect", false);

                    intent.putExtras(bundle);

                    startActivityForResult(intent, REQUEST_MAP_ALBUM);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only requestCode is checked, so the reload runs for any result code, a cancelled return
        // included. The camera manager reloads photos on a worker thread. The photo fragment is
        // then refreshed, the dialog dismissed and the edit button rechecked on the UI thread.
        if (requestCode == REQUEST_MAP_ALBUM) {
            Logger2.info("onActivityResult");

            loadingDialog.show();

            new Thread(new Runnable() {
                public void run() {
                    CCKit.getInstance().getCameraManager().loadPhotos();

                    runOnUiThread(new Runnable() {
                        public void run() {
                            photoFragment.refreshList();
                            loadingDialog.dismiss();
                            updateEditButton();
                        }
                    });

                }
            }).start();
        }
    }

    /**
     * Sets selected on those entries of the current tab whose type matches the tab (0 video, 3
     * voice, 2 urgent, 1 photo), leaving entries of other types such as 5 unchanged, then
     * refreshes that tab's fragment. Any currentTab other than 0, 3 or 2 takes the photo branch.
     */
    private void setAllSelected(boolean allSelected) {
        if (currentTab == 0) {
            for (MediaFile mediaFile : videoFiles) {
                if (mediaFile.type == 0) {
                    mediaFile.selected = allSelected;
                }
            }
            videoFragment.refreshList();
        } else if (currentTab == 3) {
            for (MediaFile mediaFile : voiceFiles) {
                if (mediaFile.type == 3) {
                    mediaFile.selected = allSelected;
                }
            }
            voiceFragment.refreshList();
        } else if (currentTab == 2) { // Urgent tab
            for (MediaFile mediaFile : urgentFiles) {
                if (mediaFile.type == 2) {
                    mediaFile.selected = allSelected;
                }
            }
            urgentVideoFragment.refreshList();
        } else {
            for (MediaFile mediaFile : photoFiles) {
                if (mediaFile.type == 1) {
                    mediaFile.selected = allSelected;
                }
            }
            photoFragment.refreshList();
        }
    }

    /**
     * Hides the edit button only when all four lists are empty. The first test returns when video,
     * voice or photo has an entry, and the second when any of the four does. For example, one
     * urgent entry and nothing else keeps the button shown. This method never makes the button
     * visible again.
     */
    public void updateEditButton() {
        if (!(videoFiles.size() == 0 && voiceFiles.size() == 0 && photoFiles.size() == 0)
                || !(videoFiles.size() == 0 && voiceFiles.size() == 0 && photoFiles.size() == 0
                && urgentFiles.size() == 0)
                ) {
            return;
        }

        editButton.setVisibility(View.GONE);
    }

    /**
     * Re-derives allSelected from the current tab. If any entry of the tab's type is still
     * unselected, the label becomes select_all; otherwise it becomes deselect_all. An empty list,
     * or one holding only other types, finds nothing unselected and so sets allSelected to true.
     */
    public void updateSelectButton() {
        boolean hasUnselected = false;
        if (currentTab == 0) {
            for (MediaFile mediaFile : videoFiles) {
                if (mediaFile.type == 0
                        && !mediaFile.selected) {
                    hasUnselected = true;
                    break;
                }
            }
        } else if (currentTab == 3) {
            for (MediaFile mediaFile : voiceFiles) {
                if (mediaFile.type == 3
                        && !mediaFile.selected) {
                    hasUnselected = true;
                    break;
                }
            }
        } else if (currentTab == 2) {
            for (MediaFile mediaFile : urgentFiles) {
                if (mediaFile.type == 2
                        && !mediaFile.selected) {
                    hasUnselected = true;
                    break;
                }
            }
        } else {
            for (MediaFile mediaFile : photoFiles) {
                if (mediaFile.type == 1
                        && !mediaFile.selected) {
                    hasUnselected = true;
                    break;
                }
            }
        }

        if (hasUnselected) {
            allSelected = false;
            selectButton.setText(getString(R.string.select_all));
        } else {
            allSelected = true;
            selectButton.setText(getString(R.string.deselect_all));
        }
    }

    @Override
    public void onBackPressed() {
        // handleBack clears selections if editing and calls finish. The superclass handler still
        // runs afterward.
        handleBack();
        super.onBackPressed();
    }

    private void handleBack() {
        // The selected flags sit on MediaFile objects that came from the camera manager, so they
        // are cleared on the current tab before the activity closes.
        if (editMode) {
            setAllSelected(false);
        }
        finish();
    }

    /**
     * Runs on the worker thread started in onCreate. For each entry of type 0 or 3 whose duration
     * is null and whose file exists, it fills in size, sizeText and duration, adds resolution for
     * type 0, and then posts updateItem for that row. Entries whose duration is already set are
     * skipped, so a repeated pass touches only unread files.
     */
    private void loadVideos() throws IOException {
        Logger2.info("read LocalVideo size:" + videoFiles.size());

        DecimalFormat df = null;
        File dataFile;
        MediaFile videoFile;
        int i;
        for (i = 0; i < videoFiles.size(); i++) {
            videoFile = videoFiles.get(i);

            Logger2.info("read LocalVideo flag:" + videoFile.type);
            if ((videoFile.type == 0 || videoFile.type == 3)
            ) {
                if (videoFile.duration == null) {
                    dataFile = new File(videoFile.path);

                    if (dataFile.exists()) {


                        // The DecimalFormat is created once, and only when some file actually
                        // needs formatting.
                        if (df == null) {
                            df = new DecimalFormat("0.00");
                        }

                        // The size is first computed in KB. Under 1024 KB it is shown as KB,
                        // otherwise divided again and shown as MB. For example, 524,288 bytes
                        // gives 512.00KB and 3,145,728 bytes gives 3072 KB, shown as 3.00MB.
                        videoFile.size = dataFile.length() * 1.0f / 1024;
                        if (videoFile.size < 1024) {
                            videoFile.sizeText = df.format(videoFile.size) + "KB";
                        } else {
                            videoFile.size = videoFile.size / 1024;
                            videoFile.sizeText = df.format(videoFile.size) + "MB";
                        }

                        Uri uri = Uri.fromFile(dataFile);
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();

                        // When setDataSource throws a RuntimeException, the entry keeps its size
                        // but its duration stays null. That file is therefore tried again on a
                        // later pass, and no row update is posted for it now.
                        try {
                            mmr.setDataSource(LocalActivity.this, uri);
                        } catch (RuntimeException e) {
                            Logger2.error("视频损坏");
                            mmr.release();
                            continue;
                        }
                        String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                        // formatDuration returns an empty string when no duration can be parsed.
                        // Duration is then non-null, so the entry is not read again on a later
                        // pass.
                        videoFile.duration = formatDuration(durationStr);
                        Logger2.info("getDuration:" + durationStr + ", duration:" + videoFile.duration);

                        if (videoFile.type == 0) {
                            // Width and height are read as two separate strings and joined with x,
                            // for example 1920x1080.
                            videoFile.resolution = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) +
                                    "x" + mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                            Logger2.info("resolution:" + videoFile.resolution);
                        }

                        // The retriever is released here on the normal path. A file rejected by
                        // setDataSource releases it there and is skipped, so the loop continues
                        // with the next entry.
                        mmr.release();

                        // The loop variable changes before the posted runnable runs on the UI
                        // thread, so the row index is copied into a final local first.
                        final int index = i;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                videoFragment.updateItem(index);
                            }
                        });
                    }
                }

            }
        }
    }

    /**
     * The same pass as loadVideos, applied to the voice list. It reads only type 3 entries,
     * records no resolution and posts its row updates to voiceFragment.
     */
    private void loadVoices() throws IOException {
        Logger2.info("readLocalVideo size:" + voiceFiles.size());
        DecimalFormat df = null;
        File dataFile;
        MediaFile voiceFile;
        int i;
        for (i = 0; i < voiceFiles.size(); i++) {
            voiceFile = voiceFiles.get(i);

            Logger2.info("readLocalVideo flag:" + voiceFile.type);
            if ((voiceFile.type == 3) && voiceFile.duration == null) {
                dataFile = new File(voiceFile.path);

                if (dataFile.exists()) {

                    if (df == null) {
                        df = new DecimalFormat("0.00");
                    }

                    // The same KB/MB rule as in loadVideos. For example, 2,048,000 bytes gives
                    // 2000 KB, which is over 1024 and so is shown as 1.95MB.
                    voiceFile.size = dataFile.length() * 1.0f / 1024;
                    if (voiceFile.size < 1024) {
                        voiceFile.sizeText = df.format(voiceFile.size) + "KB";
                    } else {
                        voiceFile.size = voiceFile.size / 1024;
                        voiceFile.sizeText = df.format(voiceFile.size) + "MB";
                    }
                    Logger2.debug("fileSize = " + voiceFile.sizeText);
                    Uri uri = Uri.fromFile(dataFile);
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();

                    try {
                        // An unreadable file is released and skipped with its duration still null,
                        // so a later pass will try it again.
                        mmr.setDataSource(LocalActivity.this, uri);
                    } catch (RuntimeException e) {
                        Logger2.error("视频损坏");
                        mmr.release();
                        continue;
                    }
                    String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    Logger2.info("getDuration:" + durationStr);

                    voiceFile.duration = formatDuration(durationStr);

                    mmr.release();

                    final int index = i;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            voiceFragment.updateItem(index);
                        }
                    });
                }
            }
        }
    }

    /**
     * The same pass for urgent entries of type 2, with two differences. Resolution is always read,
     * and size is always in MB with the pattern #.00 and a space before MB. For example, 524,288
     * bytes gives 0.5, shown as .50 MB, because # leaves out a zero integer part.
     */
    private void loadUrgentVideos() throws IOException {
        Logger2.info("read LocalUrgentVideo size:" + urgentFiles.size());

        DecimalFormat df = null;
        File videoFile;
        MediaFile urgentVideoFile;
        int i;
        for (i = 0; i < urgentFiles.size(); i++) {
            urgentVideoFile = urgentFiles.get(i);

            Logger2.info("read LocalUrgentVideo flag:" + urgentVideoFile.type);
            if ((urgentVideoFile.type == 2)
                    && urgentVideoFile.duration == null) {
                videoFile = new File(urgentVideoFile.path);

                if (videoFile.exists()) {

                    if (df == null) {
                        df = new DecimalFormat("#.00");
                    }

                    // Two divisions by 1024 turn bytes into MB. 10,485,760 bytes gives 10.00 MB.
                    urgentVideoFile.size = videoFile.length() * 1.0f / 1024 / 1024;
                    urgentVideoFile.sizeText = df.format(urgentVideoFile.size) + " MB";

                    Uri uri = Uri.fromFile(videoFile);
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();

                    try {
                        mmr.setDataSource(LocalActivity.this, uri);
                    } catch (RuntimeException e) {
                        Logger2.error("视频损坏");
                        mmr.release();
                        continue;
                    }
                    String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    Logger2.info("getDuration:" + durationStr);

                    urgentVideoFile.duration = formatDuration(durationStr);
                    // Urgent entries always get a resolution, whatever their type field, since
                    // only type 2 reaches this point.
                    urgentVideoFile.resolution = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) +
                            "x" + mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    mmr.release();

                    final int index = i;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            urgentVideoFragment.updateItem(index);
                        }
                    });
                }
            }
        }
    }

    /**
     * Takes milliseconds as a string, truncates to whole seconds and returns mm:ss. For example,
     * 125432 gives 125 s, which is 2 min 5 s, returned as 02:05. Minutes are never folded into
     * hours, so 3,725,000 ms gives 62:05. A null or non-numeric string makes Long.valueOf throw,
     * and the method returns an empty string.
     */
    private String formatDuration(String durationStr) {
        Long ms = 0l;
        try {
            ms = Long.valueOf(durationStr) / 1000;
        } catch (Exception e) {
            e.printStackTrace();
            // 时长缺失或无法解析
            return "";
        }

        Long minute = ms / 60;
        Long second = ms % 60;
        // %02d pads to at least two digits. A larger value, such as 125 minutes, prints in full.
        return String.format("%1$02d:%2$02d", minute, second);

    }

    /**
     * Acts only in edit mode and only on the current tab. If nothing is selected it shows a prompt
     * and stops; otherwise a confirm dialog performs the removal. Each tab deletes from its own
     * CameraConfig directory key, using the entry's fileName: video uses primaryKey, voice
     * secondaryKey, urgent fourthKey and photo thirdKey.
     */
    public void deleteSelected() {
        if (editMode && currentTab == 0) {  //videos

            boolean hasSelected = false;
            for (MediaFile file : videoFiles) {
                if (file.selected) {
                    hasSelected = true;
                    break;
                }
            }

            if (!hasSelected) {
                new ConfirmDialog(this, getString(R.string.want_del_video)).show();
                return;
            }

            ConfirmDialog dialog = new ConfirmDialog(this, null, getString(R.string.del_video_confirm),
                    getString(R.string.cancel), getString(R.string.ok));
            dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {

                @Override
                public void onConfirm(DialogInterface dialog) {
                    // The loop walks by index because entries are removed as it goes. After each
                    // removal i is stepped back, so the entry that shifted into the freed slot is
                    // examined next.
                    for (int i = 0; i < videoFiles.size(); i++) {
                        MediaFile file = videoFiles.get(i);

                        if (file.selected) {
                            // The list and the fragment are updated with the same index so the
                            // rows stay aligned with the list.
                            videoFiles.remove(i);
                            videoFragment.removeItem(i);

                            // The thumbnail bitmap is recycled now that its row is gone.
                            if (file.thumbnail != null && !file.thumbnail.isRecycled()) {
                                file.thumbnail.recycle();
                                file.thumbnail = null;
                                Logger2.info("bitmap recycle");
                            }

                            // A video with hasGps also loses the separate file at gpsPath.
                            if (file.hasGps) {
                                File localFile = new File(file.gpsPath);
                                localFile.delete();
                            }

                            File filevideo = new File(CameraConfig.primaryKey, file.fileName);
                            filevideo.delete();

                            // After the decrement, i points at the entry just before the removed
                            // one. For example, with [5, A, 5, B] and B selected: B is removed and
                            // i becomes 2, a type-5 entry now at the end, so it is removed too and
                            // i becomes 1.
                            i--;

                            // drop a type-5 entry that is left without files after it
                            if ((videoFiles.size() - 1) == i && videoFiles.get(i).type == 5) {
                                videoFiles.remove(i);
                                videoFragment.removeItem(i);
                                i--;
                            } else if (videoFiles.get(i).type == 5 &&
                                    videoFiles.get(i + 1).type == 5) {
                                videoFiles.remove(i);
                                videoFragment.removeItem(i);
                                i--;
                            }

                        }
                    }

                    // performClick on edit leaves edit mode through onClick, which clears
                    // selections and restores the toolbar. updateEditButton then hides edit if
                    // every list is now empty.
                    editButton.performClick();
                    updateEditButton();
                }

                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
            dialog.show();
        } else if (editMode && currentTab == 3) {  //VOICE FILES
            boolean hasSelected = false;
            for (MediaFile file : voiceFiles) {
                if (file.selected) {
                    hasSelected = true;
                    break;
                }
            }
            if (!hasSelected) {
                new ConfirmDialog(this, getString(R.string.want_del_voice)).show();
                return;
            }

            ConfirmDialog dialog = new ConfirmDialog(this, null, getString(R.string.del_voice_confirm),
                    getString(R.string.cancel), getString(R.string.ok));
            dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {

                @Override
                public void onConfirm(DialogInterface dialog) {
                    // Voice entries have no thumbnail or GPS handling here; only their file under
                    // secondaryKey is deleted.
                    for (int i = 0; i < voiceFiles.size(); i++) {
                        MediaFile file = voiceFiles.get(i);

                        if (file.selected) {
                            voiceFiles.remove(i);
                            voiceFragment.removeItem(i);

                            File filevoices = new File(CameraConfig.secondaryKey, file.fileName);
                            filevoices.delete();

                            i--;

                            // The same trailing and doubled type-5 cleanup as in the video branch.
                            if ((voiceFiles.size() - 1) == i && voiceFiles.get(i).type == 5) {
                                voiceFiles.remove(i);
                                voiceFragment.removeItem(i);
                                i--;
                            } else if (voiceFiles.get(i).type == 5 &&
                                    voiceFiles.get(i + 1).type == 5) {
                                voiceFiles.remove(i);
                                voiceFragment.removeItem(i);
                                i--;
                            }

                        }
                    }

                    editButton.performClick();
                    updateEditButton();
                }

                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
            dialog.show();
        } else if (editMode && currentTab == 2) {  //urgent files
            boolean hasSelected = false;
            for (MediaFile file : urgentFiles) {
                if (file.selected) {
                    hasSelected = true;
                    break;
                }
            }
            if (!hasSelected) {                                                                     // show dialog box to user that no file selected in case
                new ConfirmDialog(this, getString(R.string.want_del_video)).show();
                return;
            }

            ConfirmDialog dialog = new ConfirmDialog(this, null, getString(R.string.del_video_confirm),
                    getString(R.string.cancel), getString(R.string.ok));
            dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {

                @Override
                public void onConfirm(DialogInterface dialog) {
                    for (int i = 0; i < urgentFiles.size(); i++) {
                        MediaFile file = urgentFiles.get(i);

                        if (file.selected) {
                            urgentFiles.remove(i);
                            // The urgent row is removed at the same index as the list entry, then
                            // its thumbnail is recycled.
                            urgentVideoFragment.removeItem(i);

                            if (file.thumbnail != null && !file.thumbnail.isRecycled()) {
                                file.thumbnail.recycle();
                                file.thumbnail = null;
                                Logger2.info("bitmap recycle");
                            }

                            // Unlike the other tabs, the urgent file is deleted only if it exists
                            // under fourthKey.
                            File fileh04 = new File(CameraConfig.fourthKey, file.fileName);
                            if (fileh04.exists()) {
                                fileh04.delete();
                            }

                            i--;

                            if ((urgentFiles.size() - 1) == i && urgentFiles.get(i).type == 5) {
                                urgentFiles.remove(i);
                                urgentVideoFragment.removeItem(i);
                                i--;
                            } else if (urgentFiles.get(i).type == 5 &&
                                    urgentFiles.get(i + 1).type == 5) {
                                urgentFiles.remove(i);
                                urgentVideoFragment.removeItem(i);
                                i--;
                            }

                        }
                    }
                    // Leaves edit mode and rechecks the edit button, as the video branch does.
                    editButton.performClick();
                    updateEditButton();
                }

                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
            dialog.show();
        } else if (editMode && currentTab == 1) {  //photo files
            boolean hasSelected = false;
            for (MediaFile file : photoFiles) {
                if (file.selected) {
                    hasSelected = true;
                    break;
                }
            }
            if (!hasSelected) {
                new ConfirmDialog(this, getString(R.string.want_del_photo)).show();
                return;
            }

            ConfirmDialog dialog = new ConfirmDialog(this, null,
                    getString(R.string.del_photo_confirm),
                    getString(R.string.cancel),
                    getString(R.string.ok));
            dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {

                @Override
                public void onConfirm(DialogInterface dialog) {
                    for (int i = 0; i < photoFiles.size(); i++) {
                        MediaFile file = photoFiles.get(i);
                        if (file.selected) {
                            photoFiles.remove(i);
                            // Photo rows follow the same index-aligned removal and thumbnail
                            // recycling as videos.
                            photoFragment.removeItem(i);

                            if (file.thumbnail != null && !file.thumbnail.isRecycled()) {
                                file.thumbnail.recycle();
                                file.thumbnail = null;
                                Logger2.info("bitmap recycle");
                            }

                            // The photo file is removed from the directory named by thirdKey.
                            File filephotos = new File(CameraConfig.thirdKey, file.fileName);
                            filephotos.delete();

                            i--;

                            // The same trailing and doubled type-5 cleanup as in the other
                            // branches.
                            if ((photoFiles.size() - 1) == i && photoFiles.get(i).type == 5) {
                                photoFiles.remove(i);
                                photoFragment.removeItem(i);
                                i--;

                            } else if (photoFiles.get(i).type == 5 &&
                                    photoFiles.get(i + 1).type == 5) {
                                photoFiles.remove(i);
                                photoFragment.removeItem(i);
                                i--;
                            }
                        }
                    }
                    editButton.performClick();
                    updateEditButton();
                }

                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
            dialog.show();
        }
    }

    /**
     * 分享文件前的检查：
     * 检查是否连接了摄像头wifi，若是，提示去切换网络
     *
     * @return 未连接摄像头wifi时返回true，否则返回false
     */
    public static boolean ensureNetworkForShare(final Activity a) {
        // When the phone is on the camera's network, confirming the dialog hands the activity to
        // WifiUtils.enableWifiAndOpenPicker. The share is not retried afterward, so the user must
        // press share again. Otherwise LicenseChecker.verifyLicense runs before the method returns
        // true.
        if (WifiUtils.isConnectedToCamera(a)) {
            ConfirmDialog dialog = new ConfirmDialog(a, null, a.getString(R.string.share_need_network),
                    a.getString(R.string.cancel), a.getString(R.string.ok));
            dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm(DialogInterface dialog) {
                    WifiUtils.enableWifiAndOpenPicker(a);
                }

                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            dialog.show();
            return false;
        }

        LicenseChecker.verifyLicense(a);
        return true;
    }

    /**
     * Returns the path of each selected entry whose file currently exists, in list order. Selected
     * entries whose files are gone are left out, so the result can be empty even when something is
     * selected.
     */
    public List<String> getSelectedPaths(ArrayList<MediaFile> mediaFiles) {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < mediaFiles.size(); i++) {
            MediaFile file = mediaFiles.get(i);
            if (file.selected) {
                File selectedFile = new File(file.path);
                if (selectedFile.exists()) {
                    paths.add(file.path);
                }
            }
        }
        return paths;
    }


    /**
     * Has branches for the video (0), urgent (2) and photo (1) tabs. No branch matches the voice
     * tab, where onClick also hides the share button.
     */
    public void shareSelected() {
        if (editMode && currentTab == 0) {
            final List<String> paths = getSelectedPaths(videoFiles);

            // An empty path list, because nothing is selected or every selected file is gone,
            // shows a prompt and stops before the network check.
            if (paths.size() == 0) {
                new ConfirmDialog(this, getString(R.string.want_share_video)).show();
                return;
            }

            if (!ensureNetworkForShare(this)) {
                return;
            }

            Logger2.info("start shareFiles");

            // A single video over 20971520 bytes first shows share_video_limited and is shared
            // only from the OK handler. A smaller one is shared at once. Several videos skip the
            // size check.
            if (paths.size() == 1) {
                File videoFile = new File(paths.get(0));
                if (videoFile.length() > 20971520L) { // 20 MB
                    ConfirmDialog dialog = new ConfirmDialog(this, null,
                            getString(R.string.share_video_limited), getString(R.string.ok));
                    dialog.setListener(new ConfirmDialog.OkListener() {

                        @Override
                        public void onOk(DialogInterface dialog) {
                            ShareUtils.shareSingle(LocalActivity.this, getString(R.string.share),
                                    getString(R.string.share), "video share", paths.get(0), "video/*");
                            // Edit mode is left from inside the OK handler, so it ends only after
                            // the user accepts the notice.
                            editButton.performClick();
                        }
                    });
                    dialog.show();
                } else {
                    ShareUtils.shareSingle(this, getString(R.string.share), getString(R.string.share),
                            "video share", paths.get(0), "video/*");
                    editButton.performClick();
                }

            } else {
                ShareUtils.shareMultiple(this, getString(R.string.share), getString(R.string.share),
                        "video share", paths, "video/*");
                editButton.performClick();
            }
        } else if (editMode && currentTab == 2) {
            // The urgent branch follows the video branch step for step: same prompt, network check
            // and 20 MB notice.
            final List<String> paths = getSelectedPaths(urgentFiles);

            if (paths.size() == 0) {
                new ConfirmDialog(this, getString(R.string.want_share_video)).show();
                return;
            }

            if (!ensureNetworkForShare(this)) {
                return;
            }

            Logger2.info("start shareFiles");

            if (paths.size() == 1) {
                File videoFile = new File(paths.get(0));
                if (videoFile.length() > 20971520L) { // 20 MB
                    ConfirmDialog dialog = new ConfirmDialog(this, null,
                            getString(R.string.share_video_limited), getString(R.string.ok));
                    dialog.setListener(new ConfirmDialog.OkListener() {
                        @Override
                        public void onOk(DialogInterface dialog) {
                            ShareUtils.shareSingle(LocalActivity.this, getString(R.string.share),
                                    getString(R.string.share), "video share", paths.get(0), "video/*");
                            editButton.performClick();
                        }
                    });
                    dialog.show();
                } else {
                    ShareUtils.shareSingle(this, getString(R.string.share), getString(R.string.share),
                            "video share", paths.get(0), "video/*");
                    editButton.performClick();
                }
            } else {
                ShareUtils.shareMultiple(this, getString(R.string.share), getString(R.string.share),
                        "video share", paths, "video/*");
                editButton.performClick();
            }
        } else if (editMode && currentTab == 1) {
            // The selection test here looks only at the flags. Whether each file exists is checked
            // while the paths are built below.
            boolean hasSelected = false;
            for (MediaFile file : photoFiles) {
                if (file.selected) {
                    hasSelected = true;
                    break;
                }
            }

            if (!hasSelected) {
                new ConfirmDialog(this, getString(R.string.want_share_photo)).show();
                return;
            }

            if (!ensureNetworkForShare(this)) {
                return;
            }

            Logger2.info("start shareFiles");

            // Builds the same list getSelectedPaths would return for photoFiles: only selected
            // entries whose files still exist.
            List<String> paths = new ArrayList<>();
            for (int i = 0; i < photoFiles.size(); i++) {
                MediaFile file = photoFiles.get(i);
                if (file.selected) {
                    File f = new File(file.path);
                    if (f.exists()) {
                        paths.add(file.path);
                    }
                }
            }

            ShareUtils.shareMultiple(this, getString(R.string.share), getString(R.string.share),
                    "photo share", paths, "image/*");
            editButton.performClick();

        }
    }
}
