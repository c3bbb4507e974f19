/*
 * Offers, downloads, checks and installs an application update, described by a version, a download
 * address and an expected SHA-256 digest. baslat asks the user on the calling thread, then runs
 * indirVeKur on a background thread and hands its result back to the Swing event thread for
 * display. indirVeKur first checks the address with adresGuvenli. It then streams the file to a
 * temp file under a size cap, compares its digest through Guvenlik, and only after that runs the
 * Windows or Linux installer. The suruyor flag and main.dialogOpen stay raised for the whole flow
 * and are cleared on every exit path of baslat.
 */
package dalsara.ekilit;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.swing.JOptionPane;
import javax.swing.JWindow;

/** Uygulama güncellemesi: kullanıcı onaylarsa dosya güvenli adresten indirilir, parmak izi
 *  doğrulanır, sonra kurulur. */
final class Guncelleme {
    /**
     * surum is the offered version and url the download address that adresGuvenli checks. ozet is
     * the expected hex SHA-256 of the file; it is lowercased before comparison, so either case is
     * accepted.
     */
    final String surum, url, ozet;
    /** Güncelleme indirme/kurma zaten sürüyor mu — tekrar tıklamaya/çift başlatmaya karşı. */
    private volatile boolean suruyor;

    Guncelleme(String surum, String url, String ozet) { this.surum = surum; this.url = url; this.ozet = ozet; }

