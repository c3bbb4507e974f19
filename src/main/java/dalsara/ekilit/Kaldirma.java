/*
 * Removes the lock system from the machine after the user confirms. On Windows, baslat launches a
 * copy of the installed removal script through hidden PowerShell and then ends the program. On
 * Linux, a background thread writes an empty permission file under DIZIN and runs apt-get remove
 * through pkexec. The outcome returns to the Swing event thread, which exits on success; otherwise
 * it deletes the permission file, clears main.dialogOpen and reports why removal failed.
 */
package dalsara.ekilit;

import dalsara.ui.Kit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/** Sistemi tahtadan kaldırma: onay sorulur, Windows'ta kaldırıcı betik başlatılır,
 *  Linux'ta kaldırma izni yazılıp paket pkexec ile kaldırılır. */
final class Kaldirma {

    /**
     * Linux data directory; korumali treats its presence as one sign of an installation.
     */
    static final File DIZIN = new File("/var/lib/dalsara-e-kilit");
    /**
     * Empty marker file that is written before removal and deleted when removal does not happen.
     */
    static final File IZIN = new File(DIZIN, "kaldirma-izni");

    private Kaldirma() {}

    /** Windows kurulum klasörü (kaldir.ps1 burada). */
    static File winKlasor() {
        // Falls back to user.home plus AppData\Local when LOCALAPPDATA is unset.
        String la = System.getenv("LOCALAPPDATA");
        return new File(la != null ? la : System.getProperty("user.home") + "\\AppData\\Local",
                "Dalsara\\arexi-e-kilit");
    }

    /** Sistem kurulu mu (kaldırma anlamlı mı)? Linux'ta kurulum dizinine, Windows'ta
     *  kaldırıcı betiğine bakılır. */
    static boolean korumali() {
        // Windows counts as installed when kaldir.ps1 exists; Linux needs both the data directory
        // and the /usr/bin/dalsara-e-kilit file.
        if (Otobaslat.windows()) return new File(winKlasor(), "kaldir.ps1").isFile();
        return DIZIN.isDirectory() && new File("/usr/bin/dalsara-e-kilit").exists();
    }

