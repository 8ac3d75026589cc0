/*
 * Runs a live-view screen for a Wi-Fi camera. It plays the camera's RTSP stream in a
 * VideoPlayView, starts and stops recording, takes snapshots, opens the album, settings and remote
 * screens, and rebuilds its layout for portrait or landscape. User actions send commands through
 * the CCKit singleton, and their results come back later through handle(), which moves to the UI
 * thread and updates the shared flags recording, deviceReady and the static sdCardReady.
 * updateRecordButton turns those flags into the record button's look and a self-reposting blink of
 * the recording indicator. The stream is released in onPause and played again in onResume, after
 * rotation and after several device events.
 */
package com.garvevel.amdaDvr;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;

import app.net.HeartbeatThread;
import app.net.LanguageUtils;
import app.net.Logger2;
import app.net.PermissionHelper;
import app.net.WifiUtils;
import app.net.WindowHelper;

import com.garvevel.callback.ResultCallback;
import com.garvevel.cckit.CCKit;
import com.garvevel.cckit.CameraConfig;
import com.dfsx.videoijkplayer.VideoPlayView;
import com.samoon.c004.cardvr.R;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Implements VideoPlayView.PlayerController so the player can call back into attachVideoPlayer and
 * onPlayerError; the videoPlayer field used throughout is not declared here and so comes from
 * AbsVideoScreenSwitchActivity.
 */
