/*
 * Serves as the home screen: three text buttons open the add-device flow, the local album or the
 * me screen, each started for a result under request codes 1, 2 and 3, and onActivityResult chains
 * those screens by their result codes. At creation it requests storage and fine-location
 * permissions and writes two flags to the "myPref" preferences. When an SSID was saved there, it
 * either asks LicenseChecker to verify the license or listens for connectivity changes and
 * disconnects from that SSID. Destroying it releases the CCKit singleton and ends the process.
 */
package com.garvevel.dvr;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import app.net.LicenseChecker;
import app.net.Logger2;
import app.net.PermissionHelper;
import app.net.WifiUtils;

import dialog.ConfirmDialog;

import com.garvevel.BaseActivity;
import com.garvevel.callback.ConnectionChangeReceiver;
import com.garvevel.cckit.CCKit;
import com.samoon.c004.cardvr.R;

public class MainActivity extends BaseActivity implements View.OnClickListener {
	
	private String logTag = "MainActivity";
    private SharedPreferences preferences;
    /**
     * Created and registered at most once by checkSerialNumber and unregistered in onDestroy; null
     * means no receiver is registered.
     */
    private ConnectionChangeReceiver connectionReceiver = null;
    /**
     * Set to true in checkSerialNumber just before the saved SSID is disconnected, and cleared in
     * onPause.
     */
    private boolean connecting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Logger2.log("MainActivity onCreate");
		
		initView();
        requestAppPermissions(this);

        preferences = getSharedPreferences("myPref", MODE_PRIVATE);
        // commit() writes synchronously, so both flags are stored before checkSerialNumber reads
        // the same preferences; they are reset to these values on every creation.
        preferences.edit().putBoolean("add", false).putBoolean("preLegal",true).commit();
    	
      // Must run after preferences is assigned, since it reads the saved "ssid" key.
      checkSerialNumber();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onPause() {
		super.onPause();
        connecting = false;
	}
	
