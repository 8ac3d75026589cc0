/*
 * Lists photos in the directory named by CameraConfig.thirdKey as ImageItems with map positions.
 * Each file name supplies a time and a date by fixed character positions. The GPRMC sentence read
 * from the file supplies a position converted with GprmcParser.convertToBaidu. Only files with a
 * parsable position are kept, and the list is sorted by file name, descending.
 */
package app.photo;

import android.content.Context;
import android.text.TextUtils;

import app.media.DensityUtils;
import app.net.Logger2;
import entity.ImageItem;
import gps.GpsPoint;

import com.baidu.mapapi.model.LatLng;
import com.garvevel.cckit.CameraConfig;
import com.garvevel.model.MediaFile;
import com.garvevel.utils.GprmcParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 抓拍文件列举
 */

public class PhotoFileLister {

    public static ArrayList<ImageItem> listPhotos(Context context) {
        // 30 dp in pixels, passed as the size of every ImageItem.
        final int size = DensityUtils.dpToPx(context,30f);

        ArrayList<ImageItem> items=new ArrayList<ImageItem>();

        File file=new File(CameraConfig.thirdKey);
        // File.list returns null when the directory is missing or unreadable, which yields an
        // empty list.
        String[] photoFiles=file.list();

        if(photoFiles!=null) {
            // One builder reused for every date and emptied before each use.
            StringBuilder stringBuilder = new StringBuilder();
            for(String name:photoFiles){
                MediaFile mediaFile=new MediaFile();
                mediaFile.name=name;
                mediaFile.path=file.getAbsolutePath()+File.separator+name;
                mediaFile.type=1;

                // Characters 10–15 are read as hours, minutes and seconds; shorter names only log
                // an error and leave time unset.
                if(name.length() >= 23){
                    mediaFile.time = name.substring(10,12)+":"+name.substring(12,14)+":"+name.substring(14,16);
                }else{
                    Logger2.error("名称有误！！！");
                }

                File photoFile = new File(mediaFile.path);
                if(photoFile.exists()){
                    // Characters 0–3, 5–6 and 7–8 form the date, skipping character 4; a name
                    // shaped "YYYY_MMDD…" gives "YYYY/MM/DD".
                    if(name.length() >= 9){
                        stringBuilder.delete(0,stringBuilder.length());
                        stringBuilder.append(name.substring(0,4));
                        stringBuilder.append("/");
                        stringBuilder.append(name.substring(5,7));
                        stringBuilder.append("/");
                        stringBuilder.append(name.substring(7,9));
                        mediaFile.date = stringBuilder.toString();
                    }else{
                        Logger2.error("************get photo date length error************");
                    }

                    String gpsInfo= GprmcParser.readSentence(photoFile);
                    if(!TextUtils.isEmpty(gpsInfo)){
                        GpsPoint point= GprmcParser.parse(gpsInfo);
                        if(point!=null){
                            LatLng pos=new LatLng(point.getLatitude(),point.getLongitude());

                            pos= GprmcParser.convertToBaidu(pos);

                            // Files with no GPS sentence or an unparsable one never reach this
                            // point and are dropped.
                            ImageItem item=new ImageItem("",photoFile.getAbsolutePath(),size,pos.latitude,pos.longitude);
                            item.setMediaFile(mediaFile);
                            items.add(item);
                        }
                    }
                }
            }
        }

        Collections.sort(items,new Comparator<ImageItem>() {
            @Override
            public int compare(ImageItem o1, ImageItem o2) {
                // Comparing o2 to o1 gives descending name order, which is newest first when names
                // begin with the date.
                return o2.getMediaFile().name.compareTo(o1.getMediaFile().name);
            }
        });

        return items;
    }
}