    /** Sürüm karşılaştırma: "1.7.60" > "1.7.19" (sıralı tam sayılar). */
    static int karsilastir(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? sayi(pa[i]) : 0, y = i < pb.length ? sayi(pb[i]) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }
    /**
     * A non-numeric or empty part counts as 0, so "1.x" compares equal to "1.0".
     */
    private static int sayi(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; } }

    /** Sunucudan/mesajdan gelen metin açılan pencerede gerçek kod gibi (HTML) çalışmasın diye kaçışlanır. */
    private static String kac(String s) {
        // & is replaced first so that the &lt; and &gt; entities produced next are not escaped a
        // second time; String.valueOf turns null into the text "null".
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Güncelleme adresi https ve sistemin kendi alanında mı (ornekfirma.example ya da site adresinin
     *  alanı)? Değilse indirme/kurma hiç başlamaz. */
    static boolean adresGuvenli(String adres, String site) {
        try {
            URL u = new URL(adres);
            if (!"https".equalsIgnoreCase(u.getProtocol())) return false;
            String host = u.getHost().toLowerCase(java.util.Locale.ROOT);
            if (host.equals("ornekfirma.example") || host.endsWith(".ornekfirma.example")) return true;
            if (site == null || site.isEmpty()) return false;
            return host.equals(new URL(site).getHost().toLowerCase(java.util.Locale.ROOT));
        } catch (Exception e) { return false; }
    }

    void baslat(Ekilit main) {
        if (suruyor) return;                 // zaten indirme/kurma sürüyor — tekrar tıklamayı yut
        suruyor = true;
        main.dialogOpen = true;
        // The version strings go through kac because this dialog text is rendered as HTML.
        String mesaj = "<html><div style='width:460px;text-align:center'>"
                + "<b style='font-size:14px'>MIREREL TEKNOLOJİ E‑KİLİT SİSTEMİ GÜNCELLEMESİ VAR.</b><br><br>"
                + "BAŞLATMAK İSTER MİSİNİZ?<br><br>"
                + "<span style='font-size:11px'>Yeni sürüm: " + kac(surum) + " · Şu anki sürüm: " + kac(Ekilit.SURUM) + "<br>"
                + (Otobaslat.windows() ? "Güncelleme indirilip kurulacak." : "Güncelleme indirilecek; kurulum için yönetici şifresi istenecek.")
                + "</span></div></html>";
        Object[] secenekler = {"Evet, güncelle", "Şimdi değil"};
        // Returns 0 only for the first option. Closing the dialog yields -1 and is handled like
        // "Şimdi değil", which is also the default button.
        int secim = JOptionPane.showOptionDialog(null, mesaj, "Dalsara E‑Kilit · Güncelleme",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, secenekler, secenekler[1]);
        if (secim != 0) {
            suruyor = false;
            main.dialogOpen = false;
            // Declining records this version in the settings and saves them at once.
            main.ayar.guncelAtla = surum;    // bu sürüm atlanır
            main.ayar.yaz();
            return;
        }
        JWindow bekle = Ekilit.bilgiPerdesi("GÜNCELLEME İNDİRİLİYOR\nLütfen bekleyin…");
        // Download and install run off the event thread. The result returns through invokeLater,
        // so the wait window, the flags and the warning dialog are touched only on the event
        // thread; a null result shows nothing.
        new Thread(() -> {
            String hata = indirVeKur(main);
            javax.swing.SwingUtilities.invokeLater(() -> {
                bekle.dispose();
                suruyor = false;
                main.dialogOpen = false;
                if (hata != null) {
                    JOptionPane.showMessageDialog(null, hata, "Dalsara E‑Kilit · Güncelleme",
                            JOptionPane.WARNING_MESSAGE);
                }
            });
        }, "guncelleme").start();
    }

    /** İndirir, parmak izini doğrular (sabit zamanlı karşılaştırma), sonra kurar.
     *  Başarıda null, sorunda açıklama metni döner. */
    private String indirVeKur(Ekilit main) {
        if (!adresGuvenli(url, main.ayar.site))
            return "Güncelleme adresi güvenli değil; işlem durduruldu.";
        try {
            boolean win = Otobaslat.windows();
            // The suffix follows the platform so the Windows installer can be started directly and
            // apt-get accepts the file as a package.
            File tmp = File.createTempFile("dalsara-guncelleme", win ? ".exe" : ".deb");
            tmp.deleteOnExit();
            // --- İndir ---
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // The connection must open within 10 s, and any single read may stall for at most 60
            // s.
            c.setConnectTimeout(10_000);
            c.setReadTimeout(60_000);
            c.setRequestProperty("User-Agent", "Dalsara-E-Kilit/" + Ekilit.SURUM);
            if (c.getResponseCode() != 200) return "Güncelleme indirilemedi (HTTP " + c.getResponseCode() + ").";
            // The limit is 120 MiB, or 125,829,120 bytes. The total is checked before each write,
            // so the file on disk never exceeds the limit; returning from inside the try still
            // closes both streams.
            final long SINIR = 120L * 1024 * 1024; // sınır aşımı = güvenilmez/bozuk kaynak → durdur
            try (InputStream is = c.getInputStream(); OutputStream os = Files.newOutputStream(tmp.toPath())) {
                byte[] buf = new byte[65536]; long toplam = 0; int n;
                // read returns -1 at end of stream, which ends the loop.
                while ((n = is.read(buf)) > 0) {
                    toplam += n;
                    if (toplam > SINIR) return "Güncelleme dosyası beklenenden büyük; işlem durduruldu.";
                    os.write(buf, 0, n);
                }
            }
            // --- Parmak izi doğrula ---
            if (!Guvenlik.esit(Guvenlik.dosyaOzeti(tmp), ozet.toLowerCase(java.util.Locale.ROOT)))
                return "Güncelleme dosyası doğrulanamadı (parmak izi uyuşmuyor). Güvenlik gereği kurulmadı.";
            // --- Kur ---
            return win ? kurWindows(tmp) : kurLinux(tmp);
        } catch (Exception e) {
            // Any exception becomes a message for the warning dialog shown on the event thread.
            return "Güncelleme sırasında hata: " + e.getMessage();
        }
    }

    /**
     * Copies the checked file to a second temp file and starts that copy without waiting for it;
     * null means only that the process was launched.
     */
    private String kurWindows(File dosya) {
        try {
            // İndirilen dosya ayrı bir geçici kopyadan başlatılır.
            File onarim = File.createTempFile("dalsara-e-kilit-kurulum", ".exe");
            Files.copy(dosya.toPath(), onarim.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            new ProcessBuilder(onarim.getAbsolutePath()).start();
            return null;  // kurulum arka planda sürüyor
        } catch (Exception e) {
            return "Güncelleme başlatılamadı: " + e.getMessage();
        }
    }

    private String kurLinux(File dosya) {
        try {
            // .deb paketi yeniden kurulur; pkexec yönetici şifresi penceresini çıkarır.
            ProcessBuilder pb = new ProcessBuilder("pkexec", "apt-get", "install", "-y", "--reinstall", dosya.getAbsolutePath())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
            Process p = pb.start();
            // The merged output is discarded, so the child cannot block on a full pipe and
            // waitFor's timeout still applies while the password prompt stays open.
            // If the process has not exited after 10 minutes, the timeout message is returned;
            // exit code 0 is the only success.
            if (!p.waitFor(10, java.util.concurrent.TimeUnit.MINUTES)) return "Güncelleme zaman aşımına uğradı.";
            return p.exitValue() == 0 ? null : "Güncelleme kurulmadı (yönetici şifresi girilmedi ya da hata oluştu).";
        } catch (Exception e) {
            // Any failure to start the process ends here, for example when pkexec cannot be found.
            return "Güncelleme başlatılamadı (pkexec yok): " + e.getMessage();
        }
    }
}
