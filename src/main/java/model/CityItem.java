/*
 * A mutable holder that the city list updates in place. Ratio, view type and the downloading flag
 * have setters, while the record and the data size are fixed at construction.
 */
package model;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;

/**
 * One row of the offline-map city list: the SDK's city record, its download ratio (-1 when not
 * downloaded), the row's view type (105 city, 106 root or search entry, 107 empty), whether it is
 * downloading, and the data size in bytes. A row marked selected is a search result.
 */
public class CityItem {
    private MKOLSearchRecord record;
    private int ratio;
    private int viewType;
    private boolean downloading;
    private long dataSize;
    /**
     * False for every new item; only setSelected(true) makes isSearchEntry report true.
     */
    private boolean selected;

    public CityItem(MKOLSearchRecord record, int ratio, int viewType, boolean downloading, long dataSize) {
        this.record = record;
        this.ratio = ratio;
        this.viewType = viewType;
        this.downloading = downloading;
        this.dataSize = dataSize;
    }

    public MKOLSearchRecord getRecord() {
        return record;
    }

    public int getRatio() {
        return ratio;
    }

    /**
     * The setter takes any value; -1 stays the marker for not downloaded.
     */
    public void setRatio(int ratio) {
        this.ratio = ratio;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public long getDataSize() {
        return dataSize;
    }

    public boolean isSearchEntry() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
