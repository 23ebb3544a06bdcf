/*
 * Runs an in-app update. startUpdateCheck stores the listener and signals when the server's
 * version code is higher than the installed one. downloadApk then fetches the apk on a new thread
 * and posts progress, completion or the error to the main thread, where the installer is launched.
 * The singleton holds a screen and the listener: init replaces it with one bound to an activity,
 * getInstance creates an unbound one, and release detaches both, after which events are dropped
 * and the application context is used.
 */
package brameza.commerce.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import brameza.commerce.api.ApiConfig;
import brameza.commerce.application.XuePayApplication;

/**
 * Compares the server's version code with the app's and downloads the new apk (a background thread;
 * progress and the end are posted to the main thread), then opens the installer.
 */
public class UpdateManager {

    public interface UpdateListener {
        void onNeedUpdate();

        void onProgress(int percent);

        void onError(String msg);

        void onFinished();
    }

    private static UpdateManager instance;
    /**
     * Bound to the main looper, so listener calls and startActivity run on the UI thread whatever
     * thread posts them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Activity activity;
    private UpdateListener listener;

    private UpdateManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Not synchronized, and it overwrites any existing instance together with its listener.
     */
    public static void init(Activity activity) {
        instance = new UpdateManager(activity);
    }

    public static synchronized UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager(null);
        }
        return instance;
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // With no connectivity service or no active network this reads false, as it does for any
        // active network other than Wi-Fi.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Keeps the listener for the download; a version newer than the app's calls onNeedUpdate.
     */
    public void startUpdateCheck(int versionCode, UpdateListener listener) {
        this.listener = listener;
        // An equal or lower version makes no callback at all. A failed version lookup gives 0, so
        // any positive server code then asks for an update.
        if (versionCode > appVersionCode()) {
            listener.onNeedUpdate();
        }
    }

    public void downloadApk(final String url) {
        // Resolved before the thread starts; the completion step resolves the context again, so
        // after a release the installer is started from the application context.
        final Context context = context();
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // A relative path such as /apk/app.apk is appended to ApiConfig.getBaseUrl;
                // anything starting with http is used as it is.
                String full = url.startsWith("http") ? url : ApiConfig.getBaseUrl() + url;
                conn = (HttpURLConnection) new URL(full).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new java.io.IOException("HTTP " + conn.getResponseCode());
                }
                // getContentLength is -1 when the server sends no length; then every progress step
                // reports 0 until the final 100.
                long total = conn.getContentLength();
                File dir = context.getExternalFilesDir(null);
                // The name is the same every time, so a new download overwrites the previous file.
                final File apk = new File(dir != null ? dir : context.getFilesDir(), "update.apk");
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(apk);
                byte[] buf = new byte[8192];
                long done = 0;
                int last = -1;
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    // The percent is computed in long before the cast to int; for example,
                    // 5,000,000 of 20,000,000 bytes gives 25.
                    final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    // Posts only when the whole percent changes, at most about 101 posts, not one
                    // per 8 KB buffer.
                    if (percent != last) {
                        last = percent;
                        mainHandler.post(() -> {
                            if (listener != null) {
                                listener.onProgress(percent);
                            }
                        });
                    }
                }
                out.close();
                in.close();
                // The final 100 is sent even if the loop already reached it. The installer starts
                // whether or not a listener is still attached.
                mainHandler.post(() -> {
                    if (listener != null) {
                        listener.onProgress(100);
                        listener.onFinished();
                    }
                    install(context(), apk);
                });
            } catch (final Exception e) {
                // Any failure lands here, including a status other than 200, a timeout after 15
                // seconds or a file that cannot be written.
                mainHandler.post(() -> {
                    if (listener != null) {
                        // String.valueOf turns a null exception message into the text "null".
                        listener.onError(String.valueOf(e.getMessage()));
                    }
                });
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    /** Drops the screen and its listener: later download events reach no one. */
    public void release() {
        // Does not stop a download that is running; its later posts find a null listener.
        listener = null;
        activity = null;
    }

    private Context context() {
        return activity != null ? activity : XuePayApplication.getContext();
    }

    private static int appVersionCode() {
        Context c = XuePayApplication.getContext();
        try {
            // The versionCode of the installed package; the lookup fails only for an unknown
            // package name, which is reported as 0.
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private static void install(Context context, File apk) {
        // From Android N a file URI handed to another app is rejected, so a content URI from
        // FileProvider is used. Its authority, the package name plus .fileprovider, must match the
        // provider that is declared.
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk)
                : Uri.fromFile(apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is needed when the context is the application and not an activity; the read
        // grant lets the installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
