/*
 * Connects the phone to a camera over Wi-Fi and checks the camera before opening live view. Each
 * onResume runs startConnectFlow off the main thread. If WifiUtils.isConnectedToAmba reports true,
 * the flow hands CCKit this activity as its callback and connects. If an SSID was saved from an
 * earlier pairing, it asks WifiManager to join that network and waits for
 * ConnectionChangeReceiver, guarded by an 8-second TimeoutTask. Otherwise it asks the user to open
 * Wi-Fi settings. CCKit events come back through handle, where the serial/MAC reply chooses
 * between live view, the illegal-device dialog and EnterSNActivity.
 */
package com.garvevel.amdaDvr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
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
import android.widget.Toast;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;

import app.net.Logger2;
import app.net.PermissionHelper;
import app.net.WifiUtils;

import com.garvevel.BaseActivity;
import com.garvevel.callback.ResultCallback;
import com.garvevel.cckit.CCKit;
import com.garvevel.cckit.CameraConfig;
import com.garvevel.dvr.EnterSNActivity;
import com.garvevel.dvr.MainActivity;
import com.garvevel.dvr.SelectDeviceActivity;
import com.samoon.c004.cardvr.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Implements ResultCallback so CCKit can deliver channel events to handle while this screen is the
 * registered callback.
 */
public class AddDeviceActivity extends BaseActivity implements ResultCallback {

    /**
     * Private preference file "myPref": it holds the saved camera SSID, DEV_MODEL, and the sn,
     * macAddr and preLegal values used to recognise a camera seen before.
     */
    private SharedPreferences prefs;
    /**
     * The confirm dialog currently on screen; each place that builds a new one first closes the
     * previous one through dismissMessageDialog.
     */
    private ConfirmDialog messageDialog;
    private ImageView loadingAnim;
    private LoadingDialog loadingDialog;

    /**
     * Null while nothing is registered; connectToExistWiFi creates and registers it, and both
     * onStop and the receiver itself unregister it and reset it to null, so a later unregister is
     * skipped.
     */
    private ConnectionChangeReceiver wifiReceiver;

    /**
     * Request code for EnterSNActivity, matched in onActivityResult.
     */
    private final int snRequestCode = 10;

    /**
     * Pending guard for joining the saved network; it is replaced on each startTimeout and
     * cancelled when the receiver sees the join succeed.
     */
    private TimeoutTask timeoutTask;

    /**
     * Created lazily on the main looper, so a task posted from the flow's background thread still
     * runs on the UI thread.
     */
    private Handler timeoutHandler;

    private int retryCount = 0;
    /**
     * Read once in onCreate, in the form WifiInfo.getSSID returned when saveDevWifi stored it;
     * null means no camera was paired before, and the flow goes straight to the Wi-Fi dialog.
     */
    private String savedSsid = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        Logger2.debug("AddDeviceActivity", "AddDeviceActivity onCreate");
        prefs = getSharedPreferences("myPref",
                Context.MODE_PRIVATE);

        savedSsid = prefs.getString("ssid", null);
        // Permission answers come back in onRequestPermissionsResult, which passes them to
        // PermissionHelper.
        MainActivity.requestAppPermissions(this);

        loadingAnim = (ImageView) findViewById(R.id.img);

        findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Picking a camera model answers MainActivity's request 1 in this screen's place: result 3
        // with "DEV_MODEL".
        View selectModel = findViewById(R.id.tv_select_model);
        selectModel.setVisibility(View.VISIBLE);
        selectModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AddDeviceActivity.this, SelectDeviceActivity.class).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
                finish();
            }
        });

        loadingDialog = new LoadingDialog(this);
        wifiReceiver = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        startLoadingAnim();

        // Each return to the screen, for example back from the system Wi-Fi picker, closes any old
        // prompt and runs the whole connect flow again.
        dismissMessageDialog();
        startConnectFlow();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopLoadingAnim();

        dismissLoadingDialog();
        dismissMessageDialog();
        // Unregistering here keeps broadcasts from driving the flow while the screen is not
        // visible; resetting to null lets connectToExistWiFi build a fresh receiver next time.
        if(wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from EnterSNActivity continues: the entered serial goes to
        // CCKit while the loading dialog shows. Any other request code or result, including
        // backing out of serial entry, closes this screen.
        if(requestCode == snRequestCode && resultCode == RESULT_OK){
            if(data != null){
                String sn = data.getStringExtra("sn");
                Logger2.debug("AddDeviceActivity","onActivityResult sn:" + sn);
                loadingDialog.show();
                CCKit.getInstance().setSerial(sn);
            }
        }else{
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    private void startLoadingAnim() {
        // Assumes the ImageView's background is an AnimationDrawable; any other drawable makes
        // this cast throw.
        AnimationDrawable animation = (AnimationDrawable) loadingAnim.getBackground();
        animation.start();
    }

    private void stopLoadingAnim(){
        AnimationDrawable animation = (AnimationDrawable) loadingAnim.getBackground();
        animation.stop();
    }



    /**
     * The Observable body runs on a new thread and the subscriber on the main thread. There are
     * three outcomes. onNext(true) after CCKit connect needs no further UI work. onCompleted after
     * the saved network starts joining leaves the loading dialog up for the receiver or the
     * timeout. onNext(false) comes when no SSID is saved or it is not among the phone's configured
     * networks, and it swaps the loading dialog for the Wi-Fi prompt.
     */
    private void startConnectFlow(){
        // On the other camera family's Wi-Fi (gateway 192.168.1.254) MainActivity opens that
        // family's pairing screen on result 4.
        if (WifiUtils.isConnectedToCamera1254(this)) {
            setResult(4);
            finish();
            return;
        }
        // Guarded because the receiver also reruns this flow, possibly after the screen began
        // finishing.
        if(loadingDialog != null && !isFinishing()){
            loadingDialog.setMessage(getString(R.string.connecting_dev));
            loadingDialog.show();
        }

        Observable observable = Observable.create(new Observable.OnSubscribe<Boolean>(){
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                if (WifiUtils.isConnectedToAmba(AddDeviceActivity.this)) {
                    // register(1) and the callback are set before connect so the events that
                    // connect produces reach handle; setWifiInfo passes the current SSID and the
                    // dotted IP address.
                    CCKit.getInstance().register(1);
                    Logger2.debug("1, isConnectedAmba");
                    CCKit.getInstance().setResultCallback(AddDeviceActivity.this);
                    CCKit.getInstance().setWifiInfo(getWifiSsid(), getWifiIpAddr());
                    CCKit.getInstance().connect();
                    subscriber.onNext(true);
                    return;
                }
                if (savedSsid != null) {
                    Logger2.debug("2, connectToExistWiFi:" + savedSsid);
                    if (connectToExistWiFi(AddDeviceActivity.this, savedSsid)) {
                        // the receiver continues once the device network is joined
                        startTimeout();
                        subscriber.onCompleted();
                        return;
                    }
                    subscriber.onNext(false);
                    return;
                }
                Logger2.warn("3, toWiFiSetting");
                subscriber.onNext(false);
            }
        });
        observable.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean connected) {
                if (!connected) {
                    dismissLoadingDialog();
                    showWifiSettingDialog();
                }
            }
        });
    }

    /**
     * Restarts the 8-second guard: a task still pending is flagged and removed first, so only the
     * newest one can fire.
     */
    private void startTimeout(){
        if(timeoutHandler == null){
            timeoutHandler = new Handler(getMainLooper());
        }

        if(timeoutTask != null){
            timeoutTask.cancel();
            timeoutHandler.removeCallbacks(timeoutTask);
        }
        timeoutTask = new TimeoutTask(this);
        timeoutHandler.postDelayed(timeoutTask, 8000);
    }

    /**
     * Flags the task and also removes it from the queue; does nothing if no timeout was ever
     * started.
     */
    private void cancelTimeout(){
        if(timeoutHandler != null && timeoutTask != null){
            Logger2.debug("removeTimeout cancel");
            timeoutTask.cancel();
            timeoutHandler.removeCallbacks(timeoutTask);
        }
    }

    /**
     * Holds the activity weakly so a pending post does not keep a closed screen in memory; run
     * shows the Wi-Fi prompt only if the task was not cancelled and the activity still exists and
     * is not finishing.
     */
    private static class TimeoutTask implements Runnable{
        private boolean cancelled = false;
        private WeakReference<AddDeviceActivity> activityRef;
        public TimeoutTask(AddDeviceActivity addDeviceActivity){
            activityRef = new WeakReference(addDeviceActivity);
        }

        public void cancel(){
            cancelled = true;
        }

        @Override
        public void run() {
            AddDeviceActivity activity = activityRef.get();
            if(!cancelled && activity != null && !activity.isFinishing()){
                activity.dismissLoadingDialog();
                activity.showWifiSettingDialog();
            }
        }
    }

    /**
     * Stores the SSID of the current connection as getSSID reports it, together with the DEV_MODEL
     * value, so the next onCreate can try this network again; apply writes in the background.
     */
    private void saveDevWifi(){
        String ssid = null;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (connectionInfo != null) {
            ssid = connectionInfo.getSSID();
            Logger2.debug("saveDevWifi SSID:" + ssid);
            prefs.edit().putString("ssid", ssid).putString("DEV_MODEL", CameraConfig.prefixSA).apply();
        }
    }

    /**
     * Saves the network first. Then it clears CCKit's callback so later events no longer reach
     * this closing screen, and it marks CCKit connected after starting LiveView3Activity.
     * Everything after saveDevWifi is skipped if the screen is already finishing.
     */
    private void toLiveView() {
        Logger2.debug("toLiveView");
        saveDevWifi();
        if (!isFinishing()) {
            CCKit.getInstance().setResultCallback(null);
            Intent login = new Intent(this, LiveView3Activity.class);
            startActivity(login);
            CCKit.getInstance().setConnected(true);
            finish();
        }
    }

    /**
     * The reply is handled in onActivityResult under snRequestCode.
     */
    private void toEnterSn(){
        Intent intent = new Intent(this, EnterSNActivity.class);
        startActivityForResult(intent, snRequestCode);
    }

    /**
     * Public so TimeoutTask can call it. Back and outside touches cannot close the dialog. Cancel
     * only closes the loading dialog, and OK asks WifiUtils to turn Wi-Fi on and open the network
     * picker.
     */
    public void showWifiSettingDialog(){
        Logger2.debug("dialogToWiFiSetting");
        if(!isFinishing()){
            dismissMessageDialog();
            messageDialog = new ConfirmDialog(this, null, getString(R.string.connect_dev_wifi), getString(R.string.cancel), getString(R.string.ok));
            messageDialog.setCancelable(false);
            messageDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismissLoadingDialog();
                }

                @Override
                public void onConfirm(DialogInterface dialog) {
                    WifiUtils.enableWifiAndOpenPicker(AddDeviceActivity.this);
                }
            });
            messageDialog.show();
        }
    }



    /**
     * Looks up ssid among the phone's saved networks by exact equality with
     * WifiConfiguration.SSID, so it must be in that same quoted form. On the first match it
     * registers the state receiver (only when called from this activity, reusing an existing one),
     * enables the network with attemptConnect true, which disables the others, and returns true. A
     * null list or no match returns false.
     */
    public static boolean connectToExistWiFi(Context context,  String ssid) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        Logger2.debug("connectToExistWiFi setWifiEnabled:" + wifiManager.isWifiEnabled());
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        Logger2.debug("configs length:" + (configs != null ? configs.size() : null));
        if (configs != null) {

            for (WifiConfiguration config : configs) {
                if (config.SSID != null && config.SSID.equals(ssid)) {
                    Logger2.debug("-->enable reconnect ssid:" + config.SSID);
                    // The receiver is registered before enableNetwork so the CONNECTED broadcast
                    // for this join is not missed.
                    if(context instanceof AddDeviceActivity) {
                        if(((AddDeviceActivity) context).wifiReceiver == null){
                            ((AddDeviceActivity) context).wifiReceiver = new ConnectionChangeReceiver(context, ssid);
                        }
                        context.registerReceiver(((AddDeviceActivity) context).wifiReceiver , new IntentFilter("android.net.wifi.STATE_CHANGE"));
                    }

                    if(Build.VERSION.SDK_INT>= 23) {
                        wifiManager.enableNetwork(config.networkId, true);
                    }else{
                        wifiManager.enableNetwork(config.networkId, true);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private void dismissLoadingDialog() {
        if(loadingDialog != null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
    }

    private void dismissMessageDialog() {
        if(messageDialog != null && messageDialog.isShowing()){
            if(!isFinishing()){
                messageDialog.dismiss();
            }
        }
    }


    /**
     * Returns the SSID as WifiInfo reports it, normally wrapped in double quotes, for
     * CCKit.setWifiInfo.
     */
    private String getWifiSsid(){
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        String ssid = wifiInfo.getSSID();
        Logger2.debug("AddDeviceActivity", "getWifiSSID:" + ssid);
        return ssid;
    }

    private String getWifiIpAddr(){
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        int ipAddr = wifiInfo.getIpAddress();
        String ip = String.format("%d.%d.%d.%d", (ipAddr & 0xff), (ipAddr >> 8 & 0xff), (ipAddr >> 16 & 0xff), (ipAddr >> 24 & 0xff));
        Logger2.debug("AddDeviceActivity", "getWifiIpAddr:" + ip);
        return ip;
    }

    /**
     * Listens for Wi-Fi state changes while the saved camera network is being joined. The context
     * is held weakly, and a match does anything only when that context is an AddDeviceActivity.
     */
    public static class ConnectionChangeReceiver extends BroadcastReceiver {
        private String tag = "ConnectChangeReceiver";
        private WeakReference<Context> contextRef;
        private String targetSsid = null;
        public ConnectionChangeReceiver(Context context, String ssid){
            contextRef = new WeakReference(context);
            targetSsid = ssid;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            Log.i(tag, "onReceive action:" + intent.getAction() + ", " + connectionInfo.getSSID());
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
            NetworkInfo.State state = networkInfo.getState();
            Log.i(tag, "onReceive state:" + state + ", ssid:" + (wifiInfo != null ? wifiInfo.getSSID() : null));
            // Waits for a CONNECTED state that names an SSID; earlier states of the join are
            // ignored.
            if(state == NetworkInfo.State.CONNECTED && wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {

                // Matches when the reported SSID equals the target as is or the target wrapped in
                // double quotes: a target Cam matches either Cam or "Cam".
                if(wifiInfo.getSSID().equals(targetSsid) || wifiInfo.getSSID().equals("\"" + targetSsid + "\"")){
                    Log.i(tag, "Connect successfully");
                    if(contextRef.get() instanceof AddDeviceActivity){
                        final AddDeviceActivity activity = (AddDeviceActivity)contextRef.get();
                        // Unregisters first so later state changes do not rerun the flow. It then
                        // closes the prompt and stops the timeout so the Wi-Fi dialog cannot
                        // appear after success.
                        if(activity.wifiReceiver != null){
                            context.unregisterReceiver(activity.wifiReceiver);
                            activity.wifiReceiver = null;
                        }
                        activity.dismissMessageDialog();
                        activity.cancelTimeout();

                        // Waits one second off the main thread, then reruns startConnectFlow on
                        // the UI thread; the rerun takes the first branch if WifiUtils now reports
                        // the camera network.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1000);
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.startConnectFlow();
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
    }

    @Override
    public void handle(final int event, final Object data, String... host) {
        Logger2.debug("AddDevice onChannelEvent:" + event);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event == 23) {
                    Integer ret = (Integer) data;
                    if (ret < 0) {
                        CCKit.getInstance().showRestartDialog();
                    }
                }else if(event == 17){
                    Logger2.info("AddDeviceActivity", "CMD_CHANNEL_EVENT_GET_DEVINFO -> SN");
                    CCKit.getInstance().requestSerial();
                } else if (event == 4) {
                    dismissLoadingDialog();
                    showWifiSettingDialog();
                } else if (event == 135) {
                    Toast.makeText(getApplicationContext(), "Another Session Hold!", Toast.LENGTH_LONG).show();
                } else if (event == 140) {
                    JSONObject json = (JSONObject)data;
                    try {
                        int rval = json.getInt("rval");
                        // Replies with a nonzero rval are ignored, and the screen stays as it is.
                        if (0 == rval) {
                            // param has the form status|sn|mac
                            String param = json.getString("param");
                            Logger2.info("AddDeviceActivity", "param:" + param);
                            // split drops trailing empty fields: "0|SN|" yields two items and is
                            // rejected below, the same as a reply with no MAC.
                            String[] paramArray = param.split("\\|");
                            Logger2.info("AddDeviceActivity", "status:" + paramArray[0]);
                            if(paramArray.length <= 2){
                                Toast.makeText(getApplicationContext(), "illegal device receive:" + json.toString(), Toast.LENGTH_LONG).show();
                                CCKit.getInstance().showIllegalDeviceDialog();
                                return;
                            }
                            // The MAC must be 17 characters, six hex pairs with five separators
                            // such as 00:11:22:33:44:55; only the length is checked.
                            if(paramArray[2].length() != 17){
                                Toast.makeText(getApplicationContext(), "illegal device ***MAC ADDRESS ERROR*** mac:"+ paramArray[2], Toast.LENGTH_LONG).show();
                                CCKit.getInstance().showIllegalDeviceDialog();
                                return;
                            }
                            // An empty serial, or the fixed serial compared here, counts as having
                            // no serial: the user is told, and closing the dialog opens serial
                            // entry.
                            if(TextUtils.isEmpty(paramArray[1]) || paramArray[1].equals("01Y000000151111811B7")){
                                Toast.makeText(getApplicationContext(), "illegal device ***paramSN ERROR*** sn:"+ paramArray[1], Toast.LENGTH_LONG).show();
                                dismissMessageDialog();
                                messageDialog = new ConfirmDialog(AddDeviceActivity.this, getString(R.string.tips_no_sn), getString(R.string.ok));
                                messageDialog.setDismissListener(new ConfirmDialog.DismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        toEnterSn();
                                    }
                                });
                                messageDialog.show();
                                return;
                            }
                            // Status "0" continues to pairing; any other status goes to serial
                            // entry, the same as a missing serial.
                            switch (paramArray[0]){
                            case "0":
                                String sn = prefs.getString("sn", "");
                                String macAddr = prefs.getString("macAddr", "");
                                // A camera whose sn and macAddr equal the stored ones is refused
                                // only if preLegal was stored as false; preLegal defaults to true,
                                // so a first-seen camera passes.
                                if (sn.equals(paramArray[1]) && macAddr.equals(paramArray[2]) && !prefs.getBoolean("preLegal", true)) {
                                    CCKit.getInstance().showIllegalDeviceDialog();
                                    return;
                                } else {
                                    // commit writes synchronously, so the new sn and macAddr are
                                    // stored before live view opens.
                                    prefs.edit().putString("sn", paramArray[1]).putString("macAddr", paramArray[2]).putBoolean("add", true).commit();
                                    // The clock is sent in the phone's local time as
                                    // "yyyy-MM-dd HH:mm:ss" with US digits, whatever the locale.
                                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                    String date = dateFormat.format(calendar.getTime());
                                    Logger2.debug("settingDate date:" + date);
                                    // The setting is a bare key-value fragment without enclosing
                                    // braces, handed to setSetting as it is.
                                    String cmd = "\"type\":\"camera_clock\",\"param\":\"" + date + "\"";
                                    CCKit.getInstance().setSetting(cmd);
                                    CCKit.getInstance().setConnected(true);
                                    toLiveView();
                                }
                                break;
                            default:
                                dismissMessageDialog();
                                messageDialog = new ConfirmDialog(AddDeviceActivity.this, getString(R.string.tips_no_sn), getString(R.string.ok));
                                messageDialog.setDismissListener(new ConfirmDialog.DismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        toEnterSn();
                                    }
                                });
                                messageDialog.show();

                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else if(event == 12) {
                    CCKit.getInstance().requestSerial();
                }else if(event == 128){
                    Logger2.error("AddDeviceActivity", "CMD_CHANNEL_ERROR_TIMEOUT ERROR:" + data);
                }
            }
        });
    }
}
