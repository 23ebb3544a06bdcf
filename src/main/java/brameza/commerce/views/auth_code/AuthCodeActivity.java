/*
 * Reads the student number from the stored user each time the screen opens. It draws the number as
 * a QR code (createQrCode with 1) with the number as text below it. NewAuthcodePayActivity reuses
 * the screen unchanged.
 */
package brameza.commerce.views.auth_code;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import brameza.commerce.R;
import brameza.commerce.component.TitleBar;
import brameza.commerce.model.UserMe;
import brameza.commerce.utils.BarcodeUtils;
import brameza.commerce.utils.StringUtils;
import brameza.commerce.views.BaseActivity;

/**
 * The user's auth code (home menu 1): the signed-in user's student number as a QR code and text.
 */
public class AuthCodeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_code);
        setBackTitle((TitleBar) findViewById(R.id.title_bar), R.string.home_auth_code_title);
        ImageView imageView = (ImageView) findViewById(R.id.code_image);
        TextView textView = (TextView) findViewById(R.id.code_text);
        String code = UserMe.load().getUserSno();
        // With no student number, the image view stays empty and only the notice text shows.
        if (StringUtils.isEmpty(code)) {
            textView.setText(R.string.home_auth_code_empty);
        } else {
            imageView.setImageBitmap(BarcodeUtils.createQrCode(code, 1));
            textView.setText(code);
        }
    }
}
