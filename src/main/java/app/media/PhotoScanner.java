/*
 * Lists the directory named by CameraConfig.thirdKey and turns each photo that has a parsable
 * GPRMC sentence into a PhotoMarker. The time and date are cut from fixed character positions in
 * the file name. The GPS fix is read from the file and shifted from WGS84 to GCJ-02. The markers
 * are returned sorted by name.
 */
package app.media;

import android.content.Context;
import android.text.TextUtils;

import gps.GpsPoint;
import app.net.Logger2;
import app.photo2.PhotoMarker;

import com.garvevel.cckit.CameraConfig;
import com.garvevel.model.MediaFile;
import com.garvevel.utils.GprmcParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PhotoScanner {

    public static ArrayList<PhotoMarker> scanPhotos(Context context) {
        // Marker thumbnails are 30 dp wide, converted to pixels once for all files.
        final int size = DensityUtils.dpToPx(context, 30);
        final ArrayList<PhotoMarker> markers = new ArrayList<PhotoMarker>();
        File dir = new File(CameraConfig.thirdKey);
        // list() returns null when the path is not a readable directory, which leaves the result
        // empty.
        String photos[] = dir.list();
        File file;
        MediaFile mediaFile;
        if (photos != null) {
            final StringBuilder sb = new StringBuilder();
            for (String name : photos) {
                mediaFile = new MediaFile();
                mediaFile.name = name;
                mediaFile.path = dir.getAbsolutePath() + File.separator + name;
                mediaFile.type = 1;

                if (name.length() >= 23) {
                    // Characters 10 to 15 become the time, so the digits 123456 there yield
                    // 12:34:56. A shorter name leaves mediaFile.time unset.
                    mediaFile.time = name.substring(10, 12) + ":" + name.substring(12, 14) + ":"
                            + name.substring(14, 16);
                } else {
                    Logger2.log("名称有误！！！");
                }

                file = new File(mediaFile.path);
                if (file.exists()) {

                    if (name.length() >= 9) {
                        // The builder is reused across files, so it is emptied first.
                        sb.delete(0, sb.length());
                        // Index 4 is skipped, and characters 0-3, 5-6 and 7-8 are joined with
                        // slashes.
                        sb.append(name.substring(0,4));
                        sb.append("/");
                        sb.append(name.substring(5, 7));
                        sb.append("/");
                        sb.append(name.substring(7, 9));
                        mediaFile.date = sb.toString();
                    } else {
                        Logger2.log("************get photo date length error************");
                    }

                    final String gprmc = GprmcParser.readSentence(file);
                    // A file with no sentence, or with one that does not parse, gets no marker.
                    if (!TextUtils.isEmpty(gprmc)) {
                        final GpsPoint gpsPoint = GprmcParser.parse(gprmc);
                        if (gpsPoint != null) {
                            final double[] pos = CoordinateConverter.wgs84ToGcj02(gpsPoint.getLongitude(), gpsPoint.getLatitude());
                            // pos is {lng, lat}, but the constructor takes lat before lng.
                            final PhotoMarker poiMarker = new PhotoMarker("", file.getAbsolutePath(), size, pos[1], pos[0]);
                            poiMarker.setMedia(mediaFile);
                            markers.add(poiMarker);
                        }
                    }
                }
            }

        }

        // 排序
        Collections.sort(markers, new Comparator<PhotoMarker>() {
            @Override
            public int compare(PhotoMarker o1, PhotoMarker o2) {
                // Comparing o2 to o1 sorts by file name in descending order.
                return o2.getMedia().name.compareTo(o1.getMedia().name);
            }
        });

        return markers;
    }
}
