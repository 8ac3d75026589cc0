/*
 * Converts coordinates between Chinese map datums with closed-form approximations.
 * removeBd09Offset maps BD-09 to GCJ-02. addGcj02Offset estimates the GCJ-02 offset at the given
 * point and subtracts it, an approximate GCJ-02 to WGS-84 step. convertToGcj02 chains the two,
 * transformLng and transformLat supply the offset polynomials, and isOutOfChina bounds where an
 * offset is applied.
 */
package app.photo;

public class CoordTransform {
    /**
     * Equals π × 3000 / 180, the scale used by the BD-09 sine and cosine correction terms.
     */
    static double RAD_SCALE = 52.35987755982988;
    static double PI_VALUE = Math.PI;
    /**
     * Semi-major axis in metres and squared eccentricity of the ellipsoid the GCJ-02 formulas use.
     */
    static double SEMI_MAJOR_AXIS = 6378245.0;
    static double ECCENTRICITY_SQ = 0.00669342162296594323;


    /**
     * Inputs are BD-09 longitude and latitude, despite their names. The result is removeBd09Offset
     * followed by addGcj02Offset, as {lng, lat}: WGS-84 despite the method's name, the same chain
     * as app.media.CoordinateConverter.bd09ToWgs84.
     */
    public static double[] convertToGcj02(double x_pi, double y_pi) {
        double[] bd09 = CoordTransform.removeBd09Offset(x_pi, y_pi);
        double[] gcj02 = CoordTransform.addGcj02Offset(bd09[0],bd09[1]);

        return gcj02;
    }

    public static double[] removeBd09Offset(double bd_lon, double bd_lat){
        // Removes the fixed BD-09 shift, then corrects radius and angle in polar form before
        // converting back to longitude and latitude.
        double x = bd_lon - 0.0065, y = bd_lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * RAD_SCALE);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * RAD_SCALE);
        double gg_lng = z * Math.cos(theta);
        double gg_lat = z * Math.sin(theta);
        return new double[] { gg_lng, gg_lat };
    }
    public static double[] addGcj02Offset(double wgsLng, double wgsLat) {
        // Outside the bounding box the input comes back unchanged, in a new array.
        if (isOutOfChina(wgsLng, wgsLat)) {
		    return new double[] { wgsLng, wgsLat };
        }
        // The polynomials are evaluated relative to 105°E, 35°N.
        double lngOffset_ = transformLng(wgsLng - 105.0, wgsLat - 35.0);
        double latOffset_ = transformLat(wgsLng - 105.0, wgsLat - 35.0);
        double radLat = wgsLat / 180.0 * PI_VALUE;
        double magic = Math.sin(radLat);
        magic = 1 - ECCENTRICITY_SQ * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // Converts the metre-scale offsets to degrees using the meridian and parallel radii of
        // curvature at this latitude.
        latOffset_ = (latOffset_ * 180.0) / ((SEMI_MAJOR_AXIS * (1 - ECCENTRICITY_SQ)) / (magic * sqrtMagic) * PI_VALUE);
        lngOffset_ = (lngOffset_ * 180.0) / (SEMI_MAJOR_AXIS / sqrtMagic * Math.cos(radLat) * PI_VALUE);
        double newLat = wgsLat + latOffset_;
        double newLng = wgsLng + lngOffset_;
        // Reflecting the shifted point about the input gives input minus offset; e.g. longitude
        // 116.0 with an offset of 0.006 returns 115.994.
        return new double[] { (wgsLng * 2 - newLng), (wgsLat * 2 - newLat) };
    }

    public static double transformLng(double lng, double lat) {
        double ret = 300.0 + lng + 2.0 * lat + 0.1 * lng * lng + 0.1 * lng * lat + 0.1 * Math.sqrt(Math.abs(lng));
        ret += (20.0 * Math.sin(6.0 * lng * PI_VALUE) + 20.0 * Math.sin(2.0 * lng * PI_VALUE)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(lng * PI_VALUE) + 40.0 * Math.sin(lng / 3.0 * PI_VALUE)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(lng / 12.0 * PI_VALUE) + 300.0 * Math.sin(lng / 30.0 * PI_VALUE)) * 2.0 / 3.0;
        return ret;
    }

    public static double transformLat(double lng, double lat) {
        double ret = -100.0 + 2.0 * lng + 3.0 * lat + 0.2 * lat * lat + 0.1 * lng * lat + 0.2 * Math.sqrt(Math.abs(lng));
        ret += (20.0 * Math.sin(6.0 * lng * PI_VALUE) + 20.0 * Math.sin(2.0 * lng * PI_VALUE)) * 2.0 / 3.0;

        ret += (20.0 * Math.sin(lat * PI_VALUE) + 40.0 * Math.sin(lat / 3.0 * PI_VALUE)) * 2.0 / 3.0;

        ret += (160.0 * Math.sin(lat / 12.0 * PI_VALUE) + 320 * Math.sin(lat * PI_VALUE / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    public static boolean isOutOfChina(double lng, double lat){
        // Only a rectangle is tested, so any point inside the box counts as inside; e.g. longitude
        // 100, latitude 50 returns false.
        if (lng < 72.004 || lng > 137.8347)
		return true;
        if (lat < 0.8293 || lat > 55.8271)
		return true; 
        return false;
    }

}
