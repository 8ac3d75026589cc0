/*
 * Static endpoints for two camera address families. One host serves an RTSP stream and an HTTP
 * base on port 8192; the other serves live RTSP and HTTP folders for normal, event and photo files
 * with thumbnails. The class also holds card paths, type letters, filename prefixes and six key
 * slots.
 */
package com.garvevel.cckit;

public class CameraConfig {
    /**
     * Addresses of the two camera families. The system properties "cardvr.camera.ap" and
     * "cardvr.camera.wifi" point them at another host (the camera stand-in on this machine); unset,
     * they are the cameras' own addresses.
     */
    public static String apHost = System.getProperty("cardvr.camera.ap", "192.168.42.1");
    public static String wifiHost = System.getProperty("cardvr.camera.wifi", "192.168.1.254");

    public static String rtspStreamUrl = "rtsp://" + wifiHost + "/xxx.mov";

    //WIFI
    public static String wifiBaseUrl = "http://" + wifiHost + ":8192";

    public static String apBaseRtspUrl = "rtsp://" + apHost + "/live";

    public static String normalMovieUrl = "http://" + apHost + "/NORMAL/M_video/";
    public static String normalSmallMovieUrl = "http://" + apHost + "/NORMAL/S_video/";
    public static String normalThumbUrl = "http://" + apHost + "/NORMAL/Thumb/";
    public static String eventMovieUrl = "http://" + apHost + "/EVENT/M_video/";
    public static String eventSmallMovieUrl = "http://" + apHost + "/EVENT/S_video/";
    public static String eventThumbUrl = "http://" + apHost + "/EVENT/Thumb/";
    public static String photoUrl = "http://" + apHost + "/PHOTO/M_photo/";
    public static String photoThumbUrl = "http://" + apHost + "/PHOTO/Thumb/";


    /**
     * Paths on the camera's card under /tmp/SD0, following the same folder layout as the HTTP
     * URLs.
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
     * These six keys are never assigned here, so they stay null until set elsewhere.
     */
    public static String primaryKey;
    public static String secondaryKey;
    public static String thirdKey;
    public static String fourthKey;
    public static String fifthKey;
    public static String sixthKey;

}
