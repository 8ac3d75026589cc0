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

    public <T> void addRequest(int what, Request<T> request, OnResponseListener listener) {
        requestQueue.add(what, request, listener);
    }

    /**
     * Cancels only the queued requests tagged with this sign.
     */
    public void cancelRequests(Object sign) {
        requestQueue.cancelBySign(sign);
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
     * After release, requestQueue is null and addRequest or cancelRequests will throw until
     * initRequestQueue runs again.
     */
    public void release() {
        requestQueue.cancelAll();
        requestQueue.stop();
        requestQueue = null;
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


    public void setResultCallback(ResultCallback callback) {
        deviceManager.setResultCallback(callback);
    }

    public void startStream() {
        deviceManager.startStream();
    }

    public void stopStream() {
        deviceManager.stopStream();
    }

    /**
     * The reset runs before the command is sent; reversing the order would change the state the
     * command is sent from.
     */
    public void resetAndSend(String cmd, String param) {
        deviceManager.reset();
        deviceManager.sendCommand(cmd, param);
    }

    public void startRecording() {
        deviceManager.startRecording();
    }

    public int getRecordingState() {
        return deviceManager.getRecordingState();
    }

    public void takePhoto() {
        deviceManager.takePhoto();
    }

    public void startCapture() {
        deviceManager.startCapture();
    }

    public void stopCapture() {
        deviceManager.stopCapture();
    }

    public void startPlayback() {
        deviceManager.startPlayback();
    }

    public void setSsid(String ssid) {
        deviceManager.setSsid(ssid);
    }

    public void stopPlayback() {
        deviceManager.stopPlayback();
    }

    public void pausePlayback() {
        deviceManager.pausePlayback();
    }

    public void resumePlayback() {
        deviceManager.resumePlayback();
    }

    public void setPassword(String passwd) {
        deviceManager.setPassword(passwd);
    }

    public void syncTime() {
        deviceManager.syncTime();
    }

    public void setDeviceName(String name) {
        deviceManager.setDeviceName(name);
    }

    public void sendCommandPair(String cmd, String param) {
        deviceManager.sendCommandPair(cmd, param);
    }

    public void setStoragePath(String type) {
        // The type is added under "/tmp/SD0/"; for example, "NORMAL" becomes "/tmp/SD0/NORMAL".
        deviceManager.setStoragePath("/tmp/SD0/" + type);
    }

    public void setDownloadPath(String path) {
        deviceManager.setDownloadPath(path);
    }

    public void formatStorage() {
        deviceManager.formatStorage();
    }

    public void setFileName(String type) {
        deviceManager.setFileName(type);
    }

    public void setFileType(String type) {
        deviceManager.setFileType(type);
    }

    public void setFileFilter(String type) {
        deviceManager.setFileFilter(type);
    }

    public void startDownload() {
        deviceManager.startDownload();
    }

    public void cancelDownload() {
        deviceManager.cancelDownload();
    }

    public void deleteFile() {
        deviceManager.deleteFile();
    }

    public String getFileList() {
        return deviceManager.getFileList();
    }
    static {
        System.loadLibrary("cruise");
    }

    public interface ConnectionAbortListener {

        void onAbort();
    }
}
