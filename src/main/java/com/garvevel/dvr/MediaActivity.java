/*
 * Lists a camera's media files in two places: files read from the camera over Wi-Fi (the SD side,
 * tabType 0) and files already downloaded to the phone (the local side, tabType 1). Each side has
 * a video, a photo and an urgent tab, and six fragments in one container are shown and hidden to
 * match. Camera responses reach remoteListener, are regrouped by groupRemoteFiles into date header
 * rows and file rows, and then get thumbnails fetched with the row index as request code. Local
 * lists are rescanned from disk on worker threads and regrouped by groupLocalFiles, then filled
 * with size, duration and resolution. Edit mode freezes the tab controls while selections drive
 * download, delete and share. MediaHandler carries download progress and results back to the
 * progress dialog.
 */
package com.garvevel.dvr;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;
import dialog.ProgressDialog;

import app.net.CameraCommands;
import app.net.Logger2;
import app.net.ResponseParser;
import app.net.ShareUtils;

import com.garvevel.BaseActivity;
import com.garvevel.cckit.CCKit;
import com.garvevel.cckit.CameraConfig;
import com.garvevel.model.MediaFile;
import com.garvevel.model.ParseResult;
import com.garvevel.utils.FileNameUtils;
import com.garvevel.utils.ListParser;
import com.garvevel.utils.MediaDownloader;
import com.samoon.c004.cardvr.R;
import com.yanzhenjie.nohttp.rest.CacheMode;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * This class is the click listener for every button and tab in the layout. Its state lives in
 * fields changed on the UI thread. The scan, metadata and thumbnail methods start worker threads
 * that also read these lists and write item fields, and they post row refreshes back through
 * runOnUiThread.
 */
public class MediaActivity extends BaseActivity implements View.OnClickListener {
	private Button sdButton;
	private Button localButton;
	private TextView videoTab;
	private TextView tabOther;
	private TextView tabPhoto;
	private Button selectButton;
	private Button editButton;
	private TextView mapAlbumText;
	private ImageButton backButton;
	private ImageButton searchButton;
	private ImageButton downloadButton;
	private ImageButton trashButton;
	private ImageButton shareButton;
	/**
	 * Six fragments share one container. onCreate adds all of them when connected, and each tab
	 * switch commits one transaction that shows a single fragment and hides the other five.
	 */
	private RemoteVideoFragment remoteVideoFragment;
	private RemoteVideoFragment remoteUrgentFragment;
	private RemotePhotoFragment remotePhotoFragment;
	private LocalVideoFragment localVideoFragment;
	private LocalVideoFragment localUrgentFragment;
	private LocalPhotoFragment localPhotoFragment;
	private RelativeLayout bottomLayout;
	private FragmentManager fragmentManager;
	private LoadingDialog loadingDialog;
	private ProgressDialog progressDialog;
	/**
	 * Holds only the newest downloader. Starting a download, or cancelling through the progress
	 * dialog, cancels the previous task and clears this field first.
	 */
	private MediaDownloader downloadTask;
	private MediaHandler mediaHandler;

	/**
	 * These are used as the request 'what' codes for paged lists, so remoteListener can tell a
	 * video page (11) from a photo page (12). The same listener also receives the command codes 1,
	 * 3015 and 8013.
	 */
	private final int REQUEST_CODE_VIDEO = 11;// 拉取远端视频
	private final int REQUEST_CODE_PHOTO = 12;// 拉取远端照片

	/**
	 * The remote fragments are built on these exact list objects, so every update clears and
	 * refills them in place rather than assigning new lists. After grouping, each list mixes date
	 * header rows (type 5) with file rows, and a row's index is also the request code for its
	 * thumbnail.
	 */
	private final ArrayList<MediaFile> remoteVideos = new ArrayList<MediaFile>();// 远程拉取的视频
	private final ArrayList<MediaFile> remoteUrgentVideos = new ArrayList<MediaFile>();// 远程拉取的紧急视频
	private final ArrayList<MediaFile> remotePhotos = new ArrayList<MediaFile>();// 远程拉取的照片
	/**
	 * Filled from the camera manager in onCreate; a null result is replaced with an empty list.
	 * The local fragments are built on these objects, and the rescans clear and refill them in
	 * place.
	 */
	private ArrayList<MediaFile> localVideos = null;// 本地已下载的视频
	private ArrayList<MediaFile> localUrgentVideos = null;// 本地已下载的紧急视频
	private ArrayList<MediaFile> localPhotos = null;// 本地已下载的照片

	/**
	 * For tabType, 0 is the SD (remote) side and 1 is the local side. For tabMode, 0 is the video
	 * tab, 1 the photo tab and 2 the third tab, which holds urgent videos. Most branches below use
	 * this pair to pick one of the six lists and fragments.
	 */
	private int tabType = 0;
	private int tabMode = 0;
	/**
	 * Formatted as yyyy/MM/dd in onCreate. groupRemoteFiles compares it as a plain string with
	 * MediaFile.date.
	 */
	private String todayDate = null;
	/**
	 * Counts resends of command 3035 triggered by failing statuses in remoteListener. Resends stop
	 * once it reaches 2, and onResume sets it back to 0.
	 */
	private int retryCount = 0;
	public boolean connected = false;
	/**
	 * Every thumbnail request is tagged with this object, so handleBack can cancel all of them in
	 * one cancelRequests call.
	 */
	private Object cancelSign = new Object();
	public boolean editMode = false;
	public boolean allSelected = false;// 是否全选
	public boolean dataLoaded = false;
	/**
	 * When true, setAllSelected redraws the remote fragments through updateEmptyView/updateList
	 * instead of refresh(). requestRemoteList sets it to true before sending command 3015.
	 */
	private boolean remoteSelectAll = true;
	/**
	 * showLoadMoreTip clears this on its first call, so the pull-to-load-more toast appears at
	 * most once per activity instance.
	 */
	private boolean loadMoreTipEnabled = true;// 是否显示加载更多提示

