package com.garvevel.cckit;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import app.net.Logger2;
import app.net.StorageUtils;

import com.garvevel.callback.AppStatusTracker;
import com.garvevel.callback.ResultCallback;
import com.garvevel.model.DeviceManager;
import com.garvevel.model.LocalMediaManager;
import com.yanzhenjie.nohttp.Logger;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;

/**
 * Process-wide singleton facade; most device calls are passed straight to DeviceManager.
 */
public class CCKit {
    private static Context appContext;
    private RequestQueue requestQueue;  //Request queue
    private DownloadQueue downloadQueue;    //Download task queue
    private boolean ready;
    private boolean connected;  //After CCKit is connected, mark it as true
    private ConnectionAbortListener connectionAbortListener;    //When the connection is interrupted, callback monitoring
    private LocalMediaManager cameraManager;
    private DeviceManager deviceManager;
    private boolean portraitMode;   //Live view shown upright

    /**
     * Reads the static appContext, so init must run before the first getInstance call, or
     * DeviceManager receives null.
     */
    private CCKit() {
        ready = false;
        connected = false;
        cameraManager = LocalMediaManager.getInstance();
        deviceManager = DeviceManager.getInstance(appContext);
        initRequestQueue();
    }

    /**
     * Holder idiom: the instance is created lazily and thread-safely on the first getInstance
     * call.
     */
    private static class InstanceHolder {
        private final static CCKit instance = new CCKit();
    }

    public static CCKit getInstance() {
        return InstanceHolder.instance;
    }

    public void initRequestQueue() {
        Logger.w("newRequestQueue start");
        // A queue of one worker runs HTTP requests to the camera one at a time, in the order they
        // were added.
        requestQueue = NoHttp.newRequestQueue(1);
    }

    public Request<String> createRequest(String url, RequestMethod requestMethod) {
        return NoHttp.createStringRequest(url, requestMethod);
    }

    public Request<String> createGetRequest(String url) {
        return NoHttp.createStringRequest(url, RequestMethod.GET);
    }

    public Request<Bitmap> createImageRequest(String url) {
        return NoHttp.createImageRequest(url, RequestMethod.GET);
    }

    public Request<Bitmap> createBitmapRequest(String url) {
        return createImageRequest(url);
    }

    public <T> void addRequest(int what, Request<T> request, OnResponseListener listener) {
        requestQueue.add(what, request, listener);
    }

    /**
     * Cancels only the queued requests tagged with this sign.
     */
    public void cancelRequests(Object sign) {
        requestQueue.cancelBySign(sign);
    }

    public void cancelBySign(Object sign) {
        cancelRequests(sign);
    }

    public void cancelDownloads() {
        if (downloadQueue != null) {
            downloadQueue.cancelAll();
            downloadQueue.stop();
            downloadQueue = null;
        }
    }


    public static void init(Context context, String appName, String channelName, String rvName, String version) {
        appContext = context;


        Logger.setDebug(true);
        Logger.setTag("###Http Queue###");
        Logger2.setDebug(true);
        Logger2.log("###CCKit init###");
        StorageUtils.initNoHttp(context);
        StorageUtils.createAppDirs(context, appName, rvName, channelName, version);

        // The lifecycle tracker is installed only when an Application is passed; otherwise
        // AppStatusTracker.getInstance stays null and the dialog methods will throw.
        if (context instanceof Application) {
            AppStatusTracker.init((Application) context);
        }

    }

    public void startCameraSession() {
        getInstance().getCameraManager().refresh();
    }

    public void showIllegalDeviceDialog() {
        AppStatusTracker.getInstance().showIllegalDeviceDialog();
    }

    public void showRestartDialog() {
        AppStatusTracker.getInstance().showRestartDialog();
    }

    /**
     * Does nothing unless setConnected(true) was called first, so an abort before connecting shows
     * no dialog.
     */
    public void onConnectionAbort() {
        Logger2.warn("CMD_CHANNEL_ERROR_BROKEN_CHANNEL connectionAbort->" + connected);
        if (connected) {
            AppStatusTracker.getInstance().showLostConnectionDialog();

            if (connectionAbortListener != null) {
                connectionAbortListener.onAbort();
            }
        }
    }

    public void setConnected(boolean connected) {
        Logger2.debug("setConnect:" + connected);
        this.connected = connected;
    }

    public void setConnectionAbortListener(ConnectionAbortListener connectionAbortListener) {
        this.connectionAbortListener = connectionAbortListener;
    }

    /**
     * Cancels and stops the request queue, then starts a fresh one for the screens that follow.
     */
    public void release() {
        requestQueue.cancelAll();
        requestQueue.stop();
        initRequestQueue();
        if (downloadQueue != null) {
            downloadQueue.cancelAll();
            downloadQueue.stop();
        }
    }