    /** Windows kaldırma: kaldir.ps1 (ve varsa ad.txt) geçici bir klasöre kopyalanır ve
     *  ~3 sn bekledikten sonra gizli PowerShell ile çalıştırılır.
     *  Dönüş: hata metni (başlatılamazsa) veya null (başlatıldı). */
    static String kaldirWindows() {
        try {
            File klasor = winKlasor();
            // The script, and ad.txt if present, are copied into a fresh temp directory so the
            // script runs from outside its install folder. The directory is new, so the copies
            // need no replace option.
            Path gecici = Files.createTempDirectory("dalsara-kaldir");
            Files.copy(new File(klasor, "kaldir.ps1").toPath(), gecici.resolve("kaldir.ps1"));
            File ad = new File(klasor, "ad.txt");
            if (ad.isFile()) Files.copy(ad.toPath(), gecici.resolve("ad.txt"));
            // Inside a single-quoted PowerShell string a quote is written as two, so a path
            // containing one stays a single argument. The 3-second sleep runs first, while this
            // program shows its message and exits.
            String komut = "Start-Sleep -Seconds 3; & '"
                    + gecici.resolve("kaldir.ps1").toString().replace("'", "''") + "' -Id dalsara-e-kilit";
            // The process is started but not waited on, so success means only that it launched.
            new ProcessBuilder("powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass",
                    "-WindowStyle", "Hidden", "-Command", komut)
                    .start(); // pencere yok
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    static void baslat(Ekilit main) {
        main.dialogOpen = true;
        String mesaj = "<html><div style='width:470px;text-align:center'>"
                + "<b style='font-size:13px'>ÖRNEK KAYMAKAMLIĞI<br>ÖRNEK ORTAOKULU MÜDÜRLÜĞÜ</b><br><br>"
                + "<b>ETKİLEŞİMLİ TAHTADAN BU SİSTEMİ KALDIRMAK İSTEDİĞİNİZE EMİN MİSİNİZ?</b>"
                + "<br><br><span style='font-size:11px'>Dalsara E‑Kilit bu tahtadan tamamen kaldırılır ve tahta kilitsiz kalır.<br>"
                + (Otobaslat.windows() ? "" : "Devam ederseniz Pardus yönetici şifresi istenecektir.")
                + "</span></div></html>";
        Object[] secenekler = {"Evet, sistemi kaldır", "Vazgeç"};
        // The default button is "Vazgeç"; closing the dialog gives -1, which counts as cancelling.
        int secim = JOptionPane.showOptionDialog(null, mesaj, "Dalsara E‑Kilit · Sistemi kaldır",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, secenekler, secenekler[1]);
        if (secim != 0) {
            main.dialogOpen = false;
            return;
        }
        if (Otobaslat.windows()) {
            String hata = kaldirWindows();
            if (hata == null) {
                JOptionPane.showMessageDialog(null,
                        "Dalsara E‑Kilit bu bilgisayardan kaldırılıyor.", "Sistem kaldırılıyor", JOptionPane.INFORMATION_MESSAGE);
                // On success the program ends here, so the lines below run only after a failed
                // launch.
                System.exit(0);
            }
            main.dialogOpen = false;
            JOptionPane.showMessageDialog(null, "Kaldırma başlatılamadı: " + hata,
                    "Dalsara E‑Kilit", JOptionPane.WARNING_MESSAGE);
            return;
        }
        JWindow bekle = new JWindow(); // şifre istenirken gösterilen bekleme perdesi
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(new Color(0x0B, 0x1D, 0x37));
        p.setBorder(new EmptyBorder(Kit.px(26), Kit.px(40), Kit.px(26), Kit.px(40)));
        JLabel l = Kit.label("<html><div style='text-align:center'>"
                + "SİSTEM BU TAHTADAN KALDIRILIYOR<br><span style='font-size:12px'>Açılan pencereye Pardus yönetici şifresini girin.</span></div></html>",
                Font.BOLD, 18, Color.WHITE);
        l.setHorizontalAlignment(SwingConstants.CENTER);
        p.add(l);
        bekle.setContentPane(p);
        bekle.pack();
        bekle.setLocationRelativeTo(null);
        bekle.setVisible(true);

        new Thread(() -> {
            String hata = null;
            int kod = -1;
            try { // kaldırma izni dosyası yazılır
                // Files.write creates the file or truncates it to empty, and setLastModified
                // stamps the current time even when the file already existed.
                Files.write(IZIN.toPath(), new byte[0]);
                IZIN.setLastModified(System.currentTimeMillis());
            } catch (Exception e) {
                hata = "Kaldırma izni yazılamadı (" + e.getMessage() + ").";
            }
            // pkexec runs only if the permission file was written.
            if (hata == null) {
                try { // şifre penceresi çıkar; onay yoksa apt kaldırmaz
                    ProcessBuilder pb = new ProcessBuilder("pkexec", "apt-get", "remove", "-y", "dalsara-e-kilit")
                            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
                    Process surec = pb.start();
                    // The merged output is discarded, so the child cannot block on a full pipe and
                    // waitFor's timeout still applies.
                    // A timeout leaves kod at -1, the same as a failed start, and is reported as
                    // not removed.
                    kod = surec.waitFor(10, TimeUnit.MINUTES) ? surec.exitValue() : -1;
                } catch (Exception e) {
                    hata = "Yönetici izni penceresi açılamadı. Terminalde şu komutla kaldırın:\n"
                            + "sudo touch /var/lib/dalsara-e-kilit/kaldirma-izni && sudo apt remove dalsara-e-kilit";
                }
            }
            // Copies the values into final locals so the event-thread lambda can read them.
            final int cikis = kod;
            final String sonuc = hata;
            SwingUtilities.invokeLater(() -> {
                bekle.dispose();
                // Only the absence of an error together with exit code 0 counts as success, after
                // which the program ends.
                if (sonuc == null && cikis == 0) {
                    JOptionPane.showMessageDialog(null,
                            "Dalsara E‑Kilit bu tahtadan kaldırıldı.", "Sistem kaldırıldı", JOptionPane.INFORMATION_MESSAGE);
                    System.exit(0);
                }
                IZIN.delete(); // kaldırma olmadıysa izin dosyası bırakılmaz
                main.dialogOpen = false;
                // When there is no error text, a non-zero exit is reported as a missing or wrong
                // administrator password.
                JOptionPane.showMessageDialog(null, sonuc != null ? sonuc
                        : "Sistem kaldırılmadı. Yönetici şifresi girilmedi ya da yanlış girildi.",
                        "Dalsara E‑Kilit", JOptionPane.WARNING_MESSAGE);
            });
        }, "kaldirma").start();
    }
}
