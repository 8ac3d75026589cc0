/*
 * Builds and strips the name parts used to find a recording's companion files. It works only on
 * the text after the last dot and on the posfix letters, which are read from CameraConfig at each
 * call, so results follow any change to those fields.
 */
package com.garvevel.utils;

import com.garvevel.cckit.CameraConfig;

/**
 * File names of the camera families. The first family (192.168.42.1) lists a recording as
 * "<stamp><typeA>.<ext>", e.g. "20240101_120000A.MP4" in M_video/; its small stream is
 * "<stamp><typeB>.MP4" in S_video/ and its thumbnail "<stamp><typeT>.JPG" in Thumb/ (photos the
 * same in PHOTO/Thumb/). The app names such a file "<stamp>.<ext>" without the posfix letter. The
 * posfix letters come from the camera's device info (CameraConfig.typeA, typeB, typeT: "A", "B",
 * "T" unless it says otherwise). Names of the second family and local files begin with the
 * timestamp as well, e.g. "2020_0315_142530_001.MP4".
 */
public class FileNameUtils {

    /**
     * The name without the extension ext, compared in any case: the timestamp stem the screens
     * read the date and time from. "2020_0315_142530_001.MP4" gives "2020_0315_142530_001". A
     * name with another extension is returned whole.
     */
    public static String extractTimestamp(String name, String ext) {
        // The dot belongs to ext: with ".MP4" the example loses ".MP4", while with "MP4" the
        // trailing dot would remain.
        int stemLength = name.length() - ext.length();
        // Requiring stemLength of 0 or more keeps the offset in range for a name shorter than ext.
        // Case is ignored, so ".mp4" also matches ".MP4".
        if (stemLength >= 0 && name.regionMatches(true, stemLength, ext, 0, ext.length())) {
            return name.substring(0, stemLength);
        }
        return name;
    }

    /**
     * The thumbnail of a file under the app's name, in Thumb/ on the camera and beside the
     * downloaded video: "20240101_120000.MP4" gives "20240101_120000T.JPG".
     */
    public static String toThumbnailName(String name) {
        return stem(name) + CameraConfig.typeT + ".JPG";
    }

    /**
     * The thumbnail in Thumb/ of a video under the name the camera lists:
     * "20240101_120000A.MP4" gives "20240101_120000T.JPG".
     */
    public static String videoThumbName(String fullName) {
        // The A posfix is dropped before typeT is added, so the listed name and the app's name
        // lead to the same thumbnail.
        return dropPosfix(stem(fullName)) + CameraConfig.typeT + ".JPG";
    }

    /**
     * The thumbnail in PHOTO/Thumb/ of a photo under the name the camera lists:
     * "20240101_120000A.JPG" gives "20240101_120000T.JPG".
     */
    public static String photoThumbName(String fullName) {
        return dropPosfix(stem(fullName)) + CameraConfig.typeT + ".JPG";
    }

    /**
     * The small stream in S_video/ of a video under the app's name: "20240101_120000.MP4" gives
     * "20240101_120000B.MP4".
     */
    public static String toRemoteName(String name) {
        int dot = name.lastIndexOf('.');
        // With no dot the extension is empty, so "clip" gives "clipB".
        String ext = dot < 0 ? "" : name.substring(dot);
        return stem(name) + CameraConfig.typeB + ext;
    }

    private static String stem(String name) {
        // Only the last extension is removed: "a.b.MP4" gives "a.b".
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    private static String dropPosfix(String stem) {
        String posfix = CameraConfig.typeA;
        // Removes the posfix once, and only at the end. With "A", "…_120000A" loses it and
        // "…_120000" stays as is; a null or empty posfix changes nothing.
        if (posfix != null && !posfix.isEmpty() && stem.endsWith(posfix)) {
            return stem.substring(0, stem.length() - posfix.length());
        }
        return stem;
    }
}
