/*
 * Downloads a list of camera media files one after another over HTTP on a background thread,
 * writing each to a local folder picked by its type and reporting progress, per-file completion,
 * low storage and errors to a Handler as numbered messages. For type 0 videos it also pulls GPRMC
 * sentences out of the streamed bytes into a per-video text track, and afterwards saves a JPEG
 * cover image, either the bitmap already on the MediaFile or one fetched through CCKit. The run
 * loop walks mediaFiles by index until the list ends, cancel() is called or an exception is
 * thrown. The cancelled flag is shared between cancel() and the loop, and it also decides whether
 * a final completion message is sent. A file left partly written by cancellation or an error is
 * deleted along with its GPS track.
 */
package com.garvevel.utils;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garvevel.cckit.CCKit;
import com.garvevel.cckit.CameraConfig;
import com.garvevel.model.MediaFile;
import com.yanzhenjie.nohttp.rest.CacheMode;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;
import com.yanzhenjie.nohttp.tools.IOUtils;

import gps.GpsPoint;
import app.net.Logger2;
import app.net.StorageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 多个文件下载线程
 */
public class MediaDownloadThread extends Thread {

    /**
     * Held weakly so this thread does not keep the handler alive; run() reads it once at start and
     * sends every message through that one instance.
     */
    private WeakReference<Handler> handlerRef;
    /**
     * Processed in list order by index; the list is kept as passed in, and its size is read again
     * before each file and in each progress message.
     */
    private ArrayList<MediaFile> mediaFiles;

    /**
     * Set by cancel(), by the low-space exit and by any exception; it is checked before each file
     * and before each read, and in finally it suppresses the completion message.
     */
    private boolean cancelled = false;

    public MediaDownloadThread(Handler mHandler, ArrayList<MediaFile> mediaFiles) {
        handlerRef = new WeakReference<>(mHandler);
        this.mediaFiles = mediaFiles;
    }

