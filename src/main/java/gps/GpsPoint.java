/*
 * Holds a fixed position and a changeable time, and formats them as a checksummed NMEA GPRMC
 * sentence.
 */
package gps;

import java.util.Locale;

/**
 * One GPS fix: latitude and longitude in WGS-84 degrees (south and west negative) and a time in
 * seconds, first the fix's time of day and, once a track writer sets it, the offset from the
 * track's first fix. toString() is the GPRMC line the track files hold, the form GprmcParser reads.
 */
public class GpsPoint {
    private final double latitude;
    private final double longitude;
    private int time;

    public GpsPoint(double latitude, double longitude, int time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** The time as "HH:mm:ss". */
    public String getTime() {
        // Hours are not taken modulo 24; e.g. 45296 seconds gives 12:34:56.
        return String.format(Locale.US, "%02d:%02d:%02d", time / 3600, time / 60 % 60, time % 60);
    }

    public void setTime(int seconds) {
        this.time = seconds;
    }

    public int getTimeSeconds() {
        return time;
    }

    @Override
    public String toString() {
        // Speed and course are written as 0.0 and the date field is left empty; each coordinate is
        // degrees and decimal minutes, followed by its hemisphere letter.
        String body = String.format(Locale.US, "GPRMC,%02d%02d%02d.000,A,%s,%s,%s,%s,0.0,0.0,,,,A",
                time / 3600, time / 60 % 60, time % 60,
                degreesMinutes(Math.abs(latitude), 2), latitude < 0 ? "S" : "N",
                degreesMinutes(Math.abs(longitude), 3), longitude < 0 ? "W" : "E");
        // The checksum is the XOR of every character between $ and *, printed as two upper-case
        // hex digits.
        int checksum = 0;
        for (int i = 0; i < body.length(); i++) {
            checksum ^= body.charAt(i);
        }
        // Ends with CR LF so the sentences can be written one after another.
        return String.format(Locale.US, "$%s*%02X\r\n", body, checksum);
    }

    private static String degreesMinutes(double value, int degreeDigits) {
        int degrees = (int) value;
        // E.g. 33.865 gives 33 degrees and 51.9 minutes, written as 3351.9000 with two degree
        // digits.
        double minutes = (value - degrees) * 60;
        return String.format(Locale.US, "%0" + degreeDigits + "d%07.4f", degrees, minutes);
    }
}
