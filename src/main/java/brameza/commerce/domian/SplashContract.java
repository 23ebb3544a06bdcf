/*
 * Storage operations for the lock gesture, each keyed by school id and student number;
 * SplashPresenter implements them.
 */
package brameza.commerce.domian;

/**
 * The start's lock data: the gesture kept (hashed) per school and user.
 */
public interface SplashContract {

    boolean isGestureSet(String schoolId, String sno);

    void clearGesture(String schoolId, String sno);

    void saveGesture(String schoolId, String sno, String gesture);

    boolean checkGesture(String schoolId, String sno, String gesture);
}