	private void initView()
	{
		((ImageButton)findViewById(R.id.left_btn)).setVisibility(View.INVISIBLE);
		((TextView)findViewById(R.id.txt_dash_cam)).setOnClickListener(this);
		((TextView)findViewById(R.id.txt_album)).setOnClickListener(this);
		((TextView)findViewById(R.id.txt_me)).setOnClickListener(this);
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.txt_dash_cam:
            startAddDevice();
			break;
		case R.id.txt_album:
			openLocalAlbum();
			break;
		case R.id.txt_me:
			openMeActivity();
			break;

		default:
			break;
		}
		
	}
	
	private void startAddDevice(){
		Intent intent = new Intent(this, com.garvevel.amdaDvr.AddDeviceActivity.class);
        startActivityForResult(intent, 1);
	}
	
	
	/**
	 * Leaving for the album or the me screen first passes the saved SSID to
	 * WifiUtils.disconnectWifi, or an empty string when none was saved.
	 */
	private void openLocalAlbum()
	{
		String origSSID = preferences.getString("ssid","");
        WifiUtils.disconnectWifi(this, origSSID);
        Intent intent = new Intent(this, LocalActivity.class);
        startActivityForResult(intent, 2);
	}
	
	private void openMeActivity()
	{
		String origSSID = preferences.getString("ssid","");
        WifiUtils.disconnectWifi(this, origSSID);
        Intent intent = new Intent(this, MeActivity.class);
        startActivityForResult(intent, 3);
	}
	
	/**
	 * Chains screens by request and result code. The me screen (3) returning 1 opens add device,
	 * and returning 2 opens the local album. The album (2) returning 1 opens add device. Add
	 * device (1) returning 3 reopens it with the chosen DEV_MODEL, and returning 4 opens this
	 * package's AddDeviceActivity. Any other pair is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger2.log("onActivityResult requestCode:" + requestCode);
		if (requestCode == 3){
			if (resultCode == 1) {
				Logger2.logInfo("add device");
				startAddDevice();
			} else if (resultCode == 2) {				
				openLocalAlbum();
			}
		} else if (requestCode == 2){
			if (resultCode == 1) {
				Logger2.logInfo("add device");				
				startAddDevice();
			} 
		} else if (requestCode == 1){
			if (resultCode == 3) {
				Logger2.logInfo("add device 3");	
				// Stays empty when no data intent came back; if the intent lacks the extra,
				// getStringExtra returns null and that null is passed on as is.
				String SelectItm ="";
				if (data != null){
					SelectItm = data.getStringExtra("DEV_MODEL");
				}
				Logger2.logInfo(" SelectItm = "+ SelectItm + " -- ");	
				startAddDeviceWithModel(SelectItm);
			} else if (resultCode == 4) {	
				Logger2.logInfo("add device 4");
				 startDefaultAddDevice();
			} 
			
		} 
		
	}
	
	private void startAddDeviceWithModel(String ItemModel){
		Intent intent = new Intent(this,  com.garvevel.amdaDvr.AddDeviceActivity.class);
		intent.putExtra("DEV_MODEL", ItemModel);
        startActivityForResult(intent, 1);
	}

	private void startDefaultAddDevice(){
		// Unlike startAddDevice, this targets the AddDeviceActivity of this activity's own package
		// and adds no model extra; both use request code 1, so their results return to the same
		// branch.
		Intent intent = new Intent(this, AddDeviceActivity.class);
		startActivityForResult(intent, 1);
	}

	
	/**
	 * Static, so any activity can request storage and fine-location permissions together under
	 * request code 13; the answer arrives in that activity's onRequestPermissionsResult.
	 */
	public static void requestAppPermissions(Activity activity) {
		PermissionHelper.requestPermissions(activity, new String[] {
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION
				}, 13);
		
	
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards every answer to PermissionHelper, which receives the request code 13 used in
        // requestAppPermissions.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

	@Override
	public void onBackPressed() {
        // In landscape, a back press only asks for sensor portrait; the quit confirmation shows
        // only in portrait, and finish runs only on confirm.
        int orientation = getResources().getConfiguration().orientation;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	    }else{
	    	ConfirmDialog dialog = new ConfirmDialog(this, null, getString(R.string.quit_confirm), 
			   getString(R.string.cancel), getString(R.string.ok));
			dialog.setConfirmListener(new ConfirmDialog.ConfirmListener()
			{
				@Override
				public void onConfirm(DialogInterface dialog)
				{
					finish();
				}

				@Override
				public void onCancel(DialogInterface dialog) 
				{
					
				}		
			});
			dialog.show();
	    }		
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
		// Releases the CCKit singleton and the receiver first, because System.exit(0) below ends
		// the whole process at once and no later cleanup runs.
		CCKit.getInstance().release();
        if( connectionReceiver != null ){
            unregisterReceiver(connectionReceiver);
            connectionReceiver = null;
        }
        System.exit(0);
    }



    /**
     * Runs only when an SSID was saved. License verification is chosen when the active network is
     * mobile data, or is Wi-Fi whose extra info differs from the saved SSID; for example, saved
     * "DVR" and current Wi-Fi "Home" verify the license. In every other case the receiver is
     * registered once and the saved SSID is disconnected: no active network, an unavailable one,
     * another type, or Wi-Fi that matches or reports no name.
     */
    private void checkSerialNumber(){
        Logger2.log(logTag, "checkSN");

        // get the saved ssid
        // if does not exist, skip check
        String origSN = preferences.getString("ssid", null);
        if( origSN != null ){
            //if network type is 4G or network SSID is not DVR connection
            ConnectivityManager mConnectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
            if(  networkInfo != null && networkInfo.isAvailable() ){
            	Log.i(logTag, "1. networkInfo.isAvailable");
            	// network type is 4G
                if ( networkInfo.getType() == ConnectivityManager.TYPE_MOBILE ) {
                	Log.i(logTag, "2. 4G checkSNWithServer");
                    LicenseChecker.verifyLicense(this);
                	return;
                }
                // network type is WiFi and SSID is not DVR connection
                else if( networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
                	String wifiSSID = networkInfo.getExtraInfo();
                    if( wifiSSID != null && !wifiSSID.equals(origSN) ){
                    	Log.i(logTag, "2. WiFi checkSNWithServer");
                        LicenseChecker.verifyLicense(this);
                        return;
                    }
                }
            }

        	Log.i(logTag, "3. disableDeviceWifi");
        	// The null check keeps repeated calls from registering a second receiver.
        	if( connectionReceiver == null ){
        		connectionReceiver = new ConnectionChangeReceiver( this );
                IntentFilter actionFilter = new IntentFilter();
                actionFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                actionFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);                
                //注册 监听网络状态
                registerReceiver(connectionReceiver, actionFilter);
        	}

        	connecting = true;
        	WifiUtils.disconnectWifi( this, origSN);
        }
  
    }
   
    

}
