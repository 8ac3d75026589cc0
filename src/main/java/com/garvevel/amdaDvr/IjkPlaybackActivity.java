/*
 * Plays one recorded video in a VideoPlayView with its own play/pause buttons, seek bar, time
 * labels and controls that can be shown or hidden. Launch extras choose single-file mode (mode 0)
 * or gallery mode, and the mode sets the title, the share/edit and album-sync buttons, and whether
 * CCKit is asked for file info. Views and the player are built on the first onResume, after which
 * a Handler-driven poller (progressUpdater) keeps the seek bar, time label and end-of-playback
 * state in step with the player. The playing flag holds the user's play/pause choice and is shared
 * by the buttons, the lifecycle callbacks and the poller.
 */
package com.garvevel.amdaDvr;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import dialog.ConfirmDialog;

import app.net.LanguageUtils;
import app.net.Logger2;
import app.net.ShareUtils;

import com.garvevel.BaseActivity;
import com.garvevel.callback.ResultCallback;
import com.garvevel.cckit.CCKit;
import com.garvevel.cckit.CameraConfig;
import com.garvevel.dvr.LocalActivity;
import com.garvevel.dvr.VideoEditActivity;
import com.garvevel.utils.MediaScanHelper;
import com.dfsx.videoijkplayer.VideoPlayView;
import com.samoon.c004.cardvr.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Acts as its own click listener for the video frame, as the CCKit result callback and as the
 * player's error controller.
 */
public class IjkPlaybackActivity extends BaseActivity implements OnClickListener, ResultCallback, VideoPlayView.PlayerController {
	private int startPosition = 0;
	private String filePath;
	private int currentPosition = 0;
	/**
	 * Seek target in milliseconds, set by the seek bar and by the poller; the poller compares it
	 * with the player position to tell whether a seek has finished.
	 */
	private int lastPosition;

	private int seekThreshold = 80;

	private RelativeLayout videoFrame;
	private RelativeLayout titleBar;
	private VideoPlayView player;
	private ImageButton playPauseButton;
	private SeekBar seekBar;
	private ImageButton backButton;
	private TextView currentTimeText;
	private TextView totalTimeText;
	
	/**
	 * The user's play/pause choice rather than the player's state; it starts true so the player is
	 * started as soon as it is prepared.
	 */
	private boolean playing = true;
	/**
	 * Set by the poller when playback reaches the end, so the next play press first seeks to
	 * lastPosition (then 0).
	 */
	private boolean pendingSeek = false;
	private boolean controlsDisabled = false;
	private boolean controlsVisible = true;
	/**
	 * True until the poller first sees a non-zero position, which hides the loading spinner.
	 */
	private boolean loadingPending = false;
	private String videoPath;
	private LinearLayout buttonBar;
	private ProgressBar progressBar;
	private boolean resumeSeekPending = false;
	private ImageButton centerButton;
	private boolean resumed = true;
	/**
	 * Direction of the last user seek; the poller holds back UI updates until the player has
	 * passed a forward target or come back near a backward one.
	 */
	private boolean seekForward = true;
	private ImageView lockButton;
	private boolean locked;
	private boolean lockChanged = false;
	private LinearLayout bottomBar;
	private boolean hasError = false;

	private LinearLayout mainLayout;
	private LinearLayout playerLayout;
	private TextView eventTimeText;
	private LinearLayout buttonBarStatus;

	private RelativeLayout playLayout;
	private TextView resolotionText;
	private LinearLayout emptyLandscapeLayout;
	private LinearLayout emptyLandscapeLayout2;
	private boolean initialized = false;
	private boolean singleFileMode = false;
	private boolean showCenterButton = false;
	private int videoType = 0;
	private int videoFlag = 0;
	private TextView sizeTextView;
	private TextView titleText;

	/**
	 * Paths of the plain files in the camera directory, filled only in gallery mode.
	 */
	private List<String> fileList = new ArrayList<String>(1);
	private int fileCount;
	private int currentFileIndex;
	private boolean editable = true;
	private ImageButton invisibleButton;
	private String mp4Address = "";
	private String videoLen = "";
	private String resolution = "";
	private String size = "";
	private String startTime = "";
	private String videoTime = "";
	private String lastVideo = null;
	/**
	 * Created while the activity is constructed, so progressUpdater always runs on the main
	 * thread.
	 */
	private Handler handler = new Handler();

