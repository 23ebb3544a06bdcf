/*
 * Reuses the auth code layout for the offline code. It reads the kept codes from
 * OfflineQrCodeManager and shows the first one as a QR code and formatted text, or a notice when
 * none are kept. No network is used here; the codes must have been saved earlier by loadCodes.
 */
package brameza.commerce.views.offlineqrcode;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import brameza.commerce.R;
import brameza.commerce.component.TitleBar;
import brameza.commerce.utils.BarcodeUtils;
import brameza.commerce.utils.StringUtils;
import brameza.commerce.views.BaseActivity;

/**
 * The offline payment code (extra key, e.g. HOME): the first code kept by OfflineQrCodeManager as a
 * QR code and text.
 */
public class OfflineQrCodeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_code);
        setBackTitle((TitleBar) findViewById(R.id.title_bar), R.string.home_offline_title);
        ImageView imageView = (ImageView) findViewById(R.id.code_image);
        TextView textView = (TextView) findViewById(R.id.code_text);
        List<String> codes = OfflineQrCodeManager.getInstance().getCodes();
        // getCodes always returns a list, never null, so an empty list is the only no-code case.
        if (codes.isEmpty()) {
            textView.setText(R.string.home_offline_empty);
        } else {
            imageView.setImageBitmap(BarcodeUtils.createQrCode(codes.get(0), 1));
            textView.setText(StringUtils.format(codes.get(0)));
        }
    }
}
