/*
 * Shows a payment code as a QR code, a barcode and grouped text. The code for type HOME comes from
 * AccountRefresher's cache first, so the screen is not blank, and is then replaced by a fresh one.
 * Loading the pay list gives the accounts; the first account's name is shown, and its value and
 * barcode URL are used to load new codes, of which the first is drawn. Every drawn code, cached or
 * fresh, is reported through onBarcodeShown.
 */
package brameza.commerce.views;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import brameza.commerce.R;
import brameza.commerce.model.PayListModel;
import brameza.commerce.net.AccountRefresher;
import brameza.commerce.utils.BarcodeUtils;
import brameza.commerce.utils.StringUtils;
import brameza.commerce.utils.ToastUtils;

/**
 * The new payment platform's code screen: a cached code at once, then a fresh code of the first pay account.
 */
public class NewScanQrcodePayActivity extends BaseActivity {

    /**
     * The same key is used for every AccountRefresher call here, so cached codes, loaded codes and
     * the shown-notice all refer to one pay type.
     */
    private static final String PAY_TYPE = "HOME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This is set before super.onCreate and the layout, so the window is secure from its first
        // frame and screenshots and recent-apps thumbnails of the code are blocked.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_scan_qrcode_pay);
        findViewById(R.id.tvBack).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.payTitle)).setText(R.string.title_paymentCode);
        // Manual refresh is hidden, so the code only changes through the loads below.
        findViewById(R.id.tv_refresh).setVisibility(View.GONE);
        List<String> cached = AccountRefresher.getInstance().getCachedBarcodes(PAY_TYPE);
        if (cached != null && !cached.isEmpty()) {
            showCode(cached.get(0));
        }
        AccountRefresher.getInstance().loadPayList(PAY_TYPE, (type, code, result) -> {
            // A zero code must come with a List result. An empty list is treated as a load
            // failure, and any cached code stays on screen.
            if (code != 0 || ((List<?>) result).isEmpty()) {
                ToastUtils.show(this, R.string.err_load_data);
                return;
            }
            PayListModel account = (PayListModel) ((List<?>) result).get(0);
            ((TextView) findViewById(R.id.tv_bankcard)).setText(account.sname);
            // Only the first returned code is drawn. On failure, codes is turned into toast text
            // with String.valueOf, so it carries the error message.
            AccountRefresher.getInstance().loadBarcodes("0", account.getValue(), account.getBarcodeUrl(), PAY_TYPE, 0,
                    (type2, code2, codes) -> {
                        if (code2 == 0 && !((List<?>) codes).isEmpty()) {
                            showCode((String) ((List<?>) codes).get(0));
                        } else {
                            ToastUtils.show(this, String.valueOf(codes));
                        }
                    });
        });
    }

    /**
     * Draws one code three ways: a QR code (createQrCode with 0), a barcode, and text through
     * StringUtils.format. onBarcodeShown is called on every draw.
     */
    private void showCode(String code) {
        AccountRefresher.getInstance().onBarcodeShown(PAY_TYPE);
        ((ImageView) findViewById(R.id.img_QRCode)).setImageBitmap(BarcodeUtils.createQrCode(code, 0));
        ((ImageView) findViewById(R.id.img_barcode)).setImageBitmap(BarcodeUtils.createBarcode(code));
        ((TextView) findViewById(R.id.tv_barcode)).setText(StringUtils.format(code));
    }
}
