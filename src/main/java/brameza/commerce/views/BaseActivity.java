/*
 * The common base of the app's screens: a shortcut to start a screen by class, and a standard
 * title bar with a back button.
 */
package brameza.commerce.views;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import brameza.commerce.R;
import brameza.commerce.component.TitleBar;

public class BaseActivity extends AppCompatActivity {

    public void startActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    /** A plain screen's title bar: its title and a back button that closes the screen. */
    protected void setBackTitle(TitleBar titleBar, int titleRes) {
        titleBar.setTitle(titleRes);
        titleBar.setLeftBtnVisible(true);
        titleBar.setLeftBtnImg(R.drawable.svg_back);
        // One listener serves every title bar button, so only the left one, recognised by its tag,
        // closes the screen; the other buttons do nothing here.
        titleBar.setButtonClickListener(button -> {
            if (button.getTag() == TitleBar.TitleBarButton.Left) {
                finish();
            }
        });
    }
}
