/*
 * The settings dialog through its real window: the Kaydet checks and what saving writes, the USB
 * key that is made and revoked there, the key watcher on a mounted drive, and the two buttons that
 * end the program (run in a child process, since they exit the JVM).
 */
package dalsara.ekilit;

import static dalsara.ekilit.Arac.alan;
import static dalsara.ekilit.Arac.bul;
import static dalsara.ekilit.Arac.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AyarlarTest {

    static Window ac(Ekilit e) {
        // invokeLater, not a waiting EDT call, leaves the test thread free while ayarlarGoster
        // shows the window. Arac.pencere then finds the window by its title.
        SwingUtilities.invokeLater(e::ayarlarGoster);
        return Arac.pencere("· Ayarlar");
    }

    static void bas(Container kap, String dugme) {
        // Finds the button whose text is exactly dugme and clicks it on the EDT.
        edt(() -> bul(kap, JButton.class, b -> dugme.equals(b.getText())).doClick());
    }

    static void yaz(Window d, String etiket, String metin) {
        // alan returns the component labelled etiket; the cast assumes that label belongs to a
        // text field.
        edt(() -> ((JTextField) alan(d, etiket)).setText(metin));
    }

    @Test
    void kaydetDenetimlerindenGecinceAyarlariVeAcilistaBaslatmayiYazar() throws Exception {
        Ekilit e = Arac.app();
        Window d = ac(e);
        // The bell area is found by its first line, so this depends on the default bells that
        // Arac.app sets up starting with 08:30 - 09:10.
        JTextArea zil = edt(() -> bul(d, JTextArea.class, t -> t.getText().startsWith("08:30 - 09:10")));
        // Each row gives class, admin key, teacher password, port and bell text, then the message
        // expected. In every row one value breaks a rule and the rest are valid.
        String[][] denemeler = {
            {"7B", "8642", "", "47110", "08:30 - 09:10", "Sınıf 7-B biçiminde olmalı."},
            {"7-b", "12", "", "47110", "08:30 - 09:10", "Yönetici anahtarı 4–8 rakam olmalı."},
            {"7-b", "8642", "123", "47110", "08:30 - 09:10", "Öğretmen şifresi 6 rakam olmalı ya da boş bırakılmalı."},
            {"7-b", "8642", "", "80", "08:30 - 09:10", "Port 1024–65535 arasında olmalı."},
            {"7-b", "8642", "", "47110", "sabah", "En az bir ders saati yazın."},
        };
        for (String[] x : denemeler) {
            yaz(d, "Sınıf / şube (ör. 7-B)", x[0]);
            yaz(d, "Yönetici anahtarı", x[1]);
            yaz(d, "Öğretmen şifresi (6 hane)", x[2]);
            yaz(d, "Port", x[3]);
            edt(() -> zil.setText(x[4]));
            bas(d, "Kaydet");
            // A refused Kaydet keeps the dialog open and shows the message. The key in memory
            // stays 2468, so nothing was applied.
            assertTrue(d.isShowing());
            assertTrue(Arac.yaziVar(d, x[5]), x[5]);
            assertEquals("2468", e.ayar.anahtar);
        }
        // The text fields still hold the last row, which is valid: "7-b", 8642, empty password,
        // port 47110. Only the bells change; the "öğle" line is not a time range and is skipped.
        edt(() -> zil.setText("09:00 - 09:40\nöğle"));
        bas(d, "Kaydet");
        assertFalse(d.isShowing());
        assertEquals("7-B", e.ayar.sinif);
        String dosya = Files.readString(e.ayar.dosya.toPath(), StandardCharsets.UTF_8);
        // The lesson is written back without the spaces around the dash.
        assertTrue(dosya.contains("anahtar=8642\n") && dosya.contains("ders=09:00-09:40\n"));
        // Start-at-boot was on, so saving creates the entry file.
        assertTrue(Otobaslat.giris().isFile());

        Window d2 = ac(e);
        // Unticking the option and saving removes the entry and writes hayir.
        edt(() -> bul(d2, JCheckBox.class, c -> c.getText().equals("Bilgisayar açılınca kilidi başlat")).setSelected(false));
        bas(d2, "Kaydet");
        assertFalse(Otobaslat.giris().exists());
        assertTrue(Files.readString(e.ayar.dosya.toPath()).contains("acilistaBaslat=hayir"));
    }

    @Test
    void usbAnahtarSecilenKlasoreYazilirVeIptalEdilir(@TempDir File bellek) {
        Ekilit e = Arac.app();
        Window d = ac(e);
        yaz(d, "Okul kurulum anahtarı", "aek-test-0000-0001");
        yaz(d, "Anahtar sahibi (ad)", "Ayşe Öğretmen");
        edt(() -> {
            @SuppressWarnings("unchecked")
            JComboBox<File> surucu = bul(alan(d, "USB bellek"), JComboBox.class, c -> true);
            surucu.addItem(bellek);
            surucu.setSelectedItem(bellek);
        });
        bas(d, "USB anahtar oluştur");
        File dosya = new File(bellek, Guvenlik.USB_DOSYA);
        assertTrue(Arac.yaziVar(d, "Oluşturuldu: " + dosya.getAbsolutePath()));
        // A fresh key file with nothing revoked returns the owner name typed above.
        assertEquals("Ayşe Öğretmen", Guvenlik.usbGecerli("AEK-TEST-0000-0001", dosya, Set.of()));
        bas(d, "Seçili bellekteki anahtarı iptal et");
        bas(d, "Kaydet");
        assertEquals("AEK-TEST-0000-0001", e.ayar.okulAnahtari);
        // Revoking puts the file's id into iptal when Kaydet is pressed, and from then on
        // usbGecerli returns null for it.
        assertTrue(e.ayar.iptal.contains(Guvenlik.usbKimlik(dosya)));
        assertNull(Guvenlik.usbGecerli(e.ayar.okulAnahtari, dosya, e.ayar.iptal));
    }

    @Test
    void takilanAnahtarAcarCikarilincaKilitler() throws Exception {
        File bellek = new File("/mnt/ekilit-deneme-bellegi");
        // A folder directly under /mnt stands for a mounted drive. The test is skipped where /mnt
        // can't be written or the folder already exists.
        Assumptions.assumeTrue(bellek.mkdir(), "/mnt yazılamıyor");
        try {
            Ekilit e = Arac.app();
            edt(() -> e.ayar.okulAnahtari = "AEK-TEST-0000-0001");
            Files.writeString(new File(bellek, Guvenlik.USB_DOSYA).toPath(), Guvenlik.usbIcerik("AEK-TEST-0000-0001", "Deneme"));
            // Waits up to 8 s for the watcher to see the key file and unlock; acan records the
            // owner name from the file.
            assertTrue(Arac.bekle(() -> !e.kilitli, 8000));
            assertEquals("USB · Deneme", e.acan);
            Files.delete(new File(bellek, Guvenlik.USB_DOSYA).toPath());
            // Removing the file while unlocked makes the watcher lock again.
            assertTrue(Arac.bekle(() -> e.kilitli, 8000));
        } finally {
            // Cleanup runs even when an assert fails, otherwise mkdir would return false next time
            // and the test would be skipped.
            new File(bellek, Guvenlik.USB_DOSYA).delete();
            bellek.delete();
        }
    }

    /** Ayrı süreçte ayarlar penceresini açıp args[0] düğmesine basar. */
    static final class Cocuk {
        /**
         * Runs in its own JVM because both buttons end the program. Its settings come from the ev
         * folder the parent prepared, which is where the parent later reads the results.
         */
        public static void main(String[] args) {
            Ekilit e = new Ekilit();
            e.ayar.oku();
            Window d = ac(e);
            // The click is posted to the EDT. The confirmation that may follow is answered with
            // OK; a null window means no message came.
            SwingUtilities.invokeLater(() -> bul(d, JButton.class, b -> args[0].equals(b.getText())).doClick());
            Window m = Arac.ileti("Program kapanacak");
            if (m != null) Arac.yanitla(m, JOptionPane.OK_OPTION);
        }
    }

    @Test
    void kapatanDugmelerAyariYazipCikar(@TempDir File ev) throws Exception {
        // Remote control is off in these settings, and start-at-boot is on with an entry file
        // present.
        Path ayar = Arac.dosya(ev, ".config/dalsara-e-kilit/ayar.txt", "kurulum=tamam\nacilistaBaslat=evet\nkumanda=hayir\n");
        Path giris = Arac.dosya(ev, ".config/autostart/dalsara-e-kilit.desktop", "[Desktop Entry]\n");

        Process p = Arac.java(ev, Cocuk.class.getName(), "Açılışta başlatmayı kapat ve çık");
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        // The child must exit with 0 after removing the entry and writing hayir.
        assertEquals(0, p.exitValue());
        assertFalse(Files.exists(giris));
        assertTrue(Files.readString(ayar).contains("acilistaBaslat=hayir\n"));

        p = Arac.java(ev, Cocuk.class.getName(), "Kurulum sihirbazı");
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        // The wizard button marks setup as pending in the settings file before exiting.
        assertTrue(Files.readString(ayar).contains("kurulum=bekliyor\n"));
    }
}
