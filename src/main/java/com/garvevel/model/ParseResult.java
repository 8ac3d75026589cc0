/*
 * Plain holder for one parsed command reply. It carries the command name, status and values, ssid
 * and passphrase, device identity fields (serial number, MAC, IP address, port and token), version
 * and model text, and three lists of MediaFile. The first six fields are public, so code can set
 * them directly as well as through accessors. Some fields can only be written and others only be
 * read: value and strValue have getters but no setters, while firmwareVersion, hardwareVersion,
 * model and extra have setters but no getters. The list setters keep the reference they are given,
 * and the getters return that same reference, so changes made through either side are seen by the
 * other.
 */
package com.garvevel.model;

import java.util.ArrayList;

/***
 * Parsed command result
 ***/
public class ParseResult {
    public String cmd;
    public String status;
    /**
     * No setter exists for value or strValue, so these two are set only by writing the public
     * field.
     */
    public String value;
    public String strValue;
    public String ssid;
    public String passPhrase;

    /**
     * These five are private and are reached only through their getters and setters.
     */
    private String sn;
    private String macAddr;
    private String ipAddress;
    private String port;
    private String token;

    /**
     * Write-only from outside: no getters exist, and toString leaves these four out.
     */
    private String firmwareVersion;
    private String hardwareVersion;
    private String model;
    private String extra;

    /**
     * Each list holds whatever reference was last passed to its setter and stays null until then.
     */
    private ArrayList<MediaFile> localVideos;
    private ArrayList<MediaFile> localAudio;
    private ArrayList<MediaFile> localPhotos;

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getValue() {
        return value;
    }

    public String getStrValue() {
        return strValue;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getSsid() {
        return ssid;
    }

    public void setPassPhrase(String passPhrase) {
        this.passPhrase = passPhrase;
    }

    public String getPassPhrase() {
        return passPhrase;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getMacAddr() {
        return macAddr;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setLocalVideos(ArrayList<MediaFile> localVideos) {
        this.localVideos = localVideos;
    }

    public void setLocalAudio(ArrayList<MediaFile> localAudio) {
        this.localAudio = localAudio;
    }

    public void setLocalPhotos(ArrayList<MediaFile> localPhotos) {
        this.localPhotos = localPhotos;
    }

    public ArrayList<MediaFile> getLocalVideos() {

        return localVideos;
    }

    public ArrayList<MediaFile> getLocalAudio() {
        return localAudio;
    }

    public ArrayList<MediaFile> getLocalPhotos() {
        return localPhotos;
    }

    @Override
    public String toString() {
        // Prints cmd through macAddr only; ipAddress, port, token, the version, model and extra
        // fields, and the three lists are not included. The labels for ssid, passPhrase and sn
        // carry an "m" prefix that the field names lack.
        return "ParseResult{" +
                "cmd='" + cmd + '\'' +
                ", status='" + status + '\'' +
                ", value='" + value + '\'' +
                ", strValue='" + strValue + '\'' +
                ", mSSID='" + ssid + '\'' +
                ", mPassPhrase='" + passPhrase + '\'' +
                ", mSN='" + sn + '\'' +
                ", mMacAddr='" + macAddr + '\'' +
                '}';
    }
}
