/*
 * Pulls values out of camera XML replies by plain string search, with no XML parser. tagValue
 * finds the first matching open and close tags, and every parse method starts from parseStatus.
 * parseFileList walks the <File> blocks in order, turns each into a MediaFile through toMediaFile,
 * and sorts it by type into photos or videos. Every field comes from the entry alone except url,
 * which also reads CameraConfig.wifiHost.
 */
package app.net;

import com.garvevel.cckit.CameraConfig;
import com.garvevel.model.MediaFile;
import com.garvevel.model.ParseResult;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Reads the XML replies of the 192.168.1.254 camera family. A command reply is
 * <Function><Cmd>N</Cmd><Status>S</Status><Value>V</Value>|<String>T</String>...</Function>;
 * 8015 adds <SN> and <MAC>, 2019 gives the live link as <MovieLiveViewLink>. A file list is
 * <LIST><ALLFile><File><NAME/><FPATH/><SIZE/><TIMECODE/><TIME>yyyy/MM/dd HH:mm:ss</TIME><ATTR/>
 * </File>...</ALLFile></LIST>. Only the first occurrence of a tag is read.
 */
public class ResponseParser {

    /**
     * Returns null for a null reply. Fields the reply lacks stay null.
     */
    public static ParseResult parse(String xml) {
        if (xml == null) {
            return null;
        }
        // The extra tags are looked for in every reply. A reply to a command that lacks them
        // simply leaves those fields null.
        ParseResult result = parseStatus(xml);
        result.strValue = tagValue(xml, "String");
        result.setSn(tagValue(xml, "SN"));
        result.setMacAddr(tagValue(xml, "MAC"));
        result.setIpAddress(tagValue(xml, "MovieLiveViewLink"));
        return result;
    }

    /**
     * Only the command, status and value of a reply.
     */
    public static ParseResult parseStatus(String xml) {
        if (xml == null) {
            return null;
        }
        ParseResult result = new ParseResult();
        result.cmd = tagValue(xml, "Cmd");
        result.status = tagValue(xml, "Status");
        result.value = tagValue(xml, "Value");
        return result;
    }

    /**
     * Splits a file list into videos (urgent ones included, type 2 and locked) and photos. A kind
     * with no entry gets a single type -1 entry, which the screens read as "no more files".
     */
    public static ParseResult parseFileList(String xml) {
        if (xml == null) {
            return null;
        }
        ParseResult result = parseStatus(xml);
        ArrayList<MediaFile> videos = new ArrayList<>();
        ArrayList<MediaFile> photos = new ArrayList<>();
        int from = 0;
        int start;
        // Each pass finds the next <File> after the previous entry's end, so entries are read once
        // each and in document order.
        while ((start = xml.indexOf("<File>", from)) != -1) {
            int end = xml.indexOf("</File>", start);
            // A block that is opened but never closed ends the scan. Entries already read are
            // kept.
            if (end == -1) {
                break;
            }
            // The substring runs from "<File>" up to, but not including, "</File>". tagValue only
            // looks for the inner tags, so the leading tag does no harm.
            MediaFile mediaFile = toMediaFile(xml.substring(start, end));
            if (mediaFile != null) {
                if (mediaFile.type == 1) {
                    photos.add(mediaFile);
                } else {
                    videos.add(mediaFile);
                }
            }
            // Seven is the length of "</File>", so the next search starts just after this entry's
            // closing tag.
            from = end + 7;
        }
        // The type -1 placeholder only appears when a list would otherwise be empty. A list that
        // holds real files never contains it.
        if (videos.isEmpty()) {
            videos.add(noMoreEntry());
        }
        if (photos.isEmpty()) {
            photos.add(noMoreEntry());
        }
        result.setLocalVideos(videos);
        // The audio list is always empty for this camera family.
        result.setLocalAudio(new ArrayList<MediaFile>());
        result.setLocalPhotos(photos);
        return result;
    }

    /**
     * The same reading as parseFileList, under the name the dvr time-search screen uses.
     */
    public static ParseResult parseMedia(String xml) {
        return parseFileList(xml);
    }

    private static MediaFile noMoreEntry() {
        MediaFile mediaFile = new MediaFile();
        mediaFile.type = -1;
        return mediaFile;
    }

