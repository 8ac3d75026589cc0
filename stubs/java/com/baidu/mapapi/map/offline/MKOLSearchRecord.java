/*
 * Stand-in for the Baidu map SDK's offline-map module (com.baidu.mapapi.map.offline): the SDK is
 * not served by any registry and its native engine can't run here. One entry of the offline city
 * list: cityType 0 = country base package, 1 = province (cities in childCities), 2 = city.
 */
package com.baidu.mapapi.map.offline;

import java.util.ArrayList;

public class MKOLSearchRecord {
    public int cityID;
    public String cityName;
    public int cityType;
    /** Package size in bytes. */
    public long dataSize;
    /** Only for a province; null otherwise. */
    public ArrayList<MKOLSearchRecord> childCities;

    public MKOLSearchRecord() {
    }
}