	// 地图相册
	private boolean googleMapMode = true;
	/**
	 * A type -1 entry met while grouping clears the matching flag. A full 3015/8013 list clears
	 * both flags before grouping. The SD button shows the loading dialog only while
	 * remoteVideoAvailable is still true.
	 */
	public boolean remoteVideoAvailable = true;
	public boolean remotePhotoAvailable = true;
	/**
	 * Set back to false after a video or photo page response has been handled.
	 */
	public boolean remoteLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media);
		Logger2.debug("MediaActivity onCreate");

		//地图
		SharedPreferences mapSharePrefUserInfo = getSharedPreferences("map_setting", Context.MODE_PRIVATE);
		googleMapMode = mapSharePrefUserInfo.getBoolean("isGoogleMode", true);

		sdButton = (Button) findViewById(R.id.sd_btn);
		sdButton.setOnClickListener(this);
		localButton = (Button) findViewById(R.id.local_btn);
		localButton.setOnClickListener(this);
		videoTab = (TextView) findViewById(R.id.txt_video);
		videoTab.setOnClickListener(this);
		tabOther = (TextView) findViewById(R.id.txt_other);
		tabOther.setOnClickListener(this);
		tabPhoto = (TextView) findViewById(R.id.txt_photo);
		tabPhoto.setOnClickListener(this);

		selectButton = (Button) findViewById(R.id.select_btn);
		selectButton.setOnClickListener(this);
		editButton = (Button) findViewById(R.id.edit_btn);
		editButton.setOnClickListener(this);
		backButton = (ImageButton) findViewById(R.id.back_btn);
		backButton.setOnClickListener(this);
		searchButton = (ImageButton) findViewById(R.id.search_btn);
		searchButton.setOnClickListener(this);
		shareButton = (ImageButton) findViewById(R.id.share_btn);
		shareButton.setOnClickListener(this);

		bottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
		downloadButton = (ImageButton) findViewById(R.id.download_btn);
		downloadButton.setOnClickListener(this);
		trashButton = (ImageButton) findViewById(R.id.trash_btn);
		trashButton.setOnClickListener(this);

		mapAlbumText = (TextView) findViewById(R.id.tv_map_album);
		mapAlbumText.setOnClickListener(this);

		// Null lists from the camera manager are swapped for empty ones. This keeps the fragments,
		// the size checks in edit mode and the scans from ever meeting null.
		localVideos = CCKit.getInstance().getCameraManager().getVideos();
		localUrgentVideos = CCKit.getInstance().getCameraManager().getUrgentVideos();
		localPhotos = CCKit.getInstance().getCameraManager().getPhotos();
		if (localVideos == null) {
			localVideos = new ArrayList<MediaFile>();
		}
		if (localPhotos == null) {
			localPhotos = new ArrayList<MediaFile>();
		}
		if (localUrgentVideos == null) {
			localUrgentVideos = new ArrayList<MediaFile>();
		}

		// Both video tabs reuse the same fragment classes over different lists. Only the local
		// urgent fragment gets setType(2), which matches the type scanLocalUrgentVideos gives its
		// items.
		remoteVideoFragment = new RemoteVideoFragment(remoteVideos);
		remoteUrgentFragment = new RemoteVideoFragment(remoteUrgentVideos);
		remotePhotoFragment = new RemotePhotoFragment(this.remotePhotos);
		localVideoFragment = new LocalVideoFragment(localVideos);
		localUrgentFragment = new LocalVideoFragment(localUrgentVideos);
		localUrgentFragment.setType(2);
		localPhotoFragment = new LocalPhotoFragment(localPhotos);
		fragmentManager = getFragmentManager();
		mediaHandler = new MediaHandler(this);

		loadingDialog = new LoadingDialog(this);
		loadingDialog.setMessage(getString(R.string.loading));
		SimpleDateFormat today = new SimpleDateFormat("yyyy/MM/dd");
		todayDate = today.format(new Date());
		Logger2.debug("todayFormat:" + todayDate);

		// The launching intent's 'connected' extra decides how the screen starts. Without it the
		// activity stays offline: no fragments are added here and no camera request is sent.
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			connected = extras.getBoolean("connected", false);
		}
		if (connected) {
			// A connected session still opens on the local side (tabType 1) with the video tab
			// selected. The tab labels are set for local content.
			tabType = 1;
			tabMode = 0;
			tabOther.setText(R.string.wonderful);
			videoTab.setText(R.string.video);
			videoTab.setTextColor(this.getResources().getColor(R.color.color_selected));

			// All six fragments go into one transaction, and every one except localVideoFragment
			// is hidden. The local video list is therefore visible at once while the remote list
			// is requested.
			fragmentManager.beginTransaction()
					.add(R.id.container, remoteVideoFragment)
					.add(R.id.container, remoteUrgentFragment)
					.add(R.id.container, remotePhotoFragment)
					.add(R.id.container, localVideoFragment)
					.add(R.id.container, localUrgentFragment)
					.add(R.id.container, localPhotoFragment)
					.hide(remoteVideoFragment)
					.hide(remoteUrgentFragment)
					.hide(remotePhotoFragment)
					.hide(localUrgentFragment)
					.hide(localPhotoFragment)
					.commit();

			// Sends command 3015. Its response fills all three remote lists in remoteListener.
			requestRemoteList();
		}

		// Reading metadata opens every local video, so it runs on a worker thread. Both passes sit
		// in one try block, so an exception in the video pass also skips the urgent pass. Either
		// way it is only logged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					readLocalVideoMetadata();
					readLocalUrgentMetadata();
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
		// Resets the retry budget for command 3035 each time the screen comes back.
		retryCount = 0;

		// When the 'hasCut' flag in the 'videoEidt' preferences is set, it is cleared with a
		// synchronous commit() before the urgent folder is rescanned. Each time the flag is set
		// therefore leads to one rescan.
		SharedPreferences sharedPreferences = getSharedPreferences("videoEidt", Context.MODE_PRIVATE);
		boolean hasCut = sharedPreferences.getBoolean("hasCut", false);
		if (hasCut) {
			sharedPreferences.edit().putBoolean("hasCut", false).commit();
			scanLocalUrgentVideos();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only thumbnails in the three remote lists are recycled here; thumbnails of local rows
		// are left untouched in this method. Each bitmap is checked first so an already recycled
		// one is skipped.
		dismissLoading();
		for (MediaFile video : remoteVideos) {
			if (video.thumbnail != null && !video.thumbnail.isRecycled()) {
				video.thumbnail.recycle();
			}
		}
		for (MediaFile video : remoteUrgentVideos) {
			if (video.thumbnail != null && !video.thumbnail.isRecycled()){
				video.thumbnail.recycle();
			}
		}
		for (MediaFile photo : remotePhotos) {
			if (photo.thumbnail != null && !photo.thumbnail.isRecycled()){
				photo.thumbnail.recycle();
			}
		}
	}

	/**
	 * Back is handled entirely by handleBack, and false is returned instead of calling super, so
	 * the default finish-on-back does not run. All other keys go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBack();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.sd_btn:
				// Switching to the SD side resets to the video tab, relabels the tabs for loop and
				// urgent content and shows only remoteVideoFragment. A click while the SD side is
				// already active does nothing. The loading dialog is shown only while
				// remoteVideoAvailable is still true.
				if (tabType != 0) {
					mapAlbumText.setVisibility(View.GONE);
					tabType = 0;
					tabMode = 0;

					sdButton.setBackgroundResource(R.drawable.bg_video_pressed);
					sdButton.setTextColor(getResources().getColor(R.color.color_txt_black));
					
					localButton.setBackgroundResource(R.drawable.bg_photo_normal);
					localButton.setTextColor(getResources().getColor(R.color.color_txt_white));
					videoTab.setTextColor(getResources().getColor(R.color.color_selected));
					videoTab.setText(R.string.loop);

					tabOther.setTextColor(getResources().getColor(R.color.color_txt_white));
					tabOther.setText(R.string.urgent);
					tabPhoto.setTextColor(getResources().getColor(R.color.color_txt_white));

					fragmentManager.beginTransaction()
							.show(remoteVideoFragment)
							.hide(remoteUrgentFragment)
							.hide(remotePhotoFragment)
							.hide(localVideoFragment)
							.hide(localUrgentFragment)
							.hide(localPhotoFragment)
							.commit();

					if (remoteVideoAvailable) {
						loadingDialog.show();
					}
				}
				break;
			case R.id.local_btn:
				// Switching to the local side resets to the video tab, relabels the third tab,
				// shows only localVideoFragment and leaves the loading dialog alone. A repeated
				// click does nothing.
				if (tabType != 1) {
					tabType = 1;
					tabMode = 0;
					sdButton.setBackgroundResource(R.drawable.bg_video_normal);
					sdButton.setTextColor(getResources().getColor(R.color.color_txt_white));
					localButton.setBackgroundResource(R.drawable.bg_photo_pressed);
					localButton.setTextColor(getResources().getColor(R.color.color_txt_black));

					videoTab.setTextColor(getResources().getColor(R.color.color_selected));
					videoTab.setText(R.string.video);

					tabOther.setTextColor(getResources().getColor(R.color.color_txt_white));
					tabOther.setText(R.string.wonderful);
					tabPhoto.setTextColor(getResources().getColor(R.color.color_txt_white));
					fragmentManager.beginTransaction()
							.hide(remoteVideoFragment)
							.hide(remoteUrgentFragment)
							.hide(remotePhotoFragment)
							.show(localVideoFragment)
							.hide(localUrgentFragment)
							.hide(localPhotoFragment)
							.commit();
				}
				break;
			case R.id.tv_map_album:
				//地图相册
				if(!editMode){
					Intent intent = new Intent(MediaActivity.this, MapAlbumActivity.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("isConnect", true);
					intent.putExtras(bundle);
					startActivityForResult(intent, 1001);
				}
				break;
			// Toggles edit mode. Other methods leave edit mode by calling
			// editButton.performClick(), which exits only because editMode is true at that moment.
			// Entering disables the SD/local buttons and the three tabs, so tabType and tabMode
			// cannot change while rows are selected, and every action below relies on that.
			case R.id.edit_btn:
				editMode = !editMode;
				if (editMode) {
					editButton.setText(getString(R.string.cancel));
					backButton.setVisibility(View.GONE);
					editButton.setFocusable(false);

					// On the SD side the download button is shown. The trash button is hidden on
					// the urgent tab, which matches deleteRemoteSelected having no branch for
					// tabMode 2. The select-all button appears only if the current list is
					// non-empty.
					if (tabType == 0) {
						downloadButton.setVisibility(View.VISIBLE);
						shareButton.setVisibility(View.GONE);

						if (tabMode == 0) {
							if (remoteVideos.size() > 0) {
								selectButton.setText(getString(R.string.select_all));
								selectButton.setVisibility(View.VISIBLE);
								selectButton.requestFocus();
							} else {
								if (selectButton.isShown()) {
									selectButton.setVisibility(View.GONE);
								}
							}
							trashButton.setVisibility(View.VISIBLE);
						} else if (tabMode == 1) {
							if (remotePhotos.size() > 0) {
								selectButton.setText(getString(R.string.select_all));
								selectButton.setVisibility(View.VISIBLE);
								selectButton.requestFocus();
							} else {
								if (selectButton.isShown()) {
									selectButton.setVisibility(View.GONE);
								}
							}
							trashButton.setVisibility(View.VISIBLE);
						} else if (tabMode == 2) {
							if (remoteUrgentVideos.size() > 0) {
								selectButton.setText(getString(R.string.select_all));
								selectButton.setVisibility(View.VISIBLE);
								selectButton.requestFocus();
							} else {
								if (selectButton.isShown()) {
									selectButton.setVisibility(View.GONE);
								}
							}
							trashButton.setVisibility(View.GONE);
						}
					} else if (tabType == 1) {
						// On the local side the download button is made INVISIBLE rather than
						// GONE, so it keeps its place in the bottom bar, and trash is always
						// offered.
						downloadButton.setVisibility(View.INVISIBLE);
						shareButton.setVisibility(View.GONE);
						trashButton.setVisibility(View.VISIBLE);
						if (tabMode == 0) {
							if (localVideos.size() > 0) {
								selectButton.setText(getString(R.string.select_all));
								selectButton.setVisibility(View.VISIBLE);
								selectButton.requestFocus();
							} else {
								if(selectButton.isShown()) {
									selectButton.setVisibility(View.GONE);
								}
							}
						} else if (tabMode == 1) {
							if (localPhotos.size() > 0) {
								selectButton.setText(getString(R.string.select_all));
								selectButton.setVisibility(View.VISIBLE);
								selectButton.requestFocus();
							} else {
								if(selectButton.isShown()) {
									selectButton.setVisibility(View.GONE);
								}
							}
						} else if (tabMode == 2) {
							if (localUrgentVideos.size() > 0) {
								selectButton.setText(getString(R.string.select_all));
								selectButton.setVisibility(View.VISIBLE);
								selectButton.requestFocus();
							} else {
								if(selectButton.isShown()) {
									selectButton.setVisibility(View.GONE);
								}
							}
						}
					}

					bottomLayout.setVisibility(View.VISIBLE);
					sdButton.setEnabled(false);
					localButton.setEnabled(false);
					videoTab.setEnabled(false);
					tabPhoto.setEnabled(false);
					tabOther.setEnabled(false);
				} else {
					// Leaving edit mode gives focus back to the edit button, re-enables the tab
					// controls and clears every selection in the current list. allSelected then
					// takes the new editMode value, which is false in this branch.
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
					tabPhoto.setEnabled(true);
					tabOther.setEnabled(true);
					
					setAllSelected(false);
					allSelected = editMode;
				}
				break;
			case R.id.back_btn:// 返回
				handleBack();
				break;
			case R.id.select_btn:
				// Flips allSelected and applies it to every file row of the current list.
				// updateSelectAllLabel can later recompute the flag from the rows themselves.
				allSelected = !allSelected;
				if (allSelected) {
					selectButton.setText(getString(R.string.deselect_all));
					setAllSelected(true);
				} else {
					selectButton.setText(getString(R.string.select_all));
					setAllSelected(false);
				}
				break;
			case R.id.download_btn:
				downloadSelected();
				break;
			case R.id.share_btn:
				shareSelected();
				break;
			case R.id.trash_btn:
				if (tabType == 0) {
					deleteRemoteSelected();
				} else {
					deleteLocalSelected();
				}
				break;
			// Tab clicks only set tabMode. showSelectedTab works out which fragment to show from
			// tabMode together with the current tabType.
			case R.id.txt_video:
				tabMode = 0;
				showSelectedTab();
				break;
			case R.id.txt_photo:
				tabMode = 1;
				showSelectedTab();
				break;
			case R.id.txt_other:
				tabMode = 2;
				showSelectedTab();
				break;
			default:
				break;
		}
	}

	/**
	 * Colours the chosen tab label and commits a transaction that shows the one fragment for the
	 * (tabType, tabMode) pair and hides the other five. For example, tabType 1 with tabMode 2
	 * shows localUrgentFragment.
	 */
	private void showSelectedTab() {
		if (tabMode == 0) {
			videoTab.setTextColor(getResources().getColor(R.color.color_selected));

			tabOther.setTextColor(getResources().getColor(R.color.color_txt_white));
			tabPhoto.setTextColor(getResources().getColor(R.color.color_txt_white));

			if (tabType == 0) {
				fragmentManager.beginTransaction()
						.show(remoteVideoFragment)
						.hide(remoteUrgentFragment)
						.hide(remotePhotoFragment)
						.hide(localVideoFragment)
						.hide(localUrgentFragment)
						.hide(localPhotoFragment)
						.commit();
			} else {
				fragmentManager.beginTransaction()
						.hide(remoteVideoFragment)
						.hide(remoteUrgentFragment)
						.hide(remotePhotoFragment)
						.show(localVideoFragment)
						.hide(localUrgentFragment)
						.hide(localPhotoFragment)
						.commit();
			}
		} else if (tabMode == 2) {
			videoTab.setTextColor(getResources().getColor(R.color.color_txt_white));

			tabOther.setTextColor(getResources().getColor(R.color.color_selected));
			tabPhoto.setTextColor(getResources().getColor(R.color.color_txt_white));

			if (tabType == 0) {
				fragmentManager.beginTransaction()
						.hide(remoteVideoFragment)
						.show(remoteUrgentFragment)
						.hide(remotePhotoFragment)
						.hide(localVideoFragment)
						.hide(localUrgentFragment)
						.hide(localPhotoFragment)
						.commit();
			} else {
				fragmentManager.beginTransaction()
						.hide(remoteVideoFragment)
						.hide(remoteUrgentFragment)
						.hide(remotePhotoFragment)
						.hide(localVideoFragment)
						.show(localUrgentFragment)
						.hide(localPhotoFragment)
						.commit();
			}
		} else if (tabMode == 1) {
			videoTab.setTextColor(getResources().getColor(R.color.color_txt_white));

			tabOther.setTextColor(getResources().getColor(R.color.color_txt_white));
			tabPhoto.setTextColor(getResources().getColor(R.color.color_selected));

			if (tabType == 0) {
				fragmentManager.beginTransaction()
						.hide(remoteVideoFragment)
						.hide(remoteUrgentFragment)
						.show(remotePhotoFragment)
						.hide(localVideoFragment)
						.hide(localUrgentFragment)
						.hide(localPhotoFragment)
						.commit();
			} else {
				fragmentManager.beginTransaction()
						.hide(remoteVideoFragment)
						.hide(remoteUrgentFragment)
						.hide(remotePhotoFragment)
						.hide(localVideoFragment)
						.hide(localUrgentFragment)
						.show(localPhotoFragment)
						.commit();
			}
		}
	}

	/**
	 * Sets the selected flag on every file row of the list picked by (tabType, tabMode) and skips
	 * date header rows (type 5), so headers never count as selected. The matching fragment is then
	 * redrawn. If no pair matches, nothing changes.
	 */
	private void setAllSelected(boolean selected) {
		Logger2.debug("updateView type:" + tabType + ", mode:" + tabMode);
		if (tabType == 0 && tabMode == 0) {
			for (MediaFile video : remoteVideos) {
				if (video.type != 5) {
					video.selected = selected;
				}
			}
			// Remote fragments redraw through updateEmptyView or updateList while remoteSelectAll
			// is true, and through refresh() otherwise. Local fragments always use refresh().
			if (remoteSelectAll) {
				remoteVideoFragment.updateEmptyView();
			} else {
				remoteVideoFragment.refresh();
			}
		} else if (tabType == 0 && tabMode == 2) {
			for (MediaFile video : remoteUrgentVideos) {
				if (video.type != 5) {
					video.selected = selected;
				}
			}
			if (remoteSelectAll) {
				remoteUrgentFragment.updateEmptyView();
			} else {
				remoteUrgentFragment.refresh();
			}

		} else if (tabType == 0 && tabMode == 1) {
			for (MediaFile photo : remotePhotos) {
				if (photo.type != 5) {
					photo.selected = selected;
				}
			}
			if (remoteSelectAll) {
				remotePhotoFragment.updateList();
			} else {
				remotePhotoFragment.refresh();
			}
		} else if (tabType == 1 && tabMode == 0) {
			for (MediaFile video : localVideos) {
				if (video.type != 5) {
					video.selected = selected;
				}
			}
			localVideoFragment.refresh();
		} else if (tabType == 1 && tabMode == 2) {
			for (MediaFile video : localUrgentVideos) {
				if (video.type != 5) {
					video.selected = selected;
				}
			}
			localUrgentFragment.refresh();
		} else if (tabType == 1 && tabMode == 1) {
			for (MediaFile photo : localPhotos) {
				if (photo.type != 5) {
					photo.selected = selected;
				}
			}
			localPhotoFragment.refresh();
		}
	}

	/**
	 * Looks for any file row of the current list that is not selected, ignoring headers, and stops
	 * at the first one found. If none is found, allSelected becomes true and the label reads
	 * deselect-all. An empty list, or one holding only headers, therefore counts as fully
	 * selected.
	 */
	public void updateSelectAllLabel() {
		boolean hasUnselected = false;
		if (tabType == 0 && tabMode == 0) {
			for (MediaFile video : remoteVideos) {
				if (video.type != 5 && !video.selected) {
					hasUnselected = true;
					break;
				}
			}
		} else if (tabType == 0 && tabMode == 2) {
			for (MediaFile video : remoteUrgentVideos) {
				if (video.type != 5 && !video.selected) {
					hasUnselected = true;
					break;
				}
			}

		} else if (tabType == 0 && tabMode == 1) {
			for (MediaFile photo : remotePhotos) {
				if (photo.type != 5 && !photo.selected) {
					hasUnselected = true;
					break;
				}
			}
		} else if (tabType == 1 && tabMode == 0) {
			for (MediaFile video : localVideos) {
				if (video.type != 5 && !video.selected) {
					hasUnselected = true;
					break;
				}
			}
		} else if (tabType == 1 && tabMode == 2) {
			for (MediaFile video : localUrgentVideos) {
				if (video.type != 5 && !video.selected) {
					hasUnselected = true;
					break;
				}
			}

		} else {
			// Any pair not matched above, including tabType 1 with tabMode 1, falls through to the
			// local photo list.
			for (MediaFile photo : localPhotos) {
				if (photo.type != 5 && !photo.selected) {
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

	/**
	 * Shows the toast once, then clears the flag so that later pages do not repeat it.
	 */
	private void showLoadMoreTip() {
		if (loadMoreTipEnabled) {
			loadMoreTipEnabled = false;
			Toast.makeText(this, getString(R.string.load_more_pull), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Guarded so responses, failures and onDestroy can call it whether or not the dialog is
	 * showing.
	 */
	private void dismissLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger2.debug("onActivityResult resultCode:" + resultCode);
		// 1001 is the map album result and is handled for any result code. Photos are reloaded
		// through the camera manager on a worker thread. The fragment refresh and the dialog
		// dismissal then run back on the UI thread.
		if (requestCode == 1001) {
			Logger2.debug("onActivityResult");
			loadingDialog.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					CCKit.getInstance().getCameraManager().loadPhotos();

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							localPhotoFragment.refresh();
							loadingDialog.dismiss();
							onDataChanged();
						}
					});
				}
			}).start();
		}
		// Request code 1 with RESULT_OK carries the 'pos' of a remote photo. lockFile is sent with
		// code 4003 for that photo's remotePath, and the row is removed from both the list and the
		// fragment. A date header left with no photos is removed too. Example: [H1, p, H2, q] with
		// pos 1 becomes [H1, H2, q]; rows 0 and 1 are now both headers, so H1 is removed.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			int pos = data.getIntExtra("pos", 0);
			CameraCommands.lockFile(4003, remotePhotos.get(pos).remotePath, 4003, remoteListener);
			remotePhotos.remove(pos);
			remotePhotoFragment.removeItem(pos);
			if ((remotePhotos.size() - 1) == (pos - 1)
					&& remotePhotos.get(pos - 1).type == 5) {
				remotePhotos.remove(pos - 1);
				remotePhotoFragment.removeItem(pos - 1);
			} else if (remotePhotos.get(pos - 1).type == 5
					&& remotePhotos.get(pos).type == 5) {
				remotePhotos.remove(pos - 1);
				remotePhotoFragment.removeItem(pos - 1);
			}
		} else if (requestCode == 0) {
			Logger2.debug("onActivityResult REQUEST_CODE_PLAYBACK");
		}
	}

	/**
	 * One listener handles every camera command, and the 'what' code routes each response. Code 1
	 * is the exit notice from exitAndNotifyDevice. Codes 11 and 12 are video and photo pages. Code
	 * 3015 (sent by requestRemoteList) or 8013 is the full file list.
	 */
	private OnResponseListener<String> remoteListener = new OnResponseListener<String>() {
		@Override
		public void onStart(int what) {
			Logger2.debug("onStart what:" + what);
		}

		@Override
		public void onSucceed(int what, Response<String> response) {
			int responseCode = response.getHeaders().getResponseCode();// 服务器响应码
			String headResult = String.format(Locale.getDefault(), "{响应码:%1$d, 耗时:%2$d毫秒}", responseCode, response.getNetworkMillis());
			String result = response.get();
			Logger2.debug("Remote onSucceed what:" + what + ", responseCode:" + responseCode + ", headResult:" + headResult + ", result:\n" + result);
			// parseStatus may return null or a result without a status. In that case status stays
			// null, and every check below treats it as neither success nor any specific error
			// code.
			ParseResult data = ResponseParser.parseStatus(result);
			String status = null;
			if (data != null && data.status != null) {
				status = data.status;
			}
			// A non-'0' status is retried only while retryCount is below 2. Status '-22', or
			// '-256' on requests 1 and 2001, resends command 3035 and counts one retry, and
			// processing then continues below. For the exit request (what 1), any status other
			// than '-11' or '-13' calls exitAndNotifyDevice again and returns.
			if (status != null && !status.equals("0")) {
				if (retryCount < 2) {
					if (status.equals("-22") || ((what == 2001 || what == 1)
							&& status.equals("-256"))) {
						retryCount++;
						CameraCommands.sendCommand(3035, 3035, remoteListener);
					}
					if (what == 1 && !status.equals("-11") && !status.equals("-13")) {
						exitAndNotifyDevice();
						return;
					}
				}
			}
			// The exit request counts as done for status '0', '-11' or '-13': the camera manager
			// is set to mode 1 and the activity finishes. Any other outcome shows the
			// switch-failure dialog, including a null status or a failing status once retries
			// reach 2.
			if (what == 1) {
				if (status != null && (status.equals("0") || status.equals("-11") || status.equals("-13"))) {
					CCKit.getInstance().getCameraManager().setMode(1);
					dismissLoading();
					finish();
				} else {
					new ConfirmDialog(MediaActivity.this, getString(R.string.switch_mode_fail)).show();
				}
			} else if (what == REQUEST_CODE_VIDEO) {
				// A '-256' status on a video page starts a fresh full list through
				// requestRemoteList instead of parsing the page.
				if (status != null && status.equals("-256")) {
					requestRemoteList();
					return;
				}
				// Pages are appended. The current rows, headers included, are joined with the new
				// page and regrouped. groupRemoteFiles drops the old type 5 headers and rebuilds
				// them, so files sharing a date across the page boundary stay under one header.
				// Positions are renumbered from 0 over the whole list.
				if (!isFinishing()) {
					ParseResult result2 = ResponseParser.parseFileList(result);
					if (result2 != null && result2.getLocalVideos() != null) {
						ArrayList<MediaFile> newRemoteVideos = new ArrayList<>();
						newRemoteVideos.addAll(remoteVideos);
						newRemoteVideos.addAll(result2.getLocalVideos());
						ArrayList<MediaFile> videos = groupRemoteFiles(0, newRemoteVideos);
						remoteVideos.clear();
						remoteVideos.addAll(videos);
						remoteVideoFragment.updateEmptyView();
						if (loadMoreTipEnabled) {
							if (remoteVideos.size() > 0) {
								showLoadMoreTip();
							}
						}
						// Only rows still without a thumbnail are requested, so rows loaded from
						// earlier pages are not fetched again.
						loadRemoteVideoThumbs();
					}
					dismissLoading();
				}
				remoteLoading = false;
			} else if (what == REQUEST_CODE_PHOTO) {
				// A '-256' status on a photo page is dropped without a new request, and the
				// loading dialog stays open.
				if (status != null && status.equals("-256")) {
					return;
				}
				if (!isFinishing()) {
					ParseResult result2 = ResponseParser.parseFileList(result);
					if (result2 != null && result2.getLocalPhotos() != null) {
						ArrayList<MediaFile> newRemotePhotos = new ArrayList<>();
						newRemotePhotos.addAll(remotePhotos);
						newRemotePhotos.addAll(result2.getLocalPhotos());
						ArrayList<MediaFile> photos = groupRemoteFiles(1, newRemotePhotos);
						remotePhotos.clear();
						remotePhotos.addAll(photos);
						remotePhotoFragment.updateList();
						if (loadMoreTipEnabled) {
							if (remotePhotos.size() > 0) {
								showLoadMoreTip();
							}
						}
						loadRemotePhotoThumbs();
					}
					dismissLoading();
					onDataChanged();
				}
				remoteLoading = false;
			} else if (what == 3015 || what == 8013) {
				// A '-256' status on 8013 requests the full list again, while on 3015 it falls
				// through and the body is parsed as usual.
				if (status != null && status.equals("-256") && what == 8013) {
					requestRemoteList();
					return;
				}
				// Both availability flags are cleared before grouping, so after a full list the SD
				// button stops showing the loading dialog.
				remoteVideoAvailable = false;
				remotePhotoAvailable = false;
				if (!isFinishing()) {
					ParseResult result1 = ListParser.parse(result);
					ArrayList<MediaFile> items = new ArrayList<>();
					if (result1 != null && result1.getLocalVideos() != null) {
						// Each parsed list is sorted by name in reverse lexicographic order before
						// grouping. groupRemoteFiles starts a new header whenever a file's date
						// differs from the previous header's date, so this order decides how many
						// headers appear.
						Collections.sort(result1.getLocalVideos(), new Comparator() {
							public int compare(Object videoName, Object photoName) {
								return compareFiles((MediaFile) videoName, (MediaFile) photoName);
							}

							public int compareFiles(MediaFile item1, MediaFile item2) {
								return item2.name.compareTo(item1.name);
							}
						});
						items = groupRemoteFiles(0, result1.getLocalVideos());
					}
					remoteVideos.clear();
					remoteVideos.addAll(items);
					Logger2.debug("onResponse remoteVideoFragment refreshViewWithSize");
					remoteVideoFragment.updateEmptyView();
					Logger2.debug("onResponse remoteVideoFragment refreshViewWithSize after");

					loadRemoteVideoThumbs();

					// The parser's getLocalAudio list fills the urgent list and is grouped with
					// mode 2. When it is null, items.clear() empties the list just copied into
					// remoteVideos. remoteVideos is unaffected because addAll copied the
					// references into it.
					if (result1 != null && result1.getLocalAudio() != null) {
						Collections.sort(result1.getLocalAudio(), new Comparator() {
							public int compare(Object videoName, Object photoName) {
								return compareFiles((MediaFile) videoName, (MediaFile) photoName);
							}

							public int compareFiles(MediaFile item1, MediaFile item2) {
								return item2.name.compareTo(item1.name);
							}
						});
						items = groupRemoteFiles(2, result1.getLocalAudio());
					} else {
						items.clear();
					}

					remoteUrgentVideos.clear();
					remoteUrgentVideos.addAll(items);
					Logger2.debug("onResponse remoteVideoFragment refreshViewWithSize");
					remoteUrgentFragment.updateEmptyView();
					Logger2.debug("onResponse remoteVideoFragment refreshViewWithSize after");

					loadRemoteUrgentThumbs();

					if (result1 != null && result1.getLocalPhotos() != null) {
						Collections.sort(result1.getLocalPhotos(), new Comparator() {
							public int compare(Object videoName, Object photoName) {
								return compareFiles((MediaFile) videoName, (MediaFile) photoName);
							}

							public int compareFiles(MediaFile item1, MediaFile item2) {
								return item2.name.compareTo(item1.name);
							}
						});
						items = groupRemoteFiles(1, result1.getLocalPhotos());
					} else {
						items.clear();
					}

					remotePhotos.clear();
					remotePhotos.addAll(items);
					Logger2.debug("onResponse remotePhotoFragment refreshViewWithSize");
					remotePhotoFragment.updateList();
					Logger2.debug("onResponse remotePhotoFragment refreshViewWithSize after");
					dismissLoading();
					loadRemotePhotoThumbs();
					onDataChanged();
				}
			}
		}

		@Override
		public void onFailed(int what, Response<String> response) {
			// A failed command only closes the loading dialog and logs the exception message.
			// Nothing is retried here, and remoteLoading is not reset.
			dismissLoading();
			String errMsg = "Error:" + response.getException().getMessage();
			Logger2.error(errMsg);
		}

		@Override
		public void onFinish(int what) {
			Logger2.debug("onFinish what:" + what);
		}
	};

	/**
	 * requestCode is the row index assigned by loadRemotePhotoThumbs. The bounds check skips
	 * responses for an index past the end of a list that has since shrunk. A null bitmap is stored
	 * as it is, with no retry.
	 */
	private OnResponseListener<Bitmap> remotePhotoThumbListener = new OnResponseListener<Bitmap>() {
		@Override
		public void onStart(int requestCode) {
		}

		@Override
		public void onSucceed(int requestCode, Response<Bitmap> response) {
			Logger2.debug("onBitmapResponseListener position:" + requestCode + ", took time:" + response.getNetworkMillis() + ", cache:" + response.isFromCache());
			if (requestCode < remotePhotos.size()) {
				MediaFile item = remotePhotos.get(requestCode);
				item.thumbnail = response.get();
				remotePhotoFragment.refreshItem(requestCode);
			}
		}

		@Override
		public void onFailed(int requestCode, Response<Bitmap> response) {
			String httpError = "====================onBitmapResponseListener====================\n" +
					"error requestCode:" + requestCode;
			Logger2.error(httpError);
		}

		@Override
		public void onFinish(int requestCode) {
		}
	};

	/**
	 * A null bitmap is retried once per item, tracked by thumbRetries, using ONLY_REQUEST_NETWORK
	 * with the same index and cancel tag. Example: the first null sets thumbRetries to 1 and
	 * resends, and a second null is only logged. A non-null bitmap is stored and only that row is
	 * redrawn.
	 */
	private OnResponseListener<Bitmap> remoteVideoThumbListener = new OnResponseListener<Bitmap>() {
		@Override
		public void onStart(int requestCode) {
		}

		@Override
		public void onSucceed(int requestCode, Response<Bitmap> response) {
			Logger2.debug("onVideoBitmapResponseListener position:" + requestCode + ", took time:" + response.getNetworkMillis() + ", " +
					" cache:" + response.isFromCache());
			if (requestCode < remoteVideos.size()) {
				MediaFile item = remoteVideos.get(requestCode);
				Bitmap bitmap = response.get();
				if (bitmap == null) {
					Logger2.error(requestCode + " position +++++++++++++++++++++++getThumbnail is null+++++++++++++++++++++++++++");
					if (item.thumbRetries < 1) {
						item.thumbRetries++;
						String url = item.path + "/?custom=1&cmd=4001";
						Request<Bitmap> request = CCKit.getInstance().createImageRequest(url);
						request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
						request.setCancelSign(cancelSign);
						CCKit.getInstance().addRequest(requestCode, request, remoteVideoThumbListener);
					}
				} else {
					item.thumbnail = bitmap;
					remoteVideoFragment.refreshItem(requestCode);
				}
			}
		}

		@Override
		public void onFailed(int requestCode, Response<Bitmap> response) {
			String httpError = "====================onBitmapResponseListener====================\n"
					+ "error requestCode:" + requestCode;
			Logger2.error(httpError);
		}

		@Override
		public void onFinish(int requestCode) {
		}
	};
	/**
	 * Works like the video thumbnail listener, including the single retry on a null bitmap. It
	 * indexes remoteUrgentVideos and refreshes remoteUrgentFragment instead.
	 */
	private OnResponseListener<Bitmap> remoteUrgentThumbListener = new OnResponseListener<Bitmap>() {
		@Override
		public void onStart(int requestCode) {
		}

		@Override
		public void onSucceed(int requestCode, Response<Bitmap> response) {
			Logger2.debug("onVideoBitmapResponseListener position:" + requestCode + ", took time:" + response.getNetworkMillis() + ", " +
					" cache:" + response.isFromCache());
			if (requestCode < remoteUrgentVideos.size()) {
				MediaFile item = remoteUrgentVideos.get(requestCode);
				Bitmap bitmap = response.get();
				if (bitmap == null) {
					Logger2.error(requestCode + " position +++++++++++++++++++++++getThumbnail is null+++++++++++++++++++++++++++");
					if (item.thumbRetries < 1) {
						item.thumbRetries++;
						String url = item.path + "/?custom=1&cmd=4001";
						Request<Bitmap> request = CCKit.getInstance().createImageRequest(url);
						request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
						request.setCancelSign(cancelSign);
						CCKit.getInstance().addRequest(requestCode, request, remoteUrgentThumbListener);
					}
				} else {
					item.thumbnail = bitmap;
					remoteUrgentFragment.refreshItem(requestCode);
				}
			}
		}

		@Override
		public void onFailed(int requestCode, Response<Bitmap> response) {
			String httpError = "====================onBitmapResponseListener====================\n"
					+ "error requestCode:" + requestCode;
			Logger2.error(httpError);
		}

		@Override
		public void onFinish(int requestCode) {
		}
	};
	/**
	 * Builds a new list that puts a header row (type 5, carrying only date and position) before
	 * each run of files sharing a date, and gives every row a position equal to its index.
	 * Existing headers are dropped so the list can be regrouped after appending, and type -1
	 * entries are dropped while clearing the matching availability flag. Example with dates D1,
	 * D1, D2: [H(D1) 0, f1 1, f2 2, H(D2) 3, f3 4]. A mode other than 0, 1 or 2 yields an empty
	 * list.
	 */
	public ArrayList<MediaFile> groupRemoteFiles(int mode, ArrayList<MediaFile> items) {
		ArrayList<MediaFile> newItems = new ArrayList<MediaFile>();
		Logger2.debug("remote original len:" + items.size());
		MediaFile prev = null;

		// Mode 0 handles normal videos, which are marked type 0 and matched against local
		// downloads by name.
		if (mode == 0) {
			int position = 0;
			for (int i = 0; i < items.size(); i++) {
				MediaFile videoItem = items.get(i);
				if (videoItem.type == -1) {
					remoteVideoAvailable = false;
					continue;
				}
				if (videoItem.type == 5) {
					continue;
				}
				if (prev == null) {
					prev = new MediaFile();
					prev.date = videoItem.date;
					prev.type = 5;
					Logger2.debug("1 Remote Video: add date:" + prev.date);
					prev.position = position;
					newItems.add(prev);
					position++;
				} else {
					if (!prev.date.equals(videoItem.date)) {
						prev = new MediaFile();
						prev.date = videoItem.date;
						prev.type = 5;
						Logger2.debug("2 Remote Video: add date:" + prev.date);
						prev.position = position;
						newItems.add(prev);
						position++;
					}
				}
				Logger2.debug("Remote Video fPath:" + videoItem.remotePath);
				String url = videoItem.remotePath.replace("A:", "http://" + CameraConfig.wifiHost);
				videoItem.path = url.replace("\\", "/");
				// Rewrites the type to 0 so later grouping passes and the local match know this
				// row as a normal video.
				videoItem.type = 0;
				// A time longer than 7 characters loses its last 3, so 14:30:25 becomes 14:30;
				// shorter values are kept as they are.
				if (videoItem.time.length() > 7) {
					String hour = videoItem.time.substring(0, videoItem.time.length() - 3);// 去掉秒
					videoItem.time = hour;
				}
				// Marks both the remote row and the local file as downloaded when a local type 0
				// video's name contains the remote fileName. Only the first match is marked.
				for (MediaFile localFile : localVideos) {
					if (localFile.type != 0) {
						continue;
					}
					if (localFile.name.contains(videoItem.fileName)) {
						Logger2.debug("------------>downloaded<----------");
						videoItem.downloaded = true;
						localFile.downloaded = true;
						break;
					}
				}
				videoItem.position = position;
				newItems.add(videoItem);
				position++;
			}
		} else if (mode == 2) {
			int position = 0;
			for (int i = 0; i < items.size(); i++) {
				MediaFile videoItem = items.get(i);
				if (videoItem.type == -1) {
					remoteVideoAvailable = false;
					continue;
				}
				if (videoItem.type == 5) {
					continue;
				}
				if (prev == null) {
					prev = new MediaFile();
					prev.date = videoItem.date;
					// Only the first file of the list is compared with todayDate. Later files keep
					// their today value even when they share that date.
					if(videoItem.date.equals(todayDate)){
						videoItem.today = true;
					}
					prev.type = 5;
					Logger2.debug("1 URGENT Remote Video: add date:" + prev.date);
					prev.position = position;
					newItems.add(prev);
					position++;
				} else {
					if (!prev.date.equals(videoItem.date)) {
						prev = new MediaFile();
						prev.date = videoItem.date;
						prev.type = 5;
						Logger2.debug("2 URGENT Remote Video: add date:" + prev.date);
						prev.position = position;
						newItems.add(prev);
						position++;
					}
				}
				Logger2.debug("URGENT Remote Video fPath:" + videoItem.remotePath);
				String url = videoItem.remotePath.replace("A:", "http://" + CameraConfig.wifiHost);
				videoItem.path = url.replace("\\", "/");
				videoItem.type = 2;
				if (videoItem.time.length() > 7) {
					String hour = videoItem.time.substring(0, videoItem.time.length() - 3);// 去掉秒
					videoItem.time = hour;
				}
				// Urgent rows are matched only against local type 0 videos whose name contains
				// _RO.MOV, with that suffix turned back into .MOV. For example, X_RO.MOV is
				// compared as X.MOV with the remote fileName.
				for (MediaFile localFile : localVideos) {
					if (localFile.type != 0 || !localFile.name.contains("_RO.MOV")) {
						continue;
					}
					String name = localFile.name.replace("_RO.MOV", ".MOV");
					Logger2.debug("------------>downloaded<---------- localFile.name:" + localFile.name + ", name:" + name);
					if (name.contains(videoItem.fileName)) {
						Logger2.debug("------------>downloaded<----------");
						videoItem.downloaded = true;
						localFile.downloaded = true;
						break;
					}
				}
				videoItem.position = position;
				newItems.add(videoItem);
				position++;
			}
		} else if (mode == 1) {
			// Photos get no time trimming and no downloaded matching: only the path is rewritten,
			// type is set to 1 and position is assigned.
			int position = 0;
			for (int i = 0; i < items.size(); i++) {
				MediaFile photoItem = items.get(i);
				if (photoItem.type == -1) {
					remotePhotoAvailable = false;
					continue;
				}
				if (photoItem.type == 5) {
					continue;
				}
				if (prev == null) {
					prev = new MediaFile();
					prev.date = photoItem.date;
					if(photoItem.date.equals(todayDate)){
						photoItem.today = true;
					}
					prev.type = 5;
					Logger2.debug("1 Remote Photo: add date:" + prev.date);
					prev.position = position;
					newItems.add(prev);
					position++;
				} else {
					if (!prev.date.equals(photoItem.date)) {
						prev = new MediaFile();
						prev.date = photoItem.date;
						prev.type = 5;
						Logger2.debug("2 Remote Photo: add date:" + prev.date);
						prev.position = position;
						newItems.add(prev);
						position++;
					}
				}
				// Uses the same 'A:' and backslash rewrite as the video branches to turn
				// remotePath into an http path on the camera.
				String url = photoItem.remotePath.replace("A:", "http://" + CameraConfig.wifiHost);
				photoItem.path = url.replace("\\", "/");
				photoItem.type = 1;
				photoItem.position = position;
				newItems.add(photoItem);
				position++;
			}
		}
		Logger2.debug("remote new len:" + newItems.size());
		return newItems;
	}

	/**
	 * Puts a header row (type 5) before each run of items sharing a date by comparing each item
	 * only with the last header. The input must therefore already be ordered by date and contain
	 * no headers: dates D1, D2, D1 produce three headers. Unlike the remote version, it sets no
	 * positions.
	 */
	public ArrayList<MediaFile> groupLocalFiles(ArrayList<MediaFile> items) {
		ArrayList<MediaFile> newItems = new ArrayList<MediaFile>();
		Logger2.debug("local original len:" + items.size());
		MediaFile prev = null;
		for (int i = 0; i < items.size(); i++) {
			MediaFile videoItem = items.get(i);
			if (prev == null || !prev.date.equals(videoItem.date)) {
				prev = new MediaFile();
				prev.date = videoItem.date;
				prev.type = 5;
				Logger2.debug("Local add date:" + prev.date);
				newItems.add(prev);
			}
			newItems.add(videoItem);
		}
		Logger2.debug("local new len:" + newItems.size());
		return newItems;
	}

	/**
	 * Runs on a worker thread over the grouped local video list. It fills size, sizeText, duration
	 * and resolution for type 0 rows whose duration is still null, so a later pass handles only
	 * newly scanned files. Missing files are skipped, and each filled row index is posted to the
	 * UI thread for a single-row refresh.
	 */
	private void readLocalVideoMetadata() throws IOException {
		MediaFile item;
		StringBuilder text = new StringBuilder();
		DecimalFormat dFormat = null;
		Logger2.debug("readLocalVideo size:" + localVideos.size());
		for (int i = 0; i < localVideos.size(); i++) {
			item = localVideos.get(i);
			Logger2.debug("readLocalVideo flag:" + item.type);
			// Headers (type 5) and rows already given a duration are passed over.
			if (item.type != 0 || item.duration != null) {
				continue;
			}
			File file = new File(item.path);
			if (!file.exists()) {
				//文件不存在
				continue;
			}
			if (dFormat == null) {
				dFormat = new DecimalFormat("#.00");
			}
			// 获取文件大小
			item.size = (float) file.length() * 1f / 1024f / 1024f;
			// One StringBuilder and one '#.00' format are reused for every row. For example,
			// 1,572,864 bytes is 1.5 MB and reads '1.50 MB'. A size under 1 MB has no leading
			// zero, as in '.50 MB'.
			text.delete(0, text.length());
			text.append(dFormat.format(item.size));
			text.append(" MB");
			item.sizeText = text.toString();

			Uri uri = Uri.fromFile(file);
			MediaMetadataRetriever retr = new MediaMetadataRetriever();
			// An exception thrown by the retriever ends the whole pass; rows after it keep no
			// metadata until the next scan.
			retr.setDataSource(this, uri);
			String duration = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			Logger2.debug("getDuration:" + duration);
			item.duration = parseDuration(duration);

			String width = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			String height = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			// Missing width or height metadata becomes the text null inside the resolution string
			// through string concatenation.
			item.resolution = width + "x" + height;
			retr.release();

			// The loop index is copied into a final variable so the posted Runnable refreshes the
			// row that was just filled.
			final int index = i;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					localVideoFragment.refreshItem(index);
				}
			});
		}
	}

	/**
	 * Works like readLocalVideoMetadata for the urgent list. It skips only header rows, because
	 * urgent items carry type 2 rather than 0.
	 */
	private void readLocalUrgentMetadata() throws IOException {
		MediaFile item;
		StringBuilder text = new StringBuilder();
		DecimalFormat dFormat = null;
		Logger2.debug("readLocalVideo size:" + localUrgentVideos.size());
		for (int i = 0; i < localUrgentVideos.size(); i++) {
			item = localUrgentVideos.get(i);
			Logger2.debug("readLocalVideo flag:" + item.type);
			if (item.type == 5 || item.duration != null) {
				continue;
			}
			File file = new File(item.path);
			if (!file.exists()) {
				//文件不存在
				continue;
			}
			if (dFormat == null) {
				dFormat = new DecimalFormat("#.00");
			}
			// 获取文件大小
			item.size = (float) file.length() * 1f / 1024f / 1024f;
			text.delete(0, text.length());
			text.append(dFormat.format(item.size));
			text.append(" MB");
			item.sizeText = text.toString();

			Uri uri = Uri.fromFile(file);
			MediaMetadataRetriever retr = new MediaMetadataRetriever();
			retr.setDataSource(this, uri);
			String duration = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			Logger2.debug("getDuration:" + duration);
			item.duration = parseDuration(duration);

			String width = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			String height = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			item.resolution = width + "x" + height;
			retr.release();

			final int index = i;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					localUrgentFragment.refreshItem(index);
				}
			});
		}
	}

	/**
	 * Walks the list on a new thread and counts every row, headers included, so position matches
	 * the row's index. Only rows without a thumbnail are requested, with that index as the request
	 * code. remoteVideoThumbListener uses it to find the row. The first attempt uses
	 * NONE_CACHE_REQUEST_NETWORK.
	 */
	private void loadRemoteVideoThumbs() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int position = 0;
				for (MediaFile item : remoteVideos) {
					// Headers still advance position, because the listener indexes the full list,
					// headers included.
					if (item.type == 5) {
						position++;
						continue;
					}
					if (item.thumbnail == null) {
						String url = item.path + "/?custom=1&cmd=4001";
						Request<Bitmap> request = CCKit.getInstance().createImageRequest(url);
						request.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
						request.setCancelSign(cancelSign);
						CCKit.getInstance().addRequest(position, request, remoteVideoThumbListener);
					}
					position++;
				}
			}
		}).start();
	}

	/**
	 * Same index-as-request-code walk over the urgent list, answered by remoteUrgentThumbListener.
	 */
	private void loadRemoteUrgentThumbs() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int position = 0;
				for (MediaFile item : remoteUrgentVideos) {
					if (item.type == 5) {
						position++;
						continue;
					}
					if (item.thumbnail == null) {
						String url = item.path + "/?custom=1&cmd=4001";
						Request<Bitmap> request = CCKit.getInstance().createImageRequest(url);
						request.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
						request.setCancelSign(cancelSign);
						CCKit.getInstance().addRequest(position, request, remoteUrgentThumbListener);
					}
					position++;
				}
			}
		}).start();
	}

	/**
	 * Same index-as-request-code walk over the photo list, answered by remotePhotoThumbListener,
	 * which does not retry.
	 */
	private void loadRemotePhotoThumbs() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int position = 0;
				for (MediaFile item : remotePhotos) {
					if (item.type == 5) {
						position++;
						continue;
					}
					if (item.thumbnail == null) {
						String url = item.path + "/?custom=1&cmd=4001";
						Request<Bitmap> request = CCKit.getInstance().createImageRequest(url);
						request.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
						request.setCancelSign(cancelSign);
						CCKit.getInstance().addRequest(position, request, remotePhotoThumbListener);
					}
					position++;
				}
			}
		}).start();
	}

	/**
	 * Turns a millisecond string into mm:ss, with minutes not capped at 59. For example, '125000'
	 * is 125 s and gives '02:05', and '3723000' gives '62:03'. A null or non-numeric value makes
	 * Long.valueOf throw; the trace is printed and time keeps its initial value.
	 */
	private String parseDuration(String duration) {
		String time = "";
		try {
			Long viewTime = Long.valueOf(duration) / 1000;// 秒数
			Long minute = viewTime / 60;
			Long second = viewTime % 60;
			time = String.format("%1$02d:%2$02d", minute, second);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return time;
	}

	/**
	 * Requests one page of remote videos under what code 11. The page size is 'video_number' from
	 * the 'edit_device' preferences, 10 when unset. The call passes 0 and the current time in
	 * milliseconds.
	 */
	public void requestRemoteVideoList() {
		SharedPreferences sharedPref = getSharedPreferences("edit_device", Context.MODE_PRIVATE);
		int number = sharedPref.getInt("video_number", 10);
		CameraCommands.getVideos(0, System.currentTimeMillis(), number, REQUEST_CODE_VIDEO, remoteListener);
	}

	/**
	 * Same for photos under what code 12, with 'photo_number' as the page size, 20 when unset.
	 */
	public void requestRemotePhotoList() {
		SharedPreferences sharedPref = getSharedPreferences("edit_device", Context.MODE_PRIVATE);
		int number = sharedPref.getInt("photo_number", 20);
		CameraCommands.queryFileList(0, System.currentTimeMillis(), number, REQUEST_CODE_PHOTO, remoteListener);
	}

	/**
	 * Handles handler message 6 with msg.arg2 as the row. The list is chosen by the current
	 * tabMode, not by the type argument, and a position outside the list is ignored.
	 */
	private void markRemoteDownloaded(int type, int position) {
		if (tabMode == 0 && position < remoteVideos.size()) {
			MediaFile item = remoteVideos.get(position);
			item.downloaded = true;
			remoteVideoFragment.refreshItem(position);
		} else if (tabMode == 2 && position < remoteUrgentVideos.size()) {
			MediaFile item = remoteUrgentVideos.get(position);
			item.downloaded = true;
			remoteUrgentFragment.refreshItem(position);
		} else if (tabMode == 1) {
			if (position < remotePhotos.size()) {
			}
		}
	}

	/**
	 * On a worker thread, rescans the local video folder for tabMode 0 and 2, or reloads photos
	 * through the camera manager for tabMode 1. For the urgent tab it is scanLocalVideos that
	 * runs, which fits downloadSelected checking urgent downloads under primaryKey as _RO.MOV
	 * names.
	 */
	private void reloadLocalFiles() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (tabMode == 0 || tabMode == 2) {
					scanLocalVideos();
				} else {
					CCKit.getInstance().getCameraManager().loadPhotos();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							localPhotoFragment.refresh();
							onDataChanged();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Lists CameraConfig.primaryKey and keeps names containing .MOV, .mov, .MP4 or .mp4. Each
	 * becomes a type 0 item with its lock state, GPS side file and date/time taken from the name.
	 * An exception ends the scan early, but items found before it are still sorted and published.
	 * Grouping and the list swap run on the UI thread, then a new worker fills the metadata.
	 */
	private void scanLocalVideos() {
		ArrayList<MediaFile> items = new ArrayList<MediaFile>();
		try {
			File fileDir = new File(CameraConfig.primaryKey);
			String[] fileList = fileDir.list();
			if (fileList != null) {
				MediaFile item;
				StringBuilder sb = new StringBuilder();
				// A .txt file in fifthKey belongs to a video when the video name contains the .txt
				// name without its extension; for example, ABC.txt matches ABC_RO.MOV. The loop
				// does not stop at the first match, so the last matching file is the one kept.
				String[] gpsFileList = new File(CameraConfig.fifthKey).list();
				for (String name : fileList) {
					if (name.contains(".MOV") || name.contains(".mov") || name.contains(".MP4") || name.contains(".mp4")) {
						item = new MediaFile();
						item.name = name;
						item.path = fileDir.getAbsolutePath() + File.separator + name;
						item.type = 0;

						//根据文件名称匹配gps文件
						if (gpsFileList != null) {
							for (String gpsName : gpsFileList) {
								if (gpsName.contains(".txt")) {
									String gpsName2 = gpsName.replace(".txt", "");
									if (item.name.contains(gpsName2)) {
										item.hasGps = true;
										item.gpsPath = CameraConfig.fifthKey + File.separator + gpsName;
										Logger2.error(item.name + "==============hasGpsInfo=================");
									}
								}
							}
						}

						// Names ending in _RO.MOV or _RO.MP4 are marked locked.
						// deleteLocalSelected uses this mark to decide which remote list to
						// update.
						if (name.endsWith("_RO.MOV") || name.endsWith("_RO.MP4")) {
							item.locked = true;
						}
						Logger2.debug("readLocalVideos name:" + item.name + ", lock:" + item.locked);

						// 从文件名得到录像日期
						String ts = FileNameUtils.extractTimestamp(item.name, ".MP4");
						// Characters 0-3, 5-6 and 7-8 of ts are joined with '/' into the same
						// yyyy/MM/dd form as todayDate, and characters 10-11 and 12-13 become
						// HH:mm. Indexes 4 and 9 are not used. A timestamp shorter than 13 leaves
						// date and time unset, but the item is still added.
						if (ts.length() >= 13) {
							sb.delete(0, sb.length());
							sb.append(ts.substring(0, 4));
							sb.append("/");
							sb.append(ts.substring(5, 7));
							sb.append("/");
							sb.append(ts.substring(7, 9));
							item.date = sb.toString();

							item.time = ts.substring(10, 12) + ":" + ts.substring(12, 14);
						} else {
							Logger2.error("************get video date length error************");
						}
						items.add(item);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reverse lexicographic order by name; groupLocalFiles needs rows of one date to be next
		// to each other.
		Collections.sort(items, new Comparator() {
			public int compare(Object videoName, Object photoName) {
				return compareFiles((MediaFile) videoName, (MediaFile) photoName);
			}

			public int compareFiles(MediaFile item1, MediaFile item2) {
				return item2.name.compareTo(item1.name);
			}
		});

		// The local list is only cleared and refilled on the UI thread, where the fragment draws
		// it. The loading dialog is closed here only when offline. Metadata is then read on a
		// fresh thread, because the rows are new and have no duration yet.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				localVideos.clear();
				localVideos.addAll(groupLocalFiles(items));
				localVideoFragment.refresh();
				if(!connected) {
					loadingDialog.dismiss();
				}

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							readLocalVideoMetadata();
						} catch (Exception e) {
							e.printStackTrace();
							Logger2.error("视频损坏");
						}
					}
				}).start();
			}
		});
	}

	/**
	 * Same steps as scanLocalVideos, but for CameraConfig.fourthKey. Items get type 2 and no lock
	 * or GPS data, and the result fills localUrgentVideos.
	 */
	private void scanLocalUrgentVideos() {
		ArrayList<MediaFile> items = new ArrayList<MediaFile>();
		try {
			File fileDir = new File(CameraConfig.fourthKey);
			String[] fileList = fileDir.list();
			if (fileList != null) {
				MediaFile item;
				StringBuilder sb = new StringBuilder();
				// 遍历文件
				for (String name : fileList) {
					if (name.contains(".MOV") || name.contains(".mov") || name.contains(".MP4") || name.contains(".mp4")) {
						item = new MediaFile();
						item.name = name;
						item.path = fileDir.getAbsolutePath() + File.separator + name;
						item.type = 2;
						Logger2.debug("readLocalVideos name:" + item.name);

						// 从文件名得到录像日期
						String ts = FileNameUtils.extractTimestamp(item.name, ".MP4");
						if (ts.length() >= 13) {
							sb.delete(0, sb.length());
							sb.append(ts.substring(0, 4));
							sb.append("/");
							sb.append(ts.substring(5, 7));
							sb.append("/");
							sb.append(ts.substring(7, 9));
							item.date = sb.toString();

							item.time = ts.substring(10, 12) + ":" + ts.substring(12, 14);
						} else {
							Logger2.error("************get video date length error************");
						}
						items.add(item);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Collections.sort(items, new Comparator() {
			public int compare(Object videoName, Object photoName) {
				return compareFiles((MediaFile) videoName, (MediaFile) photoName);
			}

			public int compareFiles(MediaFile item1, MediaFile item2) {
				return item2.name.compareTo(item1.name);
			}
		});

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				localUrgentVideos.clear();
				localUrgentVideos.addAll(groupLocalFiles(items));
				localUrgentFragment.refresh();
				if(!connected) {
					loadingDialog.dismiss();
				}

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							readLocalUrgentMetadata();
						} catch (Exception e) {
							e.printStackTrace();
							Logger2.error("视频损坏");
						}
					}
				}).start();
			}
		});
	}

	/**
	 * Clears any selection and leaves edit mode. When connected, thumbnail requests tagged with
	 * cancelSign are cancelled and the camera is told through exitAndNotifyDevice. Offline, the
	 * activity simply finishes.
	 */
	private void handleBack() {
		if (editMode) {
			setAllSelected(false);
		}
		editMode = false;		
		if (connected) {
			CCKit.getInstance().cancelRequests(cancelSign);
			exitAndNotifyDevice();

		} else {
			finish();
		}
	}

	/**
	 * Sends command 3001 with parameter 1 under what code 1 and finishes at once with a fade
	 * transition. The response still reaches remoteListener, whose what 1 branch may send it again
	 * or show a failure dialog.
	 */
	public void exitAndNotifyDevice() {
		CameraCommands.sendCommandWithParam(1, 3001, 1, remoteListener);
		finish();
		overridePendingTransition(R.anim.view_alpha_show_long, R.anim.view_alpha_hide_long);
	}

	public void requestRemoteList() {
		// 下载所有远程文件信息
		Logger2.debug("getRemoteList 3015");
		// Set before sending 3015 so that select-all redraws the remote fragments through
		// updateEmptyView/updateList.
		remoteSelectAll = true;
		CameraCommands.sendCommand(3015, 3015, remoteListener);
	}

	/**
	 * Collects the selected remote rows of the current tab whose local target file does not exist
	 * yet and, once confirmed, passes them to startDownload. It shows one of two messages instead
	 * when nothing is selected or when every selected file is already on the phone. startDownload
	 * therefore always receives a non-empty list.
	 */
	public void downloadSelected() {
		Logger2.debug("downloadFiles mode:" + tabMode);

		if (editMode && tabMode == 0) {// 正常视频
			ArrayList<MediaFile> downloads = new ArrayList<MediaFile>();
			boolean hasSelected = false;
			for (MediaFile video : remoteVideos) {
				Logger2.debug("downloadFiles ENUM_VIDEO select:" + video.selected);
				if (video.selected) {
					File localFile = new File(CameraConfig.primaryKey, video.fileName);
					if (!localFile.exists()) {
						downloads.add(video);
					}
					hasSelected = true;
				}
			}
			if (!hasSelected) {
				new ConfirmDialog(this, getString(R.string.want_download_video)).show();
				return;
			}
			if (downloads.size() < 1) {
				new ConfirmDialog(this, getString(R.string.file_exist)).show();
				return;
			}
			ConfirmDialog dialog = new ConfirmDialog(this, null,
					getString(R.string.download_video_confirm), getString(R.string.cancel), getString(R.string.ok));
			final ArrayList<MediaFile> finalDownloads = downloads;
			dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
				public void onConfirm(DialogInterface dialog) {
					startDownload(finalDownloads);
				}

				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			dialog.show();
		} else if (editMode && tabMode == 2) {// 紧急视频
			ArrayList<MediaFile> downloads = new ArrayList<MediaFile>();
			boolean hasSelected = false;
			for (MediaFile video : remoteUrgentVideos) {
				Logger2.debug("downloadFiles ENUM_URGENT select:" + video.selected);
				if (video.selected) {
					// An urgent file is looked up under primaryKey with .MOV changed to _RO.MOV,
					// so X.MOV counts as downloaded when X_RO.MOV exists there.
					File localFile = new File(CameraConfig.primaryKey, video.fileName.replace(".MOV", "_RO.MOV"));
					if (!localFile.exists()) {
						downloads.add(video);
					}
					hasSelected = true;
				}
			}
			if (!hasSelected) {
				new ConfirmDialog(this, getString(R.string.want_download_video)).show();
				return;
			}
			if (downloads.size() < 1) {
				new ConfirmDialog(this, getString(R.string.file_exist)).show();
				return;
			}
			ConfirmDialog dialog = new ConfirmDialog(this, null,
					getString(R.string.download_video_confirm), getString(R.string.cancel), getString(R.string.ok));
			final ArrayList<MediaFile> finalDownloads = downloads;
			dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
				public void onConfirm(DialogInterface dialog) {
					startDownload(finalDownloads);
				}

				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			dialog.show();
		} else if (editMode && tabMode == 1) {
			ArrayList<MediaFile> downloads = new ArrayList<MediaFile>();
			boolean hasSelected = false;
			for (MediaFile photo : remotePhotos) {
				if (photo.selected) {
					// A photo is looked up by its name under thirdKey, where deleteLocalSelected
					// also deletes local photos.
					File localFile = new File(CameraConfig.thirdKey, photo.name);
					if (!localFile.exists()) {
						downloads.add(photo);
					}
					hasSelected = true;
				}
			}
			if (!hasSelected) {
				new ConfirmDialog(this, getString(R.string.want_download_photo)).show();
				return;
			}
			if (downloads.size() < 1) {
				new ConfirmDialog(this, getString(R.string.file_exist)).show();
				return;
			}

			ConfirmDialog dialog = new ConfirmDialog(this, null,
					getString(R.string.download_photo_confirm), getString(R.string.cancel), getString(R.string.ok));
			final ArrayList<MediaFile> finalDownloads = downloads;
			dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
				public void onConfirm(DialogInterface dialog) {
					startDownload(finalDownloads);
				}

				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			dialog.show();
		}
	}

	/**
	 * Deletes the selected local files of the current tab once confirmed. Each row is removed from
	 * the list and the fragment, its thumbnail is recycled, and the file is deleted, along with
	 * the GPS side file for videos that have one. Edit mode is then left through
	 * editButton.performClick().
	 */
	public void deleteLocalSelected() {
		Logger2.info("deleteLocalFiles isEdit:" + editMode + ", mode:" + tabMode);
		if (editMode && tabMode == 0) {// 正常视频
			boolean deletable = false;
			for (MediaFile video : localVideos) {
				if (video.selected) {
					deletable = true;
					break;
				}
			}
			if (!deletable) {
				new ConfirmDialog(this, getString(R.string.want_del_video)).show();
				return;
			}
			ConfirmDialog dialog = new ConfirmDialog(this, null,
					getString(R.string.del_video_confirm), getString(R.string.cancel), getString(R.string.ok));
			dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
				public void onConfirm(DialogInterface dialog) {
					// Removing at i shifts the following rows left, so i is stepped back after
					// each removal. The loop's i++ then lands on the row that moved into the freed
					// slot.
					for (int i = 0; i < localVideos.size(); i++) {
						MediaFile videoItem = localVideos.get(i);
						if (videoItem.selected) {
							localVideos.remove(i);
							localVideoFragment.removeItem(i);
							if (videoItem.thumbnail != null && !videoItem.thumbnail.isRecycled()) {
								videoItem.thumbnail.recycle();
								videoItem.thumbnail = null;
								Logger2.debug("bitmap recycle");
							}
							if(videoItem.hasGps) {
								File locationFile = new File(videoItem.gpsPath);
								locationFile.delete();
							}
							File file = new File(CameraConfig.primaryKey, videoItem.name);
							file.delete();
							Logger2.debug("deleteLocalFiles lock:" + videoItem.locked);
							// An unlocked video clears the downloaded mark on the first remote
							// normal video whose fileName contains its name. A locked one
							// (_RO.MOV) is renamed back to .MOV and must equal the fileName of a
							// downloaded remote urgent video.
							if (!videoItem.locked) {// 非保护视频
								for (int j = 0; j < remoteVideos.size(); j++) {
									MediaFile remoteItem = remoteVideos.get(j);
									Logger2.debug("update remoteVideo pos:" + j + ", name:" + remoteItem.fileName + ", " + videoItem.name);
									if (remoteItem.type == 0) {
										if (remoteItem.downloaded && remoteItem.fileName.contains(videoItem.name)) {
											remoteItem.downloaded = false;
											remoteVideoFragment.refreshItem(j);
											Logger2.debug("-->update remoteVideo pos:" + j);
											break;
										}
									}
								}
							} else {// 保护视频
								String searchName = videoItem.name.replace("_RO.MOV", ".MOV");
								for (int j = 0; j < remoteUrgentVideos.size(); j++) {
									MediaFile remoteItem = remoteUrgentVideos.get(j);
									Logger2.debug("Lock del pos:" + j + ", remoteName:" + remoteItem.fileName + ", localName:" + searchName);
									if (remoteItem.type == 2 && remoteItem.downloaded
											&& remoteItem.fileName.equals(searchName)) {
										remoteItem.downloaded = false;
										remoteUrgentFragment.refreshItem(j);
										Logger2.debug("-->Lock update remoteUrgentVideo pos:" + j);
										break;
									}
								}
							}

							// After stepping back, i points at the row before the removed one. If
							// that row is a header and is now last, or is followed by another
							// header, it has no files left and is removed too. Example: deleting a
							// from [H1, a, H2, b] leaves [H1, H2, b], so H1 is removed and i
							// becomes -1, which the loop's i++ returns to 0.
							i--;
							if ((localVideos.size() - 1) == i && localVideos.get(i).type == 5) {
								localVideos.remove(i);
								localVideoFragment.removeItem(i);
								i--;
							} else if (localVideos.get(i).type == 5
									&& localVideos.get(i + 1).type == 5) {
								localVideos.remove(i);
								localVideoFragment.removeItem(i);
								i--;
							}
						}
					}
					// Leaves edit mode, which also clears any selection flags left on the
					// remaining rows.
					editButton.performClick();
					onDataChanged();
				}

				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			dialog.show();
		} else if (editMode && tabMode == 2) {// 紧急视频
			boolean deletable = false;
			for (MediaFile video : localUrgentVideos) {
				if (video.selected) {
					deletable = true;
					break;
				}
			}
			if (!deletable) {
				new ConfirmDialog(this, getString(R.string.want_del_video)).show();
				return;
			}
			ConfirmDialog dialog = new ConfirmDialog(this, null,
					getString(R.string.del_video_confirm), getString(R.string.cancel), getString(R.string.ok));
			dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
				public void onConfirm(DialogInterface dialog) {
					for (int i = 0; i < localUrgentVideos.size(); i++) {
						MediaFile videoItem = localUrgentVideos.get(i);
						if (videoItem.selected) {
							localUrgentVideos.remove(i);
							localUrgentFragment.removeItem(i);
							if (videoItem.thumbnail != null && !videoItem.thumbnail.isRecycled()) {
								videoItem.thumbnail.recycle();
								videoItem.thumbnail = null;
								Logger2.debug("bitmap recycle");
							}
							// Urgent files are deleted from fourthKey, the folder
							// scanLocalUrgentVideos reads.
							File file = new File(CameraConfig.fourthKey, videoItem.name);
							file.delete();

							i--;
							if ((localUrgentVideos.size() - 1) == i && localUrgentVideos.get(i).type == 5) {
								localUrgentVideos.remove(i);
								localUrgentFragment.removeItem(i);
								i--;
							} else if (localUrgentVideos.get(i).type == 5
									&& localUrgentVideos.get(i + 1).type == 5) {
								localUrgentVideos.remove(i);
								localUrgentFragment.removeItem(i);
								i--;
							}
						}
					}
					editButton.performClick();
					onDataChanged();
				}

				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			dialog.show();
		} else if (editMode && tabMode == 1) {
			boolean deletable = false;
			for (MediaFile photo : localPhotos) {
				if (photo.selected) {
					deletable = true;
					break;
				}
			}
			if (!deletable) {
				new ConfirmDialog(this, getString(R.string.want_del_photo)).show();
				return;
			}
			ConfirmDialog dialog = new ConfirmDialog(this, null,
					getString(R.string.del_photo_confirm), getString(R.string.cancel), getString(R.string.ok));
			dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
				public void onConfirm(DialogInterface dialog) {
					for (int i = 0; i < localPhotos.size(); i++) {
						MediaFile photoItem = localPhotos.get(i);
						if (photoItem.selected) {
							localPhotos.remove(i);
							localPhotoFragment.removeItem(i);
							if (photoItem.thumbnail != null && !photoItem.thumbnail.isRecycled()) {
								photoItem.thumbnail.recycle();
								photoItem.thumbnail = null;
								Logger2.debug("bitmap recycle");
							}
							File file = new File(CameraConfig.thirdKey, photoItem.name);
							file.delete();

							i--;
							if ((localPhotos.size() - 1) == i && localPhotos.get(i).type == 5) {
								localPhotos.remove(i);
								localPhotoFragment.removeItem(i);
								i--;
							} else if (localPhotos.get(i).type == 5
									&& localPhotos.get(i + 1).type == 5) {
								localPhotos.remove(i);
								localPhotoFragment.removeItem(i);
								i--;
							}
						}
					}
					editButton.performClick();
					onDataChanged();
				}

				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			dialog.show();
		}
	}

	/**
	 * Deletes remote rows of the current tab once confirmed. On the video tab only selected rows
	 * that are not locked count; on the photo tab any selected row counts. The urgent tab has no
	 * branch, since its trash button is hidden.
	 */
	public void deleteRemoteSelected() {
		if (editMode && tabMode == 0) {
			boolean deletable = false;
			for (MediaFile video : remoteVideos) {
				if (!video.locked && video.selected) {
					deletable = true;
					break;
				}
			}
			if (!deletable) {
				new ConfirmDialog(this, getString(R.string.want_del_video)).show();
				return;
			}
			ConfirmDialog dialog = new ConfirmDialog(this, null,
					getString(R.string.del_video_confirm), getString(R.string.cancel), getString(R.string.ok));
			dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
				public void onConfirm(DialogInterface dialog) {
					for (int i = 0; i < remoteVideos.size(); i++) {
						MediaFile item = remoteVideos.get(i);
						// Position is rewritten to the row's current index for every row the loop
						// visits, before the selection check.
						item.position = i;
						if (!item.locked && item.selected) {
							// lockFile with code 4003 is issued for the remotePath, and the row is
							// removed right after the call. Header cleanup follows the same rules
							// as the local delete.
							CameraCommands.lockFile(4003, item.remotePath, 4003, remoteListener);
							remoteVideos.remove(i);
							remoteVideoFragment.removeItem(i);
							i--;
							if ((remoteVideos.size() - 1) == i && remoteVideos.get(i).type == 5) {
								remoteVideos.remove(i);
								remoteVideoFragment.removeItem(i);
								i--;
							} else if (remoteVideos.get(i).type == 5
									&& remoteVideos.get(i + 1).type == 5) {
								remoteVideos.remove(i);
								remoteVideoFragment.removeItem(i);
								i--;
							}
						}
					}

					editButton.performClick();
					onDataChanged();
				}

				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			dialog.show();
		} else if (editMode && tabMode == 1) {// 照片
			boolean deletable = false;
			for (MediaFile photo : remotePhotos) {
				if (photo.selected) {
					deletable = true;
					break;
				}
			}
			if (!deletable) {
				new ConfirmDialog(this, getString(R.string.want_del_photo)).show();
				return;
			}
			ConfirmDialog dialog = new ConfirmDialog(this, null,
					getString(R.string.del_photo_confirm), getString(R.string.cancel), getString(R.string.ok));
			dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
				public void onConfirm(DialogInterface dialog) {
					for (int i = 0; i < remotePhotos.size(); i++) {
						MediaFile item = remotePhotos.get(i);
						item.position = i;
						// Photos are removed whenever selected, with the same 4003 command and
						// header cleanup as videos.
						if (item.selected) {
							CameraCommands.lockFile(4003, item.remotePath, 4003, remoteListener);
							remotePhotos.remove(i);
							remotePhotoFragment.removeItem(i);
							i--;
							if ((remotePhotos.size() - 1) == i && remotePhotos.get(i).type == 5) {
								remotePhotos.remove(i);
								remotePhotoFragment.removeItem(i);
								i--;
							} else if (remotePhotos.get(i).type == 5
									&& remotePhotos.get(i + 1).type == 5) {
								remotePhotos.remove(i);
								remotePhotoFragment.removeItem(i);
								i--;
							}
						}
					}

					editButton.performClick();
					onDataChanged();
				}

				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			dialog.show();
		}
	}

	/**
	 * Single-file form of startDownload: md is wrapped in a one-item list, and the same progress
	 * dialog and downloader setup run.
	 */
	public void showDownloadProgress(MediaFile md) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		// The dialog cannot be dismissed by outside touches or back. Its cancel listener stops the
		// downloader and posts message 3 so MediaHandler closes it.
		progressDialog.setCancelable(false);
		progressDialog.setCancelListener(new ProgressDialog.CancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (downloadTask != null) {
					downloadTask.cancel();
					downloadTask = null;
				}
				mediaHandler.obtainMessage(3).sendToTarget();
			}
		});

		ArrayList<MediaFile> mediaFileArrayList = new ArrayList<>();
		mediaFileArrayList.add(md);

		// A first what 0 message lets the dialog show its starting state through the same path as
		// later progress updates. It carries '--' as completed, the file's size as total, 0
		// percent, and index 1 of all.
		Bundle data = new Bundle();
		data.putString("hasCompleted", "--");
		data.putString("total", String.valueOf(mediaFileArrayList.get(0).size));
		data.putInt("percent", 0);
		data.putInt("index", 1);
		data.putInt("all", mediaFileArrayList.size());
		Message message = mediaHandler.obtainMessage();
		message.what = 0;
		message.setData(data);
		message.sendToTarget();

		// Any earlier downloader is cancelled before the new one is created with mediaHandler and
		// started, so the field only ever holds the newest task.
		if (downloadTask != null) {
			downloadTask.cancel();
			downloadTask = null;
		}
		downloadTask = new MediaDownloader(mediaHandler, mediaFileArrayList);
		downloadTask.start();
	}

	/**
	 * downloads must not be empty, because the first file's size is read for the initial progress
	 * message.
	 */
	private void startDownload(ArrayList<MediaFile> downloads) {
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
				mediaHandler.obtainMessage(3).sendToTarget();
			}
		});

		Bundle data = new Bundle();
		data.putString("hasCompleted", "--");
		data.putString("total", String.valueOf(downloads.get(0).size));
		data.putInt("percent", 0);
		data.putInt("index", 1);
		data.putInt("all", downloads.size());
		Message message = mediaHandler.obtainMessage();
		message.what = 0;
		message.setData(data);
		message.sendToTarget();

		if (downloadTask != null) {
			downloadTask.cancel();
			downloadTask = null;
		}
		downloadTask = new MediaDownloader(mediaHandler, downloads);
		downloadTask.start();
	}

	/**
	 * Returns, in list order, the paths of selected rows whose file still exists on disk.
	 */
	public List<String> collectSelectedPaths(ArrayList<MediaFile> list) {
		List<String> paths = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			MediaFile item = list.get(i);
			if (item.selected && new File(item.path).exists()) {
				paths.add(item.path);
			}
		}
		return paths;
	}

	/**
	 * Shares the selected local files of the current tab through ShareUtils, then leaves edit mode
	 * with editButton.performClick().
	 */
	public void shareSelected() {
		if (editMode && tabMode == 0) {// 正常视频
			List<String> paths = collectSelectedPaths(localVideos);
			if (paths.size() == 0) {
				new ConfirmDialog(this, getString(R.string.want_share_video)).show();
				return;
			} else if (paths.size() == 1) {
				File file = new File(paths.get(0));
				// 20971520 bytes is 20 × 1024 × 1024. A single larger video first shows the
				// share_video_limited notice and is shared only when that dialog is dismissed.
				if (file.length() > 20971520L) {
					ConfirmDialog dialog = new ConfirmDialog(this, null,
							getString(R.string.share_video_limited), getString(R.string.ok));
					dialog.setDismissListener(new ConfirmDialog.DismissListener() {
						public void onDismiss(DialogInterface dialog) {

							ShareUtils.shareSingle(MediaActivity.this, getString(R.string.share), getString(R.string.share),
									"video share", paths.get(0), "video/*");
							editButton.performClick();
						}
					});
					dialog.show();
				} else {
					ShareUtils.shareSingle(MediaActivity.this, getString(R.string.share), getString(R.string.share),
							"video share", paths.get(0), "video/*");
					editButton.performClick();
				}
			} else {
				// Sharing several videos at once has no size check.
				ShareUtils.shareMultiple(MediaActivity.this, getString(R.string.share), getString(R.string.share),
						"video share", paths, "video/*");
				editButton.performClick();
			}
		} else if (editMode && tabMode == 2) {// 紧急视频
			List<String> paths = collectSelectedPaths(localUrgentVideos);
			if (paths.size() == 0) {
				new ConfirmDialog(this, getString(R.string.want_share_video)).show();
				return;
			} else if (paths.size() == 1) {
				File file = new File(paths.get(0));
				if (file.length() > 20971520L) {
					ConfirmDialog dialog = new ConfirmDialog(this, null,
							getString(R.string.share_video_limited), getString(R.string.ok));
					dialog.setDismissListener(new ConfirmDialog.DismissListener() {
						public void onDismiss(DialogInterface dialog) {
							ShareUtils.shareSingle(MediaActivity.this, getString(R.string.share), getString(R.string.share),
									"video share", paths.get(0), "video/*");
							editButton.performClick();
						}
					});
					dialog.show();
				} else {
					ShareUtils.shareSingle(MediaActivity.this, getString(R.string.share), getString(R.string.share),
							"video share", paths.get(0), "video/*");
					editButton.performClick();
				}
			} else {
				ShareUtils.shareMultiple(MediaActivity.this, getString(R.string.share), getString(R.string.share),
						"video share", paths, "video/*");
				editButton.performClick();
			}
		} else if (editMode && tabMode == 1) {
			// Photos are first checked for any selection at all, then existing paths are gathered.
			// If every selected file is missing, shareMultiple is still called with an empty list.
			boolean shareable = false;
			for (MediaFile photo : localPhotos) {
				if (photo.selected) {
					shareable = true;
					break;
				}
			}
			if (!shareable) {
				new ConfirmDialog(this, getString(R.string.want_share_photo)).show();
				return;
			}
			List<String> paths = new ArrayList<>();
			for (int i = 0; i < localPhotos.size(); i++) {
				MediaFile item = localPhotos.get(i);
				if (item.selected && new File(item.path).exists()) {
					paths.add(item.path);
				}
			}
			ShareUtils.shareMultiple(MediaActivity.this, getString(R.string.share), getString(R.string.share), "photo share",
					paths, "image/*");
			editButton.performClick();
		}
	}

	public void onDataChanged() {
	}

	/**
	 * Holds the activity through a weak reference so pending download messages do not keep it
	 * alive. Each branch checks isFinishing before touching the UI. The dialog branches also
	 * require a live progressDialog, so a message arriving after the dialog was closed is ignored.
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
			// Message 0 passes the bundle's completed text, total, percent, index and count to the
			// progress dialog.
			if (msg.what == 0) {
				Bundle data = msg.getData();
				if (!getActivity().isFinishing() && getActivity().progressDialog != null) {
					getActivity().progressDialog.updateProgress(
							data.getString("hasCompleted"), data.getString("total"),
							data.getInt("percent"), data.getInt("index"), data.getInt("all"));
				}
			} else if (msg.what == 1) {
				// Messages 1 and 2 are handled the same way: leave edit mode if still in it, close
				// the dialog and show the download-complete toast.
				if (!getActivity().isFinishing() && getActivity().progressDialog != null) {
					if (getActivity().editMode) {
						getActivity().editButton.performClick();
					}
					getActivity().progressDialog.dismiss();
					getActivity().progressDialog = null;
					Toast.makeText(getActivity(), getActivity().getString(R.string.download_complete), Toast.LENGTH_SHORT).show();

				}
			} else if (msg.what == 2) {
				// Same handling as message 1.
				if (!getActivity().isFinishing() && getActivity().progressDialog != null) {
					if (getActivity().editMode) {
						getActivity().editButton.performClick();
					}
					getActivity().progressDialog.dismiss();
					getActivity().progressDialog = null;
					Toast.makeText(getActivity(), getActivity().getString(R.string.download_complete), Toast.LENGTH_SHORT).show();
				}
			} else if (msg.what == 3) {
				// Message 3 is posted by the progress dialog's cancel listener after the
				// downloader was cancelled. It leaves edit mode, closes the dialog and shows the
				// cancel toast.
				Logger2.debug("HANDLE_CODE_CANCEL");
				if (!getActivity().isFinishing() && getActivity().progressDialog != null) {
					if (getActivity().editMode) {
						Logger2.debug("HANDLE_CODE_CANCEL performClick");
						getActivity().editButton.performClick();
					}
					getActivity().progressDialog.dismiss();
					getActivity().progressDialog = null;
					Toast.makeText(getActivity(), getActivity().getString(R.string.download_cancel), Toast.LENGTH_SHORT).show();
				}
			} else if (msg.what == 4) {
				// Message 4 shows the bundle's 'msg' text, or connect_fail when the bundle has
				// none, after leaving edit mode and closing the dialog.
				if (!getActivity().isFinishing() && getActivity().progressDialog != null) {
					if (getActivity().editMode) {
						getActivity().editButton.performClick();
					}
					getActivity().progressDialog.dismiss();
					getActivity().progressDialog = null;
					Toast.makeText(getActivity(),
							msg.getData().getString("msg", getActivity().getString(R.string.connect_fail)), Toast.LENGTH_SHORT).show();
				}
			} else if (msg.what == 5) {
				// Message 5 closes the dialog without leaving edit mode and then shows the
				// memory_not_enough confirm dialog.
				if (!getActivity().isFinishing() && getActivity().progressDialog != null) {
					getActivity().progressDialog.dismiss();
					getActivity().progressDialog = null;
					new ConfirmDialog(getActivity(), getActivity().getString(R.string.memory_not_enough)).show();
				}
			} else if (msg.what == 6) {
				// Message 6 passes arg1 and arg2 to markRemoteDownloaded. arg2 is used there as
				// the row position.
				if (!getActivity().isFinishing()) {
					getActivity().markRemoteDownloaded(msg.arg1, msg.arg2);
				}
			} else if (msg.what == 7) {
				// Message 7 rescans local files for the current tab so that new downloads appear
				// in the local lists.
				if (!getActivity().isFinishing()) {
					getActivity().reloadLocalFiles();
				}
			}
		}
	}
}
