/*
 * Holds one media entry in public fields that callers fill and read directly, and makes the entry
 * Parcelable so it can be passed between Android components. writeToParcel writes every field
 * except the thumbnail in a fixed order, and the Parcel constructor, reached through CREATOR,
 * reads them back in that same order. The two field lists must stay in step.
 */
package com.garvevel.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One media entry of either camera family or of the phone's album. type: 0 video, 1 photo,
 * 2 urgent video, 3 audio, 5 date header, -1 "no more" footer. The thumbnail is kept in memory
 * only and is not parcelled.
 */
public class MediaFile implements Parcelable {
    public int type;
    public String name;
    public String fileName;
    public String localName;
    public String remoteName;
    public String videoName;
    /** Local file path, or the camera's path where the screen plays from the camera. */
    public String path;
    public String localPath;
    /** The camera's own path of the file (e.g. "A:\CARDV\MOVIE\x.MP4"). */
    public String remotePath;
    public String url;
    public String thumbPath;
    public String date;
    public String time;
    public String startTime;
    public String endTime;
    /** Size in MB (KB while a caller is still scaling it); sizeText is what the screens show. */
    public float size;
    public String sizeText;
    public String resolution;
    public String duration;
    /** The camera's file attribute; "RO" marks a locked file, empty when the camera gives none. */
    public String attr = "";
    public boolean selected;
    public boolean locked;
    public boolean today;
    public boolean downloaded;
    /** The GPS track text file kept beside a video. */
    public boolean hasGps;
    public String gpsPath;
    public int position;
    public int thumbRetries;
    public Bitmap thumbnail;

    /**
     * No-argument constructor for callers that set fields one by one; attr starts as the empty
     * string here rather than null.
     */
    public MediaFile() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field in only one of the two methods shifts every later value, so a string would be read
     * where an int was written.
     */
    protected MediaFile(Parcel in) {
        type = in.readInt();
        name = in.readString();
        fileName = in.readString();
        localName = in.readString();
        remoteName = in.readString();
        videoName = in.readString();
        path = in.readString();
        localPath = in.readString();
        remotePath = in.readString();
        url = in.readString();
        thumbPath = in.readString();
        date = in.readString();
        time = in.readString();
        startTime = in.readString();
        endTime = in.readString();
        size = in.readFloat();
        sizeText = in.readString();
        resolution = in.readString();
        duration = in.readString();
        attr = in.readString();
        // Each boolean was written as one byte, 1 for true and 0 for false, so any nonzero byte
        // reads back as true.
        selected = in.readByte() != 0;
        locked = in.readByte() != 0;
        today = in.readByte() != 0;
        downloaded = in.readByte() != 0;
        hasGps = in.readByte() != 0;
        gpsPath = in.readString();
        position = in.readInt();
        // The thumbnail is never read, so an entry rebuilt here has a null thumbnail until a
        // caller sets one again.
        thumbRetries = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeString(fileName);
        dest.writeString(localName);
        dest.writeString(remoteName);
        dest.writeString(videoName);
        dest.writeString(path);
        dest.writeString(localPath);
        dest.writeString(remotePath);
        dest.writeString(url);
        dest.writeString(thumbPath);
        dest.writeString(date);
        dest.writeString(time);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeFloat(size);
        dest.writeString(sizeText);
        dest.writeString(resolution);
        dest.writeString(duration);
        dest.writeString(attr);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeByte((byte) (locked ? 1 : 0));
        dest.writeByte((byte) (today ? 1 : 0));
        dest.writeByte((byte) (downloaded ? 1 : 0));
        dest.writeByte((byte) (hasGps ? 1 : 0));
        dest.writeString(gpsPath);
        dest.writeInt(position);
        dest.writeInt(thumbRetries);
    }

    @Override
    public int describeContents() {
        // Returns zero because no field holds a file descriptor.
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild entries from a parcel and to make
     * arrays of them.
     */
    public static final Creator<MediaFile> CREATOR = new Creator<MediaFile>() {
        @Override
        public MediaFile createFromParcel(Parcel in) {
            return new MediaFile(in);
        }

        @Override
        public MediaFile[] newArray(int size) {
            // The slots start as null and are filled by the caller.
            return new MediaFile[size];
        }
    };
}
