/*
 * Holds one update description (app version, description, sum, firmware URL and version, time and
 * file size), all as strings. Only the firmware URL and firmware version can be read back through
 * getters; the other five fields are set through setters and show up only in toString.
 */
package com.garvevel.model;

public class OtaItem {
    private String appVersion;
    private String desc;
    private String sum;
    /**
     * Read and written through getFwUrl and setFwUrl; the getter and setter names differ in case
     * from the field.
     */
    private String FWUrl;
    private String FWVersion;
    private String time;
    private String fileSize;

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setSum(String sum) {
        this.sum = sum;
    }

    public String getFwUrl() {
        return FWUrl;
    }

    public void setFwUrl(String fwUrl) {
        this.FWUrl = fwUrl;
    }

    public String getFwVersion() {
        return FWVersion;
    }

    public void setFwVersion(String fwVersion) {
        this.FWVersion = fwVersion;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    @Override
    public String toString() {
        // Prints all seven fields under the label "OTAItem"; any field never set prints as null.
        return "OTAItem{" +
                "appVersion='" + appVersion + '\'' +
                ", desc='" + desc + '\'' +
                ", sum='" + sum + '\'' +
                ", FWUrl='" + FWUrl + '\'' +
                ", FWVersion='" + FWVersion + '\'' +
                ", time='" + time + '\'' +
                ", fileSize='" + fileSize + '\'' +
                '}';
    }
}
