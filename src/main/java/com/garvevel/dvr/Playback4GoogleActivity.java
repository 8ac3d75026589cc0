/*
 * Plays a video file in a Vitamio VideoView and keeps a seek bar and time labels in step by
 * polling the player on a Handler. When a GPS track file is supplied, it also draws that track on
 * a Google MapView, with a marker that follows the playback position. Intent extras read in
 * onCreate fix the mode and paths, while the views are built in onResume through initViews, which
 * also loads the video; onPrepared then starts the polling loop. The layout switches between a
 * portrait form, where the map replaces the info panel, and a landscape form, where the map sits
 * beside the player and a tap hides or shows the bars. Horizontal flings on the video step through
 * the files of a directory, wrapping at both ends, and the GPS track is parsed on a worker thread
 * before a UI-thread runnable waits for the map to draw it.
 */
package com.garvevel.dvr;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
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

import app.media.CoordinateConverter;

import app.net.HttpUtils;
import app.net.LanguageUtils;
import app.net.Logger2;
import app.net.ShareUtils;

import dialog.ConfirmDialog;

import com.garvevel.BaseActivity;
import com.garvevel.cckit.CameraConfig;
import com.garvevel.utils.GprmcParser;
import com.garvevel.utils.MapTrackOverlay;
import com.garvevel.utils.MediaScanHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.samoon.c004.cardvr.R;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as OnGestureListener for swipes on the video view, as OnTouchListener for both the video
 * view and the map arrows, and as OnMapReadyCallback for the map that getMapAsync delivers.
 */
