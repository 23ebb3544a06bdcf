/*
 * Gets the storage write permission for a caller and reports back to a GrantedAction. When the
 * permission is already held the action runs at once. Otherwise a view-less RequestFragment is
 * added to the current FragmentActivity, asks the system, and routes the answer back to the same
 * action. The action is stored on the fragment before the request is made, so the answer always
 * has a receiver; callers only have to override onGranted.
 */
package brameza.commerce.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import brameza.commerce.application.XuePayApplication;

/**
 * Asks for the storage (SD card) permission on the activity in front and reports to a GrantedAction.
 */
public class PermissionUtil {

    /**
     * The one permission checked and requested; isGranted and the fragment's request both walk
     * this array, so a permission added here is also asked for.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Tag under which each request fragment is added; every request adds a new fragment with this
     * tag.
     */
    private static final String TAG = "PermissionUtil";

    public interface PermissionCallback {
        abstract class GrantedAction {
            public abstract void onGranted();

            /** neverAskAgain: the user refused for good ("don't ask again"). */
            public void onDenied(boolean neverAskAgain) {
            }
        }
    }

    public static void requestPermission(PermissionCallback.GrantedAction action) {
        if (isGranted()) {
            action.onGranted();
            return;
        }
        Activity activity = XuePayApplication.getCurrentActivity();
        // A plain Activity has no support fragment manager, and a finishing one would never show
        // the dialog, so both count as a denial with neverAskAgain false.
        if (!(activity instanceof FragmentActivity) || activity.isFinishing()) {
            action.onDenied(false);
            return;
        }
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        RequestFragment fragment = new RequestFragment();
        fragment.action = action;
        // commitNow attaches the fragment synchronously, because requestPermissions needs a
        // fragment that is already added. Allowing state loss lets this run after
        // onSaveInstanceState.
        fm.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
        // The callback never checks request code 1; it treats any result it receives as the answer
        // to this request.
        fragment.requestPermissions(STORAGE, 1);
    }

    private static boolean isGranted() {
        for (String p : STORAGE) {
            // Checked against the application context, so the answer does not depend on which
            // screen is in front.
            if (ContextCompat.checkSelfPermission(XuePayApplication.getContext(), p)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** A view-less fragment that receives the answer of the permission dialog. */
    public static class RequestFragment extends Fragment {
        PermissionCallback.GrantedAction action;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                               @NonNull int[] grantResults) {
            // An empty result array, as for an interrupted request, counts as denied; otherwise
            // every entry must be granted.
            boolean granted = grantResults.length > 0;
            for (int r : grantResults) {
                granted &= r == PackageManager.PERMISSION_GRANTED;
            }
            // Once the user has chosen "don't ask again", no rationale is offered, so a denial
            // with no rationale is read as permanent. Only the first permission is looked at.
            boolean neverAskAgain = !granted && permissions.length > 0
                    && !shouldShowRequestPermissionRationale(permissions[0]);
            // The fragment removes itself once answered; the removal is committed asynchronously,
            // so the fragment may still be attached while the callback below runs.
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
            if (action == null) {
                return;
            }
            if (granted) {
                action.onGranted();
            } else {
                action.onDenied(neverAskAgain);
            }
        }
    }
}
