/*
 * Builds map thumbnails with a white rounded frame and, for counts above one, a numeric badge.
 * loadThumbnailWithBadge decodes a file at reduced size, crops it to a square, and passes it to
 * addBadge, which draws it onto a larger transparent ARGB canvas. addBadge recycles its source
 * bitmap, so callers must not use src afterwards.
 */
package app.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ThumbnailUtils;

/**
 * 生成带数字信息图标
 */
public class ImageBadger {

    public static Bitmap loadThumbnailWithBadge(String path, int size, int border, int count) {
        Bitmap original = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A sample size of 10, which the decoder may round down to 8, plus RGB_565, keeps the
        // decoded bitmap small before cropping.
        options.inSampleSize = 10;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;
        original = BitmapFactory.decodeFile(path, options);
        // Centre-crops and scales to size by size, recycling the decoded bitmap.
        original = ThumbnailUtils.extractThumbnail(original, size, size,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        // Frames the thumbnail with a 2-pixel margin.
        return addBadge(original, Color.WHITE, size/10, 2, count);
    }

    public static Bitmap addBadge(Bitmap src, int color, int size, int margin,
                           int count) {
        // The result grows by margin on each side; e.g. a 90×90 source with margin 2 gives 94×94.
        int width = src.getWidth() + margin * 2;
        int height = src.getHeight() + margin * 2;
        Bitmap result = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);
        c.drawColor(Color.TRANSPARENT);
        Paint pt = new Paint();
        // With integer maths margin*3/4 is 1 for margin 2, so the frame is inset 1 pixel and its
        // corner radius is 2 - 1 = 1.
        RectF rt = new RectF(margin * 3 / 4, margin * 3 / 4, result.getWidth()
                - margin * 3 / 4, result.getHeight() - margin * 3 / 4);
        pt.setAntiAlias(true);
        pt.setStrokeWidth(margin);
        pt.setColor(Color.WHITE);
        pt.setStyle(Paint.Style.FILL);
        c.drawRoundRect(rt, margin - margin * 3 / 4, margin - margin * 3 / 4, pt);
        c.drawBitmap(src, margin, margin, null);

        if (count > 1) {
            pt = new Paint();
            pt.setAntiAlias(true);
            pt.setColor(0xFF157EFB);

            pt.setStyle(Paint.Style.FILL);

            Paint textPt = new Paint();
            textPt.setStyle(Paint.Style.FILL);
            textPt.setColor(Color.WHITE);
            // Adjust text size
            textPt.setTextSize(23.0f);
            textPt.setFakeBoldText(true);
            String txt = String.valueOf(count);
            if (count > 999) {
                txt = "999+";
            } else {
                txt = String.valueOf(count);
            }
            // The radius is half the diagonal of a box as wide as the text and 23 tall, plus a
            // 3-pixel border; e.g. a 30-pixel-wide "12" gives sqrt(900 + 529) / 2 + 3 ≈ 21.9.
            float width2 = textPt.measureText(txt);
            float width3 = width2 * width2 + 23.0f * 23.0f;
            float width4 = (float) Math.sqrt(width3) / 2.0f;
            float boderWidth = 3.0f;
            // Centred on the top-right corner of the frame rectangle.
            c.drawCircle(result.getWidth() - margin * 3 / 4, margin * 3 / 4, width4 + boderWidth, pt);

            // Text is centred horizontally on the circle; the 11-pixel drop is about half the
            // 23-pixel text size, for vertical centring.
            c.drawText(txt, result.getWidth() - margin * 3 / 4 - width2 / 2.0f, margin * 3 / 4 + 11.0f, textPt);
        }
        src.recycle();
        return result;
    }
}
