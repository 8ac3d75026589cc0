/*
 * Keeps four in-memory lists of media found in local folders (videos, audio, urgent videos and
 * photos) and fills each from a folder path held in CameraConfig. Each synchronized load method
 * lists its folder, keeps matching names, rewrites each name so a four-character year is followed
 * by '_', cuts date and time strings from fixed positions of that name, sorts newest-name-first
 * and passes the result to addDateHeaders, which puts a type 5 header before each run of equal
 * dates. refresh runs all four loads in turn on one background thread. The getters hand out the
 * same list objects that each load clears and refills in place.
 */
package com.garvevel.model;

import app.net.Logger2;
import com.garvevel.cckit.CameraConfig;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LocalMediaManager {

    /**
     * Created on the first getInstance call and shared by every caller afterwards.
     */
    private static LocalMediaManager instance;

    private int selectedIndex = -1;
    private int pageLimit = 101;
    private int pageOffset = 0;
    private int mode = 1;

    /**
     * These four lists are final and are never replaced, only cleared and refilled, so a reference
     * taken from a getter keeps showing the latest load; entries include the type 5 date headers.
     */
    private final ArrayList<MediaFile> videos = new ArrayList<MediaFile>();
    private final ArrayList<MediaFile> audioFiles = new ArrayList<MediaFile>();
    private final ArrayList<MediaFile> urgentVideos = new ArrayList<MediaFile>();
    private final ArrayList<MediaFile> photos = new ArrayList<MediaFile>();

    private LocalMediaManager() {

    }

    /**
     * The null check runs again inside the class lock, so two threads arriving together create
     * only one instance.
     */
    public static LocalMediaManager getInstance(){
        if(instance == null){
            synchronized (LocalMediaManager.class) {
                if(instance == null){
                    instance = new LocalMediaManager();
                }
            }
        }
        return instance;
    }

    public void setMode(int mode){
        this.mode = mode;
    }

    /**
     * Returns the live list rather than a copy; file entries and date header entries are
     * interleaved in it.
     */
    public ArrayList<MediaFile> getVideos(){
        return videos;
    }

    public ArrayList<MediaFile> getAudioFiles(){
        return audioFiles;
    }

    public ArrayList<MediaFile> getUrgentVideos(){
        return urgentVideos;
    }

    public ArrayList<MediaFile> getPhotos(){
        return photos;
    }

    /**
     * Scans all four folders on a new background thread and returns at once. Each list is cleared
     * and refilled in place, one after another, in the order shown. The load methods are
     * synchronized, so a refresh and another load never clear and fill one list at once.
     */
    public void refresh(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadVideos();
                loadAudioFiles();
                loadPhotos();
                loadUrgentVideos();
            }
        }).start();
    }

    /**
     * Scans the CameraConfig.primaryKey folder. Each kept entry gets type 0, or type 3 if its name
     * ends in "AAC", and is matched against GPS text files in the CameraConfig.fifthKey folder.
     */
    public synchronized void loadVideos() {
        ArrayList<MediaFile> files = new ArrayList<MediaFile>();

        try {

            MediaFile file = null;
            File fileFolder = new File(CameraConfig.primaryKey);
            // File.list returns null when the folder is missing or is not a directory; the scan is
            // then skipped and videos is cleared to an empty list.
            String[] nameArray = fileFolder.list();
            if (nameArray != null) {
                StringBuilder builder = new StringBuilder();
                // Listed once per scan and reused for every video, rather than once per file.
                String[] gpsFiles = new File(CameraConfig.fifthKey).list();
                for (String name : nameArray) {
                    // Extensions are matched with contains and are case-sensitive, so "x.Mp4" is
                    // skipped but "x.MP4.bak" is kept.
                    if (name.contains(".MP4") || name.contains(".mp4") || name.contains(".AAC")
                            || name.contains(".TS") || name.contains(".ts") || name.contains(".MOV") || name.contains(".mov")) {
                        file = new MediaFile();
                        file.fileName = name;
                        file.path = fileFolder.getAbsolutePath() + File.separator + name;
                        file.type = 0;

                        if (name.endsWith("AAC")) {//AAC audio
                            file.type = 3;
                        }
                        // Only type 0 entries look for GPS data; AAC files never get hasGps.
                        if (file.type == 0 && gpsFiles != null) {
                            for (String gpsFile : gpsFiles) {
                                if (gpsFile.contains(".txt")) {
                                    // The stem of a ".txt" file is matched by containment, so a
                                    // stem "ABC" matches a video named "ABC_F.MP4". The first
                                    // match wins because of the break.
                                    String name2 = gpsFile.replace(".txt", "");
                                    if (file.fileName.contains(name2)) {
                                        file.hasGps = true;
                                        file.gpsPath = CameraConfig.fifthKey + File.separator + gpsFile;
                                        Logger2.warn(file.fileName + "==============hasGpsInfo=================");
                                        break;
                                    }
                                }
                            }
                        }

                        // Any name containing "_RO" is marked locked; the name itself is left
                        // unchanged.
                        if (name.contains("_RO")) {
                            file.locked = true;
                        }

                        Logger2.debug("readLocalVideos name:" + file.name + ", lock:" + file.locked);
                        // Keeps the text after the first '_', drops the last five characters,
                        // appends ".MP4" and inserts '_' at index 4. For example
                        // "Leauto_12345678901234A.MP4" becomes "12345678901234" and then
                        // "1234_5678901234.MP4".
                        if (name.contains("Leauto_")) {
                            int index = name.indexOf('_');
                            String substring = name.substring(index + 1, name.length() - 5);
                            substring = substring + ".MP4";
                            StringBuilder stringBuilder = new StringBuilder(substring);
                            stringBuilder.insert(4, '_');
                            name = stringBuilder.toString();
                        } else if (name.contains(CameraConfig.prefixT1) || name.contains("CarDV_")) {
                            int index = name.indexOf('_');
                            String substring = name.substring(index + 1, name.length() - 5);
                            substring = substring + ".MP4";
                            StringBuilder stringBuilder = new StringBuilder(substring);
                            stringBuilder.insert(4, '_');
                            name = stringBuilder.toString();
                        } else if (name.startsWith("1")) {
                            // A name starting with "1" has its first two characters turned into a
                            // four-character year by putting "20" in front, followed by '_', so
                            // the name grows by three characters.
                            name = "20" + name.substring(0, 2) + "_" + name.substring(2);
                        } else if (name.startsWith("20") && name.indexOf('_') != 4) {
                            name = name.substring(0, 4) + "_" + name.substring(4);
                        }

                        // indexOf finds the first '_', and gives -1 when there is none, so any
                        // name not yet in the year_ shape falls into the fallback below. A name
                        // shorter than five characters throws here and ends the whole scan.
                        int lastIndex = name.indexOf('_');
                        Logger2.debug("indexOf = " + lastIndex);
                        if (lastIndex != 4) {//year must be followed by '_'
                            // The fallback always ends in ".MP4", even for an AAC entry. After
                            // this step index 4 is '_' for every name that reaches it.
                            String substring = name.substring(0, name.length() - 5);
                            substring = substring + ".MP4";
                            StringBuilder stringBuilder = new StringBuilder(substring);
                            stringBuilder.insert(4, '_');
                            name = stringBuilder.toString();
                        }

                        file.name = name;
                        // Layout read from the name: date from 0–3, 5–6 and 7–8, time from 10–11
                        // and 12–13, with index 9 skipped. "1234_5678901234.MP4" gives date
                        // "1234/56/78" and time "01:23". Shorter names keep date and time null but
                        // are still added.
                        if (file.name.length() >= 14) {
                            builder.delete(0, builder.length());
                            builder.append(file.name.substring(0, 4)).append("/").append(file.name.substring(5, 7)).append("/").append(file.name.substring(7, 9));
                            file.date = builder.toString();
                            builder.delete(0, builder.length());
                            builder.append(file.name.substring(10, 12)).append(':').append(file.name.substring(12, 14));
                            file.time = builder.toString();
                        } else {
                            Logger2.warn("************get video date length error************");
                        }

                        files.add(file);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        /***
         * Sort by display name in reverse order
         ***/
        Collections.sort(files, new Comparator() {

            // The comparator is a raw Comparator, so each argument is cast to MediaFile.
            public int compare(final Object o1, final Object o2) {
                final MediaFile x1 = (MediaFile) o1;
                final MediaFile x2 = (MediaFile) o2;
                return compareByName(x1, x2);
            }

            public int compareByName(MediaFile file1, MediaFile file2) {
                // Arguments are reversed, so names sort in descending string order. Because the
                // date comes from the first nine characters of the name, files with the same date
                // end up next to each other, which addDateHeaders needs to give one header per
                // date.
                return file2.name.compareTo(file1.name);
            }
        });
        // The list is cleared only after the scan and sort are done, so the old contents stay
        // visible while the folder is being read.
        videos.clear();
        videos.addAll(addDateHeaders(files));
    }

    /**
     * Scans the CameraConfig.secondaryKey folder, keeps names containing ".AAC" and gives every
     * entry type 3. This method has no GPS, lock or prefix handling and no fallback rewrite.
     */
    public synchronized void loadAudioFiles() {
        ArrayList<MediaFile> files = new ArrayList<>();

        try {
            MediaFile file = null;
            File fileFolder = new File(CameraConfig.secondaryKey);
            String[] nameArray = fileFolder.list();
            if (nameArray != null) {
                StringBuilder builder = new StringBuilder();

                for (String name : nameArray) {
                    if (name.contains(".AAC")) {
                        file = new MediaFile();
                        file.fileName = name;
                        file.path = fileFolder.getAbsolutePath() + File.separator + name;
                        file.type = 3;
                        // '_' is inserted after the first four characters of any name starting
                        // with "20", whether or not one is already there. Names with other starts
                        // are left unchanged, so their date and time come from whatever characters
                        // sit at those positions.
                        if (name.startsWith("20")) {
                            name = name.substring(0, 4) + "_" + name.substring(4);
                        }

                        file.name = name;
                        if (file.name.length() >= 14) {
                            builder.delete(0, builder.length());
                            builder.append(file.name.substring(0, 4)).append("/").append(file.name.substring(5, 7)).append("/").append(file.name.substring(7, 9));
                            file.date = builder.toString();
                            builder.delete(0, builder.length());
                            builder.append(file.name.substring(10, 12)).append(':').append(file.name.substring(12, 14));
                            file.time = builder.toString();
                        } else {
                            Logger2.warn("************get video date length error************");
                        }
                        files.add(file);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        /***
         * Sort by display name in reverse order
         ***/
        Collections.sort(files, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                final MediaFile x1 = (MediaFile) o1;
                final MediaFile x2 = (MediaFile) o2;
                return compareByName(x1, x2);
            }

            public int compareByName(MediaFile file1, MediaFile file2) {
                return file2.name.compareTo(file1.name);
            }
        });
        audioFiles.clear();
        audioFiles.addAll(addDateHeaders(files));
    }

    /**
     * Scans the CameraConfig.fourthKey folder for the same video extensions as loadVideos except
     * ".AAC", and gives every entry type 2. There is no GPS matching or lock flag here.
     */
    public synchronized void loadUrgentVideos() {
        ArrayList<MediaFile> files = new ArrayList<>();
        MediaFile file;

        try {
            file = null;
            File fileFolder = new File(CameraConfig.fourthKey);
            String[] nameArray = fileFolder.list();
            if (nameArray != null) {
                StringBuilder builder = new StringBuilder();

                for (String name : nameArray) {
                    if (name.contains(".TS") || name.contains(".ts") || name.contains(".MOV")
                            || name.contains(".mov") || name.contains(".MP4") || name.contains(".mp4")) {
                        file = new MediaFile();
                        file.fileName = name;
                        file.path = fileFolder.getAbsolutePath() + File.separator + name;
                        file.type = 2;
                        Logger2.debug("readLocalUrgentVideos name:" + file.name);
                        if (name.contains("Leauto_")) {
                            int index = name.indexOf('_');
                            String substring = name.substring(index + 1, name.length() - 5);
                            substring = substring + ".MP4";
                            StringBuilder stringBuilder = new StringBuilder(substring);
                            stringBuilder.insert(4, '_');
                            name = stringBuilder.toString();
                        } else if (name.contains(CameraConfig.prefixT1) || name.contains("CarDV_")) {
                            int index = name.indexOf('_');
                            String substring = name.substring(index + 1, name.length() - 5);
                            substring = substring + ".MP4";
                            StringBuilder stringBuilder = new StringBuilder(substring);
                            stringBuilder.insert(4, '_');
                            name = stringBuilder.toString();
                        } else if (name.startsWith("1")) {
                            // There is no branch for names starting with "20", so those go to the
                            // fallback below whenever their first '_' is not at index 4.
                            name = "20" + name.substring(0, 2) + "_" + name.substring(2);
                        }
                        Logger2.debug("indexOf = " + name.indexOf('_'));
                        // Same five-character trim, ".MP4" suffix and '_' insert as in loadVideos;
                        // a short name throws and ends the scan through the outer catch.
                        if (name.indexOf('_') != 4) {//year must be followed by '_'
                            String substring = name.substring(0, name.length() - 5);
                            substring = substring + ".MP4";
                            StringBuilder stringBuilder = new StringBuilder(substring);
                            stringBuilder.insert(4, '_');
                            name = stringBuilder.toString();
                        }

                        file.name = name;
                        if (file.name.length() >= 14) {
                            builder.delete(0, builder.length());
                            builder.append(file.name.substring(0, 4)).append("/").append(file.name.substring(5, 7)).append("/").append(file.name.substring(7, 9));
                            file.date = builder.toString();
                            builder.delete(0, builder.length());
                            builder.append(file.name.substring(10, 12)).append(':').append(file.name.substring(12, 14));
                            file.time = builder.toString();
                        } else {
                            Logger2.warn("************get video date length error************");
                        }
                        files.add(file);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        /***
         * Sort by display name in reverse order
         ***/
        Collections.sort(files, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                final MediaFile x1 = (MediaFile) o1;
                final MediaFile x2 = (MediaFile) o2;
                return compareByName(x1, x2);
            }

            public int compareByName(MediaFile file1, MediaFile file2) {
                return file2.name.compareTo(file1.name);
            }
        });
        urgentVideos.clear();
        urgentVideos.addAll(addDateHeaders(files));
    }

    /**
     * Scans the CameraConfig.thirdKey folder without an extension filter, so every entry,
     * including subfolders, becomes a type 1 photo. Rewritten names end in ".JPG".
     */
    public synchronized void loadPhotos() {
        ArrayList<MediaFile> files = new ArrayList<MediaFile>();
        MediaFile file;
        File fileFolder = new File(CameraConfig.thirdKey);
        String[] nameArray = fileFolder.list();
        if (nameArray != null) {
            StringBuilder builder = new StringBuilder();

            for (String name : nameArray) {
                // The try sits inside the loop, so a name that throws is skipped and the remaining
                // entries are still read. A missing folder leaves files empty, and photos is then
                // cleared.
                try {
                file = new MediaFile();
                file.fileName = name;
                file.path = fileFolder.getAbsolutePath() + File.separator + name;
                file.type = 1;

                if (name.contains("Leauto_")) {
                    int index = name.indexOf('_');
                    String substring = name.substring(index + 1, name.length() - 5);
                    substring = substring + ".JPG";
                    StringBuilder stringBuilder = new StringBuilder(substring);
                    stringBuilder.insert(4, '_');
                    name = stringBuilder.toString();
                } else if (name.contains(CameraConfig.prefixT1) || name.contains("CarDV_")) {
                    int index = name.indexOf('_');
                    String substring = name.substring(index + 1, name.length() - 5);
                    substring = substring + ".JPG";
                    StringBuilder stringBuilder = new StringBuilder(substring);
                    stringBuilder.insert(4, '_');
                    name = stringBuilder.toString();
                } else if (name.startsWith("1")) {
                    name = "20" + name.substring(0, 2) + "_" + name.substring(2);
                } else if (name.startsWith("20") && name.indexOf('_') != 4) {
                    name = name.substring(0, 4) + "_" + name.substring(4);
                }
                Logger2.debug("indexOf = " + name.indexOf('_'));
                if (name.indexOf('_') != 4) {//year must be followed by '_'
                    String substring = name.substring(0, name.length() - 5);
                    substring = substring + ".JPG";
                    StringBuilder stringBuilder = new StringBuilder(substring);
                    stringBuilder.insert(4, '_');
                    name = stringBuilder.toString();
                }

                file.name = name;
                // Date and time are checked separately here, so a name of 9 to 15 characters gets
                // a date but no time.
                if (file.name.length() >= 9) {
                    builder.delete(0, builder.length());
                    builder.append(file.name.substring(0, 4)).append("/").append(file.name.substring(5, 7)).append("/").append(file.name.substring(7, 9));
                    file.date = builder.toString();
                    Logger2.debug("file.date:" + file.date);
                } else {
                    Logger2.error("************local photo date length error************");
                }

                // Photo time also includes seconds, from indexes 14–15, giving "HH:mm:ss"-style
                // text such as "01:23:45" for "1234_567890123456.JPG".
                if (file.name.length() >= 16) {
                    builder.delete(0, builder.length());
                    builder.append(file.name.substring(10, 12)).append(':').append(file.name.substring(12, 14)).append(':').append(file.name.substring(14, 16));
                    file.time = builder.toString();
                    Logger2.debug("file.time:" + file.time);
                } else {
                    Logger2.error("************local photo time length error************");
                }

                files.add(file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /***
         * Sort by display name in reverse order
         ***/
        Collections.sort(files, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {

                final MediaFile x1 = (MediaFile) o1;
                final MediaFile x2 = (MediaFile) o2;
                return compareByName(x1, x2);
            }

            public int compareByName(MediaFile file1, MediaFile file2) {
                return file2.name.compareTo(file1.name);
            }
        });
        photos.clear();
        photos.addAll(addDateHeaders(files));
    }

    // Inserts a date header entry before each run of files sharing the same date.
    public ArrayList<MediaFile> addDateHeaders(ArrayList<MediaFile> files){
        ArrayList<MediaFile> result = new ArrayList<>();
        Logger2.debug("local original len:" + files.size());
        MediaFile lastFile = null;
        for(int i=0; i<files.size(); i++) {
            MediaFile currentFile = files.get(i);
            if (lastFile == null || lastFile.date == null || !lastFile.date.equals(currentFile.date)) {
                // A header is a fresh MediaFile that carries only the date and type 5; it has no
                // name or path.
                lastFile = new MediaFile();
                lastFile.date = currentFile.date;
                lastFile.type = 5;
                Logger2.debug("Local add date:" + lastFile.date);
                result.add(lastFile);
            }
            result.add(currentFile);
        }
        Logger2.debug("local new len:" + result.size());
        return result;
    }
}
