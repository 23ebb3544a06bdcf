/*
 * Shows a payment code full size. The code_num extra is drawn by BarcodeUtils as a QR code or a
 * barcode, and is also printed below it grouped in fours.
 */
package brameza.commerce.views;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import brameza.commerce.R;
import brameza.commerce.utils.BarcodeUtils;
import brameza.commerce.utils.StringUtils;

/**
 * Shows a payment code large (extras code_num, type: 1 the QR code, 2 the barcode); a tap closes it.
 */
public class BarCodeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before the window content is built, so the code stays out of screenshots and the
        // recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_large);
        String code = getIntent().getStringExtra("code_num");
        // With no type extra, the default depends on the class: a QrCodeActivity instance shows a
        // QR code, any other instance a barcode.
        int type = getIntent().getIntExtra("type", this instanceof QrCodeActivity ? 1 : 2);
        ImageView codeImage = (ImageView) findViewById(R.id.img_code);
        codeImage.setImageBitmap(type == 1 ? BarcodeUtils.createQrCode(code, 0) : BarcodeUtils.createBarcode(code));
        ((TextView) findViewById(R.id.tv_code)).setText(StringUtils.format(code));
        findViewById(R.id.layout_code).setOnClickListener(v -> finish());
    }
}
