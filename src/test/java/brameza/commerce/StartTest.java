/*
 * Drives the first launch end to end. launch builds MainActivity from a launcher intent, privacy
 * picks up the agreement screen MainActivity started for a result, and each test feeds that result
 * back to see whether the home screen stays or closes.
 */
package brameza.commerce;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import brameza.commerce.views.AgreeArticleActivity;
import brameza.commerce.views.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start, as the README's start command runs it: the launcher opens the privacy agreement on first use, then
 * the home screen with the school's data from the backend; prints what the screens show.
 */
public class StartTest extends AppTest {

    private ActivityController<MainActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("brameza.commerce", MainActivity.class.getName());
        // setup() runs the activity through its lifecycle up to resumed, so the first-use check
        // has already started its next activity when this returns.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    private AgreeArticleActivity privacy(MainActivity main) {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Read as an activity started for a result, which is how MainActivity opens the agreement.
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AgreeArticleActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(AgreeArticleActivity.class, next).setup().get();
    }

    @Test
    public void firstUseAgreeOpensHomeWithBackendData() throws Exception {
        MainActivity main = launch().get();
        AgreeArticleActivity agree = privacy(main);
        System.out.println("== " + agree.getClass().getSimpleName() + "\n" + texts(agree));
        ((CheckBox) agree.findViewById(R.id.check_box_agree)).setChecked(true);
        agree.findViewById(R.id.button_next).performClick();
        assertTrue(agree.isFinishing());
        // Ticking the box and pressing next finishes the agreement screen. Its result code is
        // handed back to MainActivity as a real result would be.
        shadowOf(main).receiveResult(new Intent(main, AgreeArticleActivity.class), shadowOf(agree).getResultCode(), null);
        assertTrue(!main.isFinishing());
        // The title comes from the backend's school data, so both waits run the looper until the
        // network replies have been applied.
        waitFor("the school's title", () -> "Demo University".equals(((TextView) main.findViewById(R.id.title_text_view)).getText().toString()));
        waitFor("the news list", () -> texts(main).contains("New canteen opens"));
        System.out.println("== " + main.getClass().getSimpleName() + "\n" + texts(main));
        // later starts go straight home
        shadowOf(main.getApplication()).clearNextStartedActivities();
        // After the agreement has been accepted, a new launch starts no other activity.
        assertTrue(shadowOf(launch().get()).getNextStartedActivity() == null);
    }

    @Test
    public void firstUseRefusedClosesTheApp() throws Exception {
        MainActivity main = launch().get();
        AgreeArticleActivity agree = privacy(main);
        // RESULT_OK handed back without ticking the box or pressing next makes MainActivity
        // finish.
        shadowOf(main).receiveResult(new Intent(main, AgreeArticleActivity.class), Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
    }
}
