/*
 * Holds stateless static helpers that read GPRMC text in three forms, plus one coordinate
 * conversion. readSentence scans raw bytes for the first sentence, and parseTrack feeds each line
 * of a text file to parse. parse turns one sentence into a GpsPoint of signed degrees and seconds
 * of the day, using toDegrees. Any bad field inside parse surfaces as a NumberFormatException and
 * becomes null, so callers only check for null.
 */
package com.garvevel.utils;

import app.media.CoordinateConverter;
import app.net.Logger2;
import gps.GpsPoint;

import com.baidu.mapapi.model.LatLng;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Reads GPRMC sentences: the one a camera photo carries in its bytes, the ones the camera streams
 * inside a video (taken by the downloaders) and the lines of a track .txt (written with
 * GpsPoint.toString()). Also turns a WGS-84 fix into the Baidu map's BD-09 coordinates.
 */
public class GprmcParser {
    private static final String TAG = "GprmcParser";
    private static final String SENTENCE_START = "$GPRMC";
    // NMEA caps a sentence at 82 characters
    private static final int MAX_SENTENCE = 82;

    /**
     * Parses "[$]GPRMC,hhmmss[.sss],A,ddmm.mmmm,N|S,dddmm.mmmm,E|W[,...]"; anything after the
     * longitude's hemisphere may be missing (the downloaders cut sentences to 60 characters).
     * South and west are negative; the point's time is the time of day in seconds.
     *
     * @return the fix, or null for no fix (status V) or a short or unreadable sentence
     */
    public static GpsPoint parse(String sentence) {
        if (sentence == null) {
            return null;
        }
        // Searching for "GPRMC" instead of "$GPRMC" accepts a sentence with or without the dollar
        // sign and with any text in front of it.
        int start = sentence.indexOf("GPRMC");
        if (start < 0) {
            return null;
        }
        // The limit -1 keeps empty trailing fields. After the split, 1 is the time, 2 the status,
        // 3 and 4 the latitude and its side, and 5 and 6 the longitude and its side.
        String[] fields = sentence.substring(start).split(",", -1);
        if (fields.length < 7 || !"A".equals(fields[2].trim())) {
            return null;
        }
        try {
            String time = fields[1].trim();
            // Only hhmmss is read and any fraction is dropped: "142530.000" gives 14*3600 + 25*60
            // + 30 = 51930.
            if (time.length() < 6) {
                return null;
            }
            int seconds = Integer.parseInt(time.substring(0, 2)) * 3600
                    + Integer.parseInt(time.substring(2, 4)) * 60
                    + Integer.parseInt(time.substring(4, 6));
            double latitude = toDegrees(fields[3], fields[4], "N", "S");
            double longitude = toDegrees(fields[5], fields[6], "E", "W");
            return new GpsPoint(latitude, longitude, seconds);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The first GPRMC sentence found in the file's bytes (a camera photo holds one inside the
     * JPEG data; a text file holds it as a line), from "$GPRMC" to the first control or non-ASCII
     * byte.
     *
     * @return the sentence, or null when the file has none or can't be read
     */
    public static String readSentence(File file) {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            byte[] buffer = new byte[8192];
            StringBuilder sentence = null;
            // How many characters of "$GPRMC" the bytes just read have matched in a row.
            int matched = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                for (int i = 0; i < count; i++) {
                    int b = buffer[i] & 0xff;
                    if (sentence != null) {
                        // The sentence ends at the first byte outside printable ASCII, such as the
                        // CR or LF of a text line, or once 82 characters, counting "$GPRMC", are
                        // held.
                        if (b < 0x20 || b > 0x7e || sentence.length() >= MAX_SENTENCE) {
                            return sentence.toString();
                        }
                        sentence.append((char) b);
                    } else if (b == SENTENCE_START.charAt(matched)) {
                        matched++;
                        if (matched == SENTENCE_START.length()) {
                            sentence = new StringBuilder(SENTENCE_START);
                        }
                    } else {
                        // A mismatched '$' counts as the start of a new match, so "$$GPRMC" is
                        // still found.
                        matched = b == '$' ? 1 : 0;
                    }
                }
            }
            // Reaching end of file while collecting returns what was gathered so far.
            return sentence == null ? null : sentence.toString();
        } catch (IOException e) {
            Logger2.error(TAG, "readSentence " + file + ": " + e.getMessage());
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * The fixes of a track file, one per GPRMC line, in file order (lines that don't parse are
     * skipped). A missing or unreadable file gives an empty list.
     */
    public static ArrayList<GpsPoint> parseTrack(String path) {
        ArrayList<GpsPoint> points = new ArrayList<GpsPoint>();
        if (path == null || !new File(path).isFile()) {
            return points;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "US-ASCII"));
            String line;
            while ((line = reader.readLine()) != null) {
                GpsPoint point = parse(line);
                if (point != null) {
                    points.add(point);
                }
            }
        } catch (IOException e) {
            Logger2.error(TAG, "parseTrack " + path + ": " + e.getMessage());
        } finally {
            close(reader);
        }
        return points;
    }

    /** A WGS-84 position (as the GPS gives it) in the Baidu map's BD-09 coordinates. */
    public static LatLng convertToBaidu(LatLng wgs84) {
        // The converter takes longitude first and returns longitude at index 0 and latitude at
        // index 1, the reverse of LatLng's order.
        double[] bd09 = CoordinateConverter.wgs84ToBd09(wgs84.longitude, wgs84.latitude);
        return new LatLng(bd09[1], bd09[0]);
    }

    /** "ddmm.mmmm" (or "dddmm.mmmm") with its hemisphere letter as signed degrees. */
    private static double toDegrees(String value, String hemisphere, String positive, String negative) {
        String side = hemisphere.trim();
        // An empty or unknown side letter throws, and parse turns that into null, just as it does
        // for an unreadable number.
        if (!side.equals(positive) && !side.equals(negative)) {
            throw new NumberFormatException("hemisphere " + hemisphere);
        }
        double raw = Double.parseDouble(value.trim());
        // The whole degrees are the digits before the last two ahead of the point. "3113.5000"
        // gives 31 degrees and 13.5 minutes: 31 + 13.5/60 = 31.225, or -31.225 for S.
        int degrees = (int) (raw / 100);
        double result = degrees + (raw - degrees * 100) / 60;
        return side.equals(negative) ? -result : result;
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            // A failing close is ignored, since the data has already been read.
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
