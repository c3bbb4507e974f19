/*
 * The setup wizard through its real window: each step's checks show their message, the summary
 * shows the keys, and Finish saves the settings, sets start-at-boot and hands on to the lock.
 */
package dalsara.ekilit;

import static dalsara.ekilit.Arac.alan;
import static dalsara.ekilit.Arac.bul;
import static dalsara.ekilit.Arac.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import dalsara.ui.Kit;
import org.junit.jupiter.api.Test;

class SihirbazTest {

    /**
     * The wizard's window, found by its title once goster has run; every lookup searches inside
     * it.
     */
    Window f;

    /** İleri (ya da Bitir) düğmesine basar; uyarı satırını döner. */
    String ileri() {
        // Clicking and reading happen in the same edt call, so the warning is read after the
        // click's handler has run.
        return edt(() -> {
            // On the last step the same button's text starts with "Bitir", so this one lookup
            // works on every step.
            bul(f, Kit.Btn.class, b -> b.getText().equals("İleri") || b.getText().startsWith("Bitir")).doClick();
            // The warning line is the red label whose text does not contain ".  "; it is trimmed,
            // and an empty result becomes null, so a step that passes returns null.
            String u = bul(f, JLabel.class, l -> Kit.RED.equals(l.getForeground()) && !l.getText().contains(".  ")).getText().trim();
            return u.isEmpty() ? null : u;
        });
    }

    void yaz(String etiket, String metin) {
        // alan finds the field by its label text; the cast assumes that field is a JTextField.
        edt(() -> ((JTextField) alan(f, etiket)).setText(metin));
    }

    @Test
    void adimDenetimleriVeBitirAyarlariKaydeder() throws Exception {
        Ayar ayar = new Ayar();
        ayar.oku();
        // acilistaBaslat is set so that Finish writes the autostart entry checked at the end.
        ayar.acilistaBaslat = true;
        ayar.kumandaAcik = true;
        AtomicBoolean basladi = new AtomicBoolean();
        // The callback only records that it ran; after Finish the wizard hands control to the lock
        // by calling it.
        edt(() -> new Sihirbaz(ayar, () -> basladi.set(true)).goster());
        f = Arac.pencere("Kurulum Sihirbazı");
        ileri();
        // A name of only a space is rejected as if it were empty.
        yaz("Okul adı", " ");
        assertEquals("Okul adını yazın.", ileri());
        yaz("Okul adı", "Deneme Ortaokulu");
        ileri();
        yaz("Kurulum anahtarı", "AEK-1A2B");
        assertEquals("Kurulum anahtarı eksik görünüyor (AEK-XXXX-XXXX-XXXX-XXXX).", ileri());
        // The lower-case key passes the check and is saved in upper case, as the file check at the
        // end shows.
        yaz("Kurulum anahtarı", "aek-1a2b-3c4d-5e6f-7a8b");
        yaz("Site adresi", "okul.example");
        assertEquals("Site adresi http:// ya da https:// ile başlamalı.", ileri());
        yaz("Site adresi", "https://okul.example//");
        ileri();
        // Each row gives the administrator key, PIN and port, followed by the warning expected: a
        // non-digit key, a two-digit PIN, a PIN equal to the key, a non-numeric port and a port
        // below 1024.
        String[][] denemeler = {
            {"12a4", "9876", "47110", "Yönetici anahtarı 4–8 rakam olmalı."},
            {"1234", "98", "47110", "Kumanda PIN'i 4–8 rakam olmalı."},
            {"1234", "1234", "47110", "Kumanda PIN'i yönetici anahtarından farklı olmalı."},
            {"1234", "9876", "kırk", "Port bir sayı olmalı."},
            {"1234", "9876", "80", "Port 1024–65535 arasında olmalı."},
        };
        for (String[] x : denemeler) {
            yaz("Yönetici anahtarı", x[0]);
            yaz("Kumanda PIN'i", x[1]);
            yaz("Kumanda portu", x[2]);
            assertEquals(x[3], ileri());
        }
        // Key 1234 and PIN 9876 are still in place from the last row, so only the port needs a
        // valid value.
        yaz("Kumanda portu", "47120");
        ileri();
        ileri();
        String ozet = edt(() -> bul(f, JTextArea.class, t -> true).getText());
        assertTrue(ozet.contains("YÖNETİCİ ANAHTARI: 1234") && ozet.contains("KUMANDA PIN'i: 9876"), ozet);
        // Reaching the summary does not call the callback; only Finish does.
        assertFalse(basladi.get());
        ileri();
        assertTrue(basladi.get());
        assertFalse(f.isShowing());
        String dosya = Files.readString(ayar.dosya.toPath());
        assertTrue(dosya.contains("kurulum=tamam\n") && dosya.contains("okulAnahtari=AEK-1A2B-3C4D-5E6F-7A8B\n")
                && dosya.contains("site=https://okul.example\n") && dosya.contains("kumandaPort=47120\n"), dosya);
        assertTrue(Files.readString(Otobaslat.giris().toPath()).contains("--otomatik"));
    }
}
