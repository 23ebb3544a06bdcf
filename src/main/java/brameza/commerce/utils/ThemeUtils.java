/*
 * Keeps the user's language under the key language in PrefsUtils. It applies the language by
 * setting the JVM default Locale and updating the configuration of the application's Resources.
 * Any value but en, including an unset key, selects Simplified Chinese.
 */
package brameza.commerce.utils;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import brameza.commerce.application.XuePayApplication;

/**
 * The app's language: "zh" (the default) or "en", kept in prefs and applied to the app's Locale.
 */
public class ThemeUtils {

    private static final String KEY_LANGUAGE = "language";
    private static ThemeUtils instance;

    public static synchronized ThemeUtils getInstance() {
        if (instance == null) {
            instance = new ThemeUtils();
        }
        return instance;
    }

    private ThemeUtils() {
    }

    /** Applies the kept language to the app's resources; the application calls it at each start. */
    public void applyLanguage() {
        // Reads with no stored value on a first start, so Simplified Chinese is applied.
        apply(PrefsUtils.getString(KEY_LANGUAGE));
    }

    public boolean isEnglish() {
        return "en".equals(PrefsUtils.getString(KEY_LANGUAGE));
    }

    public boolean isChinese() {
        return !isEnglish();
    }

    /**
     * Writes before applying, so the choice survives a restart through applyLanguage.
     */
    public void setLanguage(String language) {
        PrefsUtils.putString(KEY_LANGUAGE, language);
        apply(language);
    }

    private void apply(String language) {
        Locale locale = "en".equals(language) ? Locale.ENGLISH : Locale.SIMPLIFIED_CHINESE;
        Locale.setDefault(locale);
        Resources res = XuePayApplication.getContext().getResources();
        // Copies the current configuration so that only the locale changes; screens already shown
        // keep their old texts until they are recreated.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
