/*
 * Sets up storage for the app: the NoHttp client with a disk cache in the directory chosen by
 * getCacheDirPath, and a tree of media folders on external storage whose absolute paths are stored
 * in static CameraConfig fields. It also reports free external space in megabytes. Those
 * CameraConfig fields are set by this class only once createAppDirs has run.
 */
package app.net;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.garvevel.cckit.CameraConfig;
import com.yanzhenjie.nohttp.InitializationConfig;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.OkHttpNetworkExecutor;
import com.yanzhenjie.nohttp.cache.DiskCacheStore;

import java.io.File;

public class StorageUtils {

    public static void initNoHttp(Context context) {
        String cachePath = StorageUtils.getCacheDirPath(context);
        DiskCacheStore diskCacheStore = new DiskCacheStore(cachePath);
        NoHttp.initialize(InitializationConfig.newBuilder(context)
                // connection timeout
                .connectionTimeout(15 * 1000)
                // read timeout
                .readTimeout(15 * 1000)
                // disk cache store
                .cacheStore(diskCacheStore)
                // network executor
                .networkExecutor(new OkHttpNetworkExecutor())
                .build());
    }

    /**
     * Gets the local path to the cache directory.
     * @param context The context calling the api
     * @return the cache directory path
     */
    public static String getCacheDirPath(Context context) {
        String cachePath = null;
        // External cache is tried when external storage is mounted or is built in (not removable);
        // getExternalCacheDir can still return null, and then the internal cache directory is
        // used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            File externalCacheDir = context.getExternalCacheDir();
            if (externalCacheDir != null) {
                cachePath = externalCacheDir.getAbsolutePath();
            }
        }
        if (cachePath == null) {
            cachePath = context.getCacheDir().getAbsolutePath();
        }
        return cachePath;
    }

    public static void createAppDirs(Context context, String appName, String cameraLocalPhotoDirName, String cameraLocalVideoDirName, String cameraLocalVoiceDirName) {

        String path = Environment.getExternalStorageDirectory().getAbsolutePath();

        // mkdir creates a single level, so the app folder is made before each subfolder; its
        // boolean result is not checked.
        File appDir = new File(path + File.separator + appName);
        if (!appDir.exists())
            appDir.mkdir();

        //local photo
        if (cameraLocalPhotoDirName == null)
            cameraLocalPhotoDirName = appName + " Photos";

        // A null photo folder name defaults to appName plus " Photos", e.g. appName "Cam" gives
        // <external root>/Cam/Cam Photos, stored in CameraConfig.thirdKey.
        File localPhotoDir = new File(appDir.getAbsolutePath() + "/" + cameraLocalPhotoDirName);
        if (!localPhotoDir.exists())
            localPhotoDir.mkdir();
        CameraConfig.thirdKey = localPhotoDir.getAbsolutePath();
        Logger2.log("CCKit localPhotoDir:" + CameraConfig.thirdKey);

        //local video
        if (cameraLocalVideoDirName == null)
            cameraLocalVideoDirName = appName + " Videos";


        // The video folder likewise defaults to appName plus " Videos"; the cut-video and GPS-text
        // folder names are always built from appName, and bin has a fixed name.
        File localVideoDir = new File(appDir.getAbsolutePath() + "/" + cameraLocalVideoDirName);
        if (!localVideoDir.exists())
            localVideoDir.mkdir();
        CameraConfig.primaryKey = localVideoDir.getAbsolutePath();
        Logger2.log("CCKit localVideoDir:" + CameraConfig.primaryKey);

        File localCutVideoDir = new File(appDir.getAbsolutePath() + "/" + appName + " CutVideos");
        if (!localCutVideoDir.exists())
            localCutVideoDir.mkdir();
        CameraConfig.fourthKey = localCutVideoDir.getAbsolutePath();
        Logger2.log("CCKit Cut localVideoDir:" + CameraConfig.fourthKey);

        File localGpsDir = new File(appDir.getAbsolutePath() + "/" + appName + " VideoGpsTxt");
        if (!localGpsDir.exists())
            localGpsDir.mkdir();
        CameraConfig.fifthKey = localGpsDir.getAbsolutePath();
        Logger2.log("CCKit local Movies GPS Dir:" + CameraConfig.fifthKey);

        File localBinDir = new File(appDir.getAbsolutePath() + "/bin");
        if (!localBinDir.exists())
            localBinDir.mkdir();
        CameraConfig.sixthKey = localBinDir.getAbsolutePath();
        Logger2.log("CCKit localBinDir:" + CameraConfig.sixthKey);

        // The voice folder is made only when a name is given, and that name is appended to appName
        // with no separator, e.g. "Cam" and "Voice" give a folder named CamVoice; otherwise
        // secondaryKey is left as it was.
        if (cameraLocalVoiceDirName != null) {
            File localVoiceDir = new File(appDir.getAbsolutePath() + "/" + appName + cameraLocalVoiceDirName);
            if (!localVoiceDir.exists())
                localVoiceDir.mkdir();
            CameraConfig.secondaryKey = localVoiceDir.getAbsolutePath();
            Logger2.log("CCKit localVoiceDir:" + CameraConfig.secondaryKey);
        }
    }

    /**
     * 获取SDcard剩余容量
     *
     * @return 外存容量
     */
    public static long getAvailableStorageMb() {

        // Returns free space in whole megabytes, truncated by integer division, or -1 when not
        // mounted; e.g. 500000 available blocks of 4096 bytes are 2048000000 bytes, which gives
        // 1953 MB.
        if (isExternalStorageMounted()) {
            File storageDir = Environment.getExternalStorageDirectory();
            StatFs fs = new StatFs(storageDir.getPath());
            long blockSize = fs.getBlockSize();//SD卡的Block大小(字节)
            long blockCounts = fs.getAvailableBlocks();//可用Block数量
            // Both factors are long, so the product does not overflow int.
            return blockCounts * blockSize / 1024 / 1024;//单位：MB
        } else {
            return -1;
        }
    }

    //外部存储是否已挂载
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

}
