package com.garvevel.model;

/**
 * Where the camera's file bytes are received and the phone's are sent (the data connection).
 */
public interface DownloadSink {

    /** Reads size bytes the camera sends for remoteName into localPath. */
    void receiveFile(String remoteName, String localPath, int size);

    /** Sends the file at localPath to the camera. */
    void sendFile(String localPath);
}
