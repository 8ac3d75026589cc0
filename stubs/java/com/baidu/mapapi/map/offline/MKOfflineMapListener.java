/*
 * Stand-in for the Baidu map SDK's offline-map module (com.baidu.mapapi.map.offline): the SDK is
 * not served by any registry and its native engine can't run here.
 */
package com.baidu.mapapi.map.offline;

public interface MKOfflineMapListener {
    /**
     * @param type  one of the MKOfflineMap.TYPE_* events
     * @param state for TYPE_DOWNLOAD_UPDATE the city ID whose download changed
     */
    void onGetOfflineMapState(int type, int state);
}
