package brameza.commerce.views;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import brameza.commerce.R;
import brameza.commerce.component.TitleBar;
import brameza.commerce.net.AuthController;

/**
 * About screen: the app's version and the copyright line of the auth data.
 */
public class SettingAboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_about);
        setBackTitle((TitleBar) findViewById(R.id.titleBar), R.string.setting_about);
        // This starts empty, so if the lookup of this package fails the label shows just "V".
        // Otherwise a versionName of x shows as "Vx".
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.tv_version)).setText(String.format("V%s", version));
        ((TextView) findViewById(R.id.tv_copyright)).setText(AuthController.getCopyRight());
    }
}
