/*
 * Plain mutable static fields with no accessors or locking: code that reads the camera writes
 * them, and the settings screens read them back. The lists start empty, and every index starts at
 * 0 except segmentIndex.
 */
package settings;

import java.util.ArrayList;

/**
 * The connected camera's settings as last read from it, shared by the settings screens of both
 * camera families. Index fields point into the option lists; segmentIndex counts from 1.
 */
public class AppConstants {
    public static String firmwareVersion = "";
    public static boolean audioEnabled;
    public static boolean recordingState;

    public static ArrayList<String> videoSizes = new ArrayList<>();
    public static int videoSizeIndex;
    public static ArrayList<String> segmentOptions = new ArrayList<>();
    public static int segmentIndex = 1;
    public static ArrayList<String> gsensorLevels = new ArrayList<>();
    public static int gsensorIndex;
}
