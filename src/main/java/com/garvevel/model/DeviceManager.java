/*
 * Drives a camera session. Public calls queue work on one worker thread, where each task first
 * selects a command channel, connecting it if needed (cmdChannel in mode 3, tcpChannel in mode 2),
 * and then issues one Channel request. Replies come back through handle, which updates the shared
 * folder paths, CameraConfig fields and info text and forwards events to the screen callbacks.
 * Several requests leave state that handle reads later: currentFile for play and thumbnail
 * replies, pendingPath for the upload go-ahead, folderType for listings and spaceQueryCode for
 * space replies. The usual order is setHost and setCredentials, loadDevice, then listings and
 * transfers.
 */
package com.garvevel.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garvevel.callback.AmbaStreamSource;
import com.garvevel.callback.ResultCallback;
import com.garvevel.callback.StreamListener;
import com.garvevel.cckit.CCKit;
import com.garvevel.cckit.CameraConfig;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.net.Logger2;

/**
 * Passed as the ResultCallback of both cmdChannel and dataChannel, so every command reply and
 * every transfer report arrives in handle. The constructor is public, and each construction
 * replaces the static channels used by all instances.
 */
public class DeviceManager
        implements StreamListener, ResultCallback {
    private static final String LOG_TAG = "RemoteCam";
    /**
     * Set once by getInstance. Direct calls to the constructor do not assign it.
     */
    private static DeviceManager instance;
    /**
     * Static, so all instances share these channels. Each constructor call replaces cmdChannel and
     * dataChannel.
     */
    private static TcpChannel tcpChannel;
    private static CmdChannel cmdChannel;
    private static DataChannel dataChannel;

    /**
     * Stays -1 until a device-info reply gives "ymd_offset" or "ymd".
     */
    private int ymdOffset = -1;
    /**
     * Set along with ymdOffset, from "hms_offset", or from "hms" when that key is absent. It stays
     * -1 until a device-info reply is read.
     */
    private int hmsOffset = -1;

    /**
     * One worker thread runs every command in submission order, so channel selection and commands
     * never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * selectChannel uses it to pick the command channel, and ensureConnected uses it to decide
     * whether the data channel may be opened. Only the constructor assigns it, always to 3.
     */
    private int connectionMode;
    private boolean running;

    /**
     * The screen's callback (setListener) and one more added by a screen opened over it
     * (addListener). listener hands each event to both and is never null, because the event
     * handling below calls it unchecked.
     */
    private ResultCallback screenListener, addedListener;
    private final ResultCallback listener = new ResultCallback() {
        @Override
        public void handle(int event, Object data, String... extras) {
            ResultCallback first = screenListener;
            ResultCallback second = addedListener;
            if (first != null) {
                first.handle(event, data, extras);
            }
            // Skips the second call when both slots hold the same callback, so that callback hears
            // each event once.
            if (second != null && second != first) {
                second.handle(event, data, extras);
            }
        }
    };
    /**
     * pendingPath ties an upload request to the camera's later event 19. mediaPath is what event
     * 39 forwards as its data.
     */
    private String pendingPath, mediaPath;

    /**
     * null until the first loadDevice task gets past channel selection, then startSession's
     * result. pauseDevice sets it to false once a stop succeeds.
     */
    public Boolean ready;

    /**
     * Assigned only when a select method connects, so it is non-null whenever one of them returns
     * true. reset disconnects it but leaves the reference in place, and the next select reconnects
     * it.
     */
    private Channel activeChannel;
    /**
     * baseUrl and authKey come from setCredentials. authKey goes out with the client info before
     * the data channel opens. hostUrl is what selectTcpChannel connects to in mode 2.
     */
    private String hostUrl, baseUrl, authKey;
    /**
     * The host and base that the current channel was connected for. A mismatch with hostUrl or
     * baseUrl makes the next command reconnect.
     */
    private String connectedHost, connectedBase;
    private Context context;

    private String cameraIp;
    /**
     * The file that the next play or open reply (events 7 and 37) downloads into. playMedia,
     * deleteMedia and requestThumb replace it on the worker thread, just before their requests.
     */
    private MediaFile currentFile;

    /**
     * Null until connectDataChannel succeeds. Events 7, 37 and 19 hand work to it, so loadDevice
     * or uploadFile must have connected the data channel before those replies arrive.
     */
    private DownloadSink dataSink;
    private String firmwareVersion;
    /**
     * null means the next device-info reply (event 17) reads the folder layout. After that reply
     * it holds the card root, or "/tmp/" when no usable folder was given.
     */
    private String sdCardDir;
    /**
     * The *FootDir fields are folder roots taken from device info. The other fields are subfolders
     * ending in "/", learned from listing replies, for example videoFootDir + "/M_video/".
     */
    private String videoFootDir, videoDir, videoSmallDir, videoThumbDir;
    private String photoFootDir, photoDir, photoThumbDir;
    private String eventFootDir, eventDir, eventSmallDir, eventThumbDir;
    private ArrayList<MediaFile> mediaFiles = null;
    /**
     * Text gathered from events 15, 16 and 17. It is sent to the listener with event 17, which
     * then nulls it.
     */
    private String infoText;
    /**
     * Selects how event 5 reads a listing: 0 for video, 2 for event, 1 for photo.
     */
    private int folderType = 0;
    /**
     * The code, 138 for total space or 139 for free space, under which the next event 15 is
     * forwarded.
     */
    private int spaceQueryCode = 138;
    /**
     * Counts event 15 and event 16 replies together and only ever grows. Its value picks the
     * labels those events append to infoText.
     */
    private int infoCount = 0;

    /**
     * True once the data channel is connected. Only reset clears it.
     */
    private Boolean tcpConnected = false;

    private String fileName;

    /**
     * Clearing connectedHost, connectedBase and tcpConnected forces the next command to reconnect.
     * Clearing sdCardDir lets the next device-info reply re-read the folders.
     */
    public void reset() {
        // Queued like a command, so one already sent (the serial from SN entry) is not cut off.
        executor.execute(new Runnable() {
            public void run() {
                connectedHost = null;
                connectedBase = null;
                // authKey is cleared too, so setCredentials must follow reset before the next
                // data-channel setup sends client info with a key.
                authKey = null;
                sdCardDir = null;
                tcpConnected = false;
                // Only the command channel is closed here. The data socket stays open until the
                // next connectDataChannel, whose DataChannel.connect closes it before opening a
                // new one.
                if (activeChannel != null) {
                    activeChannel.disconnect();
                }
            }
        });
    }

    /**
     * The first caller's context is kept; later arguments are ignored.
     */
    public static DeviceManager getInstance(Context paramContext) {
        // Checked again under the class lock, so two threads arriving together still create only
        // one instance.
        if (instance == null) {
            synchronized (DeviceManager.class) {
                if (instance == null) {
                    instance = new DeviceManager(paramContext);
                }
            }

        }

        return instance;
    }

    public DeviceManager(Context paramContext) {
        context = paramContext;
        // Mode 3 routes selectChannel to the HTTP command channel.
        connectionMode = 3;
        AmbaStreamSource.setListener(this);
        setActive(true);
        // Channels must exist before setHost, which addresses them. Port 7878 goes to the command
        // channel and 8787 to the data channel.
        cmdChannel = new CmdChannel(this);
        dataChannel = new DataChannel(this);
        // CameraConfig.apHost is read once, here. A later change to it takes effect only through
        // another setHost call.
        setHost(CameraConfig.apHost, 7878, 8787);
    }

    /**
     * Only changes addresses. An already connected base keeps being reused until reset clears it.
     */
    public DeviceManager setHost(String paramString, int paramInt1, int paramInt2) {
        cameraIp = paramString;
        // Both channels get the same host, each with its own port. A DataChannel socket that is
        // already open keeps its old address until its connect runs again.
        cmdChannel.setAddress(paramString, paramInt1);
        dataChannel.setAddress(paramString, paramInt2);
        return this;
    }

    public DeviceManager setCredentials(final String paramString1, final String paramString2) {
        // Queued after reset, which would otherwise clear authKey again.
        executor.execute(new Runnable() {
            public void run() {
                // A new baseUrl no longer matches connectedBase, so the next command reconnects
                // the command channel.
                baseUrl = paramString1;
                authKey = paramString2;
            }
        });
        return this;
    }

    public DeviceManager setListener(ResultCallback paramResultCallback) {
        // Replaces the screen's callback. null is allowed, because listener skips an empty slot.
        screenListener = paramResultCallback;
        return this;
    }

    /**
     * A second callback that hears every event along with the screen's; null removes it.
     */
    public DeviceManager addListener(ResultCallback paramResultCallback) {
        addedListener = paramResultCallback;
        return this;
    }

    /**
     * Clears the folder roots and subfolders, so getAvailableSources returns 0 and the next event
     * 17 re-reads the layout. The CameraConfig URLs are left as they are.
     */
    public void clearPaths() {
        sdCardDir = null;

        videoFootDir = null;
        videoDir = null;
        videoSmallDir = null;
        videoThumbDir = null;

        photoFootDir = null;
        photoDir = null;
        photoThumbDir = null;

        eventFootDir = null;
        eventDir = null;
        eventSmallDir = null;
        eventThumbDir = null;
    }

    public int getYmdOffset() {
        return ymdOffset;
    }

    public void loadDevice() {
        executor.execute(new Runnable() {
            public void run() {
                // A command whose channel cannot be selected is dropped with no callback.
                if (!selectChannel()) {
                    return;
                }
                // clearPaths nulls sdCardDir so the device-info reply re-reads the folder layout.
                // The data channel connects last, after the session. ready holds startSession's
                // result.
                clearPaths();
                ready = activeChannel.startSession();
                if (sdCardDir == null) {
                    // The reply arrives later as event 17. Because sdCardDir is still null, handle
                    // fills the folders and CameraConfig from it.
                    activeChannel.requestDeviceInfo();
                }
                if (!connectDataChannel()) {
                    return;
                }
            }
        });
    }

    public void pauseDevice() {
        executor.execute(new Runnable() {
            public void run() {
                if (!selectChannel()) {
                    return;
                }
                // ready is cleared only if the stop succeeds.
                if (activeChannel.stopSession()) {
                    ready = false;
                }
            }
        });
    }

    public void startDevice() {
        executor.execute(new Runnable() {
            public void run() {
                if (!selectChannel()) {
                    return;
                }
                // The pass-through commands here return nothing to this class. Any reply reaches
                // handle later as an event.
                activeChannel.startDevice();
            }
        });
    }

    public void playFile(final String path) {
        executor.execute(new Runnable() {
            public void run() {
                if (!selectChannel()) {
                    return;
                }
                activeChannel.playFile(path);
            }
        });
    }

    public void stopFile(final String path) {
        executor.execute(new Runnable() {
            public void run() {
                if (!selectChannel()) {
                    return;
                }
                activeChannel.stopFile(path);
            }
        });
    }

    public void deleteFile(final String path) {
        executor.execute(new Runnable() {
            public void run() {
                if (!selectChannel()) {
                    return;
                }
                // Unlike deleteMedia, this leaves currentFile unchanged.
                activeChannel.deleteFile(path);
            }
        });
    }

    public void renameFile(final String path) {
        executor.execute(new Runnable() {
            public void run() {
                if (!selectChannel()) {
                    return;
                }
                activeChannel.renameFile(path);
            }
        });
    }

    public void listDir(final String path) {
        executor.execute(new Runnable() {
            public void run() {
                if (!selectChannel()) {
                    return;
                }
                // The reply comes back as event 5 and is read against the current folderType,
                // including listings that were not started by an open*Folder call.
                activeChannel.listDir(path);
            }
        });
    }

    public void openDir(final String folder) {
        executor.execute(new Runnable() {
            public void run() {
                if (!selectChannel()) {
                    return;
                }
                // Sends the same request as enterDir below.
                activeChannel.enterDir(folder);
            }
        });
    }

    public void getFileInfo(final String path) {
        executor.execute(new Runnable() {
            public void run() {
                if (!selectChannel()) {
                    return;
                }
                activeChannel.getFileInfo(path);
            }
        });
    }

    public void playMedia(final MediaFile file) {
        executor.execute(new Runnable() {
            public void run() {
                if (!selectChannel()) {
                    return;
                }
                // Set before the request so the reply handled as event 7 knows where to save.
                currentFile = file;
                // Requests file.path. The resulting download goes to file.localPath and is skipped
                // when that is null.
                activeChannel.playMedia(file.path, "idr");
            }
        });
    }

    public void deleteMedia(final MediaFile file) {
        executor.execute(new Runnable() {
            public void run() {
                if (!selectChannel()) {
                    return;
                }
                // Records the file that the reply refers to.
                currentFile = file;
                activeChannel.deleteFile(file.path);
            }
        });
    }

    public void uploadFile(final String path, final String name) {
        executor.execute(new Runnable() {
            public void run() {
                if (!selectChannel()) {
                    return;
                }
                // Connects the data channel if loadDevice has not. When that fails, the upload
                // ends with no callback.
                if (!ensureConnected()) {
                    return;
                }
                // Needs a selected channel, a data connection and a listener. The listener is told
                // 518 before hashing starts.
                listener.handle(518, null);
                // The file is read once for the digest, and its length is taken afterwards. A file
                // that changes in between gives a digest and a length that disagree.
                File localFile = new File(path);
                String md5;
                try {
                    FileInputStream fis = new FileInputStream(localFile);
                    // Hashes the whole file in 4 KB blocks. A read or hash failure ends the upload
                    // after the 518 callback, with nothing sent to the camera.
                    byte[] buffer = new byte[4096];
                    java.security.MessageDigest md = MessageDigest.getInstance("MD5");
                    int bytesRead;
                    while ((bytesRead = fis.read(buffer)) > 0) {
                        md.update(buffer, 0, bytesRead);
                    }
                    byte[] md5Bytes = md.digest();
                    StringBuilder md5Hex = new StringBuilder();
                    for (byte b : md5Bytes) {
                        // b & 0xFF keeps negative bytes positive, so -1 prints "ff" and 10 prints
                        // "0a". The 16 digest bytes give a 32-character lowercase hex string.
                        md5Hex.append(String.format("%02x", b & 0xFF));
                    }
                    md5 = md5Hex.toString();
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                // Must be set before the request, because the camera's reply (event 19) sends this
                // file over the data channel.
                pendingPath = path;
                // Sends the camera name, the hex digest and the byte length as a long. The bytes
                // themselves go later through DataChannel.sendFile, with no size prefix.
                activeChannel.uploadFile(name, md5, localFile.length());
            }
        });
    }

    public void formatCard() {
        executor.execute(new Runnable() {
            public void run() {
                if (!selectChannel()) {
                    return;
                }
                activeChannel.formatCard();
            }
        });
    }

    public void enterDir(final String dirPath) {
        executor.execute(new Runnable() {
            public void run() {
                if (!selectChannel()) {
                    return;
                }
                activeChannel.enterDir(dirPath);
            }
        });
    }

    public void openPath(String path) {
        // 47 is the code of '/'. "/tmp/SD0/a.mp4" gives "a.mp4", and a path without '/' is kept
        // whole. The name is taken on the caller's thread, before the command runs.
        fileName = path.substring(path.lastIndexOf(47) + 1, path.length());
        executor.execute(new Runnable() {
            public void run() {
                if (!selectChannel()) {
                    return;
                }
                activeChannel.openPath(path);
            }
        });
    }

    public void requestStatus() {
        executor.execute(new Runnable() {
            public void run() {
                if (!selectChannel()) {
                    return;
                }
                activeChannel.requestStatus();
            }
        });
    }

    public void stopStream() {
        executor.execute(new Runnable() {
            public void run() {
                if (!selectChannel()) {
                    return;
                }
                // The stream is stopped through the command channel. AmbaStreamSource is not
                // touched here.
                activeChannel.stopStream();
            }
        });
    }

    public void pauseStream() {
        executor.execute(new Runnable() {
            public void run() {
                if (!selectChannel()) {
                    return;
                }
                // Sends the same stopStream request as stopStream above.
                activeChannel.stopStream();
            }
        });
    }

    /**
     * Runs one channel command on the executor, like the commands above.
     */
    private void runCommand(final ChannelCommand command) {
        executor.execute(new Runnable() {
            public void run() {
                if (!selectChannel()) {
                    return;
                }
                // Reads activeChannel after selectChannel, so the command goes to the channel just
                // selected.
                command.run(activeChannel);
            }
        });
    }

    /**
     * Lets the setting, serial, record, Wi-Fi and thumbnail commands share runCommand's
     * select-then-run steps.
     */
    private interface ChannelCommand {
        void run(Channel channel);
    }

    /** One setting's current value; the reply comes back as 140. */
    public void getSetting(final String type) {
        runCommand(new ChannelCommand() {
            public void run(Channel channel) {
                channel.getSetting(type);
            }
        });
    }

    /** Sets one setting from a "type"/"param" JSON fragment without braces; the reply is 12. */
    public void setSetting(final String fragment) {
        runCommand(new ChannelCommand() {
            public void run(Channel channel) {
                channel.setSetting(fragment);
            }
        });
    }

    /** The choices of one setting; the reply is 11 with "options". */
    public void getOptions(final String type) {
        runCommand(new ChannelCommand() {
            public void run(Channel channel) {
                channel.getOptions(type);
            }
        });
    }

    /** The camera's serial and MAC, as 140 with param "status|serial|mac". */
    public void requestSerial() {
        runCommand(new ChannelCommand() {
            public void run(Channel channel) {
                channel.requestSerial();
            }
        });
    }

    /** Writes the serial to the camera; the reply is 12. */
    public void setSerial(final String serial) {
        runCommand(new ChannelCommand() {
            public void run(Channel channel) {
                channel.setSerial(serial);
            }
        });
    }

    /** The reply is 136. */
    public void startRecord() {
        runCommand(new ChannelCommand() {
            public void run(Channel channel) {
                channel.startRecord();
            }
        });
    }

    /** The reply is 137. */
    public void stopRecord() {
        runCommand(new ChannelCommand() {
            public void run(Channel channel) {
                channel.stopRecord();
            }
        });
    }

    /** The reply is 2049. */
    public void takePhoto() {
        runCommand(new ChannelCommand() {
            public void run(Channel channel) {
                channel.takePhoto();
            }
        });
    }

    /** The reply is 41 (null data when the camera took it). */
    public void setWifiPassword(final String password) {
        runCommand(new ChannelCommand() {
            public void run(Channel channel) {
                channel.setWifiPassword(password);
            }
        });
    }

    public void restartWifi() {
        runCommand(new ChannelCommand() {
            public void run(Channel channel) {
                channel.restartWifi();
            }
        });
    }

    /**
     * Fetches a video's first frame over the data channel into file.thumbPath (512, then 514
     * with that path).
     */
    public void requestVideoThumb(MediaFile file) {
        requestThumb(file, "idr");
    }

    /** Fetches a photo's thumbnail over the data channel into file.thumbPath. */
    public void requestPhotoThumb(MediaFile file) {
        requestThumb(file, "thumb");
    }

    private void requestThumb(final MediaFile file, final String type) {
        runCommand(new ChannelCommand() {
            public void run(Channel channel) {
                // The reply, handled as event 7, saves to currentFile.localPath.
                MediaFile thumb = new MediaFile();
                // remoteName takes the camera path and localPath takes thumbPath, so the event 7
                // download lands in file.thumbPath, not in file.localPath.
                thumb.remoteName = file.remotePath;
                thumb.localPath = file.thumbPath;
                // Overwrites the file that an earlier play, delete or thumbnail request stored.
                currentFile = thumb;
                channel.playMedia(file.remotePath, type);
            }
        });
    }

    /**
     * 3 for model C004, 1 for NBDVR612, 0 for others (the model comes from device info, kept in
     * CameraConfig.prefixSA).
     */
    public int getDeviceType() {
        if ("C004".equals(CameraConfig.prefixSA)) {
            return 3;
        }
        if ("NBDVR612".equals(CameraConfig.prefixSA)) {
            return 1;
        }
        return 0;
    }

    /** The camera folder of the videos, ending in "/" (its M_video/ when it has one). */
    public String getVideoUrlPrefix() {
        // With videoFootDir "/tmp/SD0/DCIM", this gives "/tmp/SD0/DCIM/" until a listing finds
        // M_video/, and "/tmp/SD0/DCIM/M_video/" after that.
        return videoDir != null ? videoDir : videoFootDir + "/";
    }

    /** The camera folder of the photos, ending in "/" (its M_photo/ when it has one). */
    public String getPhotoUrlPrefix() {
        // With photoFootDir "/tmp/SD0/PHOTO", this gives "/tmp/SD0/PHOTO/" until a listing finds
        // M_photo/.
        return photoDir != null ? photoDir : photoFootDir + "/";
    }

    /** The camera folder of the urgent videos, without a trailing "/". */
    public String getUrgentFolder() {
        // Drops the last character of eventDir, so "/tmp/SD0/EVENT/M_video/" gives
        // "/tmp/SD0/EVENT/M_video". Without eventDir, the event root is returned as it is.
        return eventDir != null ? eventDir.substring(0, eventDir.length() - 1) : eventFootDir;
    }

    public String getVideoFolder() {
        // The root as read from device info, which may lack the trailing slash that
        // getVideoUrlPrefix adds.
        return videoFootDir;
    }

    public String getPhotoFolder() {
        return photoFootDir;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getVideoFootDir() {
        return videoFootDir;
    }

    public String getEventFootDir() {
        return eventFootDir;
    }

    public String getPhotoFootDir() {
        return photoFootDir;
    }

    public String getVideoDir() {
        return videoDir;
    }

    public String getPhotoDir() {
        return photoDir;
    }

    /**
     * Bit mask of 1 for video, 2 for event and 4 for photo; video and photo folders alone give 5.
     */
    public int getAvailableSources() {
        // Each source adds a distinct bit, so the sum equals a bitwise OR.
        int result = 0;
        if (videoFootDir != null) {
            result += 1;
        }
        if (eventFootDir != null) {
            result += 2;
        }
        if (photoFootDir != null) {
            result += 4;
        }
        return result;
    }

    /**
     * Falls through video, then event, then photo. With none known, nothing is listed and no
     * callback follows.
     */
    public void openVideoFolder() {
        if (videoFootDir != null) {
            // folderType is set before the listing is queued, so the reply in handle reads entries
            // with the matching layout.
            folderType = 0;
            listDir(videoFootDir + "/");
            return;
        }

        openEventFolder();
    }

    public void openEventFolder() {
        if (eventFootDir != null) {
            // Event folders use folderType 2 and photo folders use 1, so these codes do not follow
            // the 1, 2, 4 source bits.
            folderType = 2;
            listDir(eventFootDir + "/");
            return;
        }

        openPhotoFolder();
    }

    public void openPhotoFolder() {
        if (photoFootDir != null) {
            folderType = 1;
            listDir(photoFootDir + "/");
        }
    }

    public void reportDrive() {
        executor.execute(new Runnable() {
            public void run() {
                if (!selectChannel()) {
                    return;
                }
                String driveLetter;
                if (sdCardDir != null) {
                    // Only "/tmp/fuse_d/" maps to "D:"; any other known directory reports "C:".
                    // Nothing is sent while sdCardDir is null.
                    if (sdCardDir.equals("/tmp/fuse_d/")) {
                        driveLetter = "D:";
                    } else {
                        driveLetter = "C:";
                    }
                    activeChannel.reportDrive(driveLetter);
                }
            }
        });
    }

    public void requestStorage() {
        executor.execute(new Runnable() {
            public void run() {
                if (!selectChannel()) {
                    return;
                }
                activeChannel.requestStorage();
            }
        });
    }

    public void requestTotalSpace() {
        executor.execute(new Runnable() {
            public void run() {
                if (!selectChannel()) {
                    return;
                }
                // Set on the executor thread just before its request, so handle forwards the reply
                // under 138 (139 for the free query).
                spaceQueryCode = 138;
                activeChannel.requestSpace("total");
            }
        });
    }

    public void requestFreeSpace() {
        executor.execute(new Runnable() {
            public void run() {
                if (!selectChannel()) {
                    return;
                }
                spaceQueryCode = 139;
                activeChannel.requestSpace("free");
            }
        });
    }

    public void cancelTransfer() {
        executor.execute(new Runnable() {
            public void run() {
                if (!selectChannel()) {
                    return;
                }
                // Goes to the command channel. Nothing here stops a transfer that is already
                // queued or running on dataChannel's thread.
                activeChannel.cancelTransfer();
            }
        });
    }

    public void setActive(boolean isActive) {
        running = isActive;
    }

    private boolean selectTcpChannel() {
        // A matching connectedHost means the TCP channel is already up, so no reconnect happens. A
        // failed connect clears connectedHost so the next command retries.
        if (hostUrl.equals(connectedHost)) {
            return true;
        }

        if (tcpChannel.connect(hostUrl)) {
            connectedHost = hostUrl;
            // activeChannel changes only on a fresh connect. The early return above keeps whatever
            // channel was already active.
            activeChannel = tcpChannel;
            return true;
        }

        connectedHost = null;
        return false;
    }

    private boolean selectHttpChannel() {
        // A null baseUrl never matches, so every command reconnects until setCredentials is
        // called. A matching base is reused without checking the channel.
        if (baseUrl != null && baseUrl.equals(connectedBase)) {
            return true;
        }

        // Cleared first so a failed connect leaves no stale match.
        connectedBase = null;
        // A failed connect also sends event 4 from CmdChannel.connect, so the screen hears of it
        // even though the command is dropped.
        if (cmdChannel.connect()) {
            activeChannel = cmdChannel;
            connectedBase = baseUrl;
            return true;
        }

        return false;
    }

    private boolean connectDataChannel() {
        // Stays true until reset, so the data channel connects at most once between resets.
        if (tcpConnected) {
            return true;
        }

        // Client info with authKey goes over the active channel before the data channel opens;
        // dataSink is assigned only on success.
        activeChannel.setClientInfo("TCP", authKey);
        // The data connection is tried whatever setClientInfo did. A failed connect leaves
        // tcpConnected false, so the next loadDevice or upload tries again and sends the client
        // info again.
        if (dataChannel.connect()) {
            dataSink = dataChannel;
            tcpConnected = true;
            return true;
        }

        return false;
    }

    private boolean ensureConnected() {
        // Modes 2 and 3 both use the data channel; any other mode fails.
        switch (connectionMode) {
            case 3:
                return connectDataChannel();
            case 2:
                return connectDataChannel();
        }
        return false;
    }

    private boolean selectChannel() {
        // Mode 3 uses the HTTP command channel and mode 2 the TCP channel. Any other mode makes
        // every command a silent no-op.
        switch (connectionMode) {
            case 3:
                return selectHttpChannel();
            case 2:
                return selectTcpChannel();
        }
        return false;
    }

    /**
     * Dispatches events from the command and data channels. Parse errors in listing, device-info
     * and play replies are logged and dropped without a callback.
     */
    @Override
    public void handle(int eventCode, Object eventData, String... extras) {
        Logger2.debug(LOG_TAG, "onChannelEvent(Cmd/Data Channel) type:" + eventCode);

        // handle runs on whichever thread reports the event. Events 512 and 514 from DataChannel
        // arrive on its transfer thread and take the default branch to the listener.
        switch (eventCode) {
            case 19:
                // Sends the file stored by the last uploadFile call; a later upload overwrites
                // pendingPath.
                dataSink.sendFile(pendingPath);
                break;
            case 23:
                Logger2.info(LOG_TAG, "CMD_CHANNEL_EVENT_START_SESSION");
                if (listener != null) {
                    listener.handle(eventCode, eventData, extras);
                }
                break;
            case 24:
                Logger2.info(LOG_TAG, "CMD_CHANNEL_EVENT_STOP_SESSION");
                // Both channels are shut down before the listener hears of the stop.
                if (cmdChannel != null) {
                    // connectedBase and tcpConnected are left set here. reset is what makes the
                    // next command reconnect both channels.
                    cmdChannel.shutdown();
                }
                if (dataChannel != null) {
                    dataChannel.shutdown();
                }
                if (listener != null) {
                    listener.handle(eventCode, eventData, extras);
                }
                break;
            case 4:
                Logger2.info(LOG_TAG, "CMD_CHANNEL_EVENT_SHOW_ALERT " + eventData);
                // This event, 39, 132 and the space, info and listing replies call the listener
                // without a null check; listener itself is never null.
                listener.handle(eventCode, eventData);
                break;
            case 39:
                // Forwards mediaPath, with the event data as the extra string.
                listener.handle(eventCode, mediaPath, (String) eventData);
                break;
            case 5: {
                try {
                    // The cast throws if eventData is not a JSONObject. The catch-all below then
                    // drops the reply after printing the trace.
                    JSONObject root = (JSONObject) eventData;
                    // Only listDir replies carry "listing". Other replies on this code need an
                    // "rval"; without one the JSONException is swallowed and nothing is forwarded.
                    if (root.has("listing")) {
                        // getJSONArray throws when "listing" is not an array, and the catch then
                        // drops the reply.
                        JSONArray listing = root.getJSONArray("listing");
                        // Stays true only while every entry is a known subfolder or Info.db.
                        boolean isValid = true;
                        // Each listing reply is read against the folderType set by the last
                        // open*Folder call. The follow-up listing of M_video/ or M_photo/ arrives
                        // here too, under the same folderType. Its file entries are keyed by other
                        // names, so it ends up forwarded as 80, 81 or 82 with the raw data.
                        if (folderType == 0) {
                            for (int i = 0; i < listing.length(); i++) {
                                JSONObject entry = listing.getJSONObject(i);
                                // For a listing
                                // [{"M_video/":…},{"S_video/":…},{"Thumb/":…},{"Info.db":…}], the
                                // three subfolders are set, M_video/ is queued for listing, and
                                // only a log line follows. An entry with any other key, such as a
                                // video file, stops the loop, and the reply is forwarded as 80.
                                if (entry.has("M_video/")) {
                                    videoDir = videoFootDir + "/M_video/";
                                    // Queues a second listing on the executor; it runs only after
                                    // this handler returns.
                                    listDir(videoDir);
                                } else if (entry.has("S_video/")) {
                                    // S_video/ and Thumb/ are only recorded. Unlike M_video/, they
                                    // are not listed.
                                    videoSmallDir = videoFootDir + "/S_video/";
                                } else if (entry.has("Thumb/")) {
                                    videoThumbDir = videoFootDir + "/Thumb/";
                                } else if (!entry.has("Info.db")) {
                                    isValid = false;
                                    break;
                                }
                            }
                            // An empty folder is forwarded as 80 too, with the subfolder fields
                            // left unchanged.
                            if (!isValid || listing.length() == 0) {
                                listener.handle(80, eventData);
                            } else {
                                // A valid listing is only logged. The screen hears of this folder
                                // only through the reply to a queued M_video/ listing; without
                                // M_video/ no event follows.
                                Log.e("RemoteCam", "mVideoDir:" + videoDir + ", mVideoSmallDir:" + videoSmallDir + ", mVideoThumbDir:" + videoThumbDir);
                            }
                        } else if (folderType == 2) {
                            Log.e(":{\"", "" + listing.length());
                            for (int i = 0; i < listing.length(); i++) {
                                JSONObject entry = listing.getJSONObject(i);
                                if (entry.has("M_video/")) {
                                    // Follows the same steps as the video branch, filling eventDir
                                    // and forwarding code 82.
                                    eventDir = eventFootDir + "/M_video/";
                                    listDir(eventDir);
                                } else if (entry.has("S_video/")) {
                                    eventSmallDir = eventFootDir + "/S_video/";
                                } else if (entry.has("Thumb/")) {
                                    eventThumbDir = eventFootDir + "/Thumb/";
                                } else if (!entry.has("Info.db")) {
                                    isValid = false;
                                    break;
                                }
                            }
                            // An empty event folder still gets its default subfolder paths, unlike
                            // the video and photo branches.
                            if (listing.length() == 0) {
                                eventDir = eventFootDir + "/M_video/";
                                eventSmallDir = eventFootDir + "/S_video/";
                                eventThumbDir = eventFootDir + "/Thumb/";
                            }
                            if (!isValid || listing.length() == 0) {
                                listener.handle(82, eventData);
                            } else {
                                Log.e("RemoteCam", "mEventDir:" + eventDir + ", mEventSmallDir:" + eventSmallDir + ", mEventThumbDir:" + eventThumbDir);
                            }
                        } else if (folderType == 1) {
                            for (int i = 0; i < listing.length(); i++) {
                                JSONObject entry = listing.getJSONObject(i);
                                if (entry.has("M_photo/")) {
                                    // Photo folders have no S_video/ case, so only M_photo/ and
                                    // Thumb/ are recognised.
                                    photoDir = photoFootDir + "/M_photo/";
                                    listDir(photoDir);
                                } else if (entry.has("Thumb/")) {
                                    photoThumbDir = photoFootDir + "/Thumb/";
                                } else if (!entry.has("Info.db")) {
                                    isValid = false;
                                    break;
                                }
                            }
                            if (!isValid || listing.length() == 0) {
                                // Invalid or empty photo listings go out as 81.
                                listener.handle(81, eventData);
                            } else {
                                Log.e("RemoteCam", "mPhotoDir:" + photoDir + ", mPhotoThumbDir:" + photoThumbDir);
                            }
                        }
                    } else {
                        root.getInt("rval");
                        // Any rval, zero or not, is forwarded as 5 with the whole object.
                        listener.handle(5, eventData);
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 7:
                JSONObject playObj = (JSONObject) eventData;
                try {
                    // A nonzero rval reports 514 with -1 and the local path; the return ends
                    // handling just as break would. A zero rval starts the download of currentFile
                    // into its localPath using the reported size. A missing "size" is swallowed.
                    int code = playObj.getInt("rval");
                    if (code != 0) {
                        if (currentFile != null) {
                            // This 514 goes straight to the listener, with no DataChannel transfer
                            // or 512 before it.
                            listener.handle(514, -1, currentFile.localPath);
                        }
                        return;
                    }

                    int total = playObj.getInt("size");
                    if ((currentFile != null) && (currentFile.localPath != null)) {
                        // DataChannel reads up to total bytes into localPath and reports 512 and
                        // 514 back to handle, which passes both to the listener.
                        dataSink.receiveFile(currentFile.remoteName, currentFile.localPath, total);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 37:
                JSONObject openObj = (JSONObject) eventData;
                try {
                    // Handled the same way as event 7.
                    int code = openObj.getInt("rval");
                    // currentFile here is whatever the last playMedia, deleteMedia or thumbnail
                    // request stored. openPath does not set it.
                    if (code != 0) {
                        if (currentFile != null) {
                            listener.handle(514, -1, currentFile.localPath);
                        }
                        return;
                    }

                    int total = openObj.getInt("size");
                    if ((currentFile != null) && (currentFile.localPath != null)) {
                        dataSink.receiveFile(currentFile.remoteName, currentFile.localPath, total);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 15:
                // infoCount is shared with event 16, so the label depends on arrival order: after
                // three file-count replies, the fourth reply is labelled "free space".
                infoCount++;
                infoText += '\n';
                infoText += infoCount == 4 ? "free space: " : "total space: ";
                // eventData is appended as text, followed by "KB". It must be a String, or the
                // cast throws.
                infoText += (String) eventData;
                infoText += "KB";
                // The forwarded code follows the last space query sent, not the reply itself, so
                // keep only one space query outstanding at a time.
                if (spaceQueryCode == 138) {
                    listener.handle(138, eventData);
                } else {
                    listener.handle(139, eventData);
                }
                break;
            case 16:
                infoCount++;
                // Counts 1 and 2 label photo and video files, and counts of 3 and above label
                // total files. Nothing is forwarded here; the text reaches the listener with the
                // next event 17.
                if (infoCount == 1) {
                    infoText += "\nPhoto Files: ";
                } else if (infoCount == 2) {
                    infoText += "\nVideo Files: ";
                } else {
                    infoText += "\nTotal Files: ";
                }
                // eventData must be text. It is appended after the label with no unit.
                infoText += (String) eventData;
                break;
            case 17:
                try {
                    JSONObject infoObj = (JSONObject) eventData;
                    // Folder layout and CameraConfig are filled only while sdCardDir is null,
                    // which holds after clearPaths or reset. Later info replies only add to
                    // infoText.
                    if (sdCardDir == null) {
                        if (infoObj.has("model")) {
                            // Read first because getDeviceType and the NBDVR612 test below both
                            // depend on CameraConfig.prefixSA.
                            CameraConfig.prefixSA = infoObj.getString("model");
                        }
                        if (infoObj.has("fw_ver")) {
                            firmwareVersion = infoObj.getString("fw_ver");
                        }
                        if (infoObj.has("fst_posfix")) {
                            // The three posfix strings go to CameraConfig as given.
                            CameraConfig.typeA = infoObj.getString("fst_posfix");
                        }
                        if (infoObj.has("sec_posfix")) {
                            CameraConfig.typeB = infoObj.getString("sec_posfix");
                        }
                        if (infoObj.has("thm_posfix")) {
                            CameraConfig.typeT = infoObj.getString("thm_posfix");
                        }
                        // "ymd_offset" wins over "ymd" when both are present; without either, the
                        // -1 default stays. The hms pair works the same way.
                        if (infoObj.has("ymd_offset")) {
                            ymdOffset = infoObj.getInt("ymd_offset");
                        } else if (infoObj.has("ymd")) {
                            ymdOffset = infoObj.getInt("ymd");
                        }
                        if (infoObj.has("hms_offset")) {
                            hmsOffset = infoObj.getInt("hms_offset");
                        } else if (infoObj.has("hms")) {
                            hmsOffset = infoObj.getInt("hms");
                        }
                        // This model's folders are split on "/SD0/" and get no subfolder suffixes.
                        // Other models follow the branch below.
                        if ("NBDVR612".equals(CameraConfig.prefixSA)) {
                            if (infoObj.has("video_folder")) {
                                videoFootDir = infoObj.getString("video_folder");
                                // sdCardDir becomes the parent of the video folder, with or
                                // without a trailing slash: "/tmp/SD0/DCIM" and "/tmp/SD0/DCIM/"
                                // both give "/tmp/SD0/".
                                int iVidStr = videoFootDir.lastIndexOf(47);
                                if (iVidStr != videoFootDir.length() - 1) {
                                    sdCardDir = videoFootDir.substring(0, iVidStr + 1);
                                } else {
                                    String strVidStr = videoFootDir.substring(0, videoFootDir.length() - 1);
                                    iVidStr = strVidStr.lastIndexOf(47);
                                    sdCardDir = videoFootDir.substring(0, iVidStr + 1);
                                }
                                // For "/tmp/SD0/DCIM", the split gives ["/tmp", "DCIM"], so the
                                // URL ends in "/DCIM/". A path without "/SD0/" is used whole.
                                String tempStrs[] = videoFootDir.split("/SD0/");
                                // Local paths get the trailing slash added here. The URL uses only
                                // the part after "/SD0/".
                                CameraConfig.normalLocalPath = videoFootDir + "/";
                                CameraConfig.normalMovieUrl = ("http://" + CameraConfig.apHost + "/"
                                        + tempStrs[(tempStrs.length - 1)] + "/");
                                // On this model, small videos and thumbnails use the same URL as
                                // the main videos.
                                CameraConfig.normalSmallMovieUrl = CameraConfig.normalMovieUrl;
                                CameraConfig.normalThumbUrl = CameraConfig.normalMovieUrl;
                            } else {
                                // Without video_folder the root falls back to "/tmp/". Because
                                // that is non-null, later info replies no longer re-read the
                                // folders.
                                sdCardDir = "/tmp/";
                            }
                            if (infoObj.has("photo_folder")) {
                                // The photo and event roots are read independently of
                                // video_folder, with the same split and the same URL shape.
                                photoFootDir = infoObj.getString("photo_folder");
                                String tempStrs[] = photoFootDir.split("/SD0/");
                                CameraConfig.photoLocalPath = photoFootDir + "/";
                                CameraConfig.photoUrl = ("http://" + CameraConfig.apHost + "/"
                                        + tempStrs[(tempStrs.length - 1)] + "/");
                                CameraConfig.photoThumbUrl = CameraConfig.photoUrl;
                            }
                            if (infoObj.has("event_folder")) {
                                eventFootDir = infoObj.getString("event_folder");
                                String tempStrs[] = eventFootDir.split("/SD0/");
                                CameraConfig.eventLocalPath = eventFootDir + "/";
                                CameraConfig.eventMovieUrl = ("http://" + CameraConfig.apHost + "/"
                                        + tempStrs[(tempStrs.length - 1)] + "/");
                                CameraConfig.eventSmallMovieUrl = CameraConfig.eventMovieUrl;
                                CameraConfig.eventThumbUrl = CameraConfig.eventMovieUrl;
                            }
                        } else {
                            // Suffixes for main videos, small videos, thumbnails and photos,
                            // appended to the folder roots below.
                            String d = "/M_video/";
                            String v = "/S_video/";
                            String iPoint = "/Thumb/";
                            String pPoint = "/M_photo/";
                            // Any app_type other than "DV" keeps the default suffixes.
                            if (infoObj.has("app_type")) {
                                String appType = infoObj.getString("app_type");
                                // "DV" cameras keep media directly in the folder roots
                                switch (appType) {
                                    case "DV":
                                        d = "/";
                                        v = "/";
                                        iPoint = "/";
                                        pPoint = "/";
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // When "media_folder" is present, "video_folder" is not read in this
                            // branch, so videoFootDir and the video URLs are not updated.
                            if (infoObj.has("media_folder")) {
                                String tempStr = infoObj.getString("media_folder");
                                // Drops the last character before finding the parent, so
                                // "/tmp/SD0/DCIM/" gives "/tmp/SD0/".
                                tempStr = tempStr.substring(0, tempStr.length() - 1);
                                int iNBStr = tempStr.lastIndexOf(47);
                                // Only sdCardDir is set from media_folder. The photo and event
                                // folders below are still read.
                                sdCardDir = tempStr.substring(0, iNBStr + 1);
                            } else if (infoObj.has("video_folder")) {
                                videoFootDir = infoObj.getString("video_folder");
                                // Trims one character before finding the parent, so
                                // "/tmp/SD0/DCIM/" and "/tmp/SD0/DCIM" both give "/tmp/SD0/".
                                String strVidStr = videoFootDir.substring(0, videoFootDir.length() - 1);
                                int iVidStr = strVidStr.lastIndexOf(47);
                                sdCardDir = videoFootDir.substring(0, iVidStr + 1);
                                // For "/tmp/SD0/DCIM", the split gives ["", "SD0/DCIM"].
                                // normalMovieUrl then ends in "/SD0/DCIM/M_video/", or in
                                // "/SD0/DCIM/" for "DV" cameras.
                                String tempStrs[] = videoFootDir.split("/tmp/");
                                CameraConfig.normalLocalPath = videoFootDir + d;
                                CameraConfig.normalMovieUrl = ("http://" + CameraConfig.apHost + "/"
                                        + tempStrs[(tempStrs.length - 1)] + d);
                                CameraConfig.normalSmallMovieUrl = ("http://" + CameraConfig.apHost + "/"
                                        + tempStrs[(tempStrs.length - 1)] + v);
                                CameraConfig.normalThumbUrl = ("http://" + CameraConfig.apHost + "/"
                                        + tempStrs[(tempStrs.length - 1)] + iPoint);
                            } else {
                                // With neither media_folder nor video_folder, the root falls back
                                // to "/tmp/", as on the other model.
                                sdCardDir = "/tmp/";
                            }
                            if (infoObj.has("photo_folder")) {
                                photoFootDir = infoObj.getString("photo_folder");
                                String tempStrs[] = photoFootDir.split("/tmp/");
                                // Photo files use the photo suffix, and photo thumbnails use the
                                // thumbnail suffix shared with videos.
                                CameraConfig.photoLocalPath = photoFootDir + pPoint;
                                CameraConfig.photoUrl = ("http://" + CameraConfig.apHost + "/"
                                        + tempStrs[(tempStrs.length - 1)] + pPoint);
                                CameraConfig.photoThumbUrl = ("http://" + CameraConfig.apHost + "/"
                                        + tempStrs[(tempStrs.length - 1)] + iPoint);
                            }
                            if (infoObj.has("event_folder")) {
                                eventFootDir = infoObj.getString("event_folder");
                                String tempStrs[] = eventFootDir.split("/tmp/");
                                // Event folders reuse the video suffixes for main, small and
                                // thumbnail files.
                                CameraConfig.eventLocalPath = eventFootDir + d;
                                CameraConfig.eventMovieUrl = ("http://" + CameraConfig.apHost + "/"
                                        + tempStrs[(tempStrs.length - 1)] + d);
                                CameraConfig.eventSmallMovieUrl = ("http://" + CameraConfig.apHost + "/"
                                        + tempStrs[(tempStrs.length - 1)] + v);
                                CameraConfig.eventThumbUrl = ("http://" + CameraConfig.apHost + "/"
                                        + tempStrs[(tempStrs.length - 1)] + iPoint);
                            }
                        }
                        Log.i("RemoteCam", "mSDCardDirectory:" + sdCardDir
                                + ", mVideoFootDir:" + videoFootDir + ", mPhotoFootDir:" + photoFootDir
                                + ", mEventFootDir:" + eventFootDir + ", fw_ver:" + firmwareVersion);
                        Log.i("RemoteCam", "URL_PREFIX_VIDEO:" + CameraConfig.normalLocalPath
                                + ", URL_FILE_PREFIX_VIDEO:" + CameraConfig.normalMovieUrl
                                + ", URL_FILE_PREFIX_VIDEO_SMALL:" + CameraConfig.normalSmallMovieUrl
                                + ", URL_FILE_PREFIX_VIDEO_THUMB:" + CameraConfig.normalThumbUrl);
                    }
                    // Every key except rval and msg_id is appended, whether or not the folder
                    // fields above were read. infoText is then sent and cleared.
                    for (Iterator<String> keys = infoObj.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        if (!key.equals("rval") && !key.equals("msg_id")) {
                            infoText += ("\n" + key + ": " + infoObj.getString(key));
                        }
                    }
                    // infoText also holds whatever events 15 and 16 added since the last event 17.
                    listener.handle(17, infoText);
                    // Nulled after sending, so the next event 17 carries only the lines gathered
                    // after this one.
                    infoText = null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 132:
                Logger2.info(LOG_TAG, "CMD_CHANNEL_ERROR_BROKEN_CHANNEL");
                // CCKit hears of the abort on the main thread, where the screens' abort
                // listeners change their views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        CCKit.getInstance().onConnectionAbort();
                    }
                });
                // Called at once on this thread, so it may run before the posted CCKit abort does.
                listener.handle(eventCode, eventData);
                break;
            default:
                // Unlisted codes pass through with their extras when a listener is set.
                Logger2.debug(LOG_TAG, "default type:" + eventCode);
                if (listener != null) {
                    listener.handle(eventCode, eventData, extras);
                }
                break;
        }
    }
}