    @Override
    public void run() {
        super.run();
        Handler mHandler = handlerRef.get();
        HttpURLConnection connection = null;
        RandomAccessFile randomAccessFile = null;
        File targetFile = null;
        File gpsFile = null;
        InputStream is = null;
        FileOutputStream fileOutputStream = null;
        Bundle bundle = new Bundle();
        // Becomes true once any file finishes, so message 7 is still sent in finally even when a
        // later file fails or the run is cancelled.
        boolean isHasDownload = false;
        //每次读取数组长度
        byte data[] = new byte[1024];
        String path = null;
        String gpsPath = null;
        String downloadPath = null;
        int index = 0;

        long freeSpace = 0;
        // Once a reading of at least 3000 MB is seen, free space is not checked again for the rest
        // of the batch.
        boolean hasCheckSpace = false;
        try {
            //遍历添加的列表
            while (!cancelled) {
                if (index < mediaFiles.size()) {
                    MediaFile mediaFile = mediaFiles.get(index);
                    gpsFile = null;
                    targetFile = null;
                    randomAccessFile = null;
                    if (!hasCheckSpace) {
                        freeSpace = StorageUtils.getAvailableStorageMb();
                        Logger2.info("freeSpace:" + freeSpace);
                        if (freeSpace >= 3000L) hasCheckSpace = true;
                    }

                    // Below 3000 MB, a file is refused when less than 200 MB would remain, e.g.
                    // 1000 free and size 850 leaves 150, so message 5 is sent and the run ends
                    // with no completion message.
                    if (!hasCheckSpace && freeSpace - mediaFile.size < 200) {
                        //空间不足
                        mHandler.obtainMessage(5).sendToTarget();
                        cancelled = true;
                        return;
                    } else {
                        Logger2.info("mediaFile.flag:" + mediaFile.type + ", mediaFile.path:" + mediaFile.path + ", mediaFile.size:" + mediaFile.size);
                        // A name with path parts throws here; the catch below then ends the whole
                        // batch with message 4, not just this file.
                        checkFileName(mediaFile.name);
                        if (mediaFile.type != 1 && mediaFile.type != 3) {
                            // When the path contains "LO.MOV", every "LO" in it becomes "HI", e.g.
                            // ".../V1LO.MOV" becomes ".../V1HI.MOV".
                            downloadPath = mediaFile.path.contains("LO.MOV") ? mediaFile.path.replace("LO", "HI") : mediaFile.path;
                            // For types other than 0, every dot in the name becomes "_RO.", e.g.
                            // "V1.MP4" becomes "V1_RO.MP4" in the same folder.
                            path = mediaFile.type == 0 ? CameraConfig.primaryKey + File.separator + mediaFile.name : CameraConfig.primaryKey + File.separator + mediaFile.name.replace(".", "_RO.");
                            // Only ".MP4" is swapped for ".txt"; a name without it keeps its own
                            // extension in the GPS folder.
                            gpsPath = CameraConfig.fifthKey + File.separator + mediaFile.name.replace(".MP4", ".txt");
                        } else if (mediaFile.type == 1) {
                            path = CameraConfig.thirdKey + File.separator + mediaFile.name;
                            downloadPath = mediaFile.path;
                        } else {
                            path = CameraConfig.secondaryKey + File.separator + mediaFile.name;
                            downloadPath = mediaFile.path;
                        }
                        targetFile = new File(path);
                        if (!targetFile.exists()) {
                            targetFile.createNewFile();
                        }

                        //建立请求
                        Logger2.info("download localPath:" + path + ", downloadPath:" + downloadPath);
                        URL url = new URL(downloadPath);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setConnectTimeout(5000);
                        connection.setRequestMethod("GET");
                        // The stream is opened without append. A file already at path is
                        // replaced, not extended.
                        fileOutputStream = new FileOutputStream(targetFile, false);
                        int sumLen = 0;
                        String totalStr = null;
                        double total;
                        connection.connect();
                        // Content-Length in bytes is turned into MB, e.g. 5242880 gives 5.0; the
                        // other types take mediaFile.size as already in MB.
                        if (mediaFile.type == 1) {
                            total = (1.0f * connection.getContentLength()) / 1024 / 1024;    //取到网络数据流大小并且转为M
                        } else {
                            total = mediaFile.size;
                        }

                        totalStr = formatSize(total);

                        is = connection.getInputStream();
                        is = new BufferedInputStream(is, 8192);

                        int count = 0, hasDownload = 0;
                        int duration = 0;
                        // Each read fills at most the 1024-byte buffer; cancellation is seen
                        // between reads, not inside one.
                        while (!cancelled && (count = is.read(data)) != -1) {    //读取数据
                            if (mediaFile.type == 0) {
                                // Only flag 0 files are scanned for GPRMC sentences, in the bytes
                                // of this read only.
                                String pak = new String(data, 0, count, "ascii");
                                if (pak.contains("GPRMC")) {
                                    int start = pak.indexOf("GPRMC");
                                    // A sentence is parsed only if the 60-character window after
                                    // "GPRMC" lies wholly inside this read.
                                    int end = start + 60;
                                    if (end < pak.length()) {
                                        GpsPoint gpoint = GprmcParser.parse(pak.substring(start, end));
                                        if (gpoint != null) {
                                            // A file whose attr contains "RO" gets its track
                                            // written to "_RO.txt"; the check keeps the suffix
                                            // from being added twice.
                                            if (mediaFile.attr.contains("RO") && !gpsPath.contains("_RO")) {
                                                gpsPath = gpsPath.replace(".txt", "_RO.txt");
                                            }
                                            gpsFile = new File(gpsPath);
                                            // The first fix of this video creates or clears the
                                            // track file, records its
                                            // clock time as the base duration, and writes the
                                            // point with time 0. Later fixes are written as
                                            // seconds since that base, appended at the current
                                            // file length.
                                            if (randomAccessFile == null) {
                                                gpsFile.createNewFile();
                                                Logger2.info("download make file gpsFile:" + gpsFile);
                                                randomAccessFile = new RandomAccessFile(gpsFile, "rwd");
                                                randomAccessFile.setLength(0);
                                                duration = parseDuration(gpoint.getTime());
                                                gpoint.setTime(0);
                                                randomAccessFile.write(gpoint.toString().getBytes());
                                            } else {
                                                // When the stored base is 0, this fix's time becomes
                                                // the new base and it is written with time 0.
                                                if (duration == 0) {
                                                    duration = parseDuration(gpoint.getTime());
                                                }
                                                gpoint.setTime(parseDuration(gpoint.getTime()) - duration);
                                                // Seeking to the file's current length makes every
                                                // later point an append after the first one.
                                                randomAccessFile.seek(gpsFile.length());
                                                Logger2.debug("write gprmc.......");
                                                randomAccessFile.write(gpoint.toString().getBytes());
                                            }

                                        }
                                    }

                                }
                            }

                            fileOutputStream.write(data, 0, count);
                            hasDownload += count;
                            sumLen++;
                            // For types other than 1, a progress message goes out only every fifth
                            // read (about 5 KB); type 1 reports after every read.
                            if (mediaFile.type != 1) {
                                if (sumLen < 5) continue;
                            }
                            //换算为百分比
                            double shownum = (1.0f * hasDownload) / 1024 / 1024;

                            bundle.putString("hasCompleted", formatSize(shownum));
                            bundle.putString("total", totalStr);
                            // Percent is MB done over total MB, e.g. 2.5 of 10.0 gives 25.
                            int percent = (int) (shownum * 100 / total);
                            bundle.putInt("percent", percent);
                            bundle.putInt("index", (index + 1));
                            bundle.putInt("all", mediaFiles.size());
                            Message message = mHandler.obtainMessage();
                            message.what = 0;
                            message.setData(bundle);
                            //下载进度展示
                            message.sendToTarget();
                            sumLen = 0;
                        }
                        // Streams are closed and the references set to null here, so the finally
                        // block does not close them a second time.
                        if (randomAccessFile != null) randomAccessFile.close();
                        fileOutputStream.flush();
                        fileOutputStream.close();
                        fileOutputStream = null;
                        is.close();
                        is = null;
                        connection.disconnect();
                        connection = null;
                        // On cancel, the partial file and its GPS track are removed; the loop then
                        // stops at its next check, since cancelled stays set.
                        if (cancelled) {
                            targetFile.delete();
                            if (randomAccessFile != null) randomAccessFile.close();
                            if (gpsFile != null) gpsFile.delete();
                            index++;
                            continue;
                        }
                        // Message 6 carries the file's type as arg1 and its list position as arg2.
                        mHandler.obtainMessage(6, mediaFile.type, mediaFile.position).sendToTarget();
                        if (mediaFile.type == 0) {
                            //下载封面图
                            if (mediaFile.thumbnail == null) {
                                Logger2.info("***Download video bitmap == null");
                                // The thumbnail request runs asynchronously through CCKit, so the
                                // loop goes on to the next file without waiting for it.
                                requestThumbnail(mediaFile);
                            } else {
                                saveThumbnail(mediaFile.thumbnail, mediaFile);
                            }
                        }
                        isHasDownload = true;
                        index++;
                    }
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception, including a bad name or a failed connection, ends the whole batch and
            // is reported as message 4 with the exception text under "msg".
            e.printStackTrace();
            cancelled = true;
            //发生错误的话把已经下载的文件删除
            if (targetFile != null && targetFile.exists()) {
                targetFile.delete();
            }
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (gpsFile != null && gpsFile.exists()) {
                gpsFile.delete();
            }
            Logger2.info("-->download error:" + e.getMessage());
            bundle.putString("msg", e.getMessage());
            Message message = mHandler.obtainMessage();
            message.what = 4;
            message.setData(bundle);
            //下载失败
            message.sendToTarget();
        } finally {
            // A completion message is sent only when the run was not cancelled and no error
            // occurred: 2 for a single file, 1 for a batch. The early return for low space counts
            // as cancelled.
            if (!cancelled) {
                if (mediaFiles.size() == 1) {
                    mHandler.obtainMessage(2).sendToTarget();
                } else {
                    mHandler.obtainMessage(1).sendToTarget();
                }
            }
            if (isHasDownload) mHandler.obtainMessage(7).sendToTarget();
            try {
                // Closes whatever the loop left open when it stopped between opening and its own
                // close calls.
                IOUtils.closeQuietly(fileOutputStream);
                IOUtils.closeQuietly(is);
                if (connection != null) connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //停止下载任务
    public void cancel() {
        // Takes effect at the next read or before the next file; the file being downloaded is then
        // deleted.
        cancelled = true;
    }

    /**
     * 获取文件的封面图
     */
    private void requestThumbnail(final MediaFile mediaFile) {
        // Type -1 uses the event thumbnail URL and every other type the normal one; the file name
        // is mapped through FileNameUtils.toThumbnailName.
        String url = mediaFile.type == -1 ? CameraConfig.eventThumbUrl : CameraConfig.normalThumbUrl;
        Request<Bitmap> request = CCKit.getInstance().createImageRequest(url + FileNameUtils.toThumbnailName(mediaFile.name));
        request.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
        CCKit.getInstance().addRequest(0, request, new OnResponseListener<Bitmap>() {
            @Override
            public void onStart(int what) {

            }

            @Override
            public void onSucceed(int what, Response<Bitmap> response) {
                Logger2.info("requestVideoThumbnail response");
                // A failed request or an empty bitmap saves nothing and reports nothing to the
                // handler.
                if (response.get() != null) {
                    saveThumbnail(response.get(), mediaFile);
                }
            }

            @Override
            public void onFailed(int what, Response response) {

            }

            @Override
            public void onFinish(int what) {

            }
        });
    }

    /**
     * 保存封面图
     */
    private void saveThumbnail(Bitmap bitmap, MediaFile mediaFile) {
        FileOutputStream outputStream = null;
        try {
            checkFileName(mediaFile.name);
            String path;
            // The extension is tested on fileName but the replacement is made on name, e.g. name
            // "V1.MOV" gives "V1.JPG" in the primary folder.
            if (mediaFile.fileName.contains(".MOV")) {
                path = CameraConfig.primaryKey + File.separator + mediaFile.name.replace(".MOV", ".JPG");
            } else if (mediaFile.fileName.contains(".mov")) {
                path = CameraConfig.primaryKey + File.separator + mediaFile.name.replace(".mov", ".JPG");

            } else if (mediaFile.fileName.contains(".mp4") && mediaFile.name.contains("A.mp4")) {
                // Only a name ending in "A.mp4" takes this branch, e.g. "V1A.mp4" gives "V1T.JPG".
                path = CameraConfig.primaryKey + File.separator + mediaFile.name.replace("A.mp4", "T.JPG");
            } else if (mediaFile.fileName.contains(".MP4")) {
                path = CameraConfig.primaryKey + File.separator + FileNameUtils.toThumbnailName(mediaFile.name);
            } else {
                // The cut position comes from fileName and is applied to name, then "T.JPG" is
                // appended.
                int endIndex = mediaFile.fileName.lastIndexOf(".");
                path = CameraConfig.primaryKey + File.separator + mediaFile.name.substring(0, endIndex) + "T.JPG";
            }
            outputStream = new FileOutputStream(path);
            // Written as JPEG at quality 100; any failure here or in checkFileName is only
            // printed, so the download itself still counts as done.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(outputStream);
        }
    }

    /**
     * 文件名只能是单个路径分量
     */
    private static void checkFileName(String name) throws IOException {
        // Accepts only a single path component, e.g. "V1.MP4" passes while "a/V1.MP4" fails
        // because File.getName() returns "V1.MP4".
        if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name)
                || !new File(name).getName().equals(name)) {
            throw new IOException("Invalid file name: " + name);
        }
    }

    /**
     * 格式化单位
     */
    private String formatSize(Double size) {
        StringBuilder builder = new StringBuilder();
        String filesize = String.valueOf(size);
        // Keeps at most two decimals by cutting the text, not rounding, e.g. 12.3456 gives
        // "12.34".
        int indexPoint = filesize.indexOf(".");
        builder.delete(0, builder.length());//清空
        if (indexPoint != -1) {
            if (filesize.length() >= indexPoint + 3) {
                builder.append(filesize.substring(0, indexPoint)).append(filesize.substring(indexPoint, indexPoint + 3));
            } else {
                // With only one decimal digit the text stays as it is, e.g. 5.0 gives "5.0".
                builder.append(filesize.substring(0, indexPoint)).append(filesize.substring(indexPoint, indexPoint + 2));
            }
        } else {
            builder.append(filesize);
        }
        return builder.toString();
    }

    public int parseDuration(String durationTxt) {
        int duration = -1;
        // Reads only an HH:mm:ss time and returns seconds taken from the parsed Date, or -1 when
        // the text does not parse.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        try {
            Date date = format.parse(durationTxt);
            duration = (int) date.getTime() / 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return duration;
    }
}
