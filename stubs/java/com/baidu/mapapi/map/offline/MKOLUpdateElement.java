/*
 * Stand-in for the Baidu map SDK's offline-map module (com.baidu.mapapi.map.offline): the SDK is
 * not served by any registry and its native engine can't run here. The download state of one
 * city's offline package.
 */
package com.baidu.mapapi.map.offline;

import com.baidu.mapapi.model.LatLng;

public class MKOLUpdateElement {
    public static final int UNDEFINED = 0;
    public static final int DOWNLOADING = 1;
    public static final int WAITING = 2;
    public static final int SUSPENDED = 3;
    public static final int FINISHED = 4;

    public int cityID;
    public String cityName;
    /** Percent downloaded, 0..100. */
    public int ratio;
    public int status;
    /** Centre of the city. */
    public LatLng geoPt;
    /** True when a newer package than the downloaded one exists. */
    public boolean update;

    public MKOLUpdateElement() {
    }
}
