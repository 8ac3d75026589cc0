// Stand-in for the NoHttp library (not served by the registries): a request whose body is decoded to
// a Bitmap; the result is null when the bytes are not an image BitmapFactory can decode.
package com.yanzhenjie.nohttp.rest;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.yanzhenjie.nohttp.RequestMethod;

import java.io.IOException;

import okhttp3.ResponseBody;

public class ImageRequest extends Request<Bitmap> {
    public ImageRequest(String url, RequestMethod method) {
        super(url, method);
    }

    @Override
    protected Bitmap parse(ResponseBody body) throws IOException {
        byte[] bytes = body.bytes();
        return bytes.length == 0 ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
