/*
 * Plays a single video in a Vitamio VideoView, either a local file (mode extra 0) or a remote one,
 * with a seek bar and play/pause controls. For remote videos that have GPS data, it also shows a
 * map with the recorded track and a marker that follows playback. Intent extras are read first,
 * then initialView binds the views and starts preparing the video; onPrepared starts
 * progressUpdater, which polls the player on mHandler to move the seek bar and detect the end of
 * the video. Worker threads (MapLoaderThread and the resolution fetch) hand their results back
 * only through mHandler messages handled in onMessage. The flags playing, needSeek,
 * isSeekWhenOnResume, mapShow and pendingPosition link the click handlers, lifecycle callbacks and
 * the two repeating runnables.
 */
package com.garvevel.dvr;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import gps.GpsPoint;
import dialog.ConfirmDialog;

import app.media.ui.WeakHandler;
import app.net.Logger2;
import app.net.HttpUtils;
import app.net.ShareUtils;
import app.net.LanguageUtils;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.garvevel.BaseActivity;
import com.garvevel.utils.MapOverlayHelper;
import com.garvevel.utils.MediaScanHelper;
import com.garvevel.utils.GprmcParser;
import com.samoon.c004.cardvr.R;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.utils.ScreenResolution;
import io.vov.vitamio.widget.VideoView;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as its own click listener, touch listener and handler-message listener, so every control
 * and every background result goes through onClick, onTouch or onMessage.
 */
