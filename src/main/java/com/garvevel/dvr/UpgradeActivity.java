/*
 * Runs a device firmware upgrade as a state machine kept in upgradeState. It turns Wi-Fi off so
 * the phone falls back to mobile data, asks an OTA server for a newer version, and downloads the
 * package into CameraConfig.sixthKey. It then turns Wi-Fi back on, rejoins the network whose SSID
 * was saved in preferences, uploads the package by multipart POST and triggers the upgrade.
 * Network-change broadcasts, camera command callbacks and UpdateHandler messages posted from
 * worker threads each move the flow one step on, while fileName, needUpload, progress and the
 * shared dialogs carry data between the steps.
 */
package com.garvevel.dvr;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import settings.AppConstants;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;
import dialog.ProgressDialog;

import app.net.CameraCommands;
import app.net.Logger2;
import app.net.ResponseParser;
import app.net.UpgradeInfoParser;

import com.garvevel.BaseActivity;
import com.garvevel.callback.SimpleResponseListener;
import com.garvevel.cckit.CCKit;
import com.garvevel.cckit.CameraConfig;
import com.garvevel.model.OtaItem;
import com.garvevel.model.ParseResult;
import com.garvevel.utils.ConnectionChangeReceiver;
import com.samoon.c004.cardvr.R;
import com.yanzhenjie.nohttp.rest.Response;
import com.yanzhenjie.nohttp.tools.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * The activity is its own click listener and its own network-change listener, so both the buttons
 * and connectivity broadcasts land in this class.
 */
public class UpgradeActivity extends BaseActivity implements View.OnClickListener, ConnectionChangeReceiver.ConnectionListener {
    /** The OTA server's base address; the system property "cardvr.ota.url" points it elsewhere. */
    private static final String OTA_BASE_URL = System.getProperty("cardvr.ota.url", "http://ota.vendor.example/firmware/");
    /**
     * First OTA endpoint queried; its response is parsed by confirmUpgrade.
     */
    private static final String OTA_SERVER_URL = OTA_BASE_URL + "release";
    /**
     * Fallback OTA endpoint, queried once when the first query gives no usable version or fails.
     */
    private final static String OTA_SERVER_URL_CRC = OTA_BASE_URL + "test/";
    /**
     * Built once from CameraConfig.wifiHost when the class loads, so a later change to that host
     * is not seen here; used for both the upload POST and the upgrade trigger request.
     */
    private final static String SERVER_URL = "http://" + CameraConfig.wifiHost; //升级服务器地址
    /**
     * SSID saved in preferences; Wi-Fi events and saved networks are matched against it to find
     * the device again.
     */
    private String deviceSsid;
    /**
     * Last path segment of the download URL; download, upload and the final cleanup all use it to
     * locate the same file in CameraConfig.sixthKey.
     */
    private String fileName = null;
    /**
     * Set when mobile data arrives, so the 15-second timeout posted in onClick knows not to report
     * a missing network.
     */
    private boolean networkConnected = false;
    /**
     * True only after the user accepts a newer version; it decides whether reconnecting to the
     * device goes on to upload or just ends.
     */
    private boolean needUpload = false;

    private ConfirmDialog alertDialog;
    private ProgressDialog progressDialog;
    private LoadingDialog loadingDialog;

    private TextView versionText;

    private ConnectionChangeReceiver connectionReceiver;
    private String firmwareVersion;
    /**
     * Every callback branches on this value, so any new step must set it before the event that
     * will read it can arrive.
     */
    private int upgradeState = -1;  //-1:无升级；0:正在创建升级环境;1:断开wifi 连接4G网络;2:恢复WiFi连接;3:正在下载升级包；
    // 4:正在上传升级包;5:正在升级包;6:升级成功;7:升级失败
    private String downloadingText = null;
    private String uploadingText = null;
    private String upgradingText = null;
    /**
     * 1 after the first OTA query, 2 after the fallback query, and reset to 0 when the flow gives
     * up; it limits the fallback to a single try.
     */
    private int otaRequestCount = 0;

