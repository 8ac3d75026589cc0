/*
 * Downloads a list of camera media files over HTTP on a background thread and reports progress and
 * results to a Handler as Message codes. For each file it picks a local path and streams the body
 * to disk. For videos it also scans the raw bytes for GPRMC sentences and writes each parsed point
 * to a companion text file, with times relative to the first point. After a video finishes, its
 * thumbnail is written as a JPG beside it, either from a bitmap already held or from an
 * asynchronous image request. A shared cancelled flag, set by cancel() or by any exception, stops
 * the loop and suppresses the final completion message.
 */
package com.garvevel.utils;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.net.Logger2;
import app.net.StorageUtils;
import com.garvevel.cckit.CCKit;
import com.garvevel.cckit.CameraConfig;
import com.garvevel.model.MediaFile;
import com.yanzhenjie.nohttp.rest.CacheMode;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;
import com.yanzhenjie.nohttp.tools.IOUtils;
import gps.GpsPoint;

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
 * Each run() handles the whole list once. Progress uses what 0, per-file completion 6, low space
 * 5, error 4, overall finish 1 or 2, and 7 when at least one file finished.
 */
public class MediaDownloader extends Thread {

    /**
     * Held weakly so this thread does not keep the handler reachable; run() reads it once at the
     * start.
     */
    private WeakReference<Handler> handlerRef;
    private ArrayList<MediaFile> mediaFiles;
    /**
     * Checked before each file and each 1024-byte read, so cancellation takes effect within one
     * read.
     */
    private boolean cancelled = false;

    public MediaDownloader(Handler mediaHandler, ArrayList<MediaFile> files) {
        this.handlerRef = new WeakReference<>(mediaHandler);
        this.mediaFiles = files;
    }

