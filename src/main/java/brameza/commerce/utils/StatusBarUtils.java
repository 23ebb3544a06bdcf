/*
 * Makes an activity's content extend under a status bar tinted black at a chosen transparency;
 * below Lollipop it does nothing.
 */
package brameza.commerce.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtils {

    /**
     * Lets the screen draw under the status bar. alpha is how transparent the bar is: 0xFF fully
     * transparent, 0 an opaque black bar.
     */
    public static void setTransparent(Activity activity, int alpha) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        // The translucent flag overlays its own scrim and ignores setStatusBarColor, so it is
        // cleared before the window is told to draw the bar background itself.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // The argb alpha is opacity, so the value is inverted: an alpha of 0x40 gives 255 - 64 =
        // 0xBF, a mostly dark bar.
        window.setStatusBarColor(Color.argb(255 - alpha, 0, 0, 0));
    }
}