    /**
     * Created lazily on the first confirm; worker threads post progress and result codes 21 to 25
     * to it, and it also runs the delayed tasks.
     */
    private UpdateHandler handler;
    /**
     * Reused for the upload and the upgrade trigger; see getHttpClient for its timeouts.
     */
    private OkHttpClient httpClient;


    /**
     * Shows the version already stored in AppConstants; firmwareVersion starts from that value and
     * is what the OTA answer is compared against.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        ((TextView) findViewById(R.id.toolbar_title)).setText(getString(R.string.firmware_upgrade));
        versionText = findViewById(R.id.txt_version);
        findViewById(R.id.left_btn).setOnClickListener(this);
        findViewById(R.id.layout_upgrade).setOnClickListener(this);
        // deviceSsid may be null if nothing was saved, in which case the SSID checks later only
        // match the literal text "null".
        SharedPreferences sp = getSharedPreferences("myPref", MODE_PRIVATE);
        deviceSsid = sp.getString("ssid", null);
        versionText.setText(AppConstants.firmwareVersion);
        firmwareVersion = AppConstants.firmwareVersion;
    }

    @Override
    public void onClick(View v) {
        // The back button and the system back key both go through cancelUpgrade; the upgrade row
        // asks for confirmation before touching the network.
        switch (v.getId()) {
            case R.id.left_btn:
                cancelUpgrade();
                break;
            case R.id.layout_upgrade:
                alertDialog = new ConfirmDialog(this, null, getString(R.string.upgrade_need_network),
                        getString(R.string.cancel), getString(R.string.ok));
                alertDialog.setCancelable(false);
                alertDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(DialogInterface dialog) {
                        // Marks the device as not connected, because Wi-Fi is about to be switched
                        // off.
                        showLoading(getString(R.string.processing));
                        networkConnected = false;
                        CCKit.getInstance().setConnected(false);
                        if (handler == null) {
                            handler = new UpdateHandler(UpgradeActivity.this);
                        }
                        // Watchdog: if no mobile network is reported within 15 seconds, the user
                        // is told and the app goes back to reconnecting the device with nothing to
                        // upload.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!networkConnected) {
                                    hideLoading();
                                    showAlert(getString(R.string.none_network), new ConfirmDialog.DismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            needUpload = false;
                                            upgradeState = 0;
                                            reconnectDevice();
                                        }
                                    });
                                }
                            }
                        }, 15 * 1000);
                        // Setting state 1 before Wi-Fi goes off means that, in onNetworkChanged,
                        // only a mobile-network event moves things on from here.
                        upgradeState = 1;
                        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                        // Disabling Wi-Fi lets the system switch to mobile data; the broadcasts
                        // that follow arrive through the receiver registered below.
                        wifiManager.setWifiEnabled(false);
                        Logger2.log("UpgradeActivity", "关闭WiFi");

                        // The null check keeps the receiver from being registered twice if the
                        // user confirms more than once.
                        if (connectionReceiver == null) {
                            connectionReceiver = new ConnectionChangeReceiver();
                            connectionReceiver.setListener(UpgradeActivity.this);
                            IntentFilter filter = new IntentFilter();
                            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                            registerReceiver(connectionReceiver, filter);
                        }
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });
                alertDialog.show();

        }
    }

    @Override
    public void onBackPressed() {
        cancelUpgrade();
    }

    /**
     * The receiver is always removed first. If no upgrade step has started (state -1) the screen
     * just closes; otherwise the flow is steered back to reconnecting the device with needUpload
     * cleared, so it will not upload.
     */
    private void cancelUpgrade() {
        if (connectionReceiver != null) {
            connectionReceiver.setListener(null);
            unregisterReceiver(connectionReceiver);
            connectionReceiver = null;
        }
        if (upgradeState != -1) {
            needUpload = false;
            upgradeState = 0;
            reconnectDevice();
        } else {
            finish();
        }
    }