    @Override
    public void run() {
        super.run();

        Handler mediaHandler = handlerRef.get();
        Bundle bundle = new Bundle();
        // GPS scanning sees the stream in these 1024-byte chunks, so only the first GPRMC match in
        // a chunk is used, and a sentence that straddles two chunks is not seen.
        byte[] bytes = new byte[1024];
        String thirdFullPath, downloadPath;
        int percent, length;
        InputStream inputStream = null;
        FileOutputStream fos = null;
        HttpURLConnection connection = null;
        File videoFile = null, gpsFile = null;
        RandomAccessFile accessFile = null;
        boolean downloadCompleted = false;
        boolean hasSpaceAvailable = false;
        long freeSpace = 0;

        try {
            // The loop ends early on cancellation or on the low-space break; an exception jumps to
            // the catch.
            for (int i = 0; !cancelled && i < mediaFiles.size(); i++) {
                MediaFile mediaFile = mediaFiles.get(i);

                // Once a check reports at least 3000 free, the flag stays set and free space is
                // not queried again for later files.
                if (!hasSpaceAvailable) {
                    freeSpace = StorageUtils.getAvailableStorageMb();
                    Logger2.info("freeSpace:" + freeSpace);
                    if (freeSpace >= 3000L) {
                        hasSpaceAvailable = true;
                    }
                }
                // Below that threshold, each file must leave at least 200 after its size is taken
                // off. For example, free 2500 and size 2400 leaves 100, so message 5 is sent and
                // the loop ends, while size 100 leaves 2400 and the download goes ahead. The break
                // leaves cancelled false, so the finally block still sends 1 or 2.
                if (!hasSpaceAvailable && (freeSpace - mediaFile.size < 200)) {
                    mediaHandler.obtainMessage(5).sendToTarget();
                    break;
                }
                // Case-sensitive match on the URL; anything else is handled as a video.
                boolean isPicture = mediaFile.url.contains("JPG") || mediaFile.url.contains("JPEG");
                String videoPath = null;
                if (isPicture) {
                    thirdFullPath = childPath(CameraConfig.thirdKey, mediaFile.name);
                    downloadPath = mediaFile.url;
                } else {
                    // Downloads the HI stream in place of LO when the URL names a LO file; the
                    // local name still comes from fileName.
                    if (mediaFile.url.contains("LO.MOV")) {
                        downloadPath = mediaFile.url.replace("LO.MOV", "HI.MOV");
                    } else {
                        downloadPath = mediaFile.url;
                        Logger2.warn("Attention 不是双码流视频");
                    }
                    // Files whose attr contains RO get an _RO suffix before .MOV. The GPS path
                    // gets the same suffix when the first point is written.
                    if (mediaFile.attr.contains("RO")) {
                        thirdFullPath = childPath(CameraConfig.primaryKey, mediaFile.fileName.replace(".MOV", "_RO.MOV"));
                    } else {
                        thirdFullPath = childPath(CameraConfig.primaryKey, mediaFile.fileName);
                    }
                    videoPath = childPath(CameraConfig.fifthKey, mediaFile.fileName.replace(".MOV", ".txt"));
                }

                videoFile = new File(thirdFullPath);
                // Reset per file so the cancel and catch paths delete only this file's GPS track.
                gpsFile = null;

                if (!videoFile.exists()) {
                    videoFile.createNewFile();
                }

                Logger2.info("download localPath:" + thirdFullPath);
                URL url = new URL(downloadPath);
                Logger2.info("***Download path:" + mediaFile.url + ", size:" + mediaFile.size);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setRequestMethod("GET");

                // Opened in overwrite mode, so an existing file at this path is replaced, not
                // added to.
                fos = new FileOutputStream(videoFile, false);

                connection.connect();

                String videoLength;
                float totalsize = 0;
                // Pictures take their total from the Content-Length header, converted from bytes
                // to megabytes. Videos use mediaFile.size as the total, in the same unit as the
                // progress figure below. A Content-Length of -1 gives a negative total for
                // pictures.
                if (isPicture) {
                    int totalSize = connection.getContentLength();
                    totalsize = totalSize * 1.0f / 1024 / 1024;
                    videoLength = formatSize((double) totalsize);
                } else {
                    totalsize = mediaFile.size;
                    videoLength = formatSize((double) totalsize);
                }

                inputStream = connection.getInputStream();
                BufferedInputStream bf = new BufferedInputStream(inputStream, 8 * 1024);

                int startGpsTime = 0;
                int fileIntSize = 0;
                int count = 0;
                while (!cancelled && (length = bf.read(bytes)) != -1) {
                    String gpsStr;
                    if (!isPicture) {
                        // Only the bytes filled by this read are decoded.
                        gpsStr = new String(bytes, 0, length, "ascii");
                        if (gpsStr.contains("GPRMC")) {
                            int index = gpsStr.indexOf("GPRMC");
                            int lastIndex = index + 60;
                            // Requires 60 characters from the match plus at least one more after
                            // them, so a sentence near the end of the chunk is skipped.
                            if (lastIndex < gpsStr.length()) {
                                GpsPoint point = GprmcParser.parse(gpsStr.substring(index, lastIndex));
                                if (point != null) {
                                    if (mediaFile.attr.contains("RO") && !videoPath.contains("_RO")) {
                                        videoPath = videoPath.replace(".txt", "_RO.txt");
                                    }
                                    // gpsFile is set only once a point parses, so a video with no
                                    // GPRMC data leaves no text file.
                                    gpsFile = new File(videoPath);
                                    if (!gpsFile.exists()) {
                                        gpsFile.createNewFile();
                                        Logger2.info("download make file gpsFile:" + gpsFile);
                                        accessFile = new RandomAccessFile(gpsFile, "rwd");

                                        // The first point of a new file fixes the start time and
                                        // is stored with time 0; later points are stored as
                                        // offsets from it.
                                        startGpsTime = parseDurationSeconds(point.getTime());
                                        point.setTime(0);
                                        accessFile.write(point.toString().getBytes());
                                    } else {
                                        // Covers a text file left by an earlier run: the first
                                        // point seen in this run sets the start and gets offset 0.
                                        // Example: with a start of 12:00:05, a point at 12:00:35
                                        // is written with time 30.
                                        if (startGpsTime == 0) {
                                            startGpsTime = parseDurationSeconds(point.getTime());
                                        }
                                        point.setTime(parseDurationSeconds(point.getTime()) - startGpsTime);
                                        if (accessFile == null) {
                                            accessFile = new RandomAccessFile(gpsFile, "rwd");
                                        }
                                        // Appends at the current end so each point follows the
                                        // previous one, including points from an earlier run.
                                        accessFile.seek(gpsFile.length());
                                        Logger2.debug("write gprmc.......");
                                        accessFile.write(point.toString().getBytes());
                                    }
                                }
                            }
                        }
                    }
                    fos.write(bytes, 0, length);
                    fileIntSize += length;
                    count++;
                    // Videos send progress only on every fifth read, pictures after every read.
                    if (!isPicture && count < 5) {
                        continue;
                    }
                    count = 0;

                    // Bytes so far in megabytes; for example, 5,242,880 bytes gives 5.0.
                    double hasCompletedSize = fileIntSize * 1.0f / 1024 / 1024;
                    bundle.putString("hasCompleted", "" + formatSize(hasCompletedSize));
                    bundle.putString("total", videoLength);
                    // Whole percent, truncated: 5.0 of a 20.0 total gives 25.
                    percent = (int) (hasCompletedSize * 100 / totalsize);

                    bundle.putInt("percent", percent);
                    bundle.putInt("index", i + 1);
                    bundle.putInt("all", mediaFiles.size());      //最大文件数
                    Message msg = mediaHandler.obtainMessage();
                    msg.what = 0;
                    msg.setData(bundle);
                    msg.sendToTarget();
                }

                if (accessFile != null) {
                    accessFile.close();
                    accessFile = null;
                }
                // 下载完成
                fos.flush();
                fos.close();
                fos = null;
                bf.close();
                connection.disconnect();     //将Http连接关闭掉
                // A completed file reports 6 with arg1 set to 1 for pictures and 0 for videos, and
                // arg2 set to the file's position.
                if (!cancelled) {
                    mediaHandler.obtainMessage(6, isPicture ? 1 : 0, mediaFile.position).sendToTarget();
                    // Thumbnail saving runs after message 6. With requestThumbnail the file is
                    // written later, when the response arrives.
                    if (!isPicture) {
                        if (mediaFile.thumbnail == null) {
                            Logger2.info("***Download video bitmap == null");
                            requestThumbnail(mediaFile);
                        } else {
                            saveThumbnail(mediaFile.thumbnail, mediaFile);
                        }
                    }
                    downloadCompleted = true;
                } else {
                    // A cancelled file is removed along with its GPS track, so no partial download
                    // remains.
                    videoFile.delete();
                    if (accessFile != null) {
                        accessFile.close();
                    }
                    if (gpsFile != null) {
                        gpsFile.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Setting cancelled here keeps the finally block from sending 1 or 2. Message 4 then
            // carries the exception text under msg.
            cancelled = true;
            if (null != videoFile && videoFile.exists()) {
                videoFile.delete();
            }

            if (accessFile != null) {
                try {
                    accessFile.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (gpsFile != null && gpsFile.exists()) {
                gpsFile.delete();
            }

            Logger2.info("-->download error:" + e.getMessage());
            // bundle may still hold the progress keys from the last message 0.
            bundle.putString("msg", e.getMessage());
            Message msg = mediaHandler.obtainMessage();
            msg.what = 4;
            msg.setData(bundle);
            msg.sendToTarget();

        } finally {
            // Message 2 when the list had exactly one file, 1 otherwise. It is sent after a normal
            // end or the low-space break, not after cancel or error.
            if (!cancelled) {
                if (mediaFiles.size() == 1) {
                    mediaHandler.obtainMessage(2).sendToTarget();
                } else {
                    mediaHandler.obtainMessage(1).sendToTarget();
                }
            }
            // Sent whenever at least one file finished, even if a later file failed.
            if (downloadCompleted) {
                mediaHandler.obtainMessage(7).sendToTarget();
            }
            // fos is null after a normal finish, so here only the input stream and connection are
            // touched again; after an error, whatever that iteration left open is closed.
            try {
                IOUtils.closeQuietly(fos);
                IOUtils.closeQuietly(inputStream);
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }

        }
    }

    /**
     * Only sets the flag. run() notices it before its next read or file and then deletes the
     * partial file.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Asks the camera for the video's thumbnail through CCKit's request queue, bypassing any
     * cache. A non-null bitmap is saved with saveThumbnail; failures are ignored.
     */
    private void requestThumbnail(final MediaFile mediaFile) {
        Request<Bitmap> request = CCKit.getInstance().createImageRequest(mediaFile.url
                + "/?custom=1&cmd=4001");
        request.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);

        CCKit.getInstance().addRequest(0, request, new OnResponseListener<Bitmap>() {
            @Override
            public void onStart(int what) {

            }

            @Override
            public void onSucceed(int what, Response<Bitmap> response) {
                Logger2.info("requestVideoThumbnail response");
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
     * Writes the bitmap as a quality-100 JPEG into the primary directory, named after fileName
     * with its extension changed to .JPG; a fileName of CLIP0001.MOV gives CLIP0001.JPG. Errors
     * are printed and not passed on.
     */
    private void saveThumbnail(Bitmap bitmap, MediaFile mediaFile) {
        FileOutputStream out = null;
        try {
            String thumbFilePath = null;
            // The extension is tested on name but replaced in fileName, so both are expected to
            // end the same way.
            if (mediaFile.name.contains(".MOV")) {
                thumbFilePath = childPath(CameraConfig.primaryKey, mediaFile.fileName.replace(".MOV", ".JPG"));
            } else if (mediaFile.name.contains(".mov")) {
                thumbFilePath = childPath(CameraConfig.primaryKey, mediaFile.fileName.replace(".mov", ".JPG"));
            } else if (mediaFile.name.contains(".mp4")) {
                thumbFilePath = childPath(CameraConfig.primaryKey, mediaFile.fileName.replace(".mp4", ".JPG"));
            } else if (mediaFile.name.contains(".MP4")) {
                thumbFilePath = childPath(CameraConfig.primaryKey, mediaFile.fileName.replace(".MP4", ".JPG"));
            } else {
                // For any other extension, everything from the last dot in name onward is cut from
                // fileName at that same index.
                int pi = mediaFile.name.lastIndexOf(".");
                String baseName = mediaFile.fileName.substring(0, pi);
                thumbFilePath = childPath(CameraConfig.primaryKey, baseName + ".JPG");
            }

            out = new FileOutputStream(thumbFilePath);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

            out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Returns base/name unchanged, but first checks that its canonical form stays inside base. A
     * name such as ../x resolves outside and throws IOException, which in run() ends the batch
     * with message 4.
     */
    private static String childPath(String base, String name) throws IOException {
        String path = base + File.separator + name;
        String prefix = new File(base + File.separator).getCanonicalPath();
        // The trailing separator keeps a sibling such as base2 from passing the prefix test for
        // base.
        if (!prefix.endsWith(File.separator)) {
            prefix += File.separator;
        }
        if (!new File(path).getCanonicalPath().startsWith(prefix)) {
            throw new IOException("Invalid file name: " + name);
        }
        return path;
    }

    /**
     * Truncates the decimal text to at most two fractional digits without rounding. For example,
     * 12.3456 becomes 12.34, and 5.0 stays 5.0 because only one fractional digit exists.
     */
    private String formatSize(Double str) {
        StringBuilder sb = new StringBuilder();
        String result;
        String numberStr = String.valueOf(str);
        int end = numberStr.indexOf(".");
        sb.delete(0, sb.length());

        if (end != -1) {
            if (numberStr.length() >= end + 3) {
                result = sb.append(numberStr.substring(0, end)).append(numberStr.substring(end, end + 3)).toString();
            } else {
                result = sb.append(numberStr.substring(0, end)).append(numberStr.substring(end, end + 2)).toString();
            }
        } else {
            result = sb.append(numberStr).toString();
        }
        return result;
    }


    /**
     * Parses an HH:mm:ss string with SimpleDateFormat in the default time zone on its base date.
     * Returns -1 on any failure, including null input.
     */
    public int parseDurationSeconds(String gpsTimeStr) {
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("HH:mm:ss");
            Date date = inputFormat.parse(gpsTimeStr);
            // The cast applies to the millisecond value before the division by 1000. run() uses
            // only differences between two results.
            return (int) date.getTime() / 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
}
