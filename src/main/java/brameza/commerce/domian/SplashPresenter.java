/*
 * Keeps each user's lock gesture in the private preferences file "xp_gesture" as a SHA-256 digest,
 * under a key built from the school id and student number. Saving and checking hash the same three
 * values, so a check matches only the exact point sequence saved for that school and user.
 * clearData also turns off that user's fingerprint setting.
 */
package brameza.commerce.domian;

import android.content.Context;
import android.content.SharedPreferences;

import com.brameza.xuepay.util.fingerprint.GestureFingerprintStore;

import brameza.commerce.utils.StringUtils;

public class SplashPresenter implements SplashContract {

    private final Context context;
    private final SharedPreferences prefs;

    public SplashPresenter(Context context) {
        this.context = context;
        // One file holds the gestures of every school and user; key() keeps them apart.
        this.prefs = context.getSharedPreferences("xp_gesture", Context.MODE_PRIVATE);
    }

    @Override
    public boolean isGestureSet(String schoolId, String sno) {
        return prefs.contains(key(schoolId, sno));
    }

    @Override
    public void clearGesture(String schoolId, String sno) {
        prefs.edit().remove(key(schoolId, sno)).apply();
    }

    /** gesture: the pattern's points in order, e.g. "0,1,2,5". */
    @Override
    public void saveGesture(String schoolId, String sno, String gesture) {
        // apply writes to disk in the background, but the new value can be read from this
        // preferences object at once.
        prefs.edit().putString(key(schoolId, sno), hash(schoolId, sno, gesture)).apply();
    }

    @Override
    public boolean checkGesture(String schoolId, String sno, String gesture) {
        String kept = prefs.getString(key(schoolId, sno), null);
        // False when nothing is saved for this user, whatever gesture is given.
        return kept != null && kept.equals(hash(schoolId, sno, gesture));
    }

    /** Drops the user's lock data: the gesture and the fingerprint setting. */
    public void clearData(String schoolId, String sno) {
        clearGesture(schoolId, sno);
        new GestureFingerprintStore(context).disableFingerprint(schoolId, sno);
    }

    private static String key(String schoolId, String sno) {
        return "gesture_" + schoolId + "_" + sno;
    }

    private static String hash(String schoolId, String sno, String gesture) {
        // School and user are part of the digest, so the same pattern saved by two users gives two
        // different stored values.
        return StringUtils.digest("SHA-256", schoolId + "|" + sno + "|" + gesture);
    }
}
