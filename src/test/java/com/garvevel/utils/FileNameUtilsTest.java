/*
 * Checks that FileNameUtils builds timestamp, thumbnail and remote names from the suffixes held in
 * CameraConfig's static fields, including after a test changes those fields.
 */
package com.garvevel.utils;

import static org.junit.Assert.assertEquals;

import com.garvevel.cckit.CameraConfig;

import org.junit.After;
import org.junit.Test;

public class FileNameUtilsTest {

    @After
    public void restorePosfixes() {
        // The suffixes are static and shared by every test, so each test's changes are undone
        // here.
        CameraConfig.typeA = "A";
        CameraConfig.typeB = "B";
        CameraConfig.typeT = "T";
    }

    @Test
    public void theCameraNameFormsFollowTheDevicePosfixes() {
        // The extension matches regardless of case, while a different extension leaves the name
        // whole.
        assertEquals("2020_0315_142530_001", FileNameUtils.extractTimestamp("2020_0315_142530_001.mp4", ".MP4"));
        assertEquals("2020_0315_142530_001.JPG", FileNameUtils.extractTimestamp("2020_0315_142530_001.JPG", ".MP4"));
        assertEquals("20240101_120000T.JPG", FileNameUtils.videoThumbName("20240101_120000A.MP4"));
        assertEquals("20240101_120000T.JPG", FileNameUtils.toThumbnailName("20240101_120000.MP4"));
        assertEquals("20240101_120000B.MP4", FileNameUtils.toRemoteName("20240101_120000.MP4"));

        CameraConfig.typeA = "_N";
        CameraConfig.typeT = "_T";
        assertEquals("20240101_120000_T.JPG", FileNameUtils.photoThumbName("20240101_120000_N.JPG"));
    }
}
