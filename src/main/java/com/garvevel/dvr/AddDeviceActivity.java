/*
 * Connects the phone to a dash camera over Wi-Fi and, once the camera answers, records the device
 * and opens the live view. Each resume shows a loading dialog and checks Wi-Fi. If the current
 * SSID contains "DV" or "Car", a chain of camera commands starts; every reply comes back to
 * responseListener and is told apart by its what value. Otherwise a saved SSID is re-enabled, and
 * a broadcast receiver plus an 8-second timeout wait for it. Each dead end shows a dialog that
 * opens the Wi-Fi picker, and the next resume runs the check again.
 */
package com.garvevel.dvr;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;

import app.net.CameraCommands;
import app.net.Logger2;
import app.net.PermissionHelper;
import app.net.ResponseParser;
import app.net.WifiUtils;

import com.garvevel.BaseActivity;
import com.garvevel.cckit.CCKit;
import com.garvevel.model.ParseResult;
import com.samoon.c004.cardvr.R;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Response;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class AddDeviceActivity extends BaseActivity{

	/**
	 * Read and raised only in onFailed, where it gates the single timeout retry of the status
	 * request.
	 */
	private int retryCount = 0;
	private LoadingDialog loadingDialog;
	private ConfirmDialog wifiSettingDialog;
	private SharedPreferences prefs;
	/**
	 * Holds the SSID saved by an earlier successful connection, read once in onCreate. It is
	 * stored exactly as WifiInfo.getSSID returned it and compared as-is with
	 * WifiConfiguration.SSID in connectToExistWifi.
	 */
	private String savedSsid = null;
	/**
	 * Non-null only between creation in connectToExistWifi and unregistering; onStop and the
	 * receiver itself unregister it and set it back to null.
	 */
	private ConnectionChangeReceiver connectionReceiver;
	private Handler timeoutHandler;
	/**
	 * The pending timeout runnable: startTimeout replaces it, and cancelTimeout marks it cancelled
	 * and removes it from the handler.
	 */
	private WifiTimeoutTask timeoutTask;
	
	private ImageView wifiAnimView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_add_device);
		
		Logger2.debug("AddDeviceActivity onCreate");
		
		prefs = getSharedPreferences("myPref", Context.MODE_PRIVATE);
		savedSsid = prefs.getString("ssid", null);
		
		// Permission requests use codes 12 and 11; onRequestPermissionsResult forwards the results
		// to PermissionHelper.
		PermissionHelper.requestPermission(this, Manifest.permission.READ_PHONE_STATE,
				12);
		PermissionHelper.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION,
				11);
		
		wifiAnimView = (ImageView) findViewById(R.id.img);
		findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		loadingDialog = new LoadingDialog(this);
		connectionReceiver = null;
	}
	@Override
	protected void onResume() {
		super.onResume();
		startLogoAnimation();
		
		// An old settings dialog is closed before the new check, for example on return from the
		// Wi-Fi picker that the dialog opened.
		dismissWifiSettingDialog();
		
		checkWifiConnection();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		//动画停止
		stopLogoAnimation();
		dismissLoadingDialog();
		dismissWifiSettingDialog();
		
		// Unregistering here stops a later broadcast from reaching a stopped activity; setting it
		// to null lets connectToExistWifi create a fresh receiver on the next reconnect.
		if(connectionReceiver != null) {
			unregisterReceiver(connectionReceiver);
			connectionReceiver = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(data != null) {
			Bundle extras = data.getExtras();
			Intent intent = new Intent();
			intent.putExtras(extras);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			setResult(RESULT_OK);
			finish();
		}
		
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}
	
	/**
     * 动画
     */
    private void startLogoAnimation() {
    	// The image's background is cast to AnimationDrawable, so R.id.img needs an animation-list
    	// background or the cast throws ClassCastException.
    	AnimationDrawable drawable = (AnimationDrawable) wifiAnimView.
    			getBackground();
    	drawable.start();
    }
    
    private void stopLogoAnimation() {
    	AnimationDrawable drawable = (AnimationDrawable) wifiAnimView.
    				getBackground();
    	drawable.stop();
    }
    
	/**
	 * 检查wifi状态
	 * */
	private void checkWifiConnection() {
		// The dialog is shown before any branch. Each path that neither sends a request nor starts
		// a reconnect closes it again at the end.
		if (loadingDialog != null && !this.isFinishing()) {
			loadingDialog.setMessage(this.getString(R.string.connecting_dev));
			loadingDialog.show();
		}
		WifiManager wifimanager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		// 判断wifi是否开起来
		if (wifimanager.isWifiEnabled()) {
			ConnectivityManager connManager = (ConnectivityManager) getApplicationContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiNetworkInfo = connManager.getActiveNetworkInfo();
			// Only an active network of Wi-Fi type is inspected. Otherwise, or when the SSID does
			// not match, control falls through to the saved-SSID reconnect.
			if (wifiNetworkInfo != null
					&& wifiNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {

				Logger2.debug("isAvailable:" + wifiNetworkInfo.isAvailable()
						+ ", type:" + wifiNetworkInfo.getType());

				WifiInfo wifiinfo = wifimanager.getConnectionInfo();
				if (wifiinfo != null) {
					String connectedSsid = wifiinfo.getSSID();
					Logger2.debug("checkWifi SSID:" + connectedSsid);
					// This is a plain substring test, so a network named, for example, "MyCarWifi"
					// also counts as a camera.
					if (connectedSsid != null
							&& (connectedSsid.contains("DV") || connectedSsid
									.contains("Car"))) {
						Logger2.error("1, startup");
						// Starts the command chain handled by responseListener and returns while
						// the loading dialog stays up.
						CameraCommands.getStatus(
								3035,
								responseListener);
						return;
					}
				}
			} 
			// Reached with Wi-Fi on but no camera network. When there is no saved SSID, or Wi-Fi
			// is off, the settings dialog is shown instead.
			if (savedSsid != null) {
				Logger2.debug("2,connectToExistWiFi:" + savedSsid);
				connectToExistWifi(this, savedSsid);
				return;
			}
		}	
		dismissLoadingDialog();
		showWifiSettingDialog();
	}

	/**
	 * One listener serves every camera request, and onSucceed moves the chain on by what: 3035
	 * sends 8015, 8015 checks the device and sends date and time, and 3006 closes the dialog and
	 * opens the live view.
	 */
	private OnResponseListener<String> responseListener = new OnResponseListener<String>() {
		@Override
		public void onSucceed(int what, Response<String> response) {
			int responseCode = response.getHeaders().getResponseCode();
			// Localized log text holding the response code and network time; it is used only in
			// the debug line below.
			String headResult = String.format(Locale.getDefault(), "{响应码:%1$d, 耗时:%2$d毫秒}", responseCode, response.getNetworkMillis());
			String result = response.get();
			Logger2.debug("#######AddDevice onSucceed what:" + what +", responseCode:" + responseCode + ", headResult:" + headResult + ", result:\n" + result);

			if (what == 3035) {
				CameraCommands.sendCommand(8015,
						8015, responseListener);
			} else if (what == 8015) {
				// There are three outcomes: status "0" goes on to the serial and MAC checks, any
				// other non-null status shows the illegal-device dialog, and a null parse result
				// or null status shows the restart dialog.
				ParseResult parseResult = ResponseParser.parse(result);
				String restatus = null;
				if (parseResult != null && parseResult.status != null) {
					restatus = parseResult.status;
				}
				
				if (restatus != null && restatus.equals("0")) {
					String sn = parseResult.getSn();
					String mac = parseResult.getMacAddr();
					if(TextUtils.isEmpty(sn) || TextUtils.isEmpty(mac)) {
						CCKit.getInstance().showIllegalDeviceDialog();
					} else {
						String psn = prefs.getString("sn", "");
						String pmac = prefs.getString("macAddr", "");
						boolean preLegal = prefs.getBoolean("preLegal", true);
						// A device matching the stored serial and MAC is rejected only when
						// preLegal was stored as false; preLegal defaults to true. Example: stored
						// sn A, mac M, preLegal false, and a reply with sn A, mac M gives the
						// illegal dialog, while a reply with sn B is accepted and overwrites the
						// stored pair.
						if (psn.equals(sn) && pmac.equals(mac) && !preLegal){
							CCKit.getInstance().showIllegalDeviceDialog();
						} else {
							// Stores the serial, the MAC and add=true; commit writes synchronously
							// before the time sync starts.
							prefs.edit().putString("sn", sn)
									.putString("macAddr", mac).putBoolean("add", true).commit();
							if (loadingDialog != null && !AddDeviceActivity.this.isFinishing()) {
								loadingDialog.setMessage(AddDeviceActivity.this.getString(R.string.syncing_time));
								loadingDialog.show();
							}
							// Both date and time are sent, but only a 3006 reply has a branch, so
							// a 3005 reply changes nothing here.
							CameraCommands.setDate(3005,
									3005, responseListener);

							CameraCommands.setTime(3006,
									3006, responseListener);
						}
					}
					
				} else if(restatus != null) {
					CCKit.getInstance().showIllegalDeviceDialog();
				} else {
					CCKit.getInstance().showRestartDialog();
				}
			} else if (what == 3006) {
				dismissLoadingDialog();
				goToLiveView();
			}
		}

		@Override
		public void onStart(int what) {
			Logger2.debug("onStart what:" + what);
		}

		@Override
		public void onFinish(int what) {
			Logger2.debug("onFinish what:" + what);
		}

		@Override
		public void onFailed(int what, Response<String> response) {
			Throwable e = response.getException();
			Logger2.error("#######AddDevice onResponseListener Error:" + e.getMessage());
			// The loading dialog is closed even when a retry is sent, so the retry runs without
			// it.
			dismissLoadingDialog();
			// Only a timeout is retried, and just once per activity because retryCount is never
			// reset; a null message is not treated as a timeout.
			if(e.getMessage() != null && e.getMessage().contains("Timeout")) {
				if (retryCount < 1) {//重试1次.
					Logger2.error("###################################AddDevice 3035###################################");
					CameraCommands.getStatus(3035, responseListener);
					retryCount = retryCount + 1;
				} else {
					showWifiSettingDialog();
				}
			} else {
				showWifiSettingDialog();
			}
		}
	};
	
	/**
	 * Creates the handler lazily on the calling thread's looper, cancels and removes any earlier
	 * task, then posts a new one for 8000 ms, so repeated calls leave only the latest task live.
	 */
	private void startTimeout() {
		if(timeoutHandler == null) {
			timeoutHandler = new Handler();
		}
		if(timeoutTask != null) {
			timeoutTask.cancel();
			timeoutHandler.removeCallbacks(timeoutTask);
		}
		timeoutTask = new WifiTimeoutTask(this);
		timeoutHandler.postDelayed(timeoutTask, 8000);
	}
	
	/**
	 * The task is both flagged and removed, so a run that still happens sees cancelled and does
	 * nothing.
	 */
	private void cancelTimeout() {
		if(timeoutHandler != null && timeoutTask != null) {
			Logger2.debug("removeTimeout cancel");
			timeoutTask.cancel();
			timeoutHandler.removeCallbacks(timeoutTask);
		}
	}
	
	/**
	 * Saves the SSID exactly as getSSID returns it, so a later onCreate can reconnect to it; apply
	 * writes in the background.
	 */
	private void saveCurrentSsid() {
		WifiManager wifimanager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiinfo = wifimanager.getConnectionInfo();
		if (wifiinfo != null) {
			String connectedSsid = wifiinfo.getSSID();
			Logger2.debug("saveDevWifi SSID:" + connectedSsid);
			prefs.edit().putString("ssid", connectedSsid).apply();
		}
	}

	private void goToLiveView() {
		// The SSID is saved even if the activity is already finishing. Only the navigation, the
		// connected flag and finish are skipped in that case.
		saveCurrentSsid();
		if (!this.isFinishing()) {
			Intent intent = new Intent(AddDeviceActivity.this,
					LiveView3Activity.class);
			startActivity(intent);
			
			CCKit.getInstance().setConnected(true);
			// Finishing here keeps this screen out of the back stack once the live view is open.
			finish();
		}
	}

	public void showWifiSettingDialog() {
		Logger2.debug("dialogToWiFiSetting");
		if (!this.isFinishing()) {
			// Any earlier instance is closed first, so at most one is showing. Back or an outside
			// touch cannot cancel it; only its buttons close it.
			dismissWifiSettingDialog();
			wifiSettingDialog = new ConfirmDialog(this,null,
					AddDeviceActivity.this.getString(R.string.connect_dev_wifi),
					AddDeviceActivity.this.getString(R.string.cancel),
					AddDeviceActivity.this.getString(R.string.ok));
			wifiSettingDialog.setCancelable(false);
			wifiSettingDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dismissLoadingDialog();
				}
				@Override
				public void onConfirm(DialogInterface dialog) {
					// Confirm opens the Wi-Fi picker, and when the user comes back, onResume runs
					// the check again.
					WifiUtils.enableWifiAndOpenPicker(AddDeviceActivity.this);
				}
			});
			wifiSettingDialog.show();
		}
	}
	
	/**
	 * Waits for the target SSID to connect, then unregisters itself, stops the timeout and, one
	 * second later, runs the check again on the UI thread. It holds the activity through a weak
	 * reference, so a pending broadcast does not keep the activity alive.
	 */
	public static class ConnectionChangeReceiver extends BroadcastReceiver {
		
		private WeakReference<Context> contextRef;
		private String logTag = "ConnectChangeReceiver";
		private String targetSsid = null;
		
		public ConnectionChangeReceiver(Context cxt, String ssid) {
			contextRef = new WeakReference<Context>(cxt);
			targetSsid = ssid;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {

			WifiManager tempWifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
			WifiInfo tempwifiinfo = tempWifiManager.getConnectionInfo();
			Log.i(logTag, "onReceive action:" + intent.getAction() + ", " + tempwifiinfo.getSSID());
			NetworkInfo cnn_info = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			WifiInfo wifi_info = (WifiInfo)intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
			// Reads the NetworkInfo extra of the STATE_CHANGE broadcast, which is the only action
			// this receiver is registered for.
			NetworkInfo.State s = cnn_info.getState();
			Log.i(logTag, "onReceive state:" + s + ", ssid:" + ((wifi_info!=null?wifi_info.getSSID():null ) ));
			// Matches the SSID both bare and in quotes: a target of DV_1234 matches DV_1234 and
			// "DV_1234".
			if(s == NetworkInfo.State.CONNECTED && wifi_info!=null &&  !TextUtils.isEmpty(wifi_info.getSSID())
			&&
			(wifi_info.getSSID().equals(targetSsid)
			||
			(wifi_info.getSSID().equals("\"" + targetSsid + "\"") )
			)
			
			) {
				Log.i(logTag, "Connect successfully");
				// Acts only if the referenced context is still an AddDeviceActivity; a collected
				// reference yields null and fails the instanceof test.
				if(contextRef.get() instanceof AddDeviceActivity) {
					final AddDeviceActivity activity = (AddDeviceActivity)contextRef.get();
					if(activity.connectionReceiver != null)
					{
						context.unregisterReceiver(activity.connectionReceiver);
						activity.connectionReceiver = null;
					}
					activity.dismissWifiSettingDialog();
					activity.cancelTimeout();
					
					// 等待1秒后重新检查连接
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(1000);
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										activity.checkWifiConnection();
									}
								});
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
			}
		}
	}

	/**
	 * 连接到wifi
	 */
	public static void connectToExistWifi(Context cxt, final String ssid) {
		WifiManager wifimanager = (WifiManager) cxt.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		Logger2.debug("connectToExistWiFi setWifiEnabled:"+wifimanager.isWifiEnabled());
		// Finds the first configured network whose SSID equals ssid exactly, quotes included,
		// enables it with disableOthers set to true, and records the hit in targeted.
		boolean targeted = false;
		List<WifiConfiguration> configs = wifimanager.getConfiguredNetworks();
		Logger2.debug("configs length:"+(configs!=null?configs.size():null));
		// A null list of configured networks counts as no match.
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				if (config.SSID != null && config.SSID.equals(ssid)) {
					Logger2.debug("-->enable reconnect ssid:"+config.SSID);
					targeted = true;
					if(cxt instanceof AddDeviceActivity) {
						AddDeviceActivity activity = (AddDeviceActivity)cxt;
						// An existing receiver is reused, but it is registered again each time a
						// match is found.
						if(activity.connectionReceiver == null) {
							activity.connectionReceiver = new ConnectionChangeReceiver(cxt, ssid);
						}
						IntentFilter mIntentFilter = new IntentFilter();
						mIntentFilter.addAction("android.net.wifi.STATE_CHANGE");
						cxt.registerReceiver(activity.connectionReceiver, mIntentFilter);
					}
					// Both SDK branches make the same call.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						wifimanager.enableNetwork(config.networkId,true);
					}
					else
					{
						wifimanager.enableNetwork(config.networkId,true);
					}
					break;
				} 
			}
		}
		// Only an AddDeviceActivity caller gets the timeout or the dialog. A hit waits up to 8
		// seconds for the receiver; a miss goes straight to the settings dialog.
		if(cxt instanceof AddDeviceActivity) {
			AddDeviceActivity activity = (AddDeviceActivity)cxt;
			if(targeted) {
				activity.startTimeout();
			} else {
				activity.dismissLoadingDialog();
				activity.showWifiSettingDialog();
			}
		}
	}
	
	private void dismissLoadingDialog() {
		if(loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
	
	private void dismissWifiSettingDialog() {
		// Does nothing while the activity is finishing.
		if(wifiSettingDialog != null && wifiSettingDialog.isShowing() && !isFinishing()) {
			wifiSettingDialog.dismiss();
		}
	}
	
	/**
	 * Fires after the delay unless cancelled and shows the Wi-Fi dialog; nothing is done once the
	 * activity has been collected.
	 */
	private static class WifiTimeoutTask implements Runnable {
		private boolean cancelled = false;
		private WeakReference<AddDeviceActivity> activityRef;

		public WifiTimeoutTask(AddDeviceActivity activity) {
			activityRef = new WeakReference<>(activity);
		}
		
		public void cancel() {
			cancelled = true;
		}

		@Override
		public void run() {
			AddDeviceActivity activity = activityRef.get();
			if(!cancelled && activity != null && !activity.isFinishing()) {
				activity.dismissLoadingDialog();
				activity.showWifiSettingDialog();
			}
		}
		
	}
	
}
