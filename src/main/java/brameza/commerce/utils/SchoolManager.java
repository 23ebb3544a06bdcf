/*
 * A lazily created singleton that keys per-school values in PrefsUtils by prefixing the school id;
 * for example, id 12 gives the keys school_code_12 and school_agreed_12.
 */
package brameza.commerce.utils;

/**
 * Per-school facts kept in prefs: the school's policy code and whether its privacy policy was agreed.
 */
public class SchoolManager {

    private static SchoolManager instance;

    public static synchronized SchoolManager getInstance() {
        if (instance == null) {
            instance = new SchoolManager();
        }
        return instance;
    }

    /** The code kept for that school, "" if none. */
    public String getSchoolCode(String schoolId) {
        return PrefsUtils.getString("school_code_" + schoolId);
    }

    public void setSchoolCode(String schoolId, String code) {
        PrefsUtils.putString("school_code_" + schoolId, code);
    }

    /**
     * Agreement can only be set here, never cleared; only PrefsUtils.remove or clear takes it
     * back.
     */
    public void setAgreed(String schoolId) {
        PrefsUtils.putBoolean("school_agreed_" + schoolId, true);
    }

    public boolean isAgreed(String schoolId) {
        return PrefsUtils.getBoolean("school_agreed_" + schoolId, false);
    }
}
