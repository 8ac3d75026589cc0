/*
 * Builds share intents for one file or a list of files and opens the system chooser. Up to API 25
 * (N_MR1) files are passed as file URIs; on later versions they go through the FileProvider
 * registered under the package name plus ".fileprovider", which must be declared in the manifest
 * for getUriForFile to succeed.
 */
package app.net;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.samoon.c004.cardvr.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareUtils {

    public static void shareSingle(Activity context, String title, String subject, String content, String filepath, String mintype) {
        Intent share = new Intent("android.intent.action.SEND"); // 启动分享发送的属性
        // A null or empty path shares plain text only; a path that is not an existing regular file
        // leaves the type unset and attaches nothing, while subject and text are still added
        // below.
        if (filepath != null && !filepath.equals("")) {
            File file = new File(filepath);
            if(file.exists() && file.isFile()){
                Logger2.log("SDK:" + Build.VERSION.SDK_INT);
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                    share.setType(mintype); // 分享发送的数据类型
                    share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));// 分享的内容文件流
                } else {

                    share.setType(mintype);// 分享发送的数据类型
                    Uri mUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                    share.putExtra(Intent.EXTRA_STREAM, mUri); //put uri
                    // Content URIs need this grant so the receiving app can open the file.
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
        } else {
            share.setType("text/plain"); // 纯文本
        }

        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.putExtra(Intent.EXTRA_TEXT, content);// 分享的内容
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(share, title));// 目标应用选择对话框的标题
    }



    public static void shareMultiple(Activity context, String title, String subject, String content, List<String> list, String mintype) {

        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        // Paths that are missing or are not regular files are skipped without notice, so the URI
        // list may be shorter than the input, or empty.
        for (int i = 0; i < list.size(); i++) {
            File file = new File(list.get(i));
            if(file.exists() && file.isFile()) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                    imageUris.add(Uri.fromFile(file));
                } else {
                    Uri mUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                    imageUris.add(mUri);
                }
            }
        }

        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
        share.setType(mintype);// 分享发送的数据类型
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.putExtra(Intent.EXTRA_TITLE, title);
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Unlike shareSingle, the chooser title comes from the share_title string resource, and
        // the title argument goes only into EXTRA_TITLE.
        context.startActivity(Intent.createChooser(share, context.getString(R.string.share_title)));
    }
}
