package com.garvevel.cckit;

/**
 * Mutable static endpoints and paths on the camera's local network; changes affect every later
 * reader.
 */
public class CameraConfig {
    public static String rtspStreamUrl = "rtsp://192.168.1.254/xxx.mov";

    //WIFI
    public static String wifiBaseUrl = "http://192.168.1.254:8192";

    public static String apBaseRtspUrl = "rtsp://192.168.42.1/live";

    public static String normalMovieUrl = "http://192.168.42.1/NORMAL/M_video/";
    public static String normalSmallMovieUrl = "http://192.168.42.1/NORMAL/S_video/";
    public static String normalThumbUrl = "http://192.168.42.1/NORMAL/Thumb/";
    public static String eventMovieUrl = "http://192.168.42.1/EVENT/M_video/";
    public static String eventSmallMovieUrl = "http://192.168.42.1/EVENT/S_video/";
    public static String eventThumbUrl = "http://192.168.42.1/EVENT/Thumb/";
    public static String photoUrl = "http://192.168.42.1/PHOTO/M_photo/";
    public static String photoThumbUrl = "http://192.168.42.1/PHOTO/Thumb/";


    /**
     * Paths on the device's storage, matching the "/tmp/SD0/" root used by CCKit.setStoragePath.
     */
    public static String normalLocalPath = "/tmp/SD0/NORMAL/M_video/";
    public static String eventLocalPath = "/tmp/SD0/EVENT/M_video/";
    public static String photoLocalPath = "/tmp/SD0/PHOTO/M_photo/";

    public static String typeA = "A";
    public static String typeB = "B";
    public static String typeT = "T";


    public static String prefixT1= "T1_";
    public static String prefixCarDV= "CarDV_";
    public static String prefixSA= "SA";

    /**
     * Key fields stay null until code outside this class assigns them.
     */
    public static String primaryKey;
    public static String secondaryKey;
    public static String thirdKey;
    public static String fourthKey;
    public static String fifthKey;
    public static String sixthKey;

}
