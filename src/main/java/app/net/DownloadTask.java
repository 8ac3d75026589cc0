/*
 * Adds no behaviour of its own. The constructor hands the handler and file list to
 * MediaDownloader, which does all the downloading and sends all the messages.
 */
package app.net;

import android.os.Handler;

import com.garvevel.model.MediaFile;
import com.garvevel.utils.MediaDownloader;

import java.util.ArrayList;

/**
 * The time-search screens' name for MediaDownloader: downloads the files in order from their
 * url and reports to the handler with the same messages (0 progress, 1/2 done, 4 error,
 * 5 low storage, 6 one file done, 7 something completed).
 */
public class DownloadTask extends MediaDownloader {

    public DownloadTask(Handler handler, ArrayList<MediaFile> files) {
        super(handler, files);
    }
}
