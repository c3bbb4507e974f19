/*
 * The lock screen's jobs on the running program: the QR card, unlocking by key, password and
 * one-time QR code, the corner buttons, the relock at lesson start and the emergency shutdown.
 */
package dalsara.ekilit;

import static dalsara.ekilit.Arac.bul;
import static dalsara.ekilit.Arac.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.LocalTime;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class KilitTest {

    /** Kilit ekranındaki karekodu çizip okur. */
    static String karekod(Ekilit e) throws Exception {
        // Paints the lock screen into an image of its own size on the EDT, then crops to the card
        // rectangle that acmaKart reports.
        BufferedImage img = edt(() -> {
            BufferedImage b = new BufferedImage(e.ekran.getWidth(), e.ekran.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = b.createGraphics();
            e.ekran.paint(g);
            g.dispose();
            Rectangle r = e.ekran.acmaKart();
            return b.getSubimage(r.x, r.y, r.width, r.height);
        });
        int w = img.getWidth(), h = img.getHeight();
        // getRGB with a scan width of w gives the packed pixel rows that RGBLuminanceSource
        // expects.
        RGBLuminanceSource kaynak = new RGBLuminanceSource(w, h, img.getRGB(0, 0, w, h, null, 0, w));
        // decode throws NotFoundException when the card holds no QR code.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(kaynak))).getText();
    }

    /** Kilit penceresine klavyeden yazar. */
    static void klavye(Ekilit e, String metin) {
        // Calls the frame's key listeners directly with a KEY_PRESSED event for each character,
        // '\n' as Enter. This skips focus and the event queue, so callers run it on the EDT.
        for (char c : metin.toCharArray())
            for (KeyListener l : e.frame.getKeyListeners())
                l.keyPressed(new KeyEvent(e.frame, KeyEvent.KEY_PRESSED, 0, 0,
                        c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(c), c));
    }

    static void tuslar(Ekilit e, String kod) {
        // Presses one on-screen key per character through e.bas.
        for (char c : kod.toCharArray()) e.bas(String.valueOf(c));
    }

    @Test
    void kilitEkraniKarekoduOkulAnahtariylaGosterir() throws Exception {
        Ekilit e = Arac.app();
        edt(() -> e.ayar.okulAnahtari = "AEK-TEST-0000-0001");
        // The QR text carries the class and the current nonce; 7-B is the class Arac.app sets up.
        assertEquals("https://okul.example/e-kilit#/ac/7-B/" + e.nonce, karekod(e));
        edt(() -> e.ayar.okulAnahtari = "");
        // With the school key empty, the card shows no QR code.
        assertThrows(NotFoundException.class, () -> karekod(e));
    }

    @Test
    void anahtarKlavyedenSifreTuslardanAcarYanlisKodHataVerir() {
        Ekilit e = Arac.app();
        // The admin key unlocks as soon as its last digit is typed; no Enter is sent.
        edt(() -> { e.ayar.ogretmenSifre = "135246"; klavye(e, "2468"); });
        assertFalse(e.kilitli);
        assertEquals("Yönetici anahtarı", e.acan);
        // The teacher password is entered on the keypad.
        edt(() -> { e.kilitle(); tuslar(e, "135246"); });
        assertFalse(e.kilitli);
        assertEquals("Öğretmen şifresi", e.acan);
        // A wrong value confirmed with Enter keeps the screen locked and sets the error text.
        edt(() -> { e.kilitle(); klavye(e, "9999\n"); });
        assertTrue(e.kilitli);
        assertEquals("Anahtar ya da kod hatalı. Yeniden deneyin.", e.tusHata);
    }

    @Test
    void karekodKoduTahtayiBirKezAcar() {
        Ekilit e = Arac.app();
        String eski = e.nonce;
        String kod = edt(() -> {
            e.ayar.anahtar = "97531864";
            e.ayar.okulAnahtari = "AEK-TEST-0000-0001";
            // The code is made from the school key, class, current nonce and current window, as
            // the QR side would make it.
            return Guvenlik.kod(e.ayar.okulAnahtari, e.ayar.sinif, e.nonce, Guvenlik.pencere());
        });
        edt(() -> tuslar(e, kod));
        assertFalse(e.kilitli);
        assertEquals("Karekod", e.acan);
        // Using a code replaces the nonce, so the same code fails after relocking.
        assertNotEquals(eski, e.nonce);
        edt(() -> { e.kilitle(); tuslar(e, kod); });
        assertTrue(e.kilitli);
        assertFalse(e.tusHata.isEmpty());
    }

    @Test
    void koseDugmeleriKilitlerVeAyarlariAnahtarlaAcar() {
        Ekilit e = Arac.app();
        // Unlocking shows the corner pill and hides the lock window; Kilitle reverses both.
        edt(() -> e.kilidiAc("deneme"));
        assertTrue(e.pill.isVisible());
        assertFalse(e.frame.isVisible());
        edt(() -> bul(e.pill, JButton.class, b -> "Kilitle".equals(b.getText())).doClick());
        assertTrue(e.kilitli);
        assertTrue(e.frame.isVisible());
        assertFalse(e.pill.isVisible());

        edt(() -> e.kilidiAc("deneme"));
        // A wrong key gives an error message, after which the right key opens the settings window.
        anahtarGir(e, "1111");
        Window hata = Arac.ileti("Anahtar hatalı.");
        assertNotNull(hata);
        Arac.yanitla(hata, JOptionPane.OK_OPTION);
        anahtarGir(e, "2468");
        Window ayarlar = Arac.pencere("· Ayarlar");
        edt(() -> bul(ayarlar, JButton.class, b -> "Vazgeç".equals(b.getText())).doClick());
        assertFalse(ayarlar.isShowing());
    }

    /** Köşedeki Ayarlar düğmesine basıp sorulan anahtarı girer. */
    static void anahtarGir(Ekilit e, String anahtar) {
        // The click is posted with invokeLater so the test thread can answer the key prompt it
        // opens.
        SwingUtilities.invokeLater(() -> bul(e.pill, JButton.class, b -> "Ayarlar".equals(b.getText())).doClick());
        Window sor = Arac.pencere("Ayarlar");
        edt(() -> bul(sor, JPasswordField.class, f -> true).setText(anahtar));
        Arac.yanitla(sor, JOptionPane.OK_OPTION);
    }

    @Test
    void dersBasindaBirKezKendiligindenKilitler() {
        LocalTime simdi = Arac.okulSaati();
        Ekilit e = Arac.app();
        edt(() -> {
            e.ayar.zil.clear();
            e.ayar.zil.add(new LocalTime[]{simdi.minusMinutes(5), simdi.plusMinutes(30)});
            e.ayar.otokilit = false;
            // A sonDersNo of -1 makes the current lesson count as newly begun. With otokilit off,
            // tik leaves the board unlocked.
            e.sonDersNo = -1;
            e.kilidiAc("deneme");
            e.tik();
        });
        assertFalse(e.kilitli);
        // With otokilit on, the same new lesson locks the board.
        edt(() -> { e.ayar.otokilit = true; e.sonDersNo = -1; e.tik(); });
        assertTrue(e.kilitli);
        // The lesson number is now recorded, so unlocking and ticking again in the same lesson
        // doesn't relock.
        edt(() -> { e.kilidiAc("deneme"); e.tik(); });
        assertFalse(e.kilitli);
    }

    @Test
    void acilPanelKapatmaKoduKapatmaKomutunuCalistirir() {
        // Runs only when the dalsara.ekilit.kapatDeneme system property is set.
        Assumptions.assumeTrue(System.getProperty("dalsara.ekilit.kapatDeneme") != null);
        Ekilit e = Arac.app();
        // tusAc(true) opens the keypad for shutdown; a wrong code sets the error and leaves
        // kapanisBasi at 0.
        edt(() -> { e.tusAc(true); tuslar(e, "111111"); });
        assertEquals("Kapatma kodu hatalı. Yeniden deneyin.", e.tusHata);
        assertEquals(0, e.kapanisBasi);
        ByteArrayOutputStream cikti = new ByteArrayOutputStream();
        PrintStream eski = System.out;
        // System.out is captured to see the command line and restored in finally, even on failure.
        System.setOut(new PrintStream(cikti, true));
        try {
            edt(() -> { e.tusAc(true); tuslar(e, "2468"); });
            assertTrue(e.kapanisBasi > 0);
            // Waits up to 10 s for the poweroff line to appear in the captured output.
            assertTrue(Arac.bekle(() -> cikti.toString().contains("KAPAT: systemctl poweroff"), 10000));
        } finally {
            System.setOut(eski);
        }
    }
}
