/*
 * Colours the status bar of every subclass, at creation, with the school's primary colour from the
 * view config of AppConfigManager, falling back to a fixed colour.
 */
package brameza.commerce.views;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import brameza.commerce.model.ViewConfig;
import brameza.commerce.net.AppConfigManager;

/**
 * A screen drawn in the school's colour: the status bar takes the primary colour unless the
 * screen keeps the system's bar.
 */
public class BaseDaggerActivity extends BaseActivity {

    private static final int DEFAULT_PRIMARY = 0xFF00558B;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists only from Lollipop on. A subclass keeps the system's bar by
        // making useSystemStatusBar return true.
        if (!useSystemStatusBar() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getPrimaryColor());
        }
    }

    /** The school's title colour from its config, else the app's blue. */
    public int getPrimaryColor() {
        try {
            ViewConfig viewConfig = AppConfigManager.getInstance().config.getViewconfig();
            // An empty colour text skips parsing. A null text throws inside isEmpty and is caught
            // below, as is text that Color.parseColor cannot read; "#00558B" parses.
            if (viewConfig != null && !viewConfig.getTitle_backgroundcolor().isEmpty()) {
                return Color.parseColor(viewConfig.getTitle_backgroundcolor());
            }
        } catch (RuntimeException ignored) {
            // no config yet, or a colour Android cannot read
        }
        return DEFAULT_PRIMARY;
    }

    /** true: leave the status bar as the system draws it; false: colour it with the primary colour. */
    protected boolean useSystemStatusBar() {
        return false;
    }
}