public class PlaybackActivity extends BaseActivity
		implements View.OnClickListener, View.OnTouchListener, WeakHandler.MessageListener {

	private VideoView videoView;
	private SeekBar seekBar;
	private ImageButton playPauseButton;
	private TextView currentTimeText, totalTimeText;
	private RelativeLayout buttonBar;
	private RelativeLayout toolbar;
	private ProgressBar progressBar;
	private RelativeLayout playerLayout;
	private ImageButton btnCenter;
	private LinearLayout mainLayout;
	private TextView eventTimeText;
	private TextView resolutionText;
	private TextView sizeText;
	private LinearLayout playContainer;
	private RelativeLayout infoLayout;
	private RelativeLayout emptyInfoLayout;
	private RelativeLayout emptyLandscapeInfoLayout;
	private ImageButton btnCrop;
	private ImageButton btnSync;
	private ImageButton btnLeft;
	private ImageView btnBack;
	private TextView toolbarTitle;
	private LinearLayout layoutMap;
	private MapView mMapView;
	private MapOverlayHelper mHelper;
	private ImageView btnRightShowMap;
	private ImageView btnLeftHideMap;

	/**
	 * Taken from the "type" extra for remote videos; when it equals 2 the crop button becomes a
	 * share button and clicking it shares the file instead of opening VideoEditActivity.
	 */
	private int videoType = 0;
	/**
	 * Seek bar progress in whole seconds, computed by mMapUpdater to pick the GPS point shown on
	 * the map.
	 */
	private int currentSecond = 0;
	/**
	 * Last playback position in milliseconds, read by progressUpdater. The seek bar max is set to
	 * the duration in milliseconds, so progress values and this field share units.
	 */
	private int currentPosition = 0;

	/**
	 * Starts true so onPrepared begins playback by itself. It is cleared by the pause button, by
	 * onPause and when progressUpdater sees playback stopped at position 0.
	 */
	private boolean playing = true;
	/**
	 * Set by progressUpdater after the video ends and the position resets; the next play from
	 * either button first seeks to pendingPosition.
	 */
	private boolean needSeek = false;
	private boolean isControllersShow = true;
	private int orientation;
	/**
	 * Set in onUserLeaveHint; the next play from either button restores currentPosition before
	 * starting.
	 */
	private boolean isSeekWhenOnResume = false;
	/**
	 * Cleared in onPause; progressUpdater shows the damaged-video toast only while this is true.
	 */
	private boolean isInForeground = true;
	/**
	 * Whether the map view is attached; showMap and hideMap check it, so a second call in the same
	 * direction does nothing.
	 */
	private boolean mapShow = false;

	private String filePath;
	private String videoPath;

	/**
	 * Created in getDataFromBundle with this activity as listener. Runnables are posted here and
	 * worker threads send messages here, so view updates happen in onMessage or in the posted
	 * runnables.
	 */
	private WeakHandler mHandler;
	/**
	 * The "pos" extra, passed back unchanged in the result set by exitPage.
	 */
	private int position = 0;

	/**
	 * Read only in exitPage; a result is returned to the caller only when this and localVideo are
	 * both true.
	 */
	private boolean lockOnExit = false;

	/**
	 * Remembers that the map was open when the activity was left, so onResume can reopen it.
	 */
	private boolean mapShowDelay = false;
	private boolean localVideo = false;
	private String resolution = "";
	private String fileSize = "";

	/**
	 * Target of a user seek in milliseconds; progressUpdater holds back seek bar updates until
	 * playback reaches it.
	 */
	private int pendingPosition;
	private String videoWidth = "";
	private String videoHeight = "";
	private String videoTime = "";

	/**
	 * Order matters: the map SDK is initialised before getDataFromBundle may build a MapView, the
	 * layout is set before initialView looks up views, and the extras are read before initialView
	 * uses hasGps, localVideo and videoType.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SDKInitializer.initialize(getApplicationContext());
		Vitamio.isInitialized(getApplicationContext());
		setContentView(R.layout.activity_playback);
		getDataFromBundle();
		initialView();
	}

	private void getDataFromBundle() {
		// The handler exists before any extras are read, so the MapLoaderThread started below
		// always has somewhere to send its message.
		mHandler = new WeakHandler<>(this);
		mHandler.setListener(this);
		Bundle extras = getIntent().getExtras();
		position = extras.getInt("pos");
		// Any mode other than 0 takes the remote branch.
		localVideo = extras.getInt("mode") == 0;
		if (localVideo) {
			filePath = extras.getString("fPath");
			videoPath = extras.getString("path");
			videoTime = extras.getString("videoTime");
			fileSize = extras.getString("size");
		} else {
			videoType = extras.getInt("type");
			// Defaults to true, so the share button shows for type 2 unless the extra is
			// explicitly false.
			showImg = extras.getBoolean("edit", true);
			videoPath = extras.getString("path");
			videoTime = extras.getString("videoTime");
			fileSize = extras.getString("size");
			resolution = extras.getString("resolution");
			Logger2.error("fileResolution == " + resolution);
			hasGps = extras.getBoolean("hasGpsInfo");
			// Parsing runs on a separate thread; the track is drawn only when its message reaches
			// onMessage.
			if (hasGps) {
				gpsFilPath = extras.getString("gpsFilePath");
				Logger2.debug("gps file path == " + gpsFilPath);
				new MapLoaderThread().start();
			}
		}
		Logger2.debug("Playback path:" + videoPath);
		// hasGps can only be true in the remote branch. If construction throws, mMapView or
		// mHelper stays null, and the null checks in showMap, hideMap and onMessage then skip map
		// work.
		if (hasGps) {
			try {
				mMapView = new MapView(this);
				mHelper = new MapOverlayHelper(mMapView);
			} catch (Exception e) {
				Logger2.error("initMap error ==" + e.getMessage());
			}
		}

	}

	private boolean showImg = true;
	private boolean hasGps = false;

	/**
	 * Binds the views, sets up buttons for the mode and type, lays the screen out for the current
	 * orientation, installs the seek, error and prepared listeners, and hands the path to the
	 * player.
	 */
	private void initialView() {
		btnLeft = (ImageButton) findViewById(R.id.left_btn);
		toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
		videoView = (VideoView) findViewById(R.id.softMonitor);
		seekBar = (SeekBar) findViewById(R.id.sbVideo);
		playPauseButton = (ImageButton) findViewById(R.id.btn_playpause);
		currentTimeText = (TextView) findViewById(R.id.txt_current);
		totalTimeText = (TextView) findViewById(R.id.txt_total);
		buttonBar = (RelativeLayout) findViewById(R.id.button_bar);
		toolbar = (RelativeLayout) findViewById(R.id.toolbar);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		btnCenter = (ImageButton) findViewById(R.id.btnCenter);
		mainLayout = (LinearLayout) findViewById(R.id.layout_main);
		playerLayout = (RelativeLayout) findViewById(R.id.layout_player);
		eventTimeText = (TextView) findViewById(R.id.txtEventTime);
		eventTimeText.setText(videoTime);
		resolutionText = (TextView) findViewById(R.id.txtResolution);
		sizeText = (TextView) findViewById(R.id.txtSize);
		playContainer = (LinearLayout) findViewById(R.id.rly_play);
		infoLayout = (RelativeLayout) findViewById(R.id.layout_video_info);
		emptyInfoLayout = (RelativeLayout) findViewById(R.id.layout_empty_video_info);
		emptyLandscapeInfoLayout = (RelativeLayout) findViewById(R.id.layout_empty_bottom);
		// The detector only receives events from the two map switch buttons, passed on by onTouch.
		mGestureDetector = new GestureDetector(this, mGestureListener);
		// show map button
		if (hasGps) {
			layoutMap = (LinearLayout) findViewById(R.id.layout_map);
			btnRightShowMap = (ImageView) findViewById(R.id.iv_right_show_map);
			btnLeftHideMap = (ImageView) findViewById(R.id.iv_left_hide_map);
			btnRightShowMap.setOnTouchListener(this);
			btnLeftHideMap.setOnTouchListener(this);
			btnRightShowMap.setLongClickable(true);
			btnLeftHideMap.setLongClickable(true);
			updateSwitchView();
		}
		btnCrop = (ImageButton) findViewById(R.id.btn_crop_video);
		// Type 2 shows a share icon, or nothing when showImg is false; other types keep the crop
		// button, which opens the editor. Local mode hides it again below.
		if (videoType == 2) {
			if (showImg){
				btnCrop.setBackgroundResource(R.drawable.bg_btn_share_video);
				btnCrop.setVisibility(View.VISIBLE);
			} else {
				btnCrop.setVisibility(View.GONE);
			}
		} else {
			btnCrop.setVisibility(View.VISIBLE);
		}
		btnCrop.setOnClickListener(this);
		btnSync = (ImageButton) findViewById(R.id.btn_sync);
		btnSync.setOnClickListener(this);
		// Remote videos show the resolution and size from the extras and offer the sync button.
		// Local videos get their resolution later from fetchResolution and hide both crop and
		// sync.
		if (!localVideo) {
			if (resolution != null) {
				resolutionText.setText(resolution);
			}
			if (fileSize != null) {
				sizeText.setText(fileSize);
			}
			toolbarTitle.setText(getText(R.string.video));
			btnSync.setVisibility(View.VISIBLE);
		} else {
			toolbarTitle.setText(getText(R.string.video_playback));
			if (fileSize != null) {
				sizeText.setText(fileSize);
			}
			btnCrop.setVisibility(View.GONE);
			btnSync.setVisibility(View.GONE);
		}
		videoView.setOnTouchListener(this);
		videoView.setLongClickable(true);
		if (!playing) {
			btnCenter.setVisibility(View.VISIBLE);
			if (!isPortrait()) {
				playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
			} else {
				playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
			}
		}
		playPauseButton.setOnClickListener(this);
		btnCenter.setOnClickListener(this);
		btnBack = (ImageView) findViewById(R.id.btn_lock);
		btnBack.setVisibility(View.GONE);
		btnLeft.setOnClickListener(this);
		// Portrait shows the toolbar, button bar and info and leaves fullscreen. Landscape hides
		// the info and the extra buttons, gives the button bar weight 0.8, shows or hides the bars
		// according to isControllersShow and goes fullscreen.
		if (isPortrait()) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			params.setMargins(0, 0, 0, 0);
			videoView.setLayoutParams(params);
			buttonBar.setVisibility(View.VISIBLE);
			toolbar.setVisibility(View.VISIBLE);
			playContainer.setVisibility(View.VISIBLE);
			setVideoInfoView(View.VISIBLE);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			RelativeLayout.LayoutParams paramsCS = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
			paramsCS.addRule(RelativeLayout.CENTER_IN_PARENT);
			paramsCS.setMargins(0, 0, 0, 0);
			paramsCS.topMargin = 0;
			videoView.setLayoutParams(paramsCS);
			btnBack.setVisibility(View.GONE);
			infoLayout.setVisibility(View.GONE);
			buttonBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.8f));
			btnBack.setVisibility(View.GONE);
			btnSync.setVisibility(View.GONE);
			btnCrop.setVisibility(View.GONE);
			if (isControllersShow) {
				buttonBar.setVisibility(View.VISIBLE);
				toolbar.setVisibility(View.VISIBLE);
			} else {
				buttonBar.setVisibility(View.INVISIBLE);
				toolbar.setVisibility(View.INVISIBLE);
			}
			setVideoInfoView(View.GONE);
			if (!playing) {
				btnCenter.setVisibility(View.VISIBLE);
			}
			if (!playing) {
				playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
			} else {
				playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
			}
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// Dragging only records the target and updates the time label; the player seeks once, on
		// release, so it is not asked to seek on every progress step.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				videoView.seekTo(seekBar.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					pendingPosition = progress;
					// Tells progressUpdater which way to wait: a forward target makes it wait
					// until playback reaches the target, and a backward one makes it wait until
					// playback has dropped back near it.
					if (pendingPosition > currentPosition) {
						seekForward = true;
					} else {
						seekForward = false;
					}
					currentTimeText.setText(formatTime(progress));
				}
			}
		});
		// The spinner shows only for local files. onPrepared hides it, and so does progressUpdater
		// once the position is non-zero.
		progressBar.setVisibility(!localVideo ? View.INVISIBLE : View.VISIBLE);
		videoView.setVideoPath(videoPath);
		// Returning true marks the error as handled after the toast.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Logger2.info("setOnErrorListener code:" + what);
				Toast.makeText(getApplicationContext(), R.string.video_damaged, Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		// currentPosition is 0 here on first creation, so this starts from the beginning.
		videoView.seekTo(currentPosition);
		// The seek bar max is set to the duration in milliseconds so progress maps one to one to
		// player positions. The polling loop then starts after 300 ms, and any exception in this
		// setup is only logged.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				try {
					progressBar.setVisibility(View.INVISIBLE);
					totalTimeText.setText(formatTime((int) videoView.getDuration()));

					if (playing) {
						videoView.start();
						playing = true;
						needSeek = false;
						if (!isPortrait()) {
							playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
						} else {
							playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
						}
					}
					seekBar.setMax((int) videoView.getDuration());
					seekBar.setProgress(currentPosition);
					mHandler.postDelayed(progressUpdater, 300);
				} catch (Exception e) {
					Logger2.error("onPrepared error ==" + e.getMessage());
				}
			}
		});
		// Cached so that isPortrait reflects this configuration; onConfigurationChanged keeps it
		// current afterwards.
		orientation = this.getResources().getConfiguration().orientation;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.left_btn:
				exitPage();
				break;
			case R.id.btn_playpause:
				// Pausing removes progressUpdater so the seek bar and time label freeze. In
				// portrait the centre button shows only while the map covers the player area.
				if (playing) {
					videoView.pause();
					if (isPortrait()) {
						if (mapShow) {
							btnCenter.setVisibility(View.VISIBLE);
						}
					}
					if (!isPortrait()) {
						playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
					} else {
						playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
					}
					playing = false;
					mHandler.removeCallbacks(progressUpdater);
				} else {
					// needSeek and isSeekWhenOnResume can both be set; the second seek runs last,
					// so currentPosition wins.
					if (needSeek) {
						videoView.seekTo(pendingPosition);
					}
					if (isSeekWhenOnResume) {
						isSeekWhenOnResume = false;
						videoView.seekTo(currentPosition);
					}
					videoView.start();
					if (!isPortrait()) {
						playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
					} else {
						playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
					}
					if (btnCenter != null) {
						btnCenter.setVisibility(View.GONE);
					}
					playing = true;
					needSeek = false;
					mHandler.postDelayed(progressUpdater, 300);
				}
				break;
			// Acts only while paused and repeats the resume sequence of the play/pause button.
			case R.id.btnCenter:
				if (!playing) {
					btnCenter.setVisibility(View.GONE);
					if (needSeek) {
						videoView.seekTo(pendingPosition);
					}
					if (isSeekWhenOnResume) {
						isSeekWhenOnResume = false;
						videoView.seekTo(currentPosition);
					}
					videoView.start();
					if (!isPortrait()) {
						playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
					} else {
						playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
					}
					playing = true;
					needSeek = false;
					mHandler.postDelayed(progressUpdater, 300);
				}
				break;
			case R.id.btn_crop_video:
				if (videoType == 2) {
					// Sharing goes ahead only when this check returns true.
					if (LocalActivity.ensureNetworkForShare(this)) {
						Logger2.info("start shareFiles");
						File f = new File(videoPath);
						// Files above 20 MB get a warning before sharing
						if (f.length() > 20971520L) {
							shareDialog = new ConfirmDialog(
								this,
								null,
								getString(R.string.share_video_limited),
								getString(R.string.ok));
							// For a large file the share starts from the dialog's dismiss
							// listener, so the warning is seen before the chooser opens.
							shareDialog.setDismissListener(new ConfirmDialog.DismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									ShareUtils.shareSingle(
										PlaybackActivity.this,
										getString(R.string.share),
										getString(R.string.share),
										"video share",
										videoPath,
										"video/*");
								}
							});
							shareDialog.show();
						}
						else {
							ShareUtils.shareSingle(
								this,
								getString(R.string.share),
								getString(R.string.share),
								"video share",
								videoPath,
								"video/*");
						}
					}
				} else {
					// Any type other than 2 opens the editor with the same path and closes this
					// screen.
					Intent intent = new Intent(this, VideoEditActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("path", videoPath);
					intent.putExtras(bundle);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finish();

				}
				break;
			case R.id.btn_sync:
				Logger2.debug("Playback path:" + videoPath);
				File file = new File(videoPath);
				Logger2.debug("Playback path:" + file.getAbsolutePath());
				// Requests a media scan twice, once by broadcast and once through MediaScanHelper
				// with the MIME type for the "mp4" extension. Completion is reported as a handler
				// message so the toast is shown from onMessage.
				Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				scanIntent.setData(Uri.fromFile(file));
				sendBroadcast(scanIntent);
				MediaScanHelper helper = new MediaScanHelper(this);
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp4");
				Log.i("dev", "fileMimeType = " +  mimeType);
				helper.scanFiles(new String[]{file.getAbsolutePath()}, new String[]{mimeType});
				helper.setListener(new MediaScanHelper.MediaScanListener() {

					@Override
					public void onScanCompleted() {
						mHandler.sendEmptyMessage(564);
					}
				});
				break;
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the player before the view reference is dropped; the map view gets its own
		// destroy call, which its lifecycle requires.
		videoView.suspend();
		videoView = null;
		mHelper = null;
		if (mMapView != null) {
			mMapView.onDestroy();
			mMapView = null;
		}
		if (mHelper != null) {
			mHelper.release();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (isPortrait()) {
			exitPage();
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}

	@Override
	protected void onUserLeaveHint() {
		if (mapShow) {
			hideMap(false);
			mapShowDelay = true;
		}
		super.onUserLeaveHint();
		isSeekWhenOnResume = true;
	}

	@Override
	protected void onPause() {
		isInForeground = false;
		mHandler.removeCallbacks(progressUpdater);
		videoView.pause();
		playing = false;
		if (!isPortrait()) {
			playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
		} else {
			playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
		}

		if (hasGps && mMapView != null) {
			if (mapShow) {
				hideMap(false);
				mapShowDelay = true;
			}
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Reopens the map closed in onPause or onUserLeaveHint, without animation.
		if (mapShowDelay) {
			showMap(false);
			mapShowDelay = false;
		}
		if (hasGps && mMapView != null) {
			mMapView.onResume();
		}
		// For local files, fetchResolution runs on its own thread and onResume does not wait for
		// it. The label is filled from the handler, not from that thread.
		if (localVideo) {
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					fetchResolution();
				}
			});
			t.start();
		}
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LanguageUtils.applySavedLanguage(this);
		if (shareDialog != null && shareDialog.isShowing() && !isFinishing()) {
			shareDialog.dismiss();
		}
		orientation = newConfig.orientation;
		updateSwitchView();
		// Made visible first and hidden again below when the map is open or the screen is
		// landscape.
		setVideoInfoView(View.VISIBLE);
		if (isPortrait()) {
			// In portrait an open map moves from the side-by-side main layout into layoutMap and
			// fills the player area, so the player container and info are hidden.
			if (mMapView != null && mapShow) {
				playContainer.setVisibility(View.GONE);
				mMapView.onPause();
				mainLayout.removeView(mMapView);
				layoutMap.addView(mMapView);
				mMapView.onResume();
				mMapView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				playerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				setVideoInfoView(View.GONE);
				Log.d("PlaybackActivity", "onConfigChangeWithMapShowing: "+"Portrait");
			}
			infoLayout.setVisibility(View.VISIBLE);
			emptyLandscapeInfoLayout.setVisibility(View.VISIBLE);
			buttonBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 4.5f));
			// Resized 300 ms later using the screen width at that time: height = width / aspect
			// ratio, e.g. width 1080 and ratio 16:9 gives 1080 / 1.778 = 607.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					Pair<Integer, Integer> res = ScreenResolution.getResolution(PlaybackActivity.this);
					int widthProt = res.first;
					RelativeLayout.LayoutParams paramsProt = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
					paramsProt.width = widthProt;
					paramsProt.height = (int) (widthProt / videoView.getVideoAspectRatio());
					paramsProt.addRule(RelativeLayout.CENTER_VERTICAL);
					videoView.setLayoutParams(paramsProt);
				}
			}, 300);
			buttonBar.setVisibility(View.VISIBLE);
			toolbar.setVisibility(View.VISIBLE);

			// In portrait the centre button shows when paused only if the map is open; otherwise
			// it is made invisible.
			if (!playing) {
				playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
				if (mapShow) {
					btnCenter.setVisibility(View.VISIBLE);
				} else {
					btnCenter.setVisibility(View.INVISIBLE);
				}
			} else {
				playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
			}
			if (!localVideo) {
				btnSync.setVisibility(View.VISIBLE);
				btnBack.setVisibility(View.GONE);
				if (videoType == 2) {
					if (showImg){
						btnCrop.setBackgroundResource(R.drawable.bg_btn_share_video);
						btnCrop.setVisibility(View.VISIBLE);
					} else {
						btnCrop.setVisibility(View.GONE);
					}
				} else {
					btnCrop.setVisibility(View.VISIBLE);
				}
			}
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			// In landscape an open map moves into mainLayout, and map and player each take weight
			// 1 side by side.
			if (mMapView != null && mapShow) {
				playContainer.setVisibility(View.VISIBLE);
				mMapView.onPause();
				layoutMap.removeView(mMapView);
				try { mainLayout.addView(mMapView); } catch (Exception e) {}
				mMapView.onResume();
				mMapView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
				playerLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
				Log.d("PlaybackActivity", "onConfigChangeWithMapShowing: "+"Landscape");
			}
			emptyLandscapeInfoLayout.setVisibility(View.GONE);
			infoLayout.setVisibility(View.GONE);
			buttonBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.8f));
			btnBack.setVisibility(View.GONE);
			btnSync.setVisibility(View.GONE);
			btnCrop.setVisibility(View.GONE);
			setVideoInfoView(View.GONE);
			if (!playing) {
				btnCenter.setVisibility(View.VISIBLE);
				playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
			} else {
				playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
			}
			buttonBar.setVisibility(View.VISIBLE);
			toolbar.setVisibility(View.VISIBLE);
			playContainer.setVisibility(View.VISIBLE);
			isControllersShow = true;

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
			Pair<Integer, Integer> res = ScreenResolution.getResolution(this);
			int widthReal = res.first;
			int heightReal = res.second;
			// Fits the video inside the screen. For a 2340x1080 screen (2.17) and a 16:9 video
			// (1.78), the screen is wider, so the width is 1.78 × 1080 = 1920 and the video is
			// centred horizontally. For a 1920x1440 screen (1.33), the height is 1920 / 1.78 =
			// 1080 and it is centred vertically.
			if ((float) widthReal / heightReal > videoView.getVideoAspectRatio()) {
				params.width = (int) (videoView.getVideoAspectRatio() * heightReal);
				params.height = heightReal;
				Logger2.info("PlaybackActivity", "屏幕高度不够 width:" + params.width + ", height:" + params.height + ", ratio:" + videoView.getVideoAspectRatio());
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			} else {
				params.width = widthReal;
				params.height = (int) ((float) widthReal / videoView.getVideoAspectRatio());
				Logger2.info("PlaybackActivity", "屏幕宽度不够 width:" + params.width + ", height:" + params.height + ", ratio:" + videoView.getVideoAspectRatio());
				params.addRule(RelativeLayout.CENTER_VERTICAL);
			}
			videoView.setLayoutParams(params);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	private GestureDetector mGestureDetector;

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (view.getId()) {
			case R.id.iv_left_hide_map:
			case R.id.iv_right_show_map:
				return mGestureDetector.onTouchEvent(event);
			case R.id.softMonitor:
				// In landscape a tap on the video toggles the control bars
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:{
						// Controls are toggled only in landscape, where isControllersShow tracks
						// the current visibility.
						if (!isPortrait()) {
							if (isControllersShow) {
								toolbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_translate_hide));
								toolbar.setVisibility(View.INVISIBLE);
								buttonBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_translate_hide));
								buttonBar.setVisibility(View.INVISIBLE);
							} else {
								toolbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_translate_show));
								toolbar.setVisibility(View.VISIBLE);
								buttonBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_translate_show));
								buttonBar.setVisibility(View.VISIBLE);
							}
							isControllersShow = !isControllersShow;
						}
						break;
					}
				}
				return true;
		}
		return true;
	}

	/**
	 * A tap or long press toggles the map. A horizontal fling of more than 20 px opens it when
	 * moving left (e.g. 300 to 250 gives 50) and closes it when moving right.
	 */
	GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Logger2.debug("onSingleTapUp: ");
			if (mapShow) {
				hideMap(true);
			} else {
				showMap(true);
			}
			return super.onSingleTapUp(e);
		}

		@Override
		public void onLongPress(MotionEvent e) {
			Logger2.debug("onLongPress: ");
			if (mapShow) {
				hideMap(true);
			} else {
				showMap(true);
			}
			super.onLongPress(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			float x = e1.getX() - e2.getX();
			float x2 = e2.getX() - e1.getX();
			if (x > 20 && Math.abs(velocityX) > 0) {
				// right to left
				showMap(true);
			} else {
				if (x2 > 20 && Math.abs(velocityX) > 0) {
					// left to right
					hideMap(true);
				}
			}

			return false;
		}
	};

	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
			case 564:
				Toast.makeText(getApplicationContext(), R.string.sync_album, Toast.LENGTH_SHORT).show();
				break;
			case 291:
				if (mHelper != null) {
					// latLngPoints is non-empty here because MapLoaderThread sends this message
					// only after converting a non-empty track; its first point is passed as the
					// second argument.
					mHelper.drawTrack(latLngPoints, latLngPoints.get(0));
					mHelper.setTrackVisible(true);
				}
				break;
			case 837:
				Bundle res = msg.getData();
				String str = res.getString("resolution");
				// An empty string (no reply, or a reply without the expected status) hides the
				// label instead of showing a blank one.
				if (TextUtils.isEmpty(str)) {
					resolutionText.setVisibility(View.GONE);
				} else {
					resolutionText.setText(str);
				}
				break;
		}
	}

	/**
	 * Parses the GPS file into trackList and converts each point into latLngPoints for the map.
	 * The draw message is sent only when at least one point was parsed.
	 */
	private class MapLoaderThread extends Thread {
	
		@Override
		public void run() {
			trackList = GprmcParser.parseTrack(gpsFilPath);
			if (!trackList.isEmpty()) {
				for (GpsPoint pt : trackList) {
					latLngPoints.add(GprmcParser.convertToBaidu(
							new LatLng(pt.getLatitude(), pt.getLongitude())));
				}
				mHandler.sendEmptyMessage(291);
			}
		}
	}

	private boolean isPortrait() {
		return orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	private boolean seekForward = true;

	/**
	 * Polls the player every 100 ms while playing. It moves the seek bar and time label, hides the
	 * spinner once the position is non-zero and detects the end, leaving a paused state at
	 * position 0.
	 */
	Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			currentPosition = (int) videoView.getCurrentPosition();
			int total = (int) videoView.getDuration();
			// Wait until playback has caught up with a pending seek
			if (seekForward) {
				if (pendingPosition > currentPosition) {
					mHandler.postDelayed(progressUpdater, 100);
					return;
				}
			} else {
				if (pendingPosition + 1200 < currentPosition) {
					mHandler.postDelayed(progressUpdater, 100);
					return;
				} else
					seekForward = true;
			}
			// Syncing the target to the real position stops a stale target from blocking later
			// ticks.
			pendingPosition = currentPosition;

			seekBar.setProgress(currentPosition);
			currentTimeText.setText(formatTime(currentPosition));
			if (currentPosition != 0) {
				progressBar.setVisibility(View.GONE);
			}
			// Stopped at position 0 while visible is treated as unplayable; the loop ends here
			// without rescheduling.
			if ((!videoView.isPlaying()) && (currentPosition == 0) && isInForeground) {
				Toast.makeText(getApplicationContext(), R.string.video_damaged, Toast.LENGTH_SHORT).show();
				return;
			}
			// At the end the position and target reset to 0 and the button is disabled until the
			// next block re-enables it, which happens once the player reports that it is not
			// playing.
			if (currentPosition == total) {
				playPauseButton.setEnabled(false);
				currentPosition = 0;
				pendingPosition = 0;
				seekBar.setProgress(currentPosition);
				currentTimeText.setText(formatTime(currentPosition));
			}
			// Leaves a paused state at the start: play icon, centre button, needSeek set so the
			// next play seeks to pendingPosition (0), and no reschedule.
			if ((!videoView.isPlaying()) && (currentPosition == 0)) {
				playPauseButton.setEnabled(true);
				btnCenter.setVisibility(View.VISIBLE);
				if (!isPortrait()) {
					playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
				} else {
					playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
				}
				playing = false;
				needSeek = true;
				videoView.pause();
				videoView.seekTo(currentPosition);
				return;
			}
			mHandler.postDelayed(progressUpdater, 100);
		}
	};

	/**
	 * Converts milliseconds to mm:ss, truncating. Minutes wrap at 60, so 3725000 ms becomes 3725
	 * s, which is 62 min 5 s and prints as "02:05".
	 */
	private String formatTime(int millSeconds) {
		int seconds = millSeconds / 1000;
		int minute = seconds / 60;
		int second = seconds % 60;
		return String.format("%02d:%02d", minute % 60, second);
	}

	/**
	 * Works only when the map exists and is hidden. In portrait it replaces the player area (with
	 * an optional slide-in); in landscape it sits beside the player. In both cases it starts
	 * mMapUpdater after 500 ms.
	 */
	private void showMap(boolean anim) {
		if (mMapView != null && !mapShow) {
			mapShow = true;
			if (isPortrait()) {
				if (!playing && mapShow) {
					btnCenter.setVisibility(View.VISIBLE);
				}
				setVideoInfoView(View.GONE);
				playContainer.setVisibility(View.GONE);
				mMapView.setVisibility(View.GONE);
				layoutMap.addView(mMapView);
				mMapView.onResume();
				if (anim) {
					mMapView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.trans_in_right));
				}
				mMapView.setVisibility(View.VISIBLE);
				playerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				mMapView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				updateSwitchView();
			} else {
				mMapView.onPause();
				mainLayout.addView(mMapView);
				mMapView.onResume();
				mMapView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
				playerLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			}
			mHandler.postDelayed(mMapUpdater, 500);
		}
	}

	/**
	 * Reverses showMap. It detaches the map, restores the player area (and, in portrait, the info)
	 * and stops mMapUpdater.
	 */
	private void hideMap(boolean anim) {
		if (mMapView != null && mapShow) {
			mapShow = false;
			if (isPortrait()) {
				if (!playing && !mapShow) {
					btnCenter.setVisibility(View.INVISIBLE);
				}
				updateSwitchView();

				mMapView.setVisibility(View.GONE);
				mMapView.onPause();
				layoutMap.removeView(mMapView);
				playContainer.setVisibility(View.VISIBLE);
				setVideoInfoView(View.VISIBLE);
				Log.d("PlaybackActivity", "hideMap: "+"isPortrait ");
			} else {
				mMapView.onPause();
				mainLayout.removeView(mMapView);
				playerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				Log.d("PlaybackActivity", "hideMap: "+"!!!isPortrait");
			}
			mHandler.removeCallbacks(mMapUpdater);
		}
	}

	// Queries the video's metadata and extracts its width and height
	private void fetchResolution() {
		String meta = HttpUtils.fetchText(videoPath + "?custom=1&cmd=4005");
		String rWidth = "";
		String rHeight = "";
		String resolution = "";

		if (meta != null && meta.contains("<Status>0</Status>")) {
			String str = meta.substring(meta.indexOf("<String>"),
								   	   meta.indexOf("</String>"));
			rWidth = str.substring(str.indexOf("Width"),
								   str.indexOf("Height"));
			rHeight = str.substring(str.indexOf("Height"),
								    str.indexOf("Length"));
			videoWidth = rWidth.substring(6,10).replace(",","");
			videoHeight = rHeight.substring(7,11).replace(",","");
			resolution = videoWidth + "x" + videoHeight;
		}
		Bundle data = new Bundle();
		data.putString("resolution", resolution);
		Message msg = mHandler.obtainMessage(837);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	/**
	 * Every 500 ms while the map is open, it finds the first track point whose time is beyond the
	 * current second and shows the point before it, or point 0 if the first one already exceeds
	 * it. If no point exceeds the current second, the marker is left unchanged. It reposts itself
	 * until hideMap removes it.
	 */
	private Runnable mMapUpdater = new Runnable() {

		@Override
		public void run() {
			if (mapShow && hasGps && videoView != null) {
				currentSecond = seekBar.getProgress() / 1000;
				if (mapShow && hasGps) {
					for (int i = 0; i < trackList.size(); i++) {
						if (trackList.get(i).getTimeSeconds() > currentSecond) {
							// Example: points at 0, 1, 2 … s and currentSecond 5; the first later
							// point is 6 s, so the 5 s point is marked.
							int id = i - 1 < 0 ? i : i - 1;
							GpsPoint pt = trackList.get(id);
							LatLng eLocation = GprmcParser.convertToBaidu(
									new LatLng(pt.getLatitude(), pt.getLongitude()));
							mHelper.clearOverlays();
							mHelper.addMarker(eLocation, mHelper.markerIcon);
							break;
						}
					}
				}
			}
			mHandler.postDelayed(this, 500);
		}
	};

	private String gpsFilPath = null;

	/**
	 * Replaced by MapLoaderThread with the parsed track, and read by mMapUpdater for the times of
	 * the points.
	 */
	private ArrayList<GpsPoint> trackList = new ArrayList<GpsPoint>();

	private ArrayList<LatLng> latLngPoints = new ArrayList<LatLng>();
	/**
	 * Kept so onConfigurationChanged can dismiss an open size warning.
	 */
	private ConfirmDialog shareDialog = null;

	/**
	 * In portrait exactly one switch button shows: hide while the map is open, show otherwise. In
	 * landscape both are hidden, and any exception is only logged.
	 */
	private void updateSwitchView() {
		if (hasGps) {
			try {
				if (isPortrait()) {
					if (mapShow) {
						btnRightShowMap.setVisibility(View.GONE);
						btnLeftHideMap.bringToFront();
						btnLeftHideMap.setVisibility(View.VISIBLE);
					} else {
						btnRightShowMap.setVisibility(View.VISIBLE);
						btnLeftHideMap.setVisibility(View.GONE);
					}
				} else {
					btnRightShowMap.setVisibility(View.GONE);
					btnLeftHideMap.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				Logger2.error("setSwitchView error ：" + e.getMessage());
			}
		}
	}

	/**
	 * Shows or hides the event time, resolution, size and placeholder together; the log prints
	 * true only for VISIBLE (0).
	 */
	private void setVideoInfoView(int visibility) {
		eventTimeText.setVisibility(visibility);
		resolutionText.setVisibility(visibility);
		sizeText.setVisibility(visibility);
		emptyInfoLayout.setVisibility(visibility);

		Logger2.debug("setVideoInfoView visible:" + (visibility == 0));
	}

	/**
	 * Returns a result with the position and both paths only for local videos with lockOnExit set,
	 * then finishes with a slide transition.
	 */
	private void exitPage() {
		if (localVideo && lockOnExit) {
			Logger2.error("add lock");
			Intent intent = new Intent();
			intent.putExtra("pos", position);
			intent.putExtra("fPath", filePath);
			intent.putExtra("path", videoPath);
			setResult(RESULT_OK, intent);
		}
		finish();
		overridePendingTransition(R.anim.trans_in_left, R.anim.trans_out_right);
	}
}