    /**
     * One <File> entry. The camera's path goes to remotePath, path and localPath, its HTTP address
     * to url. The size is kept in MB. An entry without NAME or FPATH is skipped (null).
     */
    private static MediaFile toMediaFile(String entry) {
        String name = tagValue(entry, "NAME");
        String fPath = tagValue(entry, "FPATH");
        if (name == null || fPath == null) {
            return null;
        }
        MediaFile mediaFile = new MediaFile();
        mediaFile.name = name;
        mediaFile.fileName = name;
        mediaFile.remotePath = fPath;
        mediaFile.path = fPath;
        mediaFile.localPath = fPath;
        mediaFile.url = fPath.replace("A:", "http://" + CameraConfig.wifiHost).replace("\\", "/");

        long bytes = 0;
        try {
            // A missing SIZE makes parseLong receive null, which throws. The catch then leaves
            // bytes at 0, so the entry still appears, as "0.00 MB".
            bytes = Long.parseLong(tagValue(entry, "SIZE"));
        } catch (Exception e) {
            Logger2.warn("ResponseParser", "bad SIZE in " + name);
        }
        // The size is divided twice by 1024. For example, 1572864 bytes gives 1.5 and the text
        // "1.50 MB".
        mediaFile.size = bytes / 1024f / 1024f;
        mediaFile.sizeText = new DecimalFormat("0.00").format(mediaFile.size) + " MB";

        // TIME is "yyyy/MM/dd HH:mm:ss", the moment the camera closed the file.
        String time = tagValue(entry, "TIME");
        // "2024/01/01 12:00:00" splits at index 10 into the date "2024/01/01" and, from index 11,
        // the time "12:00:00". Shorter text leaves both empty.
        if (time != null && time.length() >= 19) {
            mediaFile.date = time.substring(0, 10);
            mediaFile.time = time.substring(11, 19);
        } else {
            mediaFile.date = "";
            mediaFile.time = "";
        }
        mediaFile.endTime = mediaFile.time;
        // Names like 2024_0101_120000_001.MOV carry the start of the recording.
        if (name.length() >= 16 && name.charAt(4) == '_' && name.charAt(9) == '_') {
            // For 2024_0101_120000_001.MOV, characters 10 to 15 are "120000", which gives
            // "12:00:00". Any other name falls back to the TIME value.
            mediaFile.startTime = name.substring(10, 12) + ":" + name.substring(12, 14) + ":" + name.substring(14, 16);
        } else {
            mediaFile.startTime = mediaFile.time;
        }

        // ATTR holds the FAT attribute bits; bit 0 is read-only, as the camera marks locked files.
        int attr = 0;
        try {
            attr = Integer.parseInt(tagValue(entry, "ATTR"));
        } catch (Exception e) {
            Logger2.warn("ResponseParser", "bad ATTR in " + name);
        }
        // Only bit 0 is read. For example, ATTR 33 gives 33 & 1 = 1, so the file is locked. An
        // unreadable ATTR counts as 0, which means unlocked.
        mediaFile.locked = (attr & 1) != 0;
        mediaFile.attr = mediaFile.locked ? "RO" : "RW";
        // The name MediaDownloader gives the file on the phone, which the time-search screens
        // look for before downloading: a read-only video is kept as NAME_RO.MOV.
        mediaFile.localName = mediaFile.locked ? name.replace(".MOV", "_RO.MOV") : name;
        mediaFile.videoName = mediaFile.localName;

        String upper = name.toUpperCase();
        // The extension is checked first, so a JPG stored in an EMR or RO folder still counts as a
        // photo.
        if (upper.endsWith(".JPG") || upper.endsWith(".JPEG")) {
            mediaFile.type = 1;
        } else if (fPath.contains("\\EMR\\") || fPath.contains("\\RO\\")) {
            mediaFile.type = 2;
        } else {
            mediaFile.type = 0;
        }
        return mediaFile;
    }

    /**
     * Text between the first <tag> and the following </tag>, with the XML entities undone; null
     * when the tag is absent.
     */
    private static String tagValue(String xml, String tag) {
        String open = "<" + tag + ">";
        // Only the first opening tag counts, and the closing tag is searched for after it. In a
        // whole file list, for example, "NAME" would find the first file's name.
        int start = xml.indexOf(open);
        if (start == -1) {
            return null;
        }
        start += open.length();
        int end = xml.indexOf("</" + tag + ">", start);
        if (end == -1) {
            return null;
        }
        // Text is trimmed before decoding. "&amp;" is decoded last, so "&amp;lt;" becomes "&lt;"
        // and not "<".
        return xml.substring(start, end).trim()
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
