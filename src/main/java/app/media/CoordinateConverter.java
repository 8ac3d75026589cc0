/*
 * Converts coordinate pairs between the WGS84, GCJ-02 and BD-09 datums, and the conversion methods
 * take and return longitude first. BD-09 conversions shift the point by small fixed offsets and
 * correct its radius and angle in polar form. WGS84/GCJ-02 conversions add or subtract a
 * polynomial-and-sine offset, which is skipped outside a rough bounding box. The WGS84/BD-09
 * methods chain through GCJ-02.
 */
package app.media;

import app.net.Logger2;

import static java.lang.Math.abs;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

public  class CoordinateConverter {

    /**
     * Both bd09ToGcj02 and gcj02ToBd09 use this as the frequency of their small sine and cosine
     * corrections.
     */
    static double xPi = 52.35987755982988;
    static double PI = 3.141592653589793;
    /**
     * Ellipsoid parameters that turn transformLat/transformLng results into offsets in degrees.
     */
    static double semiMajorAxis = 6378245.0;
    static double eccentricitySq = 0.00669342162296594323;

    /**
     * 百度地图坐标系(BD-09) -> WGS84
     *
     * @param lng
     *            经度
     * @param lat
     *            纬度
     * @return 位置坐标
     */
    public static double[] bd09ToWgs84(double lng, double lat) {
        // gcjPos is {lng, lat}, and the GCJ-02 step only changes points inside the outOfChina box.
        final double[] gcjPos = bd09ToGcj02(lng, lat);
        return gcj02ToWgs84(gcjPos[0], gcjPos[1]);
    }

    /**
     * 百度地图坐标系(BD-09) -> 国测局坐标系(GCJ-02)
     *
     * @param lng
     *            经度
     * @param lat
     *            纬度
     * @return 位置坐标
     */
    public static double[] bd09ToGcj02(double lng, double lat) {

        // Removes the BD-09 offsets, then nudges the radius and angle of the point. gcj02ToBd09
        // applies the same steps with opposite signs.
        double x = lng - 0.0065;
        double y = lat - 0.006;
        double z = sqrt(x * x + y * y) - 0.00002 * sin(y * xPi);
        double theta = atan2(y, x) - 0.000003 * cos(x * xPi);

        return new double[] { z * cos(theta), z * sin(theta) };
    }

    /**
     * WGS84 -> 国测局坐标系(GCJ-02)
     *
     * @param lng
     *            经度
     * @param lat
     *            纬度
     */

    public static double[] wgs84ToGcj02(double lng, double lat) {
        // Outside the box the input comes back unchanged in a new array.
        if (outOfChina(lng, lat)) {
            return new double[]{lng, lat};
        }
        // The offsets are evaluated relative to longitude 105, latitude 35.
        double dlat = transformLat(lng - 105.0, lat - 35.0);
        double dlng = transformLng(lng - 105.0, lat - 35.0);
        double radlat = lat / 180.0 * PI;
        double magic = sin(radlat);
        magic = 1 - eccentricitySq * magic * magic;
        double sqrtMagic = sqrt(magic);
        // Divides by the meridian radius a(1 - e^2)/W^3 and the parallel radius a cos(lat)/W,
        // where W is sqrtMagic, to turn the offsets into degrees.
        dlat = (dlat * 180.0) / ((semiMajorAxis * (1 - eccentricitySq)) / (magic * sqrtMagic) * PI);
        dlng = (dlng * 180.0) / (semiMajorAxis / sqrtMagic * cos(radlat) * PI);
        double mglat = lat + dlat;
        double mglng = lng + dlng;
        return new double[]{mglng, mglat};
    }

    public static double[] gcj02ToWgs84(double lng, double lat) {
        if (outOfChina(lng, lat)) {
            return new double[]{lng, lat};
        }

        double dlat = transformLat(lng - 105.0, lat - 35.0);
        double dlng = transformLng(lng - 105.0, lat - 35.0);
        double radlat = lat / 180.0 * PI;
        double magic = sin(radlat);
        magic = 1 - eccentricitySq * magic * magic;
        double sqrtMagic = sqrt(magic);
        dlat = (dlat * 180.0) / ((semiMajorAxis * (1 - eccentricitySq)) / (magic * sqrtMagic) * PI);
        dlng = (dlng * 180.0) / (semiMajorAxis / sqrtMagic * cos(radlat) * PI);
        double mglat = lat + dlat;
        double mglng = lng + dlng;
        // This is an approximate inverse. It evaluates the offset at the GCJ-02 point itself and
        // subtracts it, since lng*2 - (lng + dlng) equals lng - dlng.
        return new double[]{lng * 2 - mglng, lat * 2 - mglat};
    }

    /**
     * 国测局坐标系(GCJ-02) -> 百度地图坐标系(BD-09), the inverse of bd09ToGcj02
     *
     * @param lng
     *            经度
     * @param lat
     *            纬度
     * @return 位置坐标 {lng, lat}
     */
    public static double[] gcj02ToBd09(double lng, double lat) {
        // Adds the correction terms, then the fixed offsets, which reverses bd09ToGcj02 up to its
        // tiny sine terms.
        double z = sqrt(lng * lng + lat * lat) + 0.00002 * sin(lat * xPi);
        double theta = atan2(lat, lng) + 0.000003 * cos(lng * xPi);
        return new double[] { z * cos(theta) + 0.0065, z * sin(theta) + 0.006 };
    }

    /**
     * WGS84 -> 百度地图坐标系(BD-09), through GCJ-02 (the inverse chain of bd09ToWgs84)
     *
     * @param lng
     *            经度
     * @param lat
     *            纬度
     * @return 位置坐标 {lng, lat}
     */
    public static double[] wgs84ToBd09(double lng, double lat) {
        final double[] gcjPos = wgs84ToGcj02(lng, lat);
        return gcj02ToBd09(gcjPos[0], gcjPos[1]);
    }

    /** Logs a position as "lng,lat". */
    public static void logCoordinate(double lng, double lat) {
        // Doubles are joined with Java's default formatting, for example 116.4,39.9.
        Logger2.debug("CoordinateConverter", lng + "," + lat);
    }

    /**
     * x and y are longitude minus 105 and latitude minus 35. The WGS84/GCJ-02 conversions later
     * scale the result to degrees.
     */
    public static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x));
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0;
        ret += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0;
        ret += (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * Has the same shape as transformLat, but all its sine terms depend only on x.
     */
    public static double transformLng(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x));
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0;
        ret += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0;
        ret += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * 判断是否在国内，不在国内则不做偏移
     *
     * @param lng
     * @param lat
     * @return
     */
    public static boolean outOfChina(double lng, double lat) {
        // 纬度0.8293~55.8271,经度72.004~137.8347
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }
}
