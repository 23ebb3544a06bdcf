/*
 * Shows the service telephone number and opens the dialer with it filled in when the number is
 * tapped.
 */
package brameza.commerce.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import brameza.commerce.R;
import brameza.commerce.component.TitleBar;
import brameza.commerce.net.AuthController;

/**
 * Shows the service telephone number of the auth data; tapping it opens the dialer.
 */
public class CallUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_us);
        setBackTitle((TitleBar) findViewById(R.id.titleBar), R.string.setting_call_us);
        // Read once, at creation. ACTION_DIAL only fills in the dialer, so no call permission is
        // needed.
        final String tel = AuthController.getTel();
        TextView telText = findViewById(R.id.tv_tel);
        telText.setText(tel);
        telText.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel))));
    }
}
