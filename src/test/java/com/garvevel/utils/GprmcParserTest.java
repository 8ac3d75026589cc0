/*
 * Exercises GprmcParser under Robolectric with a plain Application. It turns single $GPRMC
 * sentences into signed degrees and seconds of the day, and rejects void or malformed ones. It
 * reads a track file back in order and pulls a sentence out of a photo's bytes. It also checks the
 * WGS-84 to GCJ-02 and BD-09 shifts made through CoordinateConverter. Coordinates are compared
 * within MINUTE_STEP, the rounding that four-decimal minutes leave.
 */
package com.garvevel.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.media.CoordinateConverter;
import gps.GpsPoint;

import com.baidu.mapapi.model.LatLng;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GprmcParserTest {
    // Tiananmen: 39°54.5538'N 116°23.8457'E
    private static final String FIX = "$GPRMC,083559.000,A,3954.5538,N,11623.8457,E,0.0,0.0,010124,,,A*63";
    /**
     * These are the degrees FIX encodes: 39 + 54.5538 / 60 = 39.90923 and 116 + 23.8457 / 60 =
     * 116.3974283.
     */
    private static final double LAT = 39.90923;
    private static final double LNG = 116.397428;
    // GPRMC minutes carry four decimals, about 2e-6 degrees
    private static final double MINUTE_STEP = 2e-6;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aFixGivesSignedDegreesAndTheTimeOfDay() {
        GpsPoint north = GprmcParser.parse(FIX);
        assertEquals(LAT, north.getLatitude(), MINUTE_STEP);
        assertEquals(LNG, north.getLongitude(), MINUTE_STEP);
        // 083559 is 8 h 35 min 59 s, which is 28800 + 2100 + 59 = 30959 seconds after midnight.
        assertEquals(8 * 3600 + 35 * 60 + 59, north.getTimeSeconds());
        assertEquals("08:35:59", north.getTime());

        // S and W make both signs negative: 33 + 51.9 / 60 = 33.865 and 151 + 12.6 / 60 = 151.21.
        // An empty date field is still accepted.
        GpsPoint south = GprmcParser.parse("$GPRMC,235959.000,A,3351.9000,S,15112.6000,W,0.0,0.0,,,,A*6D");
        assertEquals(-33.865, south.getLatitude(), MINUTE_STEP);
        assertEquals(-151.21, south.getLongitude(), MINUTE_STEP);
        // 235959 is the last second of the day, 86399.
        assertEquals(86399, south.getTimeSeconds());

        // the downloaders hand over 60 characters from "GPRMC", without the '$'
        GpsPoint cut = GprmcParser.parse(FIX.substring(1, 61));
        // The cut drops the '$' and the trailing ",A*63", so parse must accept a sentence without
        // its checksum as long as both coordinates and hemispheres are whole.
        assertEquals(LAT, cut.getLatitude(), MINUTE_STEP);
        assertEquals(LNG, cut.getLongitude(), MINUTE_STEP);
    }

    @Test
    public void noFixOrABadSentenceGivesNull() {
        // Status V in place of A must give null even though every coordinate field is well formed.
        assertNull(GprmcParser.parse(FIX.replace(",A,3954", ",V,3954")));
        // Each of the following cases breaks one part: a sentence cut inside the longitude, an
        // unknown hemisphere letter, a time too short for hhmmss, a sentence type other than
        // GPRMC, and null.
        assertNull(GprmcParser.parse("$GPRMC,083559.000,A,3954.5538,N,116"));
        assertNull(GprmcParser.parse("$GPRMC,083559.000,A,3954.5538,X,11623.8457,E,0.0"));
        assertNull(GprmcParser.parse("$GPRMC,0835,A,3954.5538,N,11623.8457,E,0.0"));
        assertNull(GprmcParser.parse("$GPGGA,083559.000,3954.5538,N,11623.8457,E,1,8"));
        assertNull(GprmcParser.parse(null));
    }

    @Test
    public void aTrackWrittenByTheDownloadersIsReadBackInOrder() throws Exception {
        double[][] fixes = { { 39.90923, 116.397428 }, { 39.91, 116.4 }, { -33.865, -151.21 } };
        File track = tmp.newFile("20240101_120000A.txt");
        RandomAccessFile out = new RandomAccessFile(track, "rwd");
        for (int i = 0; i < fixes.length; i++) {
            // Records are written back to back with nothing added between them, so parseTrack must
            // split them itself. The third argument, i * 5, is read back as the seconds of the
            // day.
            out.write(new GpsPoint(fixes[i][0], fixes[i][1], i * 5).toString().getBytes());
        }
        out.close();

        ArrayList<GpsPoint> points = GprmcParser.parseTrack(track.getPath());
        assertEquals(fixes.length, points.size());
        for (int i = 0; i < fixes.length; i++) {
            assertEquals(fixes[i][0], points.get(i).getLatitude(), MINUTE_STEP);
            assertEquals(fixes[i][1], points.get(i).getLongitude(), MINUTE_STEP);
            assertEquals(i * 5, points.get(i).getTimeSeconds());
        }
        // A file that does not exist gives an empty list rather than an exception.
        assertTrue(GprmcParser.parseTrack(new File(tmp.getRoot(), "missing.txt").getPath()).isEmpty());
    }

    @Test
    public void aPhotoGivesTheSentenceInsideItsBytes() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG start and APP1 bytes, then a stray "$G" followed by a non-text byte, so
        // readSentence must skip a '$' that does not open a whole sentence.
        jpeg.write(new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe1, '$', 'G', 0x10 });
        // The sentence ends in CRLF and is followed by a zero byte and the JPEG end marker. The
        // assertion below shows that it comes back without the line ending.
        jpeg.write((FIX + "\r\n").getBytes("US-ASCII"));
        jpeg.write(new byte[] { 0, (byte) 0xff, (byte) 0xd9 });
        File photo = tmp.newFile("20240101_120000A.JPG");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(jpeg.toByteArray());
        out.close();

        assertEquals(FIX, GprmcParser.readSentence(photo));
        // An empty file holds no sentence and gives null.
        assertNull(GprmcParser.readSentence(tmp.newFile("plain.JPG")));
    }

    @Test
    public void wgs84IsShiftedForTheMapsInsideChinaOnly() {
        // values from the published GCJ-02 and BD-09 formulas, worked out apart from the app
        double[] gcj = CoordinateConverter.wgs84ToGcj02(LNG, LAT);
        // wgs84ToGcj02 takes and returns longitude first. Inside China it moves this point about
        // 0.00624° east and 0.00140° north.
        assertArrayEquals(new double[] { 116.403671626, 39.910633506 }, gcj, 1e-8);
        // convertToBaidu takes a LatLng, latitude first. Its result lies about 0.0064° east and
        // 0.0063° north of the GCJ-02 point above.
        LatLng baidu = GprmcParser.convertToBaidu(new LatLng(LAT, LNG));
        assertEquals(39.916972856, baidu.latitude, 1e-8);
        assertEquals(116.410044102, baidu.longitude, 1e-8);
        // back again within the one-step inverse's error (well under a metre)
        assertArrayEquals(new double[] { LNG, LAT }, CoordinateConverter.bd09ToWgs84(baidu.longitude, baidu.latitude), 1e-5);

        // London is outside China: no GCJ-02 shift
        assertArrayEquals(new double[] { -0.1278, 51.5074 }, CoordinateConverter.wgs84ToGcj02(-0.1278, 51.5074), 0);
    }
}