    public LocalMediaManager getCameraManager() {
        return cameraManager;
    }

    public boolean isReady() {
        return ready;
    }

    public void markReady() {
        ready = true;
    }

    /**
     * Implemented in the "cruise" native library loaded by the static block.
     */
    public native void register(int activityHashCode);

    public DeviceManager getDeviceManager() {
        return deviceManager;
    }

    /**
     * The camera's thumbnails, device type and folders (DeviceManager holds them).
     */
    public DeviceManager getChannel() {
        return deviceManager;
    }

    /**
     * Starts the session with the camera, reads its device info and opens the data channel
     * (events 23, 17).
     */
    public void connect() {
        deviceManager.loadDevice();
    }

    /**
     * The phone's Wi-Fi name and address for the next connect; an earlier connection is dropped
     * so connect starts afresh.
     */
    public void setWifiInfo(String ssid, String ip) {
        deviceManager.reset();
        deviceManager.setCredentials(ssid, ip);
    }

    /** Lists the camera's videos (event 80), urgent videos (82) and photos (81), one at a time. */
    public void startListing() {
        deviceManager.openVideoFolder();
    }

    public void continueListing() {
        deviceManager.openEventFolder();
    }

    public void finishListing() {
        deviceManager.openPhotoFolder();
    }

    /** Bit mask of the camera's folders: 1 video, 2 urgent, 4 photo. */
    public int getSegmentFlags() {
        return deviceManager.getAvailableSources();
    }

    public void setResultCallback(ResultCallback callback) {
        deviceManager.setListener(callback);
    }

    public void setCallback(ResultCallback callback) {
        deviceManager.setListener(callback);
    }

    /** A second callback that hears the camera's events along with the screen's. */
    public void addCallback(ResultCallback callback) {
        deviceManager.addListener(callback);
    }

    public void removeCallback() {
        deviceManager.addListener(null);
    }

    /** The camera's state as 140 with type "app_status" (param "record" while recording). */
    public void queryAppStatus() {
        deviceManager.requestStatus();
    }

    public void startRecord() {
        deviceManager.startRecord();
    }

    public void stopRecord() {
        deviceManager.stopRecord();
    }

    public void setPortraitMode(boolean portrait) {
        portraitMode = portrait;
    }

    /** Deletes a file on the camera by its camera path. */
    public void deleteRemoteFile(String path) {
        deviceManager.deleteFile(path);
    }

    public void startStream() {
        deviceManager.startDevice();
    }

    public void stopStream() {
        deviceManager.stopStream();
    }

    public void startRecording() {
        deviceManager.startRecord();
    }

    public void takePhoto() {
        deviceManager.takePhoto();
    }

    /** Media info of a camera file: event 8 with "resolution: ...\nsize: ..." text. */
    public void getFileInfo(String passwd) {
        deviceManager.getFileInfo(passwd);
    }

    /** The camera's serial and MAC: event 140 with param "status|serial|mac". */
    public void requestSerial() {
        deviceManager.requestSerial();
    }

    /** Writes the serial to the camera (reply 12). */
    public void setSerial(String name) {
        deviceManager.setSerial(name);
    }

    public void setStoragePath(String type) {
        // The type is added under "/tmp/SD0/"; for example, "NORMAL" becomes "/tmp/SD0/NORMAL".
        deviceManager.enterDir("/tmp/SD0/" + type);
    }

    /** The choices of one setting: event 11 with "options". */
    public void getOptions(String path) {
        deviceManager.getOptions(path);
    }

    public void formatStorage() {
        deviceManager.formatCard();
    }

    /** Sets one setting from a "type"/"param" JSON fragment (reply 12). */
    public void setSetting(String type) {
        deviceManager.setSetting(type);
    }

    /** One setting's current value: event 140 with {"type","param"}. */
    public void getSetting(String type) {
        deviceManager.getSetting(type);
    }

    /** Sets the camera's Wi-Fi password: event 41. */
    public void setWifiPassword(String type) {
        deviceManager.setWifiPassword(type);
    }

    /** Restarts the camera's Wi-Fi. */
    public void restartWifi() {
        deviceManager.restartWifi();
    }

    /** The card's total space in KB: event 138. */
    public void requestTotalSpace() {
        deviceManager.requestTotalSpace();
    }

    /** The card's free space in KB: event 139. */
    public void requestFreeSpace() {
        deviceManager.requestFreeSpace();
    }

    /** The camera's firmware version (from its device info). */
    public String getFirmwareVersion() {
        return deviceManager.getFirmwareVersion();
    }
    static {
        System.loadLibrary("cruise");
    }

    public interface ConnectionAbortListener {

        void onAbort();
    }
}
