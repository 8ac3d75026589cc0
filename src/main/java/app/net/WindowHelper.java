/*
 * Switches an activity's window between full-screen and normal by setting or clearing the same two
 * flags together.
 */
package app.net;

import android.app.Activity;
import android.view.WindowManager;

public class WindowHelper {

    /**
     * Hides the status bar and lets the content reach under it (landscape live view), or brings
     * both back.
     */
    public static void setFullScreen(Activity activity, boolean fullScreen) {
        // The flags edited on attr only reach the window when setAttributes hands attr back.
        // FLAG_LAYOUT_NO_LIMITS is changed separately, through the window's own flag calls.
        WindowManager.LayoutParams attr = activity.getWindow().getAttributes();
        if (fullScreen) {
            attr.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(attr);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            attr.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(attr);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }
}
