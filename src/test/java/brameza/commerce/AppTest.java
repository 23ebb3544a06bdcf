/*
 * Base of the Robolectric tests. Each test starts the backend server before it runs and stops it
 * afterwards. Subclasses get helpers to sign in over HTTP, to drive the main looper until a
 * condition holds, and to read the visible texts of a screen.
 */
package brameza.commerce;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import brameza.commerce.api.ApiConfig;
import brameza.commerce.net.LoginController;
import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Runs each test in the app's host (Robolectric) against a fresh backend stand-in on the port of base_url. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startBackend() throws Exception {
        // The server listens on the port of ApiConfig's base URL, so the app's own requests reach
        // it unchanged.
        BackendServer.start(URI.create(ApiConfig.getBaseUrl()).getPort());
    }

    @After
    public void stopBackend() {
        ShadowLooper.idleMainLooper(); // ButterKnife re-enables clicks in a posted task: run it before the next test
        BackendServer.stop();
    }

    /** Runs the main looper until the condition holds (network replies arrive on other threads). */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Fails the test after 15000 ms, i.e. 15 seconds, rather than hang.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Runs tasks posted to the main thread, where replies and UI updates land. The short
            // sleep lets worker threads progress between passes.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One last pass, so that work posted by the step that made the condition true has run
        // before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    /** Signs in as the login page does: posts the form and hands its redirect to the app. */
    protected static void signIn(String sno, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ApiConfig.getBaseUrl() + "/Phone/Login").openConnection();
        // Redirects are not followed, so the 302 and its Location header stay readable.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // Sent as a form body without URL-encoding, so sno and password must not contain
            // characters such as & or =.
            out.write(("sno=" + sno + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, c.getResponseCode());
        // handleLoginUri returns 0 for a good redirect. ControllersTest shows 1 for a cancel and 3
        // for bad JSON.
        assertEquals(0, LoginController.getInstance().handleLoginUri(c.getHeaderField("Location")));
    }

    /** The texts of the shown views under root, one line each. */
    protected static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    protected static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View v, StringBuilder sb) {
        // A hidden view ends the walk for its whole subtree, so texts inside a GONE or INVISIBLE
        // parent never appear.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
