/*
 * Holds process-wide state: the application instance as a static context, the activity most
 * recently created or resumed, and a list of activities that screens register so exitApp can
 * finish them together. onCreate sets the instance first, then hooks the lifecycle callbacks,
 * applies the saved language and loads the saved school features. The static getters therefore
 * return null until onCreate has run.
 */
package brameza.commerce.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import brameza.commerce.net.AuthController;
import brameza.commerce.utils.ThemeUtils;

public class XuePayApplication extends Application {

    /**
     * Set once in onCreate; getContext, getInstance and isDebug read it.
     */
    private static XuePayApplication instance;
    // the activities registered by addActivity, finished together by exitApp
    private static final List<Activity> activities = new ArrayList<>();
    // the activity in front, for helpers that need one (PermissionUtil)
    private static WeakReference<Activity> current = new WeakReference<>(null);

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // These callbacks keep current and the activity list in step with the lifecycle, so
        // individual screens don't have to.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                current = new WeakReference<>(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Updated on resume as well as on create, so returning to an earlier screen makes
                // it current again.
                current = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Drops a destroyed activity so the list doesn't keep finished screens; remove
                // ignores activities that were never added.
                activities.remove(activity);
            }
        });
        // applies the language kept by ThemeUtils
        ThemeUtils.getInstance().applyLanguage();
        // Runs after instance is assigned, so getContext is already non-null while it runs.
        AuthController.loadAuthModel();
    }

    public static Context getContext() {
        return instance;
    }

    public static XuePayApplication getInstance() {
        return instance;
    }

    public static Activity getCurrentActivity() {
        return current.get();
    }

    public static boolean isDebug() {
        // False before onCreate; after that, true only when the installed build carries the
        // debuggable flag.
        return instance != null && (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void addActivity(Activity activity) {
        // Adding the same activity twice still keeps a single entry.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every added activity and the given one.
     */
    public void exitApp(Activity activity) {
        // Loops over a copy so that removals from the list while activities finish cannot disturb
        // the iteration. The list is then emptied, and the given activity is finished separately
        // in case it was never added.
        for (Activity a : new ArrayList<>(activities)) {
            a.finish();
        }
        activities.clear();
        if (activity != null) {
            activity.finish();
        }
    }
}
