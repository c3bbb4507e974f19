/*
 * Removes the installed E-Kilit package from this board, but only after the school site grants a
 * signed, unexpired permission for this board's class. main reads local settings through Ayar,
 * downloads the code document with Senkron, and checks the HMAC signature, expiry and class match,
 * in that order. It then shows the full-screen Perde, plays the farewell video and waits a
 * configured number of seconds before removing the package. On Windows this is done through
 * Kaldirma. On other systems a pkexec shell does it, and main follows that shell's progress
 * through its output. Every outcome ends in bitir, which exits with a distinct status code.
 */
package dalsara.ekilit;

import dalsara.ui.Kit;

import java.awt.Desktop;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URI;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Dalsara E-Kilit'in kaldırılması (veda). Akış:
 *   1. Sitede okul yönetiminin bu tahta için kaldırma izni verip vermediği denetlenir
 *      (kaldir/kaldirBitis/kaldirImza — okul anahtarıyla imzalı).
 *   2. İzin geçerliyse veda perdesi gösterilir, veda videosu oynatılır ve belirlenen
 *      saniye dolunca sistem kaldırılır.
 *   3. İzin yoksa veya yönetici şifresi girilmezse hiçbir şey silinmez.
 */
public final class Veda {

  private Veda() {
  }

  /**
   * Opened in the browser when no local video file exists or no local player starts.
   */
  static final String YOUTUBE = "https://www.youtube.com/watch?v=0rW7Fbm4S7g&autoplay=1";
  /**
   * Used when the seconds file is missing or unreadable; values read from the file are clamped to
   * 5..900.
   */
  static final int VARSAYILAN_SANIYE = 229;
  /**
   * Linux locations; on Windows the same file names are looked up under Kaldirma.winKlasor().
   */
  static final File VIDEO = new File("/var/lib/dalsara-e-kilit/veda.mp4");
  static final File SANIYE = new File("/var/lib/dalsara-e-kilit/veda-saniye");

