/*
 * Renders text as a QR code or a Code 128 barcode bitmap with ZXing. Both public methods set their
 * own hints and size, then share encode, which turns the bit matrix into black and white pixels.
 * Empty content or an encoding error gives null instead of a bitmap.
 */
package brameza.commerce.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

public class BarcodeUtils {

    /**
     * Requested sizes; the matrix ZXing returns may differ, so encode reads the real size from it.
     */
    private static final int QR_SIZE = 500;
    private static final int BARCODE_WIDTH = 800;
    private static final int BARCODE_HEIGHT = 200;

    public static Bitmap createQrCode(String content, int margin) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // Quiet zone around the code, counted in modules.
        hints.put(EncodeHintType.MARGIN, margin);
        return encode(content, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
    }

    public static Bitmap createBarcode(String content) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // No quiet zone around the bars.
        hints.put(EncodeHintType.MARGIN, 0);
        return encode(content, BarcodeFormat.CODE_128, BARCODE_WIDTH, BARCODE_HEIGHT, hints);
    }

    private static Bitmap encode(String content, BarcodeFormat format, int width, int height,
                                 Map<EncodeHintType, Object> hints) {
        if (StringUtils.isEmpty(content)) {
            return null;
        }
        try {
            BitMatrix m = new MultiFormatWriter().encode(content, format, width, height, hints);
            int w = m.getWidth();
            int h = m.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Row-major: with w = 500, the module at x = 3, y = 2 lands at index 1003.
                    pixels[y * w + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
    }
}