public class LiveView3Activity extends AbsVideoScreenSwitchActivity implements
		View.OnClickListener, ResultCallback, VideoPlayView.PlayerController {

	private final String logTag = "LiveViewActivity";

	/**
	 * Static, so the SD state outlives this activity instance; onCreate resets it to true, event
	 * 141 updates it, and it gates snapshots, recording and the blink loop.
	 */
	public static boolean sdCardReady = true;
	/** True while the camera session this screen was opened on is up (read by MediaActivity). */
	public static boolean deviceConnected = false;
	private RelativeLayout toolbar;
	private ImageButton snapshotButton;
	private ProgressBar loadingProgress;
	private LoadingDialog loadingDialog;
	private ConfirmDialog confirmDialog;
	private SoundPool soundPool;
	private int shutterSoundId;
	private TextView recordText;
	private TextView albumText;
	private TextView settingText;
	private Drawable recordStopIcon;
	private Drawable recordStartIcon;
	private Drawable playbackBg;
	private Drawable sdIcon;
	private Drawable settingBg;
	private Drawable settingIcon;

	private ImageView recordingIcon;
	private HeartbeatThread heartbeat;
	private FrameLayout monitorContainer;

	private final int stateIdle = 10;
	private final int stateBusy = 11;
	private final int settingRequestCode = 100;
	private final int mediaRequestCode = 101;
	private final int connectedState = 2;
	private final int recordingState = 3;
	private final int eventCode = 1001;
	/**
	 * Player errors counted since the last onResume; onPlayerError stops replaying once this
	 * reaches 5.
	 */
	private int errorCount = 0;
	/**
	 * Checked after a record-stop event to choose a follow-up screen; onResume resets it to 0,
	 * which selects neither.
	 */
	private int pendingRequestCode = 0;
	/**
	 * Set when a child screen or the Wi-Fi picker is opened and cleared only in onResume, so
	 * openMedia, openRemote and openSettings cannot start a second screen in between.
	 */
	private boolean navigating = false;

	private String errorMessage = "";
	private int recordErrorCode = -1;

	private String version = null;

	private Handler handler = new Handler();
	/**
	 * Starts true, but the app_status reply and the results of record start and stop replace it
	 * with the device's reported state.
	 */
	private boolean recording = true;
	private boolean commandPending = false;
	/**
	 * Becomes true on the first app_status reply; until then the blink loop does nothing.
	 */
	private boolean deviceReady = false;
	/**
	 * Set in onCreate and cleared by the first app_status reply that is not "record", so recording
	 * is auto-started at most once per creation.
	 */
	private boolean autoStartPlayback = false;
	private int orientation = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger2.debug("LiveView onCreate");
		loadingDialog = new LoadingDialog(this);
		soundPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 5);
		shutterSoundId = soundPool.load(this, R.raw.shutter_sound, 1);

		// Each drawable gets explicit bounds because setCompoundDrawables, used in
		// updateRecordButton, draws a drawable at its bounds, and a drawable with zero bounds
		// would not show.
		recordStopIcon = getResources().getDrawable(R.mipmap.ic_record_stop);
		recordStopIcon.setBounds(0, 0, recordStopIcon.getMinimumWidth(),
				recordStopIcon.getMinimumHeight());
		recordStartIcon = getResources().getDrawable(R.mipmap.ic_record_start);
		recordStartIcon.setBounds(0, 0, recordStartIcon.getMinimumWidth(),
				recordStartIcon.getMinimumHeight());
		playbackBg = getResources().getDrawable(R.drawable.bg_btn_playback);
		playbackBg.setBounds(0, 0, playbackBg.getMinimumWidth(),
				playbackBg.getMinimumHeight());
		sdIcon = getResources().getDrawable(R.mipmap.btn_sd_d);
		sdIcon.setBounds(0, 0, sdIcon.getMinimumWidth(),
				sdIcon.getMinimumHeight());
		settingBg = getResources().getDrawable(R.drawable.bg_btn_setting);
		settingBg.setBounds(0, 0, settingBg.getMinimumWidth(),
				settingBg.getMinimumHeight());
		settingIcon = getResources().getDrawable(R.mipmap.btn_setting_d);
		settingIcon.setBounds(0, 0, settingIcon.getMinimumWidth(),
				settingIcon.getMinimumHeight());

		// Only portrait and landscape build a layout, and the orientation is stored afterwards for
		// handleBack and updateRecordButton to read.
		final Configuration configuration = getResources().getConfiguration();
		if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setupPortraitLayout();
		} else if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setupLandscapeLayout();
		}
		orientation = configuration.orientation;

		if (videoPlayer != null) {
			videoPlayer.setPlayerController(this);
		}
		// When CCKit reports an aborted connection, the blink chain is cancelled, the indicator is
		// hidden and the static deviceConnected flag drops so MediaActivity sees the session is
		// gone.
		CCKit.getInstance().setConnectionAbortListener(new CCKit.ConnectionAbortListener() {
			@Override
			public void onAbort() {
				toolbar.removeCallbacks(blinkRunnable);
				recordingIcon.setVisibility(View.GONE);
				deviceConnected = false;
			}
		});

		sdCardReady = true;
		deviceConnected = true;
		// The spinner stays visible until an app_status "record" reply or a record start or stop
		// event hides it.
		setLoading(true);
		autoStartPlayback = true;
		// Makes this activity the receiver of handle(); onResume repeats the call so it is the
		// receiver again whenever it returns to the foreground.
		CCKit.getInstance().setCallback(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		CCKit.getInstance().setCallback(this);
		// The reply arrives as event 140 in handle, which sets deviceReady and recording and may
		// auto-start recording.
		CCKit.getInstance().queryAppStatus();
		if (videoPlayer != null) {
			videoPlayer.setPlayBack(false);
		}
		if (videoPlayer != null && !videoPlayer.isPlaying()) {
			Logger2.warn(logTag, "LiveView onResume release & start play");
			videoPlayer.play(CameraConfig.apBaseRtspUrl);
		}
		// Each return to the foreground gives the player five fresh error retries and clears
		// navigation state, so the child screens can be opened again.
		errorCount = 0;
		pendingRequestCode = 0;
		navigating = false;
	}

	@Override
	public void onPause() {
		super.onPause();

		// The stream is released while the screen is hidden; onResume plays it again because
		// isPlaying is then false.
		videoPlayer.pause();
		videoPlayer.release();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the heartbeat, releases the CCKit session, resets its portrait mode and clears the
		// callback, so handle() is no longer called for this activity.
		releaseHeartbeat();
		CCKit.getInstance().release();
		CCKit.getInstance().setPortraitMode(false);
		CCKit.getInstance().setCallback((ResultCallback) null);
	}

	@Override
	public void onBackPressed() {
		handleBack();
	}

	private void handleBack() {
		Logger2.info("+++++++++++++++++++++++++++++++ "+orientation);
		// In landscape, back only rotates to portrait; the disconnect prompt appears only in
		// portrait.
		if (orientation==Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{

			// Any earlier prompt is dismissed before the field is replaced, so it is not left on
			// screen behind the new one.
			if (confirmDialog != null && confirmDialog.isShowing()) {
				confirmDialog.dismiss();
			}

			confirmDialog = new ConfirmDialog(this, null,
					getString(R.string.confirm_disconnect),
					getString(R.string.cancel), getString(R.string.ok));
			confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
				@Override
				public void onConfirm(DialogInterface dialog) {
					// Confirming deregisters with CCKit and finishes with RESULT_OK (-1), carrying
					// the resultCode extra 3036 for the caller.
					CCKit.getInstance().register(-1);
					Bundle bundle = new Bundle();
					bundle.putInt("resultCode", 3036);
					Intent intent = new Intent();
					intent.putExtras(bundle);
					setResult(-1, intent);
					finish();
				}

				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			confirmDialog.show();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger2.debug(logTag, "onConfigurationChanged newConfig.orientation "
				+ newConfig.orientation);
		LanguageUtils.applySavedLanguage(this);

		// Stored before a layout is built, because updateRecordButton, called at the end of each
		// setup method, reads it to decide whether to touch recordText.
		orientation = newConfig.orientation;
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setupPortraitLayout();
			CCKit.getInstance().setPortraitMode(true);
		} else {
			setupLandscapeLayout();
			CCKit.getInstance().setPortraitMode(false);
		}
		// setContentView replaced the whole view tree, so the player is detached and the video
		// screen prepared again; playback restarts only if it has stopped.
		if (videoPlayer != null) {

			videoPlayer.updateConfiguration(newConfig);
			detachVideoPlayer(videoPlayer);
			prepareVideoScreen();
			Logger2.debug(logTag, "onConfigurationChanged isPlay:"
					+ videoPlayer.isPlaying());
			if (!videoPlayer.isPlaying()) {
				videoPlayer.play(CameraConfig.apBaseRtspUrl);
			}
		}
		dismissConfirm();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}

	private void setupPortraitLayout() {
		// Clearing the old container first removes the shared player view from its old parent;
		// Android throws when a view that still has a parent is added elsewhere.
		if (monitorContainer != null) {
			monitorContainer.removeAllViews();
		}
		WindowHelper.setFullScreen(this, false);
		setContentView(R.layout.activity_liveview_portrait);

		// Only the portrait layout assigns loadingProgress, recordText, albumText and settingText;
		// the landscape setup leaves these fields as they were, which is why setLoading and
		// updateRecordButton check them for null.
		loadingProgress = (ProgressBar) findViewById(R.id.loading_progressbar);

		toolbar = (RelativeLayout) findViewById(R.id.toolbar);
		((TextView) findViewById(R.id.toolbar_title))
				.setText(getString(R.string.app_name));

		((ImageButton) findViewById(R.id.right_btn))
				.setOnClickListener(LiveView3Activity.this);
		snapshotButton = (ImageButton) findViewById(R.id.snapshot_btn);
		snapshotButton.setOnClickListener(LiveView3Activity.this);
		albumText = (TextView) findViewById(R.id.txt_album);
		albumText.setOnClickListener(LiveView3Activity.this);
		settingText = (TextView) findViewById(R.id.txt_setting);
		settingText.setOnClickListener(LiveView3Activity.this);

		((ImageButton) findViewById(R.id.left_btn))
				.setOnClickListener(LiveView3Activity.this);
		monitorContainer = (FrameLayout) findViewById(R.id.monitor_container);
		// The player ignores taps in portrait; the landscape setup makes it clickable and installs
		// landscapeTapListener.
		videoPlayer.setClickable(false);
		recordText = (TextView) findViewById(R.id.txt_record);
		recordText.setOnClickListener(LiveView3Activity.this);
		recordingIcon = (ImageView) findViewById(R.id.iv_recording);
		Logger2.warn(logTag, "------>updateButton<------portrait");
		// Must run after toolbar and recordingIcon are looked up, because updateRecordButton posts
		// the blink runnable on toolbar.
		updateRecordButton();
	}

	private void setupLandscapeLayout() {
		if (monitorContainer != null) {
			monitorContainer.removeAllViews();
		}
		WindowHelper.setFullScreen(this, true);
		setContentView(R.layout.activity_liveview3_land);

		toolbar = (RelativeLayout) findViewById(R.id.toolbar);
		((TextView) findViewById(R.id.toolbar_title))
				.setText(getString(R.string.app_name));

		((ImageButton) findViewById(R.id.left_btn1))
				.setOnClickListener(LiveView3Activity.this);
		snapshotButton = (ImageButton) findViewById(R.id.snapshot_btn);
		snapshotButton.setOnClickListener(LiveView3Activity.this);
		monitorContainer = (FrameLayout) findViewById(R.id.monitor_container);
		videoPlayer.setClickable(true);
		videoPlayer.setOnClickListener(landscapeTapListener);
		recordingIcon = (ImageView) findViewById(R.id.iv_recording);
		Logger2.warn(logTag, "------>updateButton<------land");
		updateRecordButton();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_btn:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case R.id.left_btn1:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case R.id.left_btn:
			handleBack();
			break;
		case R.id.snapshot_btn:
			if (sdCardReady) {
				// The button stays disabled until event 2049 re-enables it; the spinner is shown
				// only when not recording.
				snapshotButton.setEnabled(false);
				if (!recording) {
					setLoading(true);
				}
				CCKit.getInstance().takePhoto();
			} else {
				new ConfirmDialog(this, null,
						getString(R.string.sd_card_removed),
						getString(R.string.ok)).show();
			}

			break;
		case R.id.txt_record:
			// When the SD card is missing, recording is refused with a dialog showing
			// errorMessage, unless recordErrorCode is 3029.
			if (!sdCardReady && recordErrorCode != 3029) {
				new ConfirmDialog(this, null, errorMessage,
						getString(R.string.ok)).show();
			} else {
				// The button stays disabled and the spinner shown until event 136 or 137 arrives;
				// updateRecordButton then re-enables the button.
				recordText.setEnabled(false);
				setLoading(true);
				if (recording) {
					CCKit.getInstance().stopRecord();
				} else {
					CCKit.getInstance().startRecord();
				}
			}

			break;
		case R.id.txt_album:
			openMedia();
			break;
		case R.id.txt_setting: {
			// Unlike openSettings, this path sets navigating without checking it first.
			navigating = true;
			Intent intent = new Intent(this, EditDeviceActivity.class);
			intent.putExtra("version", version);
			startActivityForResult(intent, settingRequestCode);
			break;
		}
		}
	}

	private void openMedia() {
		// The guard blocks a second launch from repeated taps until onResume clears navigating.
		if (!navigating) {
			navigating = true;
			Intent intent = new Intent(this, MediaActivity.class);
			intent.putExtra("connected", true);
			intent.putExtra("recording", recording);
			startActivityForResult(intent, mediaRequestCode);
			overridePendingTransition(R.anim.view_alpha_show_long,
					R.anim.view_alpha_hide_long);
		}
	}

	private void openRemote() {
		Logger2.info(logTag, "goToRemote REQUEST_CODE_REMOTE");
		if (!navigating) {
			navigating = true;
			// The remote screen is started with mediaRequestCode; onActivityResult only logs the
			// returned code.
			startActivityForResult(new Intent(this, RemoteActivity.class),
					mediaRequestCode);
		}
	}

	private void openSettings() {
		if (!navigating) {
			navigating = true;
			Intent intent = new Intent(this, EditDeviceActivity.class);
			intent.putExtra("version", version);
			startActivityForResult(intent, settingRequestCode);
		}
	}

	private void releaseHeartbeat() {
		// The null check makes repeated calls harmless, since the field is cleared after stopping.
		if (heartbeat != null) {
			heartbeat.stopHeartbeat();
			heartbeat = null;
		}
	}

	public void showConnectWifiDialog() {
		if (!isFinishing()) {
			if (confirmDialog != null && confirmDialog.isShowing()) {
				confirmDialog.dismiss();
				confirmDialog = null;
			}
			confirmDialog = new ConfirmDialog(this,
					getString(R.string.connect_dev_wifi));
			// The dialog cannot be cancelled, so it ends only by dismissal, which sets navigating
			// and opens the Wi-Fi picker; navigating then blocks child screens until onResume.
			confirmDialog.setCancelable(false);
			confirmDialog.setDismissListener(new ConfirmDialog.DismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					navigating = true;
					WifiUtils.enableWifiAndOpenPicker(LiveView3Activity.this);
				}
			});
			confirmDialog.show();
		}
	}

	private void dismissConfirm() {
		if (confirmDialog != null && confirmDialog.isShowing()) {
			confirmDialog.dismiss();
		}
	}

	@Override
	public void attachVideoPlayer(VideoPlayView videoPlayView) {
		if (videoPlayView != null) {
			// Index 0 puts the player first in the container's child order, so the container's
			// other children draw over it.
			monitorContainer.addView(videoPlayView, 0);
		}
	}

	// Retries playback up to five times after a player error.
	@Override
	public void onPlayerError(IMediaPlayer iMediaPlayer, int what, int extra) {
		// Example: errors one to five each bump errorCount and replay the stream; a sixth error
		// finds errorCount at 5 and is ignored until onResume resets it.
		if (errorCount < 5) {
			errorCount++;
			Logger2.error(logTag, "------------>ijkMediaPlayer Error<------------");
			if (videoPlayer != null) {
				videoPlayer.play(CameraConfig.apBaseRtspUrl);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger2.error(logTag, "requestCode" + requestCode);
	}

	// Blinks the recording indicator while the device is recording.
	private Runnable blinkRunnable = new Runnable() {

		@Override
		public void run() {
			// The chain stops on its own when the activity is finishing, recording is false, or no
			// app_status reply has arrived yet.
			if (!isFinishing() && recording && deviceReady) {
				if (recordingIcon != null
						&& recordingIcon.getVisibility() == View.VISIBLE) {
					recordingIcon.setVisibility(View.GONE);
				} else if (recordingIcon != null) {
					recordingIcon.setVisibility(View.VISIBLE);
				}
				// Each pass toggles the icon and reposts itself 500 ms later; with the SD card
				// missing, the icon is left visible and no repost happens, so blinking stops.
				if (!sdCardReady) {
					recordingIcon.setVisibility(View.VISIBLE);
				} else {
					toolbar.postDelayed(this, 500);
				}
			}
		}
	};

	private void updateRecordButton() {
		// Only the portrait layout shows text and icon changes here; in both orientations the
		// blink chain is restarted or stopped.
		if (recording && sdCardReady) {
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (recordText != null) {
					recordText.setEnabled(true);
					recordText.setCompoundDrawables(recordStopIcon, null,
							null, null);
					recordText.setText(R.string.stop_record);
				}
			}
			// Removing before posting keeps a single blink chain; without it each call would add a
			// chain and the icon would toggle more than once per 500 ms.
			toolbar.removeCallbacks(blinkRunnable);
			toolbar.postDelayed(blinkRunnable, 500);
		} else {
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (recordText != null) {
					recordText.setEnabled(true);
					recordText.setText(R.string.start_record);
					recordText.setCompoundDrawables(recordStartIcon, null,
							null, null);
				}
			}
			toolbar.removeCallbacks(blinkRunnable);
			if (recordingIcon != null) {
				recordingIcon.setVisibility(View.GONE);
			}
		}
	}

	private void setLoading(boolean value) {
		// Null when the activity was created in landscape, since only the portrait layout assigns
		// it.
		if (loadingProgress != null) {
			loadingProgress.setVisibility(value ? View.VISIBLE : View.GONE);
		}
	}

	// Toggles the toolbar and snapshot button when the landscape video is tapped.
	private View.OnClickListener landscapeTapListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Does nothing if either view is missing; otherwise it hides or shows both together,
			// based on whether the toolbar is currently shown.
			if (toolbar == null || snapshotButton == null) {
			} else if (toolbar.isShown()) {
				toolbar.startAnimation(AnimationUtils.loadAnimation(
						LiveView3Activity.this, R.anim.topbar_translate_hide));
				toolbar.setVisibility(View.GONE);
				snapshotButton.startAnimation(AnimationUtils.loadAnimation(
						LiveView3Activity.this, R.anim.view_alpha_hide));
				snapshotButton.setVisibility(View.GONE);
			} else {
				toolbar.startAnimation(AnimationUtils.loadAnimation(
						LiveView3Activity.this, R.anim.topbar_translate_show));
				toolbar.setVisibility(View.VISIBLE);
				snapshotButton.startAnimation(AnimationUtils.loadAnimation(
						LiveView3Activity.this, R.anim.view_alpha_show));
				snapshotButton.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	public void handle(final int eventCode, final Object data,
			String... addressArray) {
		Logger2.debug(logTag, "onChannelEvent:" + eventCode);
		// runOnUiThread runs the body at once on the UI thread or posts it there, so the view
		// updates below happen on the UI thread whichever thread CCKit calls from.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// app status notice
				if (eventCode == 140) {
					// data must be a JSONObject or null here; the cast sits outside the try, so
					// another type is not caught by it.
					JSONObject json = (JSONObject) data;
					if (json != null && json.has("type")) {
						try {
							String type = json.getString("type");
							switch (type) {
							case "app_status":
								// A "record" param means the device is recording; any other value
								// means idle, and the first such reply after onCreate starts
								// recording.
								if (json.getString("param")
										.equals("record")) {
									deviceReady = true;
									recording = true;
									updateRecordButton();
									setLoading(false);

								} else {
									deviceReady = true;
									recording = false;
									updateRecordButton();
									// Example: onCreate sets autoStartPlayback, onResume queries
									// status, the reply's param is not "record", so recording
									// becomes false and startRecord is sent; its result arrives as
									// event 136.
									if (autoStartPlayback) {
										autoStartPlayback = false;
										CCKit.getInstance().startRecord();
									}
								}
								break;

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				// record started
				} else if (eventCode == 136) {

					// The busy state is cleared whatever the outcome, so album, settings and the
					// spinner recover even when the start failed.
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					if (albumText != null) {
						albumText.setEnabled(true);
					}
					if (settingText != null) {
						settingText.setEnabled(true);
					}
					setLoading(false);
					commandPending = false;
					try {
						JSONObject json = (JSONObject) data;
						Logger2.debug(logTag, "parser:" + json);
						int rval = json.getInt("rval");
						// Only rval 0 changes the recording flag; any other value shows a toast
						// and keeps the previous state.
						if (rval == 0) {
							recording = true;
						} else {
							Toast.makeText(LiveView3Activity.this,
									getString(R.string.start_record_fail),
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Runs even if parsing threw, so the record button is always re-enabled and
					// redrawn after this event.
					updateRecordButton();
					Logger2.info(logTag, "LiveView CMD_CHANNEL_EVENT_RECORD_START:"
							+  videoPlayer.isPlaying());
					// Starting a recording can leave the stream stopped, so it is released and
					// replayed if not playing.
					if (videoPlayer != null && !videoPlayer.isPlaying()) {
						Logger2.info(logTag, "LiveView onChannelEvent video play");
						videoPlayer.release();
						videoPlayer.play(CameraConfig.apBaseRtspUrl);
					}
				// record stopped
				} else if (eventCode == 137) {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					if (albumText != null) {
						albumText.setEnabled(true);
					}
					if (settingText != null) {
						settingText.setEnabled(true);
					}
					setLoading(false);
					commandPending = false;
					try {
						JSONObject json = (JSONObject) data;
						int rval = json.getInt("rval");
						if (rval == 0) {
							recording = false;
						} else {
							Toast.makeText(LiveView3Activity.this,
									getString(R.string.stop_record_fail),
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					updateRecordButton();
					// After a stop, pendingRequestCode chooses a follow-up screen; with neither
					// code pending, the stream is restarted instead if it stopped.
					if (pendingRequestCode == mediaRequestCode) {
						openRemote();
					} else if (pendingRequestCode == settingRequestCode) {
						openSettings();
					} else {
						Logger2.info(
								logTag,
								"LiveView CMD_CHANNEL_EVENT_RECORD_STOP:" + videoPlayer.isPlaying());
						if (videoPlayer != null && !videoPlayer.isPlaying()) {
							Logger2.info(logTag, "LiveView onChannelEvent video play");
							videoPlayer.release();
							videoPlayer.play(CameraConfig.apBaseRtspUrl);
						}
					}
				// photo taken
				} else if (eventCode == 2049) {
					try {
						JSONObject json = (JSONObject) data;
						int rval = json.getInt("rval");
						Logger2.info(logTag, "LiveView CMD_CHANNEL_TAKE_PHOTO:" + videoPlayer.isPlaying());
						// An rval of -20 ends the busy state at once; any other value waits 1000
						// ms, then re-enables the snapshot button and rebuilds and replays the
						// stream.
						if (rval == -20) {
							setLoading(false);
							snapshotButton.setEnabled(true);
						} else {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									setLoading(false);
									snapshotButton.setEnabled(true);
									Logger2.info(
											logTag,
											"1s later LiveView CMD_CHANNEL_TAKE_PHOTO:"
													+ videoPlayer.isPlaying());
									if (videoPlayer != null) {
										detachVideoPlayer(videoPlayer);
										prepareVideoScreen();
										videoPlayer.release();
										videoPlayer.play(CameraConfig.apBaseRtspUrl);
									}
								}
							}, 1000);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (eventCode == 22) {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
				} else if (eventCode == 4) {
					showConnectWifiDialog();
				} else if (eventCode == 135) {
					Toast.makeText(getApplicationContext(),
							"Another Session Hold!", Toast.LENGTH_LONG).show();
				// SD card status
				} else if (eventCode == 141) {
					// data is a status string for this event; only "No Card" clears the flag.
					String sdStatus = (String) data;
					// "No Card" clears sdCardReady; any other status string sets it back to true.
					if (sdStatus.equals("No Card")) {
						LiveView3Activity.sdCardReady = false;
						if (!LiveView3Activity.sdCardReady) {
							// Saves sd_status 0 in the "editDevice" preferences and stops the
							// blink chain, since blinking is tied to a present SD card.
							getSharedPreferences("editDevice", MODE_PRIVATE)
									.edit().putInt("sd_status", 0).commit();
							toolbar.removeCallbacks(blinkRunnable);
							if (recordingIcon != null) {
								recordingIcon.setVisibility(View.GONE);
							}
							Toast.makeText(getApplicationContext(),
									R.string.sd_card_removed, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						LiveView3Activity.sdCardReady = true;
					}
				// app status error
				} else if (eventCode == 142) {
					String value = (String) data;
					// For "record" or "vf" the player is released, re-hosted and replayed, and
					// status is queried again so a fresh event 140 re-syncs the recording flag.
					if (value.equals("record") || value.equals("vf")) {
						if (videoPlayer != null) {
							Logger2.error(logTag, "CMD_CHANNEL_ERROR_APP_STATUS isPlay:"
									+ videoPlayer.isPlaying());
							videoPlayer.release();
							detachVideoPlayer(videoPlayer);
							prepareVideoScreen();
							Logger2.debug(logTag, "CMD_CHANNEL_ERROR_APP_STATUS isPlay:"
									+ videoPlayer.isPlaying());
							videoPlayer.play(CameraConfig.apBaseRtspUrl);
						}
						CCKit.getInstance().queryAppStatus();
					}
				}
			}
		});
	}
}