  public static void main(String[] args) throws Exception {
    // Konsol çıktısı UTF-8: Türkçe karakterler bozulmasın
    System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
    final boolean win = Otobaslat.windows();
    Ayar a = new Ayar();
    a.oku();
    yaz("Dalsara E-Kilit · kaldırma izni denetleniyor…");
    if (!a.varMi() || a.okulAnahtari.isEmpty() || a.sinif.isEmpty()) {
      bitir("YETKİ YOK: Bu tahtada E-Kilit kurulumu (okul anahtarı ve sınıf) tamamlanmamış.", 2);
    }
    String d;
    try {
      // The trailing slashes are stripped from the site address so the path does not get a double
      // slash. The millisecond timestamp makes each request URL different.
      d = Senkron.indir(a.site.replaceAll("/+$", "") + "/api/ekilit/kodlar?t=" + System.currentTimeMillis());
    } catch (Exception cevrimdisi) {
      bitir("Siteye ulaşılamadı; kaldırma izni doğrulanamadı. İnternet bağlantısını kontrol edin.", 3);
      // bitir exits the JVM, but the return is still needed so the compiler sees d as definitely
      // assigned.
      return;
    }
    String kaldir = Senkron.alan(d, "kaldir");
    String bitis = Senkron.alan(d, "kaldirBitis");
    String imza = Senkron.alan(d, "kaldirImza");
    if (kaldir == null || kaldir.isEmpty() || bitis == null || imza == null) {
      bitir("YETKİ YOK: Okul yönetimi sitede kaldırma izni vermemiş.", 4);
    }
    // The school key signs the text "kaldir|<class>|<expiry>". A permission copied from another
    // school, or one with an edited class or expiry, gives a different hex value.
    String beklenen = Guvenlik.hex(Guvenlik.hmac(a.okulAnahtari, "kaldir|" + kaldir + "|" + bitis));
    if (!Guvenlik.esit(beklenen, imza)) {
      bitir("YETKİ YOK: Kaldırma izni doğrulanamadı (okul anahtarı uyuşmuyor).", 5);
    }
    // A non-numeric expiry leaves this at 0, so the expiry check below always rejects it.
    long bitisSnk = 0;
    try {
      bitisSnk = Long.parseLong(bitis);
    } catch (Exception ignored) {
    }
    // The expiry is compared in Unix seconds, not milliseconds.
    if (System.currentTimeMillis() / 1000L > bitisSnk) {
      bitir("YETKİ YOK: Kaldırma izninin süresi dolmuş. Yönetimden yeni izin isteyin.", 6);
    }
    // Both class names are normalised before comparing, so "9-a" on the site matches "9A" in the
    // settings.
    if (!sinifAnahtar(kaldir).equals(sinifAnahtar(a.sinif))) {
      bitir("YETKİ YOK: İzin " + kaldir + " sınıfının tahtası için verildi; bu tahta " + a.sinif
          + ".", 7);
    }
    if (!Kaldirma.korumali()) {
      bitir("Bu tahtada E-Kilit kurulu (paket / kurulum programı) değil.", 8);
    }
    File video = win ? new File(Kaldirma.winKlasor(), "veda.mp4") : VIDEO;
    File sureDosya = win ? new File(Kaldirma.winKlasor(), "veda-saniye") : SANIYE;
    int saniye = VARSAYILAN_SANIYE;
    try {
      // Examples: a file holding "3" gives 5, "1000" gives 900, and "60" gives 60. A missing or
      // non-numeric file keeps the default.
      saniye = Math.max(5, Math.min(900,
          Integer.parseInt(new String(java.nio.file.Files.readAllBytes(sureDosya.toPath()),
              java.nio.charset.StandardCharsets.UTF_8).trim())));
    } catch (Exception ignored) {
    }
    Kit.init();
    // Perde sınıfını önceden yükle
    Class.forName("dalsara.ekilit.Veda$Perde");
    yaz("İzin doğrulandı (" + kaldir + ").");
    final Perde perde = new Perde();
    // invokeAndWait makes the curtain visible before the main thread starts its six-second sleep.
    SwingUtilities.invokeAndWait(perde::goster);
    Thread.sleep(6000); // veda perdesi 6 sn ekranda kalır

    // This branch always ends in bitir, so the pkexec path below never runs on Windows.
    if (win) {
      SwingUtilities.invokeAndWait(perde::kapat);
      yaz("Şarkı başlıyor; " + saniye + ". saniyede sistem kaldırılacak. Bu pencereyi kapatmayın.");
      oynatWindows(video);
      // The waiting time starts after playback is launched, so removal begins roughly when the
      // configured second of the song is reached.
      Thread.sleep(saniye * 1000L);
      String h = Kaldirma.kaldirWindows(); // null = kaldırma başlatıldı
      if (h != null) {
        bitir("Kaldırma başlatılamadı: " + h, 11);
      }
      bitir("Dalsara E-Kilit bu bilgisayardan kaldırılıyor. Teşekkürler!", 0);
    }

    yaz("Yönetici şifresi istenecek.");
    // Şifre onaylanmazsa kabuk hiç çalışmaz; hiçbir şey silinmez
    final String kabuk =
        "echo HAZIR; sleep " + saniye + "; touch /var/lib/dalsara-e-kilit/kaldirma-izni; "
            + "pkill -f -- '[-]jar /usr/share/dalsara/dalsara-e-kilit/dalsara-e-kilit.jar' ; "
            + "DEBIAN_FRONTEND=noninteractive apt-get remove -y dalsara-e-kilit >/dev/null 2>&1; "
            + "echo BITTI:$?";
    // pkexec's password dialog cannot show above the always-on-top curtain, so the curtain is
    // closed first.
    SwingUtilities.invokeAndWait(perde::kapat); // şifre penceresi görünsün
    final Process sh;
    try {
      sh = new ProcessBuilder("pkexec", "/bin/sh", "-c", kabuk)
          .redirectErrorStream(true).start();
    } catch (Exception e) {
      SwingUtilities.invokeLater(perde::kapat);
      bitir("Yönetici izni penceresi açılamadı (pkexec yok).", 9);
      return;
    }
    java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(
        sh.getInputStream(), java.nio.charset.StandardCharsets.UTF_8));
    // This blocks until authentication either succeeds or is refused.
    String ilk = reader.readLine(); // "HAZIR" = şifre tamam, kaldırma onaylandı
    if (ilk == null || !ilk.contains("HAZIR")) {
      sh.waitFor(); // iptal/başarısız: hiçbir şey değişmedi
      SwingUtilities.invokeLater(perde::kapat);
      bitir("Yönetici şifresi girilmedi; sistem kaldırılmadı.", 10);
    }
    yaz("Şarkı başlıyor; " + saniye + ". saniyede sistem kaldırılacak.");
    SwingUtilities.invokeLater(perde::kapat); // perde oynatıcıya yol versin
    oynat();
    String sonuc = null;
    String satir;
    // The loop reads until the shell closes its output. If no BITTI line arrives, sonuc stays null
    // and the failure message shows "kod null".
    while ((satir = reader.readLine()) != null) {
      if (satir.startsWith("BITTI:")) {
        sonuc = satir.substring(6).trim();
      }
    }
    sh.waitFor();
    if ("0".equals(sonuc)) {
      bitir("Dalsara E-Kilit bu tahtadan kaldırıldı. Teşekkürler!", 0);
    }
    bitir("Kaldırma tamamlanamadı (kod " + sonuc + ").", 11);
  }

  /** Windows veda şarkısı: video yoksa tarayıcıda YouTube; Desktop olmazsa "cmd /c start" */
  static void oynatWindows(File video) {
    try {
      // A local video is preferred; without one, the YouTube page opens instead.
      if (video.isFile()) {
        Desktop.getDesktop().open(video);
        return;
      }
      Desktop.getDesktop().browse(new URI(YOUTUBE));
    } catch (Exception ignored) {
      // The empty argument is start's window-title slot, so the path or URL is not taken as the
      // title.
      try {
        new ProcessBuilder("cmd", "/c", "start", "",
            video.isFile() ? video.getAbsolutePath() : YOUTUBE).start();
      } catch (Exception ignored2) {
      }
    }
  }

  /**
   * Yerel veda videosunu, sıradaki ilk kurulu oynatıcıyla (mpv, vlc, cvlc, ffplay,
   * celluloid, totem, xdg-open) açar; hiçbiri başlamazsa tarayıcıda YouTube açılır.
   */
  static void oynat() {
    // The players are tried in order, and the first one that starts ends the search. Because
    // xdg-open is last, the YouTube fallback is reached only when none of them could be started.
    if (VIDEO.isFile()) {
      String f = VIDEO.getAbsolutePath();
      String[][] motorlar = {
          {"mpv", "--fs", "--force-window", f},
          {"vlc", "--fullscreen", "--play-and-exit", f},
          {"cvlc", "--fullscreen", "--play-and-exit", f},
          {"ffplay", "-fs", "-autoexit", f},
          {"celluloid", f},
          {"totem", "--fullscreen", f},
          {"xdg-open", f}};
      for (String[] m : motorlar) {
        if (calisir(m)) {
          return;
        }
      }
    }
    calisir(new String[]{"xdg-open", YOUTUBE}); // yerel video/oynatıcı yoksa tarayıcıda YouTube
  }

  /** Komut başarıyla başladıysa true; program bulunamaz veya başlatılamazsa false */
  static boolean calisir(String[] komut) {
    try {
      if (komut[0].startsWith("/") || var(komut[0])) {
        new ProcessBuilder(komut).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        return true;
      }
    } catch (Exception ignored) {
    }
    return false;
  }

  /**
   * Looks for an executable file with this name in each PATH directory, the same lookup a shell
   * performs.
   */
  static boolean var(String program) {
    for (String dizin : String.valueOf(System.getenv("PATH")).split(File.pathSeparator)) {
      if (new File(dizin, program).canExecute()) {
        return true;
      }
    }
    return false;
  }

  /**
   * The text is NFC-normalised and upper-cased in the Turkish locale, and everything except digits
   * and Turkish capital letters is dropped. For example, "11/i" becomes "11İ" because Turkish maps
   * i to dotted İ.
   */
  static String sinifAnahtar(String s) {
    return java.text.Normalizer.normalize(String.valueOf(s),
            java.text.Normalizer.Form.NFC)
        .toUpperCase(Ekilit.TR)
        .replaceAll("[^0-9A-ZÇĞİÖŞÜ]", "");
  }

  /** Tam ekran veda perdesi: logo ve veda mesajları */
  static final class Perde {
    /**
     * Stays null until goster runs; kapat relies on this and does nothing before then.
     */
    javax.swing.JWindow pencere;
    JLabel ust;
    JLabel alt;

    void goster() {
      pencere = new javax.swing.JWindow();
      pencere.setAlwaysOnTop(true);
      javax.swing.JPanel kok = new javax.swing.JPanel(new java.awt.GridBagLayout());
      kok.setBackground(new java.awt.Color(0x08152B));
      javax.swing.Box dikey = javax.swing.Box.createVerticalBox();
      try {
        // A missing or unreadable logo only drops the logo and its spacing, and the messages still
        // appear.
        java.awt.Image dalsara = Ekilit.resim("dalsara.jpg");
        if (dalsara != null) {
          JLabel logo = new JLabel(new javax.swing.ImageIcon(
              dalsara.getScaledInstance(Kit.px(150), Kit.px(150), java.awt.Image.SCALE_SMOOTH)));
          logo.setAlignmentX(0.5f);
          dikey.add(logo);
          dikey.add(javax.swing.Box.createVerticalStrut(Kit.px(30)));
        }
      } catch (Exception ignored) {
      }
      ust = new JLabel(
          "<html><div style='text-align:center'>MIREREL TEKNOLOJİ TARAFINDAN<br>YETKİMİZİN SONUNA GELMİŞ BULUNMAKTAYIZ</div></html>");
      ust.setFont(new java.awt.Font(Kit.family(), java.awt.Font.BOLD, Kit.px(46)));
      ust.setForeground(java.awt.Color.WHITE);
      ust.setAlignmentX(0.5f);
      ust.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
      alt = new JLabel("TEŞEKKÜR EDERİZ");
      alt.setFont(new java.awt.Font(Kit.family(), java.awt.Font.BOLD, Kit.px(40)));
      alt.setForeground(new java.awt.Color(0xF2C14E));
      alt.setAlignmentX(0.5f);
      dikey.add(ust);
      dikey.add(javax.swing.Box.createVerticalStrut(Kit.px(26)));
      dikey.add(alt);
      kok.add(dikey);
      pencere.setContentPane(kok);
      // Ekilit.ekranAlani() sets the window's bounds so it covers that screen area.
      pencere.setBounds(Ekilit.ekranAlani());
      pencere.setVisible(true);
      pencere.toFront();
    }

    /**
     * Replaces only the lower line, and only when a is not null.
     */
    void yazi(String a, String b) {
      if (a != null) {
        alt.setText(a);
      }
    }

    /**
     * Called from several paths, sometimes more than once for the same curtain.
     */
    void kapat() {
      if (pencere != null) {
        pencere.dispose();
      }
    }
  }

  static void yaz(String s) {
    System.out.println(s);
  }

  /**
   * Surrounds the message with blank lines and exits with kod: 0 on success, 2..11 for each
   * separate refusal or failure.
   */
  static void bitir(String s, int kod) {
    yaz("");
    yaz(s);
    yaz("");
    System.exit(kod);
  }
}
