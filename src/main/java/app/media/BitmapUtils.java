/*
 * Builds marker thumbnails. It decodes a downsampled photo, crops it to a square, and places it on
 * a larger transparent bitmap with a white rounded border and an optional numbered badge.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ThumbnailUtils;

public class BitmapUtils {

    public static Bitmap loadThumbnail(String path, int width, int height, int gap) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // import option 1, 不加载pix到内存中
        options.inJustDecodeBounds = true;
        // 照片的缩放比例
        options.inSampleSize = 10;
        options.inJustDecodeBounds = false;
        // 设置图片颜色显示优化方式
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // 设置抖动
        options.inDither = true;

        final Bitmap src = BitmapFactory.decodeFile(path, options);
        // Crops and scales the image to width by width. The recycle option lets ThumbnailUtils
        // free src.
        final Bitmap thumb = ThumbnailUtils.extractThumbnail(src, width, width, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        // the last argument is the number shown in the badge
        return decorateWithBadge(thumb, Color.WHITE, width / 10, 2, gap);
    }
    
    public static Bitmap decorateWithBadge(Bitmap bitmap, int backgroundColor, int badgeSize, int gap, int badgeValue) {
        // The output grows by gap on each side, so with gap 2 a 60-pixel image becomes 64 pixels.
        final Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth() + 2 * gap, bitmap.getHeight() + 2 * gap, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.TRANSPARENT);
        // This is integer division: gap 2 gives badgeGap 1, and so a corner radius of 1.
        final int badgeGap = 3 * gap / 4;
        final RectF rectf = new RectF(badgeGap, badgeGap, newBitmap.getWidth() - badgeGap, newBitmap.getHeight() - badgeGap);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(gap);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(rectf, gap - badgeGap, gap - badgeGap, paint);
        // The image is drawn after the white round rect, so only a border of that rect stays
        // visible around it.
        canvas.drawBitmap(bitmap, gap, gap, null);
        // Values of 0 or 1 draw no badge.
        if (badgeValue > 1) {
            final Paint bP = new Paint();
            bP.setAntiAlias(true);
            bP.setColor(0xFF157EFB);
            bP.setStyle(Paint.Style.FILL);
            final Paint textP = new Paint();
            textP.setStyle(Paint.Style.FILL);
            textP.setColor(Color.WHITE);
            textP.setTextSize(23);
            textP.setFakeBoldText(true);
            final String text = badgeValue > 999 ? "999+" : String.valueOf(badgeValue);
            final float textWidth = textP.measureText(text);
            // The radius is half the diagonal of a textWidth-by-23 box, plus 3. A textWidth of 23
            // gives about 19.3.
            float r = (float) Math.sqrt(textWidth * textWidth + 23 * 23) / 2 + 3;
            // The circle is centred badgeGap in from the top-right corner, so it overlaps that
            // corner.
            canvas.drawCircle(newBitmap.getWidth() - badgeGap, badgeGap, r, bP);
            // The text is centred horizontally on the circle, with its baseline 11 pixels below
            // the circle centre, about half the text size.
            canvas.drawText(text, newBitmap.getWidth() - badgeGap - textWidth / 2, badgeGap + 11, textP);
        }
        // The caller's bitmap is recycled and must not be used afterwards.
        bitmap.recycle();
        return newBitmap;
    }

}