	private ImageButton cropButton;
	private LinearLayout emptyMapModeLayout;
	private boolean hasGps = false;
	private RelativeLayout videoInfoLayout;

	private ImageButton mapTrackButton;
	private ConfirmDialog dialog = null;
	private ImageButton syncButton;//将文件刷新到相册中
	private int orientation = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = this.getIntent().getExtras();
		startPosition = bundle.getInt("pos");
		singleFileMode = bundle.getInt("mode") == 0;
		if (singleFileMode) {
			locked = bundle.getBoolean("lock");
			filePath = bundle.getString("fPath");
			videoPath = bundle.getString("path");
			videoTime = bundle.getString("videoTime");
			size = bundle.getString("size");
		} else {
			videoType = bundle.getInt("type");
			videoFlag = bundle.getInt("flag");
			editable = bundle.getBoolean("edit", true);
			videoPath = bundle.getString("path");
			videoTime = bundle.getString("videoTime");
			size = bundle.getString("size");
			resolution = bundle.getString("resolution");
			hasGps = bundle.getBoolean("hasGpsInfo");
		}
		Logger2.debug("Playback path:" + videoPath);

		// Gallery mode lists the non-directory entries of CameraConfig.primaryKey;
		// currentFileIndex is -1 when videoPath is not among them, and both counters stay 0 when
		// the directory is empty or cannot be listed.
		if (!singleFileMode) {
			File dir = new File(CameraConfig.primaryKey);
			File[] files = dir.listFiles();
			if (files != null && files.length > 0) {
				for (File f : files) {
					if (!f.isDirectory()) {
						fileList.add(f.getAbsolutePath());
					}
				}
				currentFileIndex = fileList.indexOf(videoPath);
				fileCount = fileList.size();
			}
		}
		orientation = getResources().getConfiguration().orientation;

	}

	@Override
	protected void onPause() {
		resumed = false;
		handler.removeCallbacks(progressUpdater);
		if (player.isPlaying()) player.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger2.debug("onResume");
		if (!initialized) {
			initialized = true;
			LanguageUtils.applySavedLanguage(this);
			initViews();
		} else if (player != null && playing && !player.isPlaying()) {
			player.start();
			scheduleProgressUpdate();
		}
		// In single-file mode, CCKit results are routed to handle() on every resume. filePath is
		// passed to getFileInfo as it stands.
		if (singleFileMode) {
			CCKit.getInstance().setResultCallback(this);
			CCKit.getInstance().getFileInfo(filePath);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// An open dialog is dismissed on rotation, unless the activity is already finishing.
		if (dialog != null && dialog.isShowing()) {
			if (!this.isFinishing()) dialog.dismiss();
		}
		orientation = newConfig.orientation;
		Logger2.info("orientation : " + newConfig.orientation);
		if (isLandscape()) {
			videoInfoLayout.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.VISIBLE);
			emptyLandscapeLayout.setVisibility(View.VISIBLE);
			emptyLandscapeLayout2.setVisibility(View.VISIBLE);
			mapTrackButton.setVisibility(View.VISIBLE);
			// Weights 4.0 and 3.6 give the bottom and button bars a larger share of the vertical
			// layout in this branch; the other branch uses 1.2 and 0.8.
			bottomBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 4.0f));
			buttonBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 3.6f));

			buttonBar.setVisibility(View.VISIBLE);
			titleBar.setVisibility(View.VISIBLE);
			eventTimeText.setVisibility(View.VISIBLE);
			resolotionText.setVisibility(View.VISIBLE);
			sizeTextView.setVisibility(View.VISIBLE);

			if(!playing){
				centerButton.setVisibility(View.INVISIBLE);
			}
			if(!playing){
				playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
			}else{
				playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
			}
			invisibleButton.setVisibility(View.INVISIBLE);

			if (!singleFileMode) {
				syncButton.setVisibility(View.VISIBLE);
				lockButton.setVisibility(View.GONE);
				updateCropButton();
			}
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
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
			resolotionText.setVisibility(View.GONE);
			sizeTextView.setVisibility(View.GONE);
			if(!playing){
				centerButton.setVisibility(View.VISIBLE);
			}
			if(!playing){
				playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
			}else{
				playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
			}

			buttonBar.setVisibility(View.VISIBLE);
			titleBar.setVisibility(View.VISIBLE);
			playLayout.setVisibility(View.VISIBLE);
			// This branch always shows the bars, so controlsVisible is reset to match them for the
			// next tap on the video frame.
			controlsVisible = true;
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	private void initViews() {
		// Runs once, from the first onResume, so player and every view field are null until then
		// and lifecycle callbacks rely on that order.
		setContentView(R.layout.activity_playback_ijk);

		backButton = (ImageButton) findViewById(R.id.bar_left_imgBtn);
		titleText = (TextView) findViewById(R.id.bar_gallery);
		// mp4视频播放器
		player = new VideoPlayView(this);
		player.setPlayBack(true);
		videoFrame = (RelativeLayout) findViewById(R.id.videoFrameLayout);
		videoFrame.addView(player, 0);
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
		// Flag 3 marks a voice recording: it shows the voice icon here and picks the voice title
		// further down.
		if (videoFlag == 3) {
			findViewById(R.id.voice_img).setVisibility(View.VISIBLE);
		}
		buttonBarStatus = (LinearLayout) findViewById(R.id.button_barstatus);
		emptyLandscapeLayout = (LinearLayout)findViewById(R.id.layout_empty_landscape);
		emptyLandscapeLayout2 = (LinearLayout)findViewById(R.id.layout_empty_landscape2);
		resolotionText = (TextView)findViewById(R.id.txtResolution);
		sizeTextView = (TextView)findViewById(R.id.txtSize);
		playLayout = (RelativeLayout)findViewById(R.id.rly_play);
		invisibleButton = (ImageButton)findViewById(R.id.btn_invisible);
		emptyMapModeLayout = (LinearLayout)findViewById(R.id.layout_empty_map_mode);
		videoInfoLayout = (RelativeLayout)findViewById(R.id.layout_video_info);

		mapTrackButton = (ImageButton)findViewById(R.id.btn_map_track);
		mapTrackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only asks for landscape; the layout then changes in onConfigurationChanged.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		});

		cropButton = (ImageButton)findViewById(R.id.btn_crop_video);
		cropButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Type 2 shares the file after LocalActivity.ensureNetworkForShare allows it;
				// every other type opens VideoEditActivity with the path and closes this player.
				if (videoType == 2) {
					if (LocalActivity.ensureNetworkForShare(IjkPlaybackActivity.this)) {
						Logger2.verbose("start shareFiles");
						// files over 20 MB get a size warning before sharing
						if (new File(videoPath).length() > 20971520L) {
							dialog = new ConfirmDialog(IjkPlaybackActivity.this, null,
									getString(R.string.share_video_limited), getString(R.string.ok));
							// The share sheet opens when the warning dialog is dismissed, so the
							// user always sees the size note first.
							dialog.setDismissListener(new ConfirmDialog.DismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									ShareUtils.shareSingle(IjkPlaybackActivity.this,
											getString(R.string.share),
											getString(R.string.share),
											"video share",
											videoPath,
											"video/*");
								}
							});
							dialog.show();
						} else {
							ShareUtils.shareSingle(IjkPlaybackActivity.this,
									getString(R.string.share),
									getString(R.string.share),
									"video share",
									videoPath,
									"video/*");
						}
					}
				}else {
					Intent intent = new Intent(IjkPlaybackActivity.this, VideoEditActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("path", videoPath);
					intent.putExtras(bundle);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finish();
				}
			}
		});
		updateCropButton();
		syncButton = (ImageButton) findViewById(R.id.btn_sync);
		syncButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger2.debug("Playback path:" + videoPath);
				File file = new File(videoPath);
				Logger2.debug("Playback path:" + file.getAbsolutePath());
				// Sends the legacy media-scan broadcast and also runs MediaScanHelper with the
				// MIME type for mp4, so the file appears in the system gallery.
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.fromFile(file);
				intent.setData(uri);
				sendBroadcast(intent);

				MediaScanHelper helper = new MediaScanHelper(IjkPlaybackActivity.this);
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp4");
				Log.i("playback", "fileMimeType = " + mimeType);
				helper.scanFiles(new String[] { file.getAbsolutePath() }, new String[] { mimeType });
				helper.setListener(new MediaScanHelper.MediaScanListener() {

					@Override
					public void onScanCompleted() {

						// The scan callback may arrive off the main thread, so the toast is posted
						// to the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), R.string.sync_album, Toast.LENGTH_SHORT)
										.show();
							}
						});
					}
				});
			}
		});

		// Gallery mode shows resolution and size from the extras and the sync button; single-file
		// mode hides crop and sync and gets its resolution later through handle().
		if (!singleFileMode) {
			if (resolution != null) {
				resolotionText.setText(resolution);
			}
			if (size != null) {
				sizeTextView.setText(size);
			}
			if (videoFlag == 3) {
				titleText.setText(getText(R.string.voice));
			} else {
				titleText.setText(getText(R.string.video));
			}
			syncButton.setVisibility(View.VISIBLE);
		} else {
			if (videoFlag == 3) {
				titleText.setText(getText(R.string.voice));
			} else {
				titleText.setText(getText(R.string.video_playback));
			}
			if (size != null) {
				sizeTextView.setText(size);
			}
			cropButton.setVisibility(View.GONE);
			syncButton.setVisibility(View.GONE);
		}

		videoFrame.setOnClickListener(this);
		if (!playing) {
			centerButton.setVisibility(View.VISIBLE);
			if (!isLandscape()) {
				playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
			} else {
				playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
			}
		}
		playPauseButton.setOnClickListener(playPauseListener);
		centerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Works only while paused: applies any pending seek, starts the player and
				// restarts the poller, the same steps as the play half of playPauseListener.
				if (!playing) {
					centerButton.setVisibility(View.GONE);
					if (pendingSeek) {
						player.seekTo(lastPosition);
					}
					if (resumeSeekPending) {
						resumeSeekPending = false;
						player.seekTo(currentPosition);
					}
					player.start();
					if (!isLandscape()) {
						playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
					} else {
						playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
					}
					playing = true;
					pendingSeek = false;
					scheduleProgressUpdate();
				}
			}
		});
		lockButton = (ImageView) findViewById(R.id.btn_lock);
		lockButton.setVisibility(View.GONE);

		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger2.debug("+++++++++++++++++++++++++++++++ " + orientation);
				// Reads orientation directly: in landscape the first press only asks for portrait,
				// and a press in any other orientation leaves the screen.
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					return;
				}
				exitPlayback();
			}
		});

		if (isLandscape()) {
			buttonBar.setVisibility(View.VISIBLE);
			titleBar.setVisibility(View.VISIBLE);
			eventTimeText.setVisibility(View.VISIBLE);
			resolotionText.setVisibility(View.VISIBLE);
			sizeTextView.setVisibility(View.VISIBLE);
			playLayout.setVisibility(View.VISIBLE);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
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
			if (controlsVisible) {
				buttonBar.setVisibility(View.VISIBLE);
				titleBar.setVisibility(View.VISIBLE);
			} else {
				buttonBar.setVisibility(View.INVISIBLE);
				titleBar.setVisibility(View.INVISIBLE);
			}
			eventTimeText.setVisibility(View.GONE);
			resolotionText.setVisibility(View.GONE);
			sizeTextView.setVisibility(View.GONE);
			if(!playing){
				centerButton.setVisibility(View.VISIBLE);
			}
			if(!playing){
				playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
			}else{
				playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
			}
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The seek is sent only when the finger is lifted; while dragging,
				// onProgressChanged just moves the label and records the target.
				player.seekTo(seekBar.getProgress());
				lastPosition = seekBar.getProgress();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				if (fromUser) {
					// Seek bar progress is in milliseconds because its max is set to the duration
					// in onPrepared; the direction is worked out against the last polled position.
					lastPosition = progress;
					seekForward = lastPosition > currentPosition;
					currentTimeText.setText(formatTime(progress));
				}
			}
		});

		// The spinner is shown only in single-file mode, but loadingPending is set in both modes
		// so the poller clears it.
		progressBar.setVisibility(singleFileMode ? View.VISIBLE : View.INVISIBLE);
		loadingPending = true;

		player.setVideoPath(videoPath);

		player.setPlayerController(this);
		// currentPosition is 0 on first entry, so this starts from the beginning before
		// preparation.
		player.seekTo(currentPosition);

		// When prepared, the total time and seek bar range are set from the duration, the player
		// is started only if playing is still true, and polling begins; any exception is logged
		// and the rest of the setup is skipped.
		player.setOnPreparedListener(new VideoPlayView.OnPreparedListener() {
			@Override
			public void onPrepared() {
				try {
                    progressBar.setVisibility(View.INVISIBLE);
					totalTimeText.setText(formatTime(player.getDuration()));
					if (playing) {

                        player.start();
						playing = true;
						pendingSeek = false;

						if (!isLandscape()) {
							playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
						} else {
							playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
						}
					}
					seekBar.setMax(player.getDuration());
					seekBar.setProgress(currentPosition);
					scheduleProgressUpdate();

				} catch (Exception e) {
					Logger2.info("onPrepared error ==" + e.getMessage());
				}
			}
		});
	}

	/**
	 * Flag 0 shows the button with its layout icon, flag 2 with edit allowed shows it with the
	 * share icon, and any other case hides it.
	 */
	private void updateCropButton() {
		if (videoFlag == 0) {
			cropButton.setVisibility(View.VISIBLE);
			return;
		}
		if (videoFlag == 2 && editable) {
			cropButton.setBackgroundResource(R.drawable.bg_btn_share_video);
			cropButton.setVisibility(View.VISIBLE);
			return;
		}
		if (cropButton.isShown()) {
			cropButton.setVisibility(View.GONE);
		}
	}

	private void scheduleProgressUpdate() {
		// The first poll runs 300 ms after playback starts; later polls repost themselves every
		// 100 ms until a stop condition returns early.
		handler.postDelayed(progressUpdater, 300);
	}	Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			currentPosition = player.getCurrentPosition();
			int duration = player.getDuration();
			if (seekForward) {
				// After a forward seek the player can still report the old position; the UI is not
				// updated until it reaches the target, so the bar does not jump back.
				if (lastPosition > currentPosition) {
					handler.postDelayed(progressUpdater, 100);

					return;
				}
			} else {
				if (!(lastPosition + 1200 < currentPosition)) {
					seekForward = true;
				} else {
					handler.postDelayed(progressUpdater, 100);
					Logger2.verbose((lastPosition + 1200 < currentPosition) + "");
					return;
				}
			}
			lastPosition = currentPosition;
			seekBar.setProgress(currentPosition);
			currentTimeText.setText(formatTime(currentPosition));

			// A non-zero position shows that frames are arriving, so the loading spinner is
			// removed once.
			if (currentPosition != 0 && loadingPending) {
				progressBar.setVisibility(View.GONE);
				loadingPending = false;
			}

			// Paused at position 0 while the activity is resumed, there is nothing to update and
			// the poller stops without reposting.
			if(!player.isPlaying() && currentPosition == 0 && resumed){
				return;
			}
			// Within 800 ms of the duration counts as finished: for a duration of 60000, any
			// position from 59200 resets the position, seek target and UI to 0 and disables the
			// play button until the reset state below is reached.
			if (currentPosition == duration || (currentPosition + 800) >= duration) {
				playPauseButton.setEnabled(false);
				currentPosition = 0;
				lastPosition = 0;
				seekBar.setProgress(currentPosition);
				currentTimeText.setText(formatTime(currentPosition));
			}

			// Once the player has stopped at 0, the paused UI is restored, pendingSeek makes the
			// next play start from lastPosition (0), and the poller stops.
			if(!player.isPlaying() && currentPosition == 0){
				playPauseButton.setEnabled(true);
                centerButton.setVisibility(View.VISIBLE);
                if(!isLandscape()){
                    playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
                }else{
                    playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
                }
                playing = false;
                pendingSeek = true;
                if (player.isPlaying()) {
                    player.pause();
                }
                player.seekTo(currentPosition);
				return;
			}
			handler.postDelayed(progressUpdater, 100);
		}
	};	private String formatTime(int millis) {
		// Minutes are taken modulo 60, so hours are not shown: 3725000 ms gives 3725 s, then 62
		// min and 5 s, then "02:05".
		int secs = millis / 1000;
		int mins = secs / 60;
		secs %= 60;
		mins %= 60;
		return String.format("%02d:%02d", new Object[] { Integer.valueOf(mins),
				Integer.valueOf(secs) });
	}

	/**
	 * Toggles playback: pausing stops the poller so the position is frozen, and playing applies
	 * any pending seek, starts the player and restarts the poller.
	 */
	private OnClickListener playPauseListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (playing) {
				if (player.isPlaying()) player.pause();
				if(isLandscape() && showCenterButton){
					centerButton.setVisibility(View.VISIBLE);
				}
				if (!isLandscape()) {
					playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
				} else {
					playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
				}
				playing = false;
				handler.removeCallbacks(progressUpdater);
			} else {
				if (pendingSeek) {
					player.seekTo(lastPosition);
				}
				if (resumeSeekPending) {
					resumeSeekPending = false;
					player.seekTo(currentPosition);
				}
				player.start();
				if (!isLandscape()) {
					playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
				} else {
					playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
				}
				if(centerButton != null){
					centerButton.setVisibility(View.GONE);
				}
				playing = true;
				pendingSeek = false;
				scheduleProgressUpdate();
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.videoFrameLayout:
				// Taps on the video frame slide the title and bottom bars out or back in, only
				// when isLandscape() is false and controls are not disabled.
				if (!isLandscape() && !controlsDisabled) {
					if (controlsVisible) {
						titleBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_translate_hide));
						titleBar.setVisibility(View.INVISIBLE);
						bottomBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_translate_hide));
						bottomBar.setVisibility(View.INVISIBLE);
					} else {
						titleBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_translate_show));
						titleBar.setVisibility(View.VISIBLE);
						bottomBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_translate_show));
						bottomBar.setVisibility(View.VISIBLE);
					}
					controlsVisible = !controlsVisible;
				}
				break;

		}
	}

	private void showVideoDamagedToast() {
        Toast.makeText(getApplicationContext(), R.string.video_damaged, Toast.LENGTH_SHORT).show();
    }	private boolean isLandscape() {
		return orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	@Override
	public void handle(int type, Object message, String... params) {
		if (type == 8) {
			final String info = (String) message;
			Logger2.debug(info);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					resolotionText.setText(info.substring(info.indexOf("resolution: ") + 12,
							info.indexOf("\nsize: ")));
				}
			});
		}

	}

	@Override
	public void onBackPressed() {
		Logger2.info("onBackPressed : " + isLandscape());
		if (isLandscape()) {
			exitPlayback();
		} else {
			Logger2.info("onBackPressed SCREEN_ORIENTATION_SENSOR_PORTRAIT");
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}

	/**
	 * In single-file mode, once lockChanged is set, the start position and both paths are returned
	 * as RESULT_OK; in any other case no result is set.
	 */
	private void exitPlayback() {
		if (singleFileMode && lockChanged) {
			Logger2.info("add lock");
			Intent intent = new Intent();
			intent.putExtra("pos", startPosition);
			intent.putExtra("fPath", filePath);
			intent.putExtra("path", videoPath);
			setResult(RESULT_OK, intent);
		}
		finish();
		// Called after finish() so the slide animation applies to this activity's exit.
		overridePendingTransition(R.anim.trans_in_left, R.anim.trans_out_right);
	}

	@Override
	public void onPlayerError(IMediaPlayer iMediaPlayer, int what, int extra) {
		showVideoDamagedToast();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        player.stop();
		player.release();
		player.destroy();
		player = null;

	}

}
