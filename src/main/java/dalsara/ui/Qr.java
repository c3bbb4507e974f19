/*
 * Turns a text into the module grid of a QR code through ZXing's encoder. The grid has no quiet
 * zone; the caller paints its own margin around it.
 */
package dalsara.ui;

import java.util.Map;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

/** Karekod üretici. */
public final class Qr {

    private Qr() {}

    /** Metnin karekod modülleri, [y][x]; true = koyu. */
    public static boolean[][] encode(String text) {
        try {
            ByteMatrix m = Encoder.encode(text, ErrorCorrectionLevel.M, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8")).getMatrix();
            boolean[][] grid = new boolean[m.getHeight()][m.getWidth()];
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++) grid[y][x] = m.get(x, y) == 1;
            return grid;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
