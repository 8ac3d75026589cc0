/*
 * Scales dp by the display density and rounds: 10 dp at density 2.75 is 27.5, and adding 0.5
 * before truncation gives 28.
 */
package app.media;

import android.content.Context;

public class DensityUtils {

    /**
     * Converts dp to whole pixels for this screen, rounded to the nearest pixel.
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