public class Playback4GoogleActivity extends BaseActivity implements
		GestureDetector.OnGestureListener, View.OnTouchListener, OnMapReadyCallback  {

	/**
	 * Source handed to VideoView. In local mode it is also the base of the resolution request URL,
	 * and each fling replaces it with the newly chosen file.
	 */
	private String filePath;
	/**
	 * Not used for playback; exitPlayback hands it back to the caller unchanged as "fPath".
	 */
	private String lockedFilePath;
	private String videoTime = "";
	/**
	 * Read from the "pos" extra and only returned to the caller in exitPlayback's result intent.
	 */
	private int startPosition;
	/**
	 * Target, in milliseconds, of the latest user seek. progressRunnable holds the seek bar still
	 * until the player reaches it, then overwrites it with the polled position.
	 */
	private int seekPosition;
	/**
	 * Last position read by progressRunnable. initViews seeks to it, so views rebuilt on resume
	 * continue where polling stopped.
	 */
	private int currentPosition = 0;
	private int defaultLevel = 80;
	/**
	 * Position of filePath in fileList, moved with wrap-around by onFling; fileCount stays 0 when
	 * no list was built, and that disables flinging.
	 */
	private int fileIndex;
	private int fileCount;

	private boolean locked = false;
	/**
	 * Starts true. onPrepared starts playback only while it is set, so a clip that was paused
	 * stays paused after initViews reloads it.
	 */
	private boolean playing = true;
	/**
	 * Set when progressRunnable rewinds a finished clip, so the next start first seeks to
	 * seekPosition.
	 */
	private boolean needsSeek = false;
	/**
	 * Set by onFling and cleared by onDown. onTouch checks it so that a swipe which changes clip
	 * does not also toggle the bars.
	 */
	private boolean flinging = false;
	/**
	 * Direction of the pending user seek, chosen in onProgressChanged by comparing the target with
	 * currentPosition.
	 */
	private boolean seekingForward = true;
	/**
	 * True from loading until the first nonzero position is polled; at that point the progress bar
	 * is hidden.
	 */
	private boolean showLoading = false;
	/**
	 * Set by onUserLeaveHint, so the next start through either play button seeks to
	 * currentPosition first.
	 */
	private boolean resumeSeekPending = false;
	/**
	 * Starts true and onPause clears it. progressRunnable reports a damaged video only while it is
	 * true.
	 */
	private boolean resumed = true;
	private boolean connected = false;
	/**
	 * True when the "mode" extra is 0. It selects which extras are read, the title and visible
	 * buttons, and whether the resolution is fetched over HTTP.
	 */
	private boolean localMode = false;
	/**
	 * Tracks whether the landscape title and bottom bars are shown. Each landscape tap flips it,
	 * and a change to landscape resets it to true because the bars are forced visible there.
	 */
	private boolean barsVisible = true;

	private LinearLayout mainLayout;
	private LinearLayout playerLayout;
	private LinearLayout buttonBar;
	private LinearLayout bottomBar;
	private LinearLayout buttonBarStatus;
	private LinearLayout emptyLandscapeLayout, emptyLandscapeLayout2;
	private RelativeLayout playLayout;
	private RelativeLayout titleBar;

	private ProgressBar progressBar;
	private VideoView videoView;
	private SeekBar seekBar;
	private ImageButton playPauseButton;
	private ImageButton centerButton;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView galleryTitleText;

	private TextView eventTimeText;
	private TextView resolutionText;
	private TextView sizeText;

	private ImageButton backButton;
	private ImageButton cropButton;
	private ImageButton syncButton;
	private ImageView lockButton;
	private ImageButton invisibleButton;

	private RelativeLayout videoInfoLayout;

	private LinearLayout emptyMapLayout;

	private String emptyText = "";
	private GestureDetector videoGestureDetector;
	private GestureDetector mapGestureDetector;
	
	private int videoType = 0;
	private int cropMode = 0;
	private boolean editable = true;

	private ImageView showMapButton;
	private ImageView hideMapButton;

	private String resolution = "";
	private String fileSize = "";

	/**
	 * exitPlayback returns a result to the caller only when this is set and the activity is in
	 * local mode.
	 */
	private boolean lockRequested;
	/**
	 * Main-thread handler that runs the progress, map-ready and marker loops; removeCallbacks on
	 * it is how each loop is stopped.
	 */
	private Handler uiHandler = new Handler();
	
	private String videoWidth = "";
	private String videoHeight = "";

	// MAP
	private MapView mapView;

	/**
	 * Guards showMap and hideMap so each acts only on a real change, and decides which of the two
	 * a map gesture calls.
	 */
	private boolean mapShowing = false;
	/**
	 * Remembers that onPause or onUserLeaveHint hid an open map, so that onResume reopens it.
	 */
	private boolean mapShownBeforePause = false;
	/**
	 * Ends up true only in non-local mode with the "hasGpsInfo" extra set, "isConnect" not set and
	 * Play services available. The map buttons and marker loop all check it.
	 */
	private boolean hasGps = false;
	private String gpsFilePath = null;
	
	private MapTrackOverlay mapOverlay;
	/**
	 * Replaced as a whole by GpsTrackLoaderThread. gpsMoveRunnable scans it in list order to pick
	 * the point for the current second.
	 */
	private ArrayList<GpsPoint> trackPoints = new ArrayList<GpsPoint>();
	/**
	 * Non-directory files of the CameraConfig.primaryKey directory in listFiles order, filled only
	 * in non-local mode; flings move through it.
	 */
	private List<String> fileList = new ArrayList<String>(1);
	/**
	 * The track converted once by the loader thread; mapReadyRunnable draws it when the map
	 * exists.
	 */
	private ArrayList<LatLng> latLngPoints = new ArrayList<LatLng>();
	/**
	 * Kept so that onConfigurationChanged can dismiss an open share notice.
	 */
	private ConfirmDialog shareDialog = null;
	/**
	 * Read by isPortrait. It is stored in onCreate and onConfigurationChanged rather than queried
	 * on each call, so every layout decision follows the last recorded value.
	 */
	private int orientation = Configuration.ORIENTATION_UNDEFINED;
	
	Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {

		}
	};

	/**
	 * Polls the player and re-posts itself every 100 ms while playback runs. The loop ends when
	 * the clip stops at position 0 or looks damaged; scheduleProgressUpdate restarts it.
	 */
	Runnable progressRunnable = new Runnable() {
		public void run() {
			currentPosition = (int) videoView.getCurrentPosition();
			int duration = (int) videoView.getDuration();

			// During a forward user seek the bar stays at the target until the player reaches it,
			// so it does not jump back. Example: with a target of 40000 ms and the player at
			// 12000, the runnable re-posts until the position is at least 40000.
			if (seekingForward) {
				if (seekPosition > currentPosition) {
					uiHandler.postDelayed(progressRunnable, 100);
					return;
				}
			} else {
				// A backward seek counts as arrived once the position is within 1200 ms above the
				// target. Example: with a target of 10000 it waits while the position is over
				// 11200; at 11000 it switches the direction back to forward and updates the bar.
				if (seekPosition + 1200 < currentPosition) {
					uiHandler.postDelayed(progressRunnable, 100);
					return;
				} else {
					seekingForward = true;
				}
			}

			seekPosition = currentPosition;
			seekBar.setProgress(currentPosition);
			currentTimeText.setText(formatTime(currentPosition));

			// The first nonzero position shows that frames are playing, so the loading spinner
			// started in initViews or onFling is hidden here.
			if (currentPosition != 0 && showLoading) {
				progressBar.setVisibility(View.GONE);
				showLoading = false;
			}

			// If the player is stopped at 0 while the activity has not paused since creation,
			// nothing played, so the video is reported damaged and the loop ends without
			// re-posting.
			if (!videoView.isPlaying() && currentPosition == 0 && resumed) {
				showVideoDamaged();
				return;
			}

			// At the end of the clip the position is reset to 0, so the next block treats the
			// finished clip as stopped and rewinds it.
			if (currentPosition == duration) {
				playPauseButton.setEnabled(false);
				currentPosition = 0;
				seekPosition = 0;
				seekBar.setProgress(currentPosition);
				currentTimeText.setText(formatTime(currentPosition));
			}

			// When playback is stopped at 0, including just after the end, this restores the
			// paused look, sets needsSeek, pauses and seeks to 0, and stops polling. Either play
			// button restarts the loop.
			if (!videoView.isPlaying() && currentPosition == 0) {
				playPauseButton.setEnabled(true);
				centerButton.setVisibility(View.VISIBLE);
				if (!isPortrait()) {
					playPauseButton
							.setBackgroundResource(R.drawable.bg_btn_playback_cs);
				} else {
					playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
				}
				playing = false;
				needsSeek = true;
				videoView.pause();
				videoView.seekTo(currentPosition);
			} else {
				uiHandler.postDelayed(progressRunnable, 100);
			}
		}
	};

	// Reads the video width and height from the camera's XML response
	private void loadRemoteResolution() {
			Logger2.log("getRemoteVideoHeightAndWidth");
			
			// Called on a worker thread from onResume, so this blocking fetch stays off the UI
			// thread and every view change goes through runOnUiThread. A null response leaves the
			// label unchanged.
			String url = filePath + "?custom=1&cmd=4005";
			String result = HttpUtils.fetchText(url);
			if (result != null) {
				if (result.contains("<Status>0</Status>")) {
					
					// Narrows the reply to the text between "<String>" and "</String>", then cuts
					// out the part from "Width" to "Height" and the part from "Height" to
					// "Length".
					String temp = result.substring(
							result.indexOf("<String>"),
							result.indexOf("</String>"));

					String videoWidthTemp = temp.substring(
							temp.indexOf("Width"), temp.indexOf("Height"));
					String videoHeightTemp = temp.substring(
							temp.indexOf("Height"), temp.indexOf("Length"));

					// The values are fixed four-character windows after each key. Example,
					// assuming one separator after the key: "Width:1920," gives substring(6,10)
					// "1920", and "Height:1080," gives substring(7,11) "1080". A three-digit value
					// such as "720," keeps its comma, which replace strips.
					videoWidth = videoWidthTemp.substring(6, 10).replace(",", "");
					videoHeight = videoHeightTemp.substring(7, 11).replace(",", "");
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							resolutionText.setText(videoWidth + "x" + videoHeight);
						}
					});
				} else {
					// A reply whose status is not 0 hides the resolution label instead of showing
					// a value.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							resolutionText.setVisibility(View.GONE);
						}
					});
					
				}
			}
		}
	

	/**
	 * Shared by the bottom play/pause button: pausing stops the polling loop, and playing applies
	 * any pending seeks, starts the player and restarts polling.
	 */
	private View.OnClickListener playPauseListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (playing) {
				videoView.pause();
				// In portrait, pausing shows the center play button only while the map is open; in
				// landscape the icon switches to the landscape play drawable.
				if (isPortrait()&&mapShowing) {
					centerButton.setVisibility(View.VISIBLE);
				}
				if (!isPortrait()) {
					playPauseButton
							.setBackgroundResource(R.drawable.bg_btn_playback_cs);
				} else {
					playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
				}
				playing = false;
				uiHandler.removeCallbacks(progressRunnable);
			} else {
				// Pending seeks are applied before start. needsSeek follows a finished clip and
				// resumeSeekPending follows leaving the app; each flag is cleared once it is used.
				if (needsSeek) {
					videoView.seekTo(seekPosition);
				}

				if (resumeSeekPending) {
					resumeSeekPending = false;
					videoView.seekTo(currentPosition);
				}

				videoView.start();
				if (!isPortrait()) {
					playPauseButton
							.setBackgroundResource(R.drawable.bg_btn_pause_cs);
				} else {
					playPauseButton
							.setBackgroundResource(R.drawable.bg_btn_playback_pause);
				}
				if (centerButton != null) {
					centerButton.setVisibility(View.GONE);
				}
				playing = true;
				needsSeek = false;

				scheduleProgressUpdate();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		System.gc();
		Vitamio.isInitialized(getApplicationContext());

		// "pos" and "mode" are read in both modes. Local mode adds "lock", "fPath", "path",
		// "videoTime" and "size"; the other mode adds "type", "flag", "edit" (default true),
		// "resolution" and the GPS extras.
		Bundle extras = getIntent().getExtras();
		startPosition = extras.getInt("pos");
		localMode = extras.getInt("mode") == 0;
		if (localMode) {
			locked = extras.getBoolean("lock");
			lockedFilePath = extras.getString("fPath");
			filePath = extras.getString("path");

			videoTime = extras.getString("videoTime");
			fileSize = extras.getString("size");
		} else {
			videoType = extras.getInt("type");
			cropMode = extras.getInt("flag");
			editable = extras.getBoolean("edit", true);

			filePath = extras.getString("path");

			videoTime = extras.getString("videoTime");
			fileSize = extras.getString("size");
			resolution = extras.getString("resolution");
			hasGps = extras.getBoolean("hasGpsInfo");
			connected = extras.getBoolean("isConnect");
			// "isConnect" turns the map off whatever "hasGpsInfo" says.
			if (connected) {
				hasGps = false;
			}

			if (hasGps) {
				// Without Play services a notice is shown and the map stays off. Otherwise the
				// track starts loading now, in parallel with map creation below; mapReadyRunnable
				// waits for whichever finishes last.
				if (!isGooglePlayAvailable()) {
					new ConfirmDialog(
							this,
							getString(R.string.google_play_not_support))
							.show();
					hasGps = false;
				} else {
					gpsFilePath = extras.getString("gpsFilePath");
					Logger2.log("gps file path == " + gpsFilePath);
					new GpsTrackLoaderThread().start();
				}
			}
		}

		Logger2.log("Playback path:" + filePath);

		if (hasGps) {
			Logger2.log("initMap");
			// The MapView is created in code rather than taken from the layout. It is restored
			// from the bundle that onSaveInstanceState stores under "MapViewBundleKey", and
			// getMapAsync later calls onMapReady. If the constructor throws, mapView stays null
			// and showMap and hideMap then return at once.
			try {
				mapView = new MapView(this);
				Bundle mapViewBundle = null;
				if (savedInstanceState != null) {
					mapViewBundle = savedInstanceState
							.getBundle("MapViewBundleKey");
				}
				mapView.onCreate(mapViewBundle);
				mapView.getMapAsync(this);
			} catch (Exception e) {
				Logger2.error("initMap error ==" + e.getMessage());
			}
		}

		// Builds the list that onFling steps through; local mode leaves it empty, and then flings
		// do nothing.
		if (!localMode) {
			File dir = new File(CameraConfig.primaryKey);
			File[] files = dir.listFiles();

			if (files != null && files.length > 0) {
				for (File file : files) {
					if (file.isDirectory()) {
						continue;
					}
					fileList.add(file.getAbsolutePath());
				}
				// indexOf gives -1 when filePath is not among the listed files.
				fileIndex = fileList.indexOf(filePath);
				fileCount = fileList.size();
			}
		}

		// Stored before onResume runs initViews, which reads it through isPortrait to choose the
		// first layout.
		orientation = this.getResources().getConfiguration().orientation;

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Reuses a bundle already under "MapViewBundleKey" or stores a new one, so onCreate can
		// always find the key; the map writes into it only if it exists.
		Bundle mapViewBundle = outState
				.getBundle("MapViewBundleKey");
		if (mapViewBundle == null) {
			mapViewBundle = new Bundle();
			outState.putBundle("MapViewBundleKey", mapViewBundle);
		}
		if (mapView != null) {
			mapView.onSaveInstanceState(mapViewBundle);
		}
	}

	@Override
	protected void onPause() {
		// Polling is stopped before the pause so no tick runs while the activity is in the
		// background. An open map is hidden and flagged for onResume to reopen.
		resumed = false;
		uiHandler.removeCallbacks(progressRunnable);
		videoView.pause();
		if (hasGps && mapView != null && mapShowing) {
			hideMap(false);
			mapShownBeforePause = true;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		Logger2.log("onResume");
		
		// Nothing in this class sets resumeHandled to true, so applySavedLanguage and initViews
		// run on every resume. Each run rebuilds the content view and reloads the video at
		// currentPosition.
		if(!resumeHandled) {
			LanguageUtils.applySavedLanguage(Playback4GoogleActivity.this);
			initViews();
		}
		resumeHandled = false;
		
		
		// Reopens the map only after initViews has created the layouts that showMap adds it to.
		if (mapShownBeforePause) {
			showMap(false);
			mapShownBeforePause = false;
		}

		if (hasGps && mapView != null) {
			mapView.onResume();
		}
		
		
		// The resolution request runs on its own thread, so the HTTP call does not block the UI
		// thread.
		if(localMode){
			// Only local mode asks the camera for the resolution; the other mode already took it
			// from the "resolution" extra.
			Thread d=new Thread(new Runnable() {  
	            @Override  
	            public void run() {  
	                loadRemoteResolution();  
	            }  
      	     });  
        	    d.start();
        }
		super.onResume();
	}

	private boolean resumeHandled=false;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// An open share notice is closed before the relayout.
		if(shareDialog!=null && shareDialog.isShowing()) {
			shareDialog.dismiss();
		}
		
		// The new orientation is stored first, because updateEditButton and every isPortrait call
		// below read it.
		orientation = newConfig.orientation;
		updateEditButton();

		RelativeLayout.LayoutParams params;

		if (isPortrait()) {
			if(!mapShowing)
			videoInfoLayout.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.VISIBLE);
			emptyLandscapeLayout.setVisibility(View.VISIBLE);
			emptyLandscapeLayout2.setVisibility(View.VISIBLE);
			mapTrackButton.setVisibility(View.VISIBLE);
			// Portrait weights are 4.0 for the bottom bar and 3.6 for the button bar; landscape
			// uses 1.2 and 0.8.
			bottomBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 4.0f));
			buttonBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 3.6f));

			// The video view gets fresh full-size centered parameters 300 ms after the change,
			// posted on uiHandler.
			uiHandler.postDelayed(new Runnable() {
				public void run() {
					RelativeLayout.LayoutParams params;
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();

					layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					layoutParams.setMargins(0, 0, 0, 0);
					params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

					params.addRule(RelativeLayout.CENTER_IN_PARENT);
					params.topMargin = 0;
					params.setMargins(0, 0, 0, 0);
					videoView.setLayoutParams(params);

				}

			}, 300);

			buttonBar.setVisibility(View.VISIBLE);
			titleBar.setVisibility(View.VISIBLE);

			eventTimeText.setVisibility(View.VISIBLE);
			resolutionText.setVisibility(View.VISIBLE);
			sizeText.setVisibility(View.VISIBLE);
			// In portrait a paused clip shows the center play button only while the map is open.
			if (!this.playing) {
				if(mapShowing)
					centerButton.setVisibility(View.VISIBLE);
				else 
					centerButton.setVisibility(View.INVISIBLE);
			}
			if (!this.playing) {
				playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
			} else {
				playPauseButton
						.setBackgroundResource(R.drawable.bg_btn_playback_pause);
			}
			invisibleButton.setVisibility(View.INVISIBLE);
			if(!localMode){
				syncButton.setVisibility(View.VISIBLE);
				lockButton.setVisibility(View.GONE);
				updateCropButton();
			}
			// Window flag 1024 is cleared in portrait and set in landscape, in the same way as in
			// initViews and onBackPressed.
			getWindow().clearFlags(1024);
		} else {
			emptyLandscapeLayout.setVisibility(View.GONE);
			emptyLandscapeLayout2.setVisibility(View.GONE);
			videoInfoLayout.setVisibility(View.GONE);
			mapTrackButton.setVisibility(View.GONE);
			bottomBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 1.2f));
			buttonBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 0.8f));
			invisibleButton.setVisibility(View.GONE);
			lockButton.setVisibility(View.GONE);
			syncButton.setVisibility(View.GONE);
			cropButton.setVisibility(View.GONE);
			
			eventTimeText.setVisibility(View.GONE);
			resolutionText.setVisibility(View.GONE);
			sizeText.setVisibility(View.GONE);
			if (!this.playing) {
				centerButton.setVisibility(View.VISIBLE);
			}
			if (!this.playing) {
				playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
			} else {
				playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
			}
			buttonBar.setVisibility(View.VISIBLE);
			titleBar.setVisibility(View.VISIBLE);
			playLayout.setVisibility(View.VISIBLE);
			// The bars are forced visible here, so the flag is reset to match; otherwise the first
			// landscape tap would show them instead of hiding them.
			barsVisible = true;
			
			params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			params.topMargin = 0;
			params.setMargins(0, 0, 0, 0);
			videoView.setLayoutParams(params);
			getWindow().setFlags(1024, 1024);
		}

	}

	private void initViews() {

		// Inflates the whole layout again, so every view field and listener is replaced each time
		// onResume calls this. The playback fields keep the state across the rebuild.
		setContentView(R.layout.activity_playback401);

		backButton = (ImageButton) findViewById(R.id.bar_left_imgBtn);
		galleryTitleText = (TextView) findViewById(R.id.bar_gallery);
		videoView = (VideoView) findViewById(R.id.softMonitor);
		seekBar = (SeekBar) findViewById(R.id.sbVideo);
		playPauseButton = (ImageButton) findViewById(R.id.btn_playpause);
		currentTimeText = (TextView) findViewById(R.id.txt_current);
		totalTimeText = (TextView) findViewById(R.id.txt_total);
		buttonBar = (LinearLayout) findViewById(R.id.button_bar);
		bottomBar = (LinearLayout) findViewById(R.id.layout_bottom_bar);
		titleBar = (RelativeLayout) findViewById(R.id.title_bar);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		centerButton = (ImageButton) findViewById(R.id.btnCenter);

		mainLayout = (LinearLayout) findViewById(R.id.layout_main);
		playerLayout = (LinearLayout) findViewById(R.id.layout_player);
		eventTimeText = (TextView) findViewById(R.id.txtEventTime);
		eventTimeText.setText(videoTime);
		buttonBarStatus = (LinearLayout) findViewById(R.id.button_barstatus);
		emptyLandscapeLayout = (LinearLayout) findViewById(R.id.layout_empty_landscape);
		emptyLandscapeLayout2 = (LinearLayout) findViewById(R.id.layout_empty_landscape2);
		resolutionText = (TextView) findViewById(R.id.txtResolution);
		sizeText = (TextView) findViewById(R.id.txtSize);
		playLayout = (RelativeLayout) findViewById(R.id.rly_play);
		invisibleButton = (ImageButton) findViewById(R.id.btn_invisible);

		emptyMapLayout = (LinearLayout) findViewById(R.id.layout_empty_map_mode);
		videoInfoLayout = (RelativeLayout) findViewById(R.id.layout_video_info);


		Logger2.error("SCREEN_ORIENTATION_LANDSCAPE");
		// The map track button only requests landscape, where showMap places the map beside the
		// player.
		mapTrackButton = (ImageButton) findViewById(R.id.btn_map_track);
		mapTrackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger2.error("SCREEN_ORIENTATION_LANDSCAPE");
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		});

		// Touches on the two map arrows reach this detector through onTouch. A tap or long press
		// toggles the map, and a horizontal fling opens or closes it.
		mapGestureDetector = new GestureDetector(this, tapListener);

		showMapButton = (ImageView) findViewById(R.id.iv_right_show_map);
		hideMapButton = (ImageView) findViewById(R.id.iv_left_hide_map);
		showMapButton.setOnTouchListener(this);
		hideMapButton.setOnTouchListener(this);
		showMapButton.setLongClickable(true);
		hideMapButton.setLongClickable(true);
		// The map arrows appear only when a track will be drawn.
		if (hasGps) {
			showMapButton.setVisibility(View.VISIBLE);
			hideMapButton.setVisibility(View.GONE);
		}

		cropButton = (ImageButton) findViewById(R.id.btn_crop_video);
		cropButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A videoType of 2 shares the file; any other value opens VideoEditActivity with
				// the path and finishes this activity.
				if (videoType == 2) {// edit->share
					
					if (LocalActivity.ensureNetworkForShare(Playback4GoogleActivity.this)) {
						Logger2.warn("start shareFiles");
						File file = new File(filePath);
						// The limit is 20 * 1024 * 1024 = 20,971,520 bytes. A larger file first
						// shows a notice and sharing starts when that notice is dismissed; a
						// smaller file is shared at once.
						if (file.length() > 20 * 1024 * 1024) {
							String title = null;
							String content = getString(R.string.share_video_limited);
							String button = getString(R.string.ok);
							shareDialog = new ConfirmDialog(
									Playback4GoogleActivity.this,
									title, content, button);
							shareDialog.setDismissListener(new ConfirmDialog.DismissListener() {
								
								@Override
								public void onDismiss(DialogInterface dialog) {
									ShareUtils.shareSingle(
											Playback4GoogleActivity.this,
											getString(R.string.share),
											getString(R.string.share),
											"video share",
											filePath,
											"video/*");
								}
							});
							shareDialog.show();

						}else{
							ShareUtils.shareSingle(
									Playback4GoogleActivity.this,
									getString(R.string.share),
									getString(R.string.share),
									"video share",
									filePath,
									"video/*");
						}
						
					}
				} else {
					Intent intent = new Intent(Playback4GoogleActivity.this,
							VideoEditActivity.class);
					Bundle bunble = new Bundle();
					bunble.putString("path", filePath);
					intent.putExtras(bunble);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finish();
				}
			}
		});
		updateCropButton();

		syncButton = (ImageButton) findViewById(R.id.btn_sync);
		syncButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger2.log("Playback path:" + filePath);
				File file = new File(filePath);
				Logger2.log("Playback path:" + file.getAbsolutePath());
				// The file is announced to the media store twice, once by broadcast and once
				// through MediaScanHelper with the MIME type for "mp4". The completion toast is
				// posted to the UI thread.
				Intent mediaScanIntent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				final Uri contentUri = Uri.fromFile(file);
				mediaScanIntent.setData(contentUri);
				sendBroadcast(mediaScanIntent);

				MediaScanHelper scanHelper = new MediaScanHelper(Playback4GoogleActivity.this);
				String fileMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp4");
				Log.i("MediaScan", "fileMimeType = "+fileMimeType);
				scanHelper.scanFiles(
						new String[]{
								file.getAbsolutePath()},
						 new String[]{
	                        fileMimeType});

				scanHelper.setListener(new MediaScanHelper.MediaScanListener() {
					
					@Override
					public void onScanCompleted() {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), R.string.sync_album, Toast.LENGTH_SHORT).show();
							}
						});
						
					}
				});
				

			}
		});
		
		// Non-local mode fills resolution and size from the extras and shows sync. Local mode
		// hides crop and sync and leaves the resolution to loadRemoteResolution.
		if(!localMode){
			if(resolution!=null){
				resolutionText.setText(resolution);
			}

			if(fileSize!=null){
				sizeText.setText(fileSize);
			}

			galleryTitleText.setText(getText(R.string.video));
			syncButton.setVisibility(View.VISIBLE);
		}else{
			galleryTitleText.setText(getText(R.string.video_playback));
			if(fileSize!=null){
				sizeText.setText(fileSize);
			}
			cropButton.setVisibility(View.GONE);
			syncButton.setVisibility(View.GONE);
			
		}

		// GestureDetector(this) uses the activity's own OnGestureListener methods. Touches on the
		// video view reach it through onTouch.
		videoGestureDetector = new GestureDetector(this);
		videoView.setOnTouchListener(this);
		videoView.setLongClickable(true);
		videoGestureDetector.setIsLongpressEnabled(true);

		// Keeps the paused look when the views are rebuilt while playback is paused.
		if (!playing) {
			centerButton.setVisibility(View.VISIBLE);
			if (!isPortrait()) {
				playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
			} else {
				playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
			}
		}

		playPauseButton.setOnClickListener(playPauseListener);
		// Starts playback the same way as the play/pause button, applying pending seeks first, but
		// acts only when paused.
		centerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (!playing) {
					centerButton.setVisibility(View.GONE);
					if (needsSeek) {
						videoView.seekTo(seekPosition);
					}
					if (resumeSeekPending) {
						resumeSeekPending = false;
						videoView.seekTo(currentPosition);
					}
					videoView.start();
					if (!isPortrait()) {
						playPauseButton
								.setBackgroundResource(R.drawable.bg_btn_pause_cs);
					} else {
						playPauseButton
								.setBackgroundResource(R.drawable.bg_btn_playback_pause);
					}
					playing = true;
					needsSeek = false;

					scheduleProgressUpdate();
				}
			}
		});
		lockButton = (ImageView) findViewById(R.id.btn_lock);
		lockButton.setVisibility(View.GONE);

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Logger2.log("+++++++++++++++++++++++++++++++ "+orientation);
				// In landscape the back button returns to portrait; in portrait it leaves
				// playback.
				if(orientation==Configuration.ORIENTATION_LANDSCAPE){
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}else{
					exitPlayback();
				}
			}
		});

		// Sets the starting layout to match what onConfigurationChanged sets for the same
		// orientation.
		if (isPortrait()) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			layoutParams.setMargins(0, 0, 0, 0);
			videoView.setLayoutParams(layoutParams);

			buttonBar.setVisibility(View.VISIBLE);
			titleBar.setVisibility(View.VISIBLE);

			eventTimeText.setVisibility(View.VISIBLE);
			resolutionText.setVisibility(View.VISIBLE);
			sizeText.setVisibility(View.VISIBLE);
			playLayout.setVisibility(View.VISIBLE);
			getWindow().clearFlags(1024);
		} else {
			
			if(hasGps){
				showMapButton.setVisibility(View.GONE);
				hideMapButton.setVisibility(View.GONE);
			}

			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();

			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			layoutParams.setMargins(0, 0, 0, 0);
			layoutParams.topMargin = 0;
			videoView.setLayoutParams(layoutParams);

			lockButton.setVisibility(View.GONE);
			invisibleButton.setVisibility(View.GONE);

			emptyLandscapeLayout.setVisibility(View.GONE);
			emptyLandscapeLayout2.setVisibility(View.GONE);
			videoInfoLayout.setVisibility(View.GONE);
			mapTrackButton.setVisibility(View.GONE);
			bottomBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 1.2f));
			buttonBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 0.8f));

			invisibleButton.setVisibility(View.GONE);
			lockButton.setVisibility(View.GONE);
			syncButton.setVisibility(View.GONE);
			cropButton.setVisibility(View.GONE);

			// In landscape the bar visibility chosen by earlier taps survives the rebuild.
			if (barsVisible) {
				buttonBar.setVisibility(View.VISIBLE);
				titleBar.setVisibility(View.VISIBLE);
			} else {
				buttonBar.setVisibility(View.INVISIBLE);
				titleBar.setVisibility(View.INVISIBLE);
			}

			eventTimeText.setVisibility(View.GONE);
			resolutionText.setVisibility(View.GONE);
			sizeText.setVisibility(View.GONE);
			if (!this.playing) {
				centerButton.setVisibility(View.VISIBLE);
			}
			if (!this.playing) {
				playPauseButton
						.setBackgroundResource(R.drawable.bg_btn_playback_cs);
			} else {
				playPauseButton
						.setBackgroundResource(R.drawable.bg_btn_pause_cs);
			}
			getWindow().setFlags(1024, 1024);

		}

		// Only user drags record a target and a direction; the actual seekTo happens on release,
		// and progressRunnable holds the bar at the target until the player gets there.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				videoView.seekTo(seekBar.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					seekPosition = progress;
					if (seekPosition > currentPosition) {
						seekingForward = true;
					} else {
						seekingForward = false;
					}
					currentTimeText.setText(formatTime(progress));
				}
			}
		});

		// The loading spinner is shown at start only in local mode.
		progressBar.setVisibility(!localMode ? ProgressBar.INVISIBLE
				: View.VISIBLE);

		// showLoading is set before the path is loaded, so the first nonzero poll hides the
		// spinner.
		showLoading = true;
		videoView.setVideoPath(filePath);
		// Any player error shows the damaged-video toast, and returning true marks the error as
		// handled.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int code, int what) {
				Logger2.warn("setOnErrorListener code:"+code);
				showVideoDamaged();
				return true;
			}
		});
		// Resumes at the last polled position, which is 0 on the first load.
		videoView.seekTo(currentPosition);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				try {
					progressBar.setVisibility(ProgressBar.INVISIBLE);

					totalTimeText.setText(formatTime((int) videoView.getDuration()));

					// Starts only if the clip was playing before; a paused clip loads but stays
					// paused, with the bar at currentPosition.
					if (playing) {
						videoView.start();
						playing = true;
						needsSeek = false;
						if (!isPortrait()) {
							playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
						} else {
							playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
						}
					}
					// The bar's range is set to the duration in milliseconds, so progress,
					// seekPosition and currentPosition all share the same units.
					seekBar.setMax((int) videoView.getDuration());
					seekBar.setProgress(currentPosition);
					scheduleProgressUpdate();
				} catch (Exception ex) {
					Logger2.error("onPrepared error ==" + ex.getMessage());
				}
			}
		});

	}

	/**
	 * cropMode 0 shows the button with its layout icon, and cropMode 2 with "edit" set shows it
	 * with the share icon. Any other case hides it if it is shown.
	 */
	private void updateCropButton() {
		if(cropMode==0){
			cropButton.setVisibility(View.VISIBLE);
		}else if(cropMode==2&&editable){
			cropButton.setBackgroundResource(R.drawable.bg_btn_share_video);
			cropButton.setVisibility(View.VISIBLE);
		}else{
			if(cropButton.isShown())
				cropButton.setVisibility(View.GONE);
		}
		
	}

	private void scheduleProgressUpdate() {
		// The first tick comes after 300 ms; progressRunnable then re-posts every 100 ms.
		uiHandler.postDelayed(progressRunnable, 300);
	}

	private String formatTime(int m) {
		// Turns milliseconds into mm:ss, with minutes taken modulo 60, so hours never appear.
		// Example: 125000 ms gives 125 s, which is 2 minutes 5 seconds, shown as "02:05".
		int s = m / 1000;
		int minutes = s / 60;
		int seconds = s % 60;
		String hourStr = String.format("%02d", minutes % 60);
		String secondsStr = String.format("%02d", seconds);
		return hourStr + ":" + secondsStr;
	}

	public boolean onDown(MotionEvent e) {
		// Clearing the flag at the start of every gesture means only a fling in the same gesture
		// blocks the bar toggle in onTouch.
		flinging = false;
		return true;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		flinging = true;

		// Without files to switch to, or without a horizontal swipe, the current clip keeps playing.
		if (fileCount == 0 || !(Math.abs(e1.getX() - e2.getX()) > 20 && Math.abs(velocityX) > 0)) {
			return false;
		}

		// Before another file loads, polling and playback stop, the spinner is shown and the seek
		// state is reset so the bar follows the new clip from 0.
		uiHandler.removeCallbacks(progressRunnable);

		videoView.stopPlayback();
		progressBar.setVisibility(ProgressBar.VISIBLE);
		showLoading = true;
		seekPosition = 0;
		seekingForward = true;

		// A left swipe, which ends more than 20 px left of where it started, goes to the next file
		// and wraps. Example: with 5 files, index 4 moves to 0.
		if (e1.getX() - e2.getX() > 20 && Math.abs(velocityX) > 0) {
			if (fileIndex == fileCount - 1) {
				fileIndex = 0;
				filePath = fileList.get(fileIndex);
				videoView.setVideoPath(filePath);
				// Each branch installs its own prepared listener in place of the one from
				// initViews, so the new clip always starts playing and gets its own duration and
				// bar range.
				videoView
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							public void onPrepared(MediaPlayer mp) {
								totalTimeText.setText(formatTime((int) videoView
										.getDuration()));
								videoView.start();
								playing = true;
								needsSeek = false;
								playPauseButton
										.setBackgroundResource(R.drawable.bg_btn_playback_pause);

								centerButton.setVisibility(View.GONE);
								seekBar.setMax((int) videoView.getDuration());

								scheduleProgressUpdate();
							}
						});
			} else {
				fileIndex++;
				filePath = fileList.get(fileIndex);
				videoView.setVideoPath(filePath);
				videoView
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							public void onPrepared(MediaPlayer mp) {
								totalTimeText.setText(formatTime((int) videoView
										.getDuration()));
								videoView.start();
								playing = true;
								needsSeek = false;
								playPauseButton
										.setBackgroundResource(R.drawable.bg_btn_playback_pause);

								centerButton.setVisibility(View.GONE);
								seekBar.setMax((int) videoView.getDuration());
								scheduleProgressUpdate();
							}
						});
			}
		} else if (e2.getX() - e1.getX() > 20 && Math.abs(velocityX) > 0) {
			if (fileIndex == 0) {
				fileIndex = fileCount - 1;
				filePath = fileList.get(fileIndex);
				videoView.setVideoPath(filePath);
				videoView
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							public void onPrepared(MediaPlayer mp) {
								totalTimeText.setText(formatTime((int) videoView
										.getDuration()));
								videoView.start();
								playing = true;
								needsSeek = false;
								playPauseButton
										.setBackgroundResource(R.drawable.bg_btn_playback_pause);
								seekBar.setMax((int) videoView.getDuration());
								scheduleProgressUpdate();
							}
						});
			} else {
				fileIndex--;
				filePath = fileList.get(fileIndex);
				videoView.setVideoPath(filePath);
				videoView
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							public void onPrepared(MediaPlayer mp) {
								totalTimeText.setText(formatTime((int) videoView
										.getDuration()));
								videoView.start();
								playing = true;
								needsSeek = false;
								playPauseButton
										.setBackgroundResource(R.drawable.bg_btn_playback_pause);
								seekBar.setMax((int) videoView.getDuration());
								scheduleProgressUpdate();
							}
						});
			}
		}

		// Returns false in every case, including after switching clip.
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.softMonitor:
			// The detector is fed first, so a fling has already set flinging before the ACTION_UP
			// check below.
			videoGestureDetector.onTouchEvent(event);
			int action = event.getAction();
			if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
				if (!isPortrait()) {

					// In landscape, a tap on the video slides the title and bottom bars out or in
					// with animations and flips barsVisible.
					if (!flinging) {
						if (barsVisible) {
							Animation animationMF = AnimationUtils
									.loadAnimation(this,
											R.anim.topbar_translate_hide);
							titleBar.startAnimation(animationMF);
							titleBar.setVisibility(View.INVISIBLE);
							Animation animationMF2 = AnimationUtils
									.loadAnimation(this,
											R.anim.bottombar_translate_hide);
							bottomBar.startAnimation(animationMF2);
							bottomBar.setVisibility(View.INVISIBLE);
						} else {
							Animation animationMF = AnimationUtils
									.loadAnimation(this,
											R.anim.topbar_translate_show);
							titleBar.startAnimation(animationMF);
							titleBar.setVisibility(View.VISIBLE);

							Animation animationMF2 = AnimationUtils
									.loadAnimation(this,
											R.anim.bottombar_translate_show);
							bottomBar.startAnimation(animationMF2);
							bottomBar.setVisibility(View.VISIBLE);
						}
						barsVisible = !barsVisible;
					}
				}
			}
			break;
		case R.id.iv_right_show_map:
		case R.id.iv_left_hide_map:
			// For the map arrows, the detector's result becomes the touch result.
			return mapGestureDetector.onTouchEvent(event);
		}
		// Returning true keeps the video view receiving the rest of each gesture.
		return true;
	}

	

	@Override
	public void onBackPressed() {
		// Back in portrait leaves playback; in landscape it restores the window flag and requests
		// sensor portrait instead.
		if (isPortrait()) {
			exitPlayback();
		} else {
			getWindow().clearFlags(1024);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// Hides an open map as onPause does, and sets resumeSeekPending so the next start seeks to
		// the last polled position.
		if (mapShowing) {
			hideMap(false);
			mapShownBeforePause = true;
		}
		super.onUserLeaveHint();
		resumeSeekPending = true;
	}

	private void showVideoDamaged() {
		Toast.makeText(getApplicationContext(), R.string.video_damaged, Toast.LENGTH_SHORT).show();
	}

	private boolean isPortrait() {
		return orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	private void exitPlayback() {
		// Only local mode with lockRequested set returns RESULT_OK with "pos", "fPath" and "path";
		// otherwise the activity finishes without setting a result.
		if (localMode) {
			if (lockRequested) {
				Logger2.error("add lock");

				Intent intent = new Intent();
				intent.putExtra("pos", startPosition);
				intent.putExtra("fPath", lockedFilePath);
				intent.putExtra("path", filePath);
				setResult(RESULT_OK, intent);
			}
		}
		finish();
		overridePendingTransition(R.anim.trans_in_left, R.anim.trans_out_right);
	}

	@Override
	protected void onDestroy() {
		// The player is suspended and the map and overlay are released before super.onDestroy.
		videoView.suspend();
		videoView = null;
		if (mapView != null) {
			mapView.onDestroy();
			mapView=null;
		}
		if (mapOverlay != null) {
			mapOverlay.release();
		}
		super.onDestroy();
	}
	

	/**
	 * Polls every 200 ms until onMapReady has stored the map, then draws latLngPoints once and
	 * stops. This lets the track loader finish either before or after the map arrives.
	 */
	private Runnable mapReadyRunnable=new Runnable() {
		public void run() {
			if (googleMap != null) {
				if (mapOverlay != null) {
					mapOverlay.drawTrack(latLngPoints);
				}
			} else {
				uiHandler.postDelayed(this, 200);
			}
		}
	};

	private static final LatLng adelaideLocation = new LatLng(-34.92873, 138.59995);
	private static final LatLng darwinLocation = new LatLng(-12.4258647, 130.7932231);
	private static final LatLng melbourneLocation = new LatLng(-37.81319, 144.96298);
	private static final LatLng perthLocation = new LatLng(-31.95285, 115.85734);
	
	private int trackSecond = 0;
	/**
	 * Moves the marker to the GPS point for the current seek bar second every 500 ms. It always
	 * re-posts itself, so only hideMap's removeCallbacks stops it.
	 */
	private Runnable gpsMoveRunnable = new Runnable() {
		public void run() {
			Logger2.log("gpsMoveRunnable"+mapShowing+"--"+hasGps+"--"+videoView.isPlaying());
			if (mapShowing && hasGps && videoView != null) {
				// The marker follows the seek bar rather than the player, so it also moves while
				// the user drags.
				trackSecond = seekBar.getProgress() / 1000;
				if (mapShowing && hasGps) {
					// Uses the last point at or before the current second. Example: with point
					// times 0, 1, 2, 3 and progress 2500 ms, the second is 2; the first time over
					// 2 is at index 3, so index 2 is used. When the first point is already later,
					// it is used itself; when no point is later, the marker does not move.
					for (int i = 0; i < trackPoints.size(); i++) {
						if (trackPoints.get(i).getTimeSeconds() > trackSecond) {
							int index = i;
							index--;
							if (index < 0) {
								index = i;
							}

							GpsPoint gp = trackPoints.get(index);
							// CoordinateConverter.wgs84ToGcj02 takes longitude then latitude, and
							// LatLng is built from pos[1] as latitude and pos[0] as longitude, in
							// the same way as in the loader thread.
							double[] pos = CoordinateConverter.wgs84ToGcj02(gp.getLongitude(), gp.getLatitude());
							LatLng loc = new LatLng(pos[1], pos[0]);
							if (mapOverlay != null) {
								mapOverlay.clearMarker();
								mapOverlay.moveMarker(loc, mapOverlay.markerIcon);
							}

							break;
						}
					}
				} 
			}
			uiHandler.postDelayed(this, 500);
		}
	};


	/**
	 * Handles touches on the map arrows. A tap or long press toggles the map, whatever its current
	 * state.
	 */
	GestureDetector.SimpleOnGestureListener tapListener = new GestureDetector.SimpleOnGestureListener() {

		public boolean onSingleTapUp(MotionEvent e) {
			Log.d("MapPanel", "onSingleTapUp: ");
			if(mapShowing){
				hideMap(true);
			}else {
				showMap(true);
			}
			return super.onSingleTapUp(e);
		}

		public void onLongPress(MotionEvent e) {
			Log.d("MapPanel", "onLongPress: ");
			if(mapShowing){
				hideMap(true);
			}else {
				showMap(true);
			}
			super.onLongPress(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			final float x0 = e1.getX();
			final float x1 = e2.getX();

			final float absVelocityX = Math.abs(velocityX);
			final float deltaX = x0 - x1;

			// A left fling of more than 20 px opens the map, and a right fling of more than 20 px
			// closes it; showMap and hideMap ignore a fling that would not change the state.
			if (deltaX > 20 && absVelocityX > 0) {
				showMap(true);
				
			} else if ((-deltaX) > 20 && absVelocityX > 0) {
				hideMap(true);
			}

			return false;
		}
		
	};

	private void showMap(boolean animate) {
		// Does nothing without a map or when it is already open.
		if(mapView==null||mapShowing)
				return;
		mapShowing = true;
		// In portrait the map takes the place of the info panel and play layout inside buttonBar,
		// after an optional slide-in animation.
		if (isPortrait()) {
			if (!playing&&mapShowing) {
				centerButton.setVisibility(View.VISIBLE);
			}
			
			if(hasGps){
				showMapButton.setVisibility(View.GONE);
				hideMapButton.setVisibility(View.VISIBLE);
			}
			emptyMapLayout.setVisibility(View.GONE);
			videoInfoLayout.setVisibility(View.GONE);
			playLayout.setVisibility(View.GONE);
			
				mapView.setVisibility(View.GONE);
				buttonBar.addView(mapView);
				mapView.onResume();
				if(animate)
					mapView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.trans_in_right));
				mapView.setVisibility(View.VISIBLE);
			
			playerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			mapView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			Log.d("MapPanel", "showMap: isPortrait");
		}else {
			// In landscape the map is added to mainLayout, and both it and the player get weight
			// 1.0, so each takes half the width.
			mapView.onPause();
			mainLayout.addView(mapView);
			mapView.onResume();
			mapView.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 1.0f));
			playerLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 1.0f));
			Log.d("MapPanel", "showMap: !!!isPortrait");
		}
		
		// Starts the marker loop after 500 ms; hideMap removes it.
		uiHandler.postDelayed(gpsMoveRunnable, 500);
	}

	private void hideMap(boolean animate) {
		// Does nothing without a map or when it is already closed.
		if(mapView==null||!mapShowing)
			return;
		mapShowing = false;
		if (isPortrait()) {
			if (!playing && !mapShowing) {
				centerButton.setVisibility(View.INVISIBLE);
			}
			
			if(hasGps){
				showMapButton.setVisibility(View.VISIBLE);
				hideMapButton.setVisibility(View.GONE);
			}

			// Portrait undoes showMap: the map is paused and removed from buttonBar, and the play,
			// empty-map and info layouts return.
			mapView.setVisibility(View.GONE);
			mapView.onPause();
			buttonBar.removeView(mapView);
			playLayout.setVisibility(View.VISIBLE);
			emptyMapLayout.setVisibility(View.VISIBLE);
			videoInfoLayout.setVisibility(View.VISIBLE);
			Log.d("MapPanel", "hideMap: isPortrait ");
		}else {
			// In landscape the map is removed from mainLayout and the player takes the full width
			// again.
			mapView.onPause();
			mainLayout.removeView(mapView);
			playerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			Log.d("MapPanel", "hideMap: !!!isPortrait");
		}
		uiHandler.removeCallbacks(gpsMoveRunnable);
	}
	
	/**
	 * Called after an orientation change. It first sets the map arrows for the new orientation,
	 * then, if the map is open, moves it into the container that orientation uses.
	 */
	private void updateEditButton() {
		if(hasGps){
			if(isPortrait()){
				showMapButton.setVisibility(View.VISIBLE);
				hideMapButton.setVisibility(View.GONE);
			}else {
				showMapButton.setVisibility(View.GONE);
				hideMapButton.setVisibility(View.GONE);
			}
		}

		if(mapView==null||!mapShowing)
			return;

		if (isPortrait()) {
			if(hasGps){
				showMapButton.setVisibility(View.GONE);
				hideMapButton.setVisibility(View.VISIBLE);
			}
			
			videoInfoLayout.setVisibility(View.GONE);
			playLayout.setVisibility(View.GONE);
			// Moving to portrait takes the map out of mainLayout and puts it into buttonBar, as
			// showMap does in portrait.
			mapView.onPause();
			mainLayout.removeView(mapView);
			buttonBar.addView(mapView);
			mapView.onResume();
			mapView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			playerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			if (videoInfoLayout.getVisibility() == View.VISIBLE) {
				videoInfoLayout.setVisibility(View.GONE);
			}
			Log.d("MapPanel", "onConfigChangeWithMapShowing: isPortrait");
		}else {
			if(hasGps){
				showMapButton.setVisibility(View.GONE);
				hideMapButton.setVisibility(View.GONE);
			}
			playLayout.setVisibility(View.VISIBLE);
			mapView.onPause();
			buttonBar.removeView(mapView);
			// Any exception from adding the map to mainLayout is ignored, and the map is resumed
			// and resized anyway.
			try {
				mainLayout.addView(mapView);
			} catch (Exception e) {
			}
			mapView.onResume();
			mapView.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 1.0f));
			playerLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 1.0f));
			Log.d("MapPanel", "onConfigChangeWithMapShowing: !!!isPortrait");
		}
	}

	private GoogleMap googleMap;
	private ImageButton mapTrackButton;

	@Override
	public void onMapReady(GoogleMap googleMap_) {
		Logger2.warn("google map already loaded onMapReady()");
		googleMap = googleMap_;
		mapOverlay = new MapTrackOverlay(googleMap);
	}

	/**
	 * Runs on its own thread, so the parsing and coordinate conversion stay off the UI thread;
	 * drawing is handed back to the UI thread.
	 */
	private class GpsTrackLoaderThread extends Thread {
		@Override
		public void run() {
			// An empty result schedules nothing, so the map stays without a track.
			trackPoints = GprmcParser.parseTrack(gpsFilePath);
			if (!trackPoints.isEmpty()) {
				for (GpsPoint gps : trackPoints) {
					double[] pos = CoordinateConverter.wgs84ToGcj02(gps.getLongitude(), gps.getLatitude());
					LatLng loc = new LatLng(pos[1], pos[0]);
					latLngPoints.add(loc);
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// mapReadyRunnable is posted from the UI thread 100 ms later and keeps waiting
				// there until the map is ready.
				runOnUiThread(new Runnable() {
					public void run() {

						uiHandler.postDelayed(mapReadyRunnable, 100);


					}
				});
			}
		}
	}

	private boolean isGooglePlayAvailable() {
		// The status is compared with 0, the success value of GoogleApiAvailability.
		boolean rt = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == 0;
		return rt;
	}

}
