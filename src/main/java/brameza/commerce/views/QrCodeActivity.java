package brameza.commerce.views;

/**
 * Shows the payment QR code large (extras code_num, type 1); the screen is BarCodeActivity's.
 */
public class QrCodeActivity extends BarCodeActivity {
}
