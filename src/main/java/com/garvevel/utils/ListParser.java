/*
 * Takes the entries ResponseParser.parseFileList already read and sorts them again by type code.
 * Videos of type 0 are kept as normal and type 2 as urgent, photos are kept only if type 1, and
 * every other code is dropped. The three lists are replaced whole on the same ParseResult the
 * parser returned, and a null result is passed through as null.
 */
package com.garvevel.utils;

import app.net.ResponseParser;

import com.garvevel.model.MediaFile;
import com.garvevel.model.ParseResult;

import java.util.ArrayList;

/**
 * Reads the camera's full file list (3015, and 8013 time searches) into the three lists of the
 * album: localVideos (normal videos), localAudio (urgent videos) and localPhotos. All three are
 * non-null; an empty kind gives an empty list. The entries are read as in ResponseParser.
 */
public class ListParser {

    public static ParseResult parse(String xml) {
        ParseResult result = ResponseParser.parseFileList(xml);
        if (result == null) {
            return null;
        }
        ArrayList<MediaFile> videos = new ArrayList<>();
        ArrayList<MediaFile> urgent = new ArrayList<>();
        ArrayList<MediaFile> photos = new ArrayList<>();
        for (MediaFile mediaFile : result.getLocalVideos()) {
            if (mediaFile.type == 2) {
                urgent.add(mediaFile);
            } else if (mediaFile.type == 0) {
                videos.add(mediaFile);
            }
        }
        for (MediaFile mediaFile : result.getLocalPhotos()) {
            if (mediaFile.type == 1) {
                photos.add(mediaFile);
            }
        }
        result.setLocalVideos(videos);
        result.setLocalAudio(urgent);
        result.setLocalPhotos(photos);
        return result;
    }
}