    /**
     * Single callback for every camera and OTA request; the request code in "what" chooses the
     * next step, so the codes here must match the ones used when sending.
     */
    private SimpleResponseListener<String> responseCallback = new SimpleResponseListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            String result = response.get();
            Logger2.log("UpgradeActivity", "onSucceed what:" + what + ", responseCode:" + responseCode + ", headResult:"
                    + String.format(Locale.getDefault(), "{响应码:%1$d, 耗时:%2$d毫秒}",
                    responseCode, response.getNetworkMillis()) + ", result:\n" + result);
            // Version query: the parsed value replaces firmwareVersion and the text shown on
            // screen.
            if (what == 3012) {
                ParseResult parseResult = ResponseParser.parse(result);
                firmwareVersion = parseResult.getStrValue();
                versionText.setText(firmwareVersion);
                hideLoading();
            } else if (what == 20) {
                // OTA answer: confirmUpgrade returns false when no version could be parsed. Then
                // the fallback URL is tried once (count 1 becomes 2); on the second miss the user
                // is told the firmware is current and the device is reconnected.
                Logger2.log("UpgradeActivity", "otaServerRequestCount == " + otaRequestCount);
                hideLoading();
                if (!confirmUpgrade(result)) {
                    if (otaRequestCount == 1) {
                        showLoading(getString(R.string.processing));
                        CameraCommands.sendRawRequest(20, OTA_SERVER_URL_CRC, responseCallback);
                        otaRequestCount++;
                    } else {
                        otaRequestCount = 0;
                        showAlert(getString(R.string.firmware_latest_already), new ConfirmDialog.DismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                needUpload = false;
                                upgradeState = 0;
                                reconnectDevice();
                            }
                        });
                    }
                }
            } else if (what == 3035) {
                // Status answer after rejoining the device Wi-Fi: the device is marked connected
                // again and command 2001 is sent under request code 0, so its answer comes back to
                // the branch below.
                CCKit.getInstance().setConnected(true);
                CameraCommands.sendCommandWithParam(0, 2001, 0, responseCallback);
            } else if (what == 0) {
                // Resets the state to idle; with needUpload false, reconnecting was the last step,
                // otherwise command 3026 is sent before uploading.
                upgradeState = -1;
                if (!needUpload) {
                    hideLoading();
                } else {
                    CameraCommands.sendCommand(3026, 3026, responseCallback);
                }
            } else if (what == 3026) {
                // Setting state 4 makes updateProgress show the uploading text while
                // uploadFirmware runs.
                upgradeState = 4;
                hideLoading();
                uploadFirmware();
            }
        }

        // Failure handling mirrors the success branches: the OTA query gets the same single
        // fallback, and a failed status request starts reconnecting again.
        @Override
        public void onFailed(int what, Response response) {
            hideLoading();
            if (what == 3012) {
                showAlert(getString(R.string.response_fail), null);
            } else if (what == 20) {
                if (otaRequestCount == 1) {
                    showLoading(getString(R.string.processing));
                    CameraCommands.sendRawRequest(20, OTA_SERVER_URL_CRC, responseCallback);
                    otaRequestCount++;
                } else {
                    otaRequestCount = 0;
                    showAlert(getString(R.string.firmware_latest_already), new ConfirmDialog.DismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            needUpload = false;
                            upgradeState = 0;
                            reconnectDevice();
                        }
                    });

                }
            } else if (what == 3035) {
                reconnectDevice();
            }
        }
    };

    /**
     * Returns true whenever the server named a version, whether or not it differs, so only a
     * missing or unparsable answer makes the caller try the fallback server.
     */
    private boolean confirmUpgrade(String result) {
        Logger2.log("upgradeConfirm result:" + result);
        final OtaItem item = UpgradeInfoParser.parse(result);
        if (item != null && item.getFwVersion() != null) {
            // The comparison ignores case. For example, "V1.2" on the server equal to "v1.2" on
            // the device counts as already current, and that case ends in reconnecting the device
            // with needUpload false.
            if (item.getFwVersion().equalsIgnoreCase(firmwareVersion)) {
                showAlert(getString(R.string.firmware_latest_already), new ConfirmDialog.DismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        needUpload = false;
                        upgradeState = 0;
                        reconnectDevice();
                    }
                });
            } else {
                // This dialog replaces the shared alertDialog field, so dismissAlert later acts on
                // this dialog.
                alertDialog = new ConfirmDialog(this, null,
                        String.format(getString(R.string.firmware_latest),
                                item.getFwVersion()), getString(R.string.cancel), getString(R.string.ok));
                alertDialog.setCancelable(false);
                alertDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        needUpload = false;
                        upgradeState = 0;
                        reconnectDevice();
                    }

                    @Override
                    public void onConfirm(DialogInterface dialog) {
                        // From here on, reconnecting the device will lead on to upload instead of
                        // ending the flow.
                        needUpload = true;
                        if (handler == null) {
                            handler = new UpdateHandler(UpgradeActivity.this);
                        }
                        Logger2.log("UpgradeActivity", "正在下载固件");
                        upgradeState = 3;
                        String url = item.getFwUrl();
                        if (url != null) {
                            // Takes the text after the last slash, e.g. "a/b/fw.bin" gives
                            // "fw.bin"; with no slash, lastIndexOf returns -1 and the whole URL is
                            // used. If the URL is null, fileName keeps its previous value.
                            int index = url.lastIndexOf("/");
                            fileName = url.substring(index + 1);
                        }
                        downloadFirmware(item.getFwUrl(), fileName);

                    }
                });
                alertDialog.show();
            }
            return true;
        }
        return false;
    }

    /**
     * Closes any open dialogs before leaving, then opens MainActivity and finishes this screen.
     */
    private void returnToMain() {
        dismissAlert();
        hideLoading();
        startActivity(new Intent(UpgradeActivity.this, MainActivity.class));
        finish();
    }

    /**
     * One loading dialog is created lazily and reused; each call only changes its text and shows
     * it again.
     */
    private void showLoading(String msg) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setMessage(msg);
        loadingDialog.show();
    }

    /**
     * Dismissal is skipped once the activity is finishing.
     */
    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
            loadingDialog.dismiss();
        }

    }

    /**
     * Any visible alert is dismissed before the field is pointed at a new one, so only one alert
     * is ever referenced. A null listener means dismissing the alert does nothing further.
     */
    private void showAlert(String msg, ConfirmDialog.DismissListener listener) {
        if (alertDialog != null && alertDialog.isShowing() && !isFinishing()) {
            alertDialog.dismiss();
        }
        alertDialog = new ConfirmDialog(this, msg);
        alertDialog.setCancelable(false);
        alertDialog.setDismissListener(listener);
        alertDialog.show();
    }

    private void dismissAlert() {
        if (alertDialog != null && alertDialog.isShowing() && !isFinishing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * Picks a string template by upgradeState and formats the percentage into it. Templates are
     * loaded once and cached. In any other state msg stays null, yet the dialog is still updated
     * and shown.
     */
    private void updateProgress(int progress) {
        String msg = null;
        if (upgradeState == 3) {
            //正在下载升级包
            if (downloadingText == null) {
                downloadingText = getString(R.string.downloading_firmware);
            }
            msg = String.format(downloadingText, progress);
        } else if (upgradeState == 4) {
            //上传升级包
            if (uploadingText == null) {
                uploadingText = getString(R.string.uploading_firmware);
            }
            msg = String.format(uploadingText, progress);
        } else if (upgradeState == 5 || upgradeState == 6) {
            //正在升级
            if (upgradingText == null) {
                upgradingText = getString(R.string.upgrading);
            }
            msg = String.format(upgradingText, progress);
        }
        // Created lazily and kept for later updates; it is shown only if not already visible, so
        // repeated progress messages just refresh it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.CustomDialog);
            progressDialog.setCancelable(false);
        }
        progressDialog.update(msg, progress);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shared recovery path: it turns Wi-Fi back on and waits for broadcasts. What happens next
     * depends on upgradeState as set by the caller: 0 means just reconnect, 4 means upload after
     * reconnecting.
     */
    private void reconnectDevice() {
        dismissProgress();
        showLoading(getString(R.string.reconnecting_dev));
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // Enabling is skipped if Wi-Fi is already on, but the receiver below is still registered,
        // so the next broadcast continues the flow.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        Logger2.log("UpgradeActivity", "重新连接设备");
        if (connectionReceiver == null) {
            connectionReceiver = new ConnectionChangeReceiver();
            connectionReceiver.setListener(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            registerReceiver(connectionReceiver, filter);
        }
    }

    /**
     * Starts the progress dialog at 0 on the calling thread, then streams the file on a new thread
     * and reports back only through handler messages: 21 for progress, 22 on completion, and a
     * posted Runnable on failure.
     */
    private void downloadFirmware(String url, String fName) {
        updateProgress(0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count;
                FileOutputStream output = null;
                InputStream input = null;
                try {
                    // Removing any existing file first matters because the stream below opens in
                    // append mode; otherwise a leftover file would be extended instead of
                    // replaced.
                    File file = new File(CameraConfig.sixthKey, fName);
                    if (file.exists()) {
                        file.delete();
                    }
                    URL u = new URL(url);
                    URLConnection conn = u.openConnection();
                    conn.connect();
                    // The length comes from the first connection, while the data is read through a
                    // second stream opened by openStream; a length of -1 means the server did not
                    // send one.
                    int lengthOfFile = conn.getContentLength();
                    input = new BufferedInputStream(u.openStream(), 8192);
                    output = new FileOutputStream(file, true);
                    byte data[] = new byte[1024];
                    long total = 0;
                    int lastProgress = 0;
                    Message msg;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        output.write(data, 0, count);
                        // Percentage of bytes received, e.g. 512000 of 2048000 bytes gives 25. It
                        // is written to the shared progress field, which progressTask later reads.
                        progress = (int) (total * 100L / lengthOfFile);

                        Logger2.log("UpgradeActivity", "1. 下载进度:" + progress);
                        // Throttling: each 1% step is reported while below 5%, and after that only
                        // jumps larger than 5 points. For example, with lastProgress 4, a reading
                        // of 9 is skipped (a gap of 5) and 10 is sent.
                        if ((progress - lastProgress >= 1 && progress < 5) || (progress - lastProgress > 5)) {
                            lastProgress = progress;
                            Logger2.log("UpgradeActivity", "2. 更新进度:" + progress);
                            msg = handler.obtainMessage();
                            msg.what = 21;
                            msg.arg1 = progress;
                            msg.sendToTarget();
                        }
                    }
                    // Checked only when the server gave a length; a short read goes through the
                    // same failure path as a network error.
                    if (lengthOfFile >= 0 && total != lengthOfFile) {
                        throw new IOException("incomplete download: " + total + "/" + lengthOfFile);
                    }
                    output.flush();
                    IOUtils.closeQuietly(output);
                    IOUtils.closeQuietly(input);
                    Logger2.log("UpgradeActivity", "下载完成");
                    // Code 22 makes the handler set state 4 and reconnect to the device, which
                    // leads on to the upload.
                    handler.sendEmptyMessage(22);
                } catch (Exception e) {
                    e.printStackTrace();
                    IOUtils.closeQuietly(output);
                    IOUtils.closeQuietly(input);
                    Logger2.log("UpgradeActivity", "下载失败");
                    // The failure dialog must be shown on the handler's thread, not this worker
                    // thread; dismissing it sends the flow back to reconnecting with nothing to
                    // upload.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                            showAlert(getString(R.string.upgrade_fail), new ConfirmDialog.DismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    needUpload = false;
                                    upgradeState = 0;
                                    reconnectDevice();
                                }
                            });
                        }
                    });
                }

            }
        }).start();

    }

    /**
     * Shows upload progress at 0 through the handler, then posts the file on a worker thread and
     * reports code 24 (accepted) or 25 (failed).
     */
    private void uploadFirmware() {
        Message msg = handler.obtainMessage();
        msg.what = 23;
        msg.arg1 = 0;
        msg.sendToTarget();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 准备参数
                    Logger2.log("UpgradeActivity", "准备上传固件");
                    // Relies on fileName still holding the name chosen before the download; both
                    // steps must point at the same file.
                    File file = new File(CameraConfig.sixthKey, fileName);
                    MultipartBody.Builder mbuilder = new MultipartBody.Builder();
                    mbuilder.setType(MultipartBody.FORM);
                    mbuilder.addFormDataPart("file", file.getName(), createFileBody(
                            MediaType.parse("application/octet-stream"), file));
                    RequestBody requestBody = mbuilder.build();
                    // Uses the shared client with long timeouts, since the device may take a while
                    // to take in the whole package.
                    Request request = new Request.Builder()
                              .url(SERVER_URL)
                    .post(requestBody)
                    .build();
                    okhttp3.Response response = getHttpClient().newCall(request).execute();
                    String result = response.body().string();
                    Log.i("UpgradeActivity", "mOkHttpClient response:" + result);
                    // The body is read and logged before the status check, so the device's reply
                    // is logged even when the upload is rejected.
                    if (!response.isSuccessful()) {
                        throw new IOException("upload failed: " + response.code());
                    }
                    //上传完成直接升级
                    handler.sendEmptyMessage(24);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Only IOException is caught here; code 25 sets state 7, and progressTask then
                    // reports the failure.
                    handler.sendEmptyMessage(25);
                }
            }

        }).start();
    }

    /**
     * Wraps the file in a streaming request body so upload progress can be reported as OkHttp
     * writes each chunk.
     */
    public <T> RequestBody createFileBody(final MediaType mediaType, final File file) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return mediaType;
            }

            @Override
            public long contentLength() {
                // Declaring the exact length lets OkHttp send a fixed Content-Length instead of
                // chunked transfer.
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                try {
                    Source source;
                    source = Okio.source(file);
                    Buffer to = new Buffer();
                    long length = contentLength();
                    long total = 0;
                    long read;
                    int lastProgress = 0;
                    // Reads up to 2048 bytes at a time into the buffer and passes each chunk
                    // straight on to the sink.
                    while ((read = source.read(to, 2048)) != -1) {
                        sink.write(to, read);
                        total += read;
                        // Same percentage and throttling rule as the download, posted as code 23.
                        // For example, 1048576 of 4194304 bytes gives 25.
                        progress = (int) (total * 100L / length);
                        Logger2.log("UpgradeActivity", "1. 上传固件:" + progress);
                        if ((progress - lastProgress >= 1 && progress < 5) || (progress - lastProgress > 5)) {
                            lastProgress = progress;
                            Logger2.log("UpgradeActivity", "2. 上传进度:" + progress);
                            Message msg = handler.obtainMessage();
                            msg.what = 23;
                            msg.arg1 = progress;
                            msg.sendToTarget();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Called for every connectivity and Wi-Fi state broadcast while the receiver is registered;
     * upgradeState decides which events matter.
     */
    @Override
    public void onNetworkChanged(Context context, Intent intent) {
        // State 1 waits only for mobile data; Wi-Fi events and any other network type are ignored.
        if (upgradeState == 1) {
            NetworkInfo mobNetInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (mobNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // This flag is what stops the 15-second watchdog from showing the no-network
                // alert.
                networkConnected = true;
                handler.removeCallbacks(null);
                Logger2.log("UpgradeActivity", "4G网络可用");
                // The receiver is removed right away so further broadcasts cannot trigger a second
                // OTA request.
                if (connectionReceiver != null) {
                    connectionReceiver.setListener(null);
                    unregisterReceiver(connectionReceiver);
                    connectionReceiver = null;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 稍等片刻再请求OTA服务器
                        try {
                            // A short pause before the first request to the OTA server, made off
                            // the main thread.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        CameraCommands.sendRawRequest(20, OTA_SERVER_URL, responseCallback);
                        // Set after sending, so the count must be 1 by the time the response
                        // arrives; responseCallback uses it to decide whether to try the fallback.
                        otaRequestCount = 1;
                    }
                }).start();
            }
        } else {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wifiManager.isWifiEnabled()) {
                // The first event after Wi-Fi comes back moves the flow to state 2 and asks the
                // system to join the saved device network.
                if (upgradeState == 0 || upgradeState == 4) {
                    upgradeState = 2;
                    reconnectWifi();
                } else if (upgradeState == 2) {
                    // Only events with the device SSID in CONNECTED state move the flow on;
                    // connecting to any other network triggers reconnectWifi again.
                    NetworkInfo wifiNetInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                    NetworkInfo.State wifiState = wifiNetInfo.getState();
                    Logger2.log("onReceive state:" + wifiState + ", ssid:" + (wifiInfo != null ? wifiInfo.getSSID() : null));
                    if (wifiState == NetworkInfo.State.CONNECTED) {
                        // Both the bare and the quoted SSID are accepted, because WifiInfo may
                        // report the name wrapped in double quotes.
                        if (wifiInfo != null && wifiInfo.getSSID() != null &&
                                (wifiInfo.getSSID().equals(deviceSsid) || wifiInfo.getSSID().equals("\"" + deviceSsid + "\""))) {
                            Logger2.log("连接成功");
                            if (connectionReceiver != null) {
                                connectionReceiver.setListener(null);
                                unregisterReceiver(connectionReceiver);
                                connectionReceiver = null;
                            }
                            // One second after joining, the device status is requested under code
                            // 3035, which resumes the flow in responseCallback.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(1000);
                                        CameraCommands.getStatus(3035, responseCallback);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        } else {
                            Logger2.log("############################Reconnect############################");
                            reconnectWifi();
                        }
                    }
                }
            }
        }
    }

    /**
     * Built once on first use with 120-second connect, read and write timeouts, then shared by the
     * upload and the upgrade trigger.
     */
    private OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .build();
        }
        return httpClient;
    }

    /**
     * Walks the saved Wi-Fi networks and asks the system to connect to the first one whose SSID
     * matches the device. If none matches, or the list is null, nothing is done.
     */
    private void reconnectWifi() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (configurations != null) {
            for (WifiConfiguration config : configurations) {
                Logger2.log("reconnect ssid:" + config.SSID + ", devWifi:" + deviceSsid);
                if (config.SSID != null && (config.SSID.equals(deviceSsid) || config.SSID.equals("\"" + deviceSsid + "\""))) {
                    Logger2.log("enable reconnect ssid:" + config.SSID);
                    // Passing true disables the other saved networks so the phone does not drift
                    // to another access point.
                    wifiManager.enableNetwork(config.networkId, true);
                    break;
                }
            }
        }
    }

    /**
     * Routes worker-thread messages to the activity on the handler's looper thread. Codes 21 and
     * 23 update progress, 22 means download done, 24 means upload accepted and 25 means upload
     * failed.
     */
    private static class UpdateHandler extends Handler {

        /**
         * A weak reference, so pending messages do not keep a closed activity alive.
         */
        private WeakReference<UpgradeActivity> activityRef;

        private UpdateHandler(UpgradeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 21:
                    //下载固件数据改变
                    activityRef.get().updateProgress(msg.arg1);
                    break;
                // Download complete: state 4 tells onNetworkChanged and responseCallback that the
                // upload should follow once the device is reachable again.
                case 22:
                    //下载完成
                    activityRef.get().upgradeState = 4;
                    activityRef.get().reconnectDevice();
                    break;
                case 23:
                    //上传固件数据改变
                    activityRef.get().updateProgress(msg.arg1);
                    break;
                case 24:
                    //上传完成
                    CCKit.getInstance().setConnected(false);
                    // Upload accepted: the device is marked not connected and a custom request
                    // with cmd=3013 is sent, after which the device runs the upgrade.
                    Request request = new Request.Builder().url(SERVER_URL + "/?custom=1&cmd=3013")
                            .build();
                    Call call = activityRef.get().getHttpClient().newCall(request);
                    Logger2.log("UpgradeActivity", "OkHttp enqueue request");
                    // OkHttp runs these callbacks on its own thread, so they only set the final
                    // state and post progressTask to the handler, which shows the outcome.
                    call.enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            e.printStackTrace();
                            Logger2.log("UpgradeActivity", "OkHttp onFailure:");
                            activityRef.get().upgradeState = 7;
                            postDelayed(activityRef.get().progressTask, 1000);
                        }

                        @Override
                        public void onResponse(Call call, okhttp3.Response response) throws IOException {
                            Logger2.log("UpgradeActivity", "OkHttp onResponse");
                            // The response is closed to release the connection; any HTTP status
                            // outside 2xx counts as a failed upgrade.
                            boolean ok = response.isSuccessful();
                            response.close();
                            activityRef.get().upgradeState = ok ? 6 : 7;
                            postDelayed(activityRef.get().progressTask, 1000);
                        }
                    });
                    break;
                // Upload failed: state 7 makes progressTask show the failure dialog one second
                // later.
                case 25:
                    //上传失败
                    activityRef.get().upgradeState = 7;
                    postDelayed(activityRef.get().progressTask, 1000);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shared by download, upload and progressTask; each one overwrites it with its own percentage.
     */
    private int progress = 0;

    /**
     * Reports the final result once state is 6 or 7. Otherwise it advances progress by one each
     * second up to 99, waits 20 seconds at 99 and treats reaching 100 as failure. For example, 97
     * becomes 98 and is re-posted after 1 s, then 99 waits 20 s, and 100 fails.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // The increment happens before the state check, so even the final run moves the value
            // by one.
            progress++;
            if (upgradeState == 6) {
                //升级成功
                onUpgradeSuccess();
            }
            else if (upgradeState == 7) {
                onUpgradeFailed();
            } else {
                if (progress < 99) {
                    updateProgress(progress);
                    handler.postDelayed(this, 1000);
                } else if (progress == 99) {
                    // The longer 20-second delay at 99 gives the device one last chance to report
                    // before timing out.
                    updateProgress(progress);
                    handler.postDelayed(this, 20 * 1000);
                } else if (progress == 100) {
                    // Reaching 100 without a reported result is treated as a failed upgrade.
                    onUpgradeFailed();
                }
            }
        }
    };

    /**
     * Stops any queued progress ticks, clears every dialog and removes the downloaded package
     * before showing the result; dismissing the result goes back to MainActivity.
     */
    private void onUpgradeSuccess() {
        handler.removeCallbacks(progressTask);
        dismissAlert();
        hideLoading();
        dismissProgress();
        // The package is removed only once the device has received it.
        File file = new File(CameraConfig.sixthKey, fileName);
        if (file.exists()) {
            file.delete();
        }
        showAlert(getString(R.string.upgrading_suc), new ConfirmDialog.DismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                returnToMain();
            }
        });
    }

    /**
     * Same cleanup as on success, including removing the downloaded package, so a later attempt
     * starts with a fresh download.
     */
    private void onUpgradeFailed() {
        handler.removeCallbacks(progressTask);
        dismissAlert();
        hideLoading();
        dismissProgress();
        File file = new File(CameraConfig.sixthKey, fileName);
        if (file.exists()) {
            file.delete();
        }
        showAlert(getString(R.string.upgrade_fail), new ConfirmDialog.DismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                returnToMain();
            }
        });
    }

    /**
     * Removes the broadcast receiver if the screen is destroyed while still waiting for a network
     * change.
     */
    @Override
    protected void onDestroy() {
        if (connectionReceiver != null) {
            connectionReceiver.setListener(null);
            unregisterReceiver(connectionReceiver);
            connectionReceiver = null;
        }
        super.onDestroy();
    }
}
