/*
 * Runs a full-screen lock screen for a classroom board and decides when it may be put aside. main
 * reads the settings and then opens the setup wizard, the intro or basla. basla builds the
 * undecorated frame around Ekran and starts the remote server, site sync, USB polling and the
 * Swing timers. A one-second tik rebuilds a Durum from the bell list, relocks at lesson start,
 * toggles buttons and rotates the nonce. The lock opens through typed codes checked in kontrol, a
 * valid USB key file or remote calls: kilidiAc hides the frame and shows the corner pill, and
 * kilitle reverses it. State such as kilitli, tusAcik, buf and kapanisBasi is changed on the event
 * thread, and background threads hand results back through invokeLater.
 */
package dalsara.ekilit;

import dalsara.ui.Kit;
import dalsara.ui.Qr;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * Dalsara E-Kilit — akıllı tahta koruma sistemi.
 */
public final class Ekilit {

    /* ---------------- durum ---------------- */
    final Ayar ayar = new Ayar();
    /**
     * Created in basla and null before it, which is why painting and status code check it for null
     * before use.
     */
    Kumanda kumanda;
    JFrame frame;            // kilit ekranı (borderless, her zaman üstte)
    /**
     * Built in basla; the keypad methods and tik dereference it without checks, so they may only
     * run after basla.
     */
    Ekran ekran;
    JWindow pill;            // kilit açıkken köşede duran küçük düğmeler
    JWindow uzakPencere;     // "bu tahta uzaktan yönetiliyor" şeridi
    JWindow mesajPencere;    // gelen mesaj kartı
    /**
     * Digits typed so far: bas caps it at 8, the same upper bound the settings dialog allows for
     * keys, and it is cleared whenever the keypad opens, closes or submits.
     */
    final StringBuilder buf = new StringBuilder();
    /**
     * Volatile so that a read from a thread other than the event thread sees the latest lock
     * state; all writes here happen on the event thread.
     */
    volatile boolean kilitli = true;
    /**
     * While true, oneGetir and the focus-loss listener leave the frame alone, so a modal dialog is
     * not buried under the always-on-top lock window.
     */
    boolean dialogOpen = false;
    /**
     * True while the keypad overlay is shown: it dims the screen, hides the music and update
     * buttons and holds off nonce rotation in tik.
     */
    boolean tusAcik = false;
    /**
     * May be null before basla; the settings dialog checks for null before using it.
     */
    Senkron senkron;
    /** Karekoddaki geçerli tek kullanımlık değer. */
    String nonce;
    // kilidi son açan yol
    String acan = "";
    /** Bir önceki nonce; onunla üretilen kod da kabul edilir. */
    String oncekiNonce;
    /**
     * Wall-clock millis of the last nonceYenile; tik rotates again once more than 300000 ms (five
     * minutes) have passed.
     */
    long nonceZamani;
    /** Ekranda gösterilen duyurunun sırası. */
    int duyuruIx = 0;
    /**
     * Lesson number tik last saw; starting at -1 means the first lesson seen counts as new, and
     * each lesson can trigger at most one automatic relock.
     */
    int sonDersNo = -1;
    /** Kumandadan gelen geçici mesaj. */
    String mesaj;
    /**
     * Shown after "Mesaj ·" on the locked-screen card when not empty.
     */
    String mesajKimden = "";
    /**
     * Millis deadline for mesaj: the painter shows the card only before it and tik sets mesaj back
     * to null after it.
     */
    long mesajBitis;
    /**
     * Cached module grid for the current address, so Qr.encode runs only when the address text
     * changes rather than on every repaint.
     */
    private boolean[][] qr;
    /**
     * Address the cached grid was built for; setting it to null makes the next acma call rebuild,
     * since equals(null) is false.
     */
    private String qrIcin;
    /**
     * Volatile because it can be set off the event thread; a non-null value shows the update
     * button while locked, and the button starts it.
     */
    volatile Guncelleme guncel;

    /* ---------------- baslat ---------------- */
    /** Kaynaklardaki surum.txt; okunamazsa "0". */
    static final String SURUM = surumOku();

    /**
     * Reads the whole bundled resource as UTF-8 and trims it; a missing resource gives a null
     * stream and any read error is swallowed, both ending in "0".
     */
    private static String surumOku() {
        try (InputStream in = Ekilit.class.getResourceAsStream("/dalsara/ekilit/surum.txt")) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (Exception ignored) { }
        return "0";
    }

    /** Tüm ekranı kaplayan, ortasında bilgi yazısı olan her zaman üstte perde. */
    static JWindow bilgiPerdesi(String metin) {
        // Covers the default screen with a borderless always-on-top window; newlines become <br>
        // because a JLabel in HTML mode ignores plain line breaks. The caller owns the returned
        // window and must dispose it.
        JWindow w = new JWindow();
        w.setAlwaysOnTop(true);
        JPanel p = new JPanel(new GridBagLayout());
        p.setBackground(new Color(0x08152B));
        JLabel l = new JLabel("<html><div style='text-align:center'>"
                + metin.replace("\n", "<br>") + "</div></html>");
        l.setFont(new Font(Kit.family(), Font.BOLD, Kit.px(30)));
        l.setForeground(Color.WHITE);
        p.add(l);
        w.setContentPane(p);
        w.setBounds(Ekilit.ekranAlani());
        w.setVisible(true);
        w.toFront();
        return w;
    }

    /**
     * Shared static cache, a ConcurrentHashMap so that loads from any thread are safe to
     * interleave.
     */
    private static final Map<String, Image> RESIM = new ConcurrentHashMap<>();

    /** Paket içindeki resmi bir kez okuyup saklar; okunamazsa null. */
    static Image resim(String ad) {
        // A missing resource makes getResource return null and ImageIO.read throw, which becomes
        // null; since computeIfAbsent stores no mapping for a null result, a missing image is
        // retried on every call instead of being cached.
        return RESIM.computeIfAbsent(ad, a -> {
            try { return ImageIO.read(Ekilit.class.getResource("/dalsara/ekilit/" + a)); }
            catch (Exception e) { return null; }
        });
    }

    /**
     * Used for upper-casing, lower-casing and date names so that dotted and dotless i follow
     * Turkish rules, for example "bilgi" upper-cases to "BİLGİ".
     */
    static final Locale TR = new Locale("tr", "TR");

    /* ---------------- zil ---------------- */
    static final class Durum {
        /**
         * A one-shot snapshot: durum() fills a fresh instance each call and sets only the fields
         * that fit the case it chose, so unset numbers keep their defaults.
         */
        String baslik;      // büyük yazı: "9. DERS", "TENEFFÜS", ...
        String detay;
        /**
         * The painter clamps this to 0..1 before drawing the bar, and it stays 0 before the first
         * lesson.
         */
        float ilerleme;     // 0..1
        int dersNo = -1;    // dersteyse numara, değilse -1
        long kalanSn = -1;  // sonraki sınıra kalan süre (dersteyken bitişe)
        boolean sonDakika;  // derse bir dakikadan az kaldı
        /** Şu an "geçerli" ders/teneffüs (zil listesindeki indeks); -1 = yok. */
        int aktif = -1;
        boolean ders;
        /**
         * Every branch of durum() sets this, which altBar needs because it calls brighter() on it.
         */
        Color renk;
    }

    /** Saniyeyi dakikaya yukarı yuvarlayıp "x sa y dk" ya da "x dk" olarak yazar. */
    static String dk(long saniye) {
        // Rounds seconds up to whole minutes: 61 s gives (61+59)/60 = 2 → "2 dk", 3600 s gives 60
        // → "1 sa 0 dk", and 0 s gives "0 dk".
        long x = (saniye + 59) / 60;
        return x >= 60 ? (x / 60) + " sa " + (x % 60) + " dk" : x + " dk";
    }

    /**
     * Scans the bell list in order, so it expects slots sorted and non-overlapping. The first slot
     * that contains now is a lesson, the first that starts later is a wait before it, and running
     * past all slots means the day is over. For example, with 08:30–09:10 and 09:20–10:00 at
     * 09:15, i=1 gives a 600 s gap, kalan 300 and ilerleme 0.5, shown green as TENEFFÜS. An empty
     * list goes straight to DERSLER BİTTİ.
     */
    Durum durum() {
        Durum d = new Durum();
        LocalDateTime simdi = LocalDateTime.now();
        LocalTime now = simdi.toLocalTime();
        DayOfWeek gun = simdi.getDayOfWeek();
        List<LocalTime[]> zil = ayar.zil;
        if (gun == DayOfWeek.SATURDAY || gun == DayOfWeek.SUNDAY) {
            d.baslik = "HAFTA SONU";
            d.detay = "İyi dinlenmeler";
            d.renk = Kit.MUTED;
            return d;
        }
        for (int i = 0; i < zil.size(); i++) {
            LocalTime bas = zil.get(i)[0], son = zil.get(i)[1];
            // Half-open interval: at exactly the end time the slot no longer matches and the scan
            // moves on to the next slot.
            if (!now.isBefore(bas) && now.isBefore(son)) {
                // ders içinde
                long kalan = Duration.between(now, son).getSeconds();
                // At least 1 so the progress division can never be by zero for a zero-length slot.
                long toplam = Math.max(1, Duration.between(bas, son).getSeconds());
                d.baslik = (i + 1) + ". DERS";
                d.detay = "Bitmesine " + dk(kalan) + " · " + son;
                d.kalanSn = kalan;
                d.ilerleme = 1f - (float) kalan / toplam;
                d.dersNo = i + 1;
                d.aktif = i;
                d.ders = true;
                d.renk = Kit.RED;
                return d;
            }
            if (now.isBefore(bas)) {
                // bir sonraki dersi bekliyor (teneffüs veya açılış)
                long kalan = Duration.between(now, bas).getSeconds();
                // Before the first lesson there is no previous end, so that branch sets no
                // progress, no remaining seconds and no last-minute warning.
                LocalTime onceki = i > 0 ? zil.get(i - 1)[1] : null;
                d.aktif = i;
                if (onceki == null) { // sabah açılış
                    d.baslik = "DERSE HAZIRLIK";
                    d.detay = (i + 1) + ". ders " + bas + "'de başlıyor · " + dk(kalan);
                    d.renk = Kit.BLUE;
                } else {
                    long toplam = Math.max(1, Duration.between(onceki, bas).getSeconds());
                    // A gap of 25 minutes or more is labelled as the long break: 12:10→12:40 is 30
                    // minutes and gives ÖĞLE ARASI, while 09:10→09:20 gives TENEFFÜS.
                    boolean buyukTeneffus = Duration.between(onceki, bas).toMinutes() >= 25;
                    d.baslik = buyukTeneffus ? "ÖĞLE ARASI" : "TENEFFÜS";
                    d.detay = (i + 1) + ". ders " + bas + "'de başlıyor · " + dk(kalan);
                    d.ilerleme = 1f - (float) kalan / toplam;
                    d.renk = Kit.GREEN;
                    d.kalanSn = kalan;
                    // Inclusive at 60 s, so from 09:19:00 for a 09:20 start the title switches to
                    // the gold last-minute warning.
                    if (kalan <= 60) {
                        d.sonDakika = true;
                        d.baslik = "DERS BAŞLIYOR";
                        d.detay = (i + 1) + ". ders 1 dakika içinde başlıyor — yerlerinize geçin!";
                        d.renk = Kit.GOLD;
                    }
                }
                return d;
            }
        }
        // Reached after the last bell or with an empty list; the full bar and muted colour mark
        // the day as finished.
        d.baslik = "DERSLER BİTTİ";
        d.detay = "İyi günler dileriz";
        d.ilerleme = 1f;
        d.renk = Kit.MUTED;
        return d;
    }

    /* ---------------- tuş takımı / karekod ---------------- */

    String qrAdresi() {
        // Built from the site, the class and the current nonce, so a change to any of them alters
        // the string and invalidates the cached grid in acma.
        return ayar.site + "/e-kilit#/ac/" + ayar.sinif + "/" + nonce;
    }

    /**
     * Keeps the old value in oncekiNonce so that a code made from the just-replaced nonce still
     * passes kontrol; after two rotations the oldest value is gone.
     */
    void nonceYenile() {
        oncekiNonce = nonce;
        nonce = Guvenlik.nonce();
        nonceZamani = System.currentTimeMillis();
    }

    /** Yuvarlak köşeli, düz renkli düğme; basılıyken koyulaşır, üzerindeyken açılır. */
    static JButton duzBtn(String el, Color bg, Color fg) {
        // Paints the button by hand: pressed-inside (armed) darkens the colour, hover blends in
        // 12% white, and corners round at 35% of the height. The text is centred using ascent
        // minus descent for the baseline.
        JButton b = new JButton(el) {
            @Override protected void paintComponent(Graphics gr) {
                Graphics2D g = (Graphics2D) gr.create(); Kit.aa(g);
                Color c = bg;
                if (getModel().isArmed()) c = c.darker();
                else if (getModel().isRollover()) c = Kit.blend(c, Color.WHITE, 0.12);
                g.setColor(c);
                g.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), getHeight() * 0.35f, getHeight() * 0.35f));
                g.setColor(fg); g.setFont(getFont());
                FontMetrics fm = g.getFontMetrics();
                g.drawString(getText(), (getWidth() - fm.stringWidth(getText())) / 2,
                        (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
                g.dispose();
            }
        };
        // Not focusable, so a click never moves keyboard focus off the frame, whose KeyListener
        // only gets keys while the frame itself has focus.
        b.setFocusable(false); b.setBorderPainted(false); b.setContentAreaFilled(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return b;
    }

    /** Büyük 0-9 + silme/onay tuş takımı (ekrana dokunmalı tahtalar için). */
    final class TusPanel extends JPanel {
        /**
         * Index order matches the 3-column grid: button i sits in column i%3 and row i/3, so
         * "sil", "0" and "ok" form the fourth row.
         */
        final List<JButton> tuslar = new ArrayList<>();
        final JButton vazgec;
        TusPanel() {
            setLayout(null); setOpaque(false);
            // "sil" and "ok" are command tokens sent to bas; only the button caption is swapped
            // for a glyph.
            String[] k = {"1","2","3","4","5","6","7","8","9","sil","0","ok"};
            for (String t : k) {
                JButton b = duzBtn(t.equals("sil") ? "⌫" : t.equals("ok") ? "✓" : t,
                        t.equals("ok") ? Kit.GREEN : new Color(0x173962), Color.WHITE);
                b.addActionListener(e -> bas(t));
                tuslar.add(b); add(b);
            }
            vazgec = duzBtn("Vazgeç", Kit.PAPER2, Kit.NAVY);
            vazgec.addActionListener(e -> tusKapat());
            add(vazgec);
        }
        /**
         * Reads the scale from Ekran, so the keypad must be laid out after Ekran.doLayout has
         * computed k, which is why that method calls tus.doLayout itself.
         */
        double k() { return ekran.k; }
        int z(double v) { return (int) Math.round(v * k()); }
        @Override public void doLayout() {
            // At k=1 the grid is 3×140+2×16 = 452 wide, so in the 560-wide panel x0 = 54. Four
            // rows from y0 = 230 end at 630, and the Vazgeç bar at 634 plus 56 ends at 690, inside
            // the 700-high panel.
            int w = getWidth(), bw = z(140), bh = z(84), gap = z(16);
            int x0 = (w - (3 * bw + 2 * gap)) / 2, y0 = z(230);
            for (int i = 0; i < tuslar.size(); i++) {
                tuslar.get(i).setBounds(x0 + (i % 3) * (bw + gap), y0 + (i / 3) * (bh + gap), bw, bh);
                tuslar.get(i).setFont(new Font(Kit.family(), Font.BOLD, Math.max(10, z(34))));
            }
            vazgec.setBounds(x0, y0 + 4 * (bh + gap) + z(4), 3 * bw + 2 * gap, z(56));
            vazgec.setFont(new Font(Kit.family(), Font.BOLD, Math.max(10, z(20))));
        }
        /**
         * The title and hint depend on tusKapatma and tusHata. Only six boxes are drawn, so digits
         * seven and eight, which buf allows, fill no box.
         */
        @Override protected void paintComponent(Graphics gr) {
            Graphics2D g = (Graphics2D) gr.create(); Kit.aa(g);
            int w = getWidth(), h = getHeight();
            g.setColor(new Color(0x0E2546));
            g.fill(new RoundRectangle2D.Float(0, 0, w, h, z(26), z(26)));
            g.setColor(Kit.RED);
            g.fill(new RoundRectangle2D.Float(0, 0, w, z(8), z(8), z(8)));
            g.setColor(Color.WHITE);
            g.setFont(new Font(Kit.family(), Font.BOLD, Math.max(10, z(26))));
            String baslik = tusKapatma ? "ACİL PANEL KAPATMA KODU" : "Anahtar ya da karekod kodu";
            g.drawString(baslik, (w - g.getFontMetrics().stringWidth(baslik)) / 2, z(64));
            // altı haneli kod kutuları
            int kutu = z(62), gap = z(12), x0 = (w - (6 * kutu + 5 * gap)) / 2, y0 = z(96);
            for (int i = 0; i < 6; i++) {
                // A box counts as filled when buf has at least i+1 characters; the digits
                // themselves are never drawn, only a dot.
                boolean dolu = i < buf.length();
                g.setColor(new Color(255, 255, 255, dolu ? 30 : 12));
                g.fill(new RoundRectangle2D.Float(x0 + i * (kutu + gap), y0, kutu, z(74), z(12), z(12)));
                // Any pending error turns every box border red until the next key clears tusHata.
                g.setColor(!tusHata.isEmpty() ? new Color(0xEF6B7B) : dolu ? Kit.GOLD : new Color(255, 255, 255, 70));
                g.setStroke(new BasicStroke(Math.max(1, z(2))));
                g.draw(new RoundRectangle2D.Float(x0 + i * (kutu + gap), y0, kutu, z(74), z(12), z(12)));
                if (dolu) {
                    g.setColor(Color.WHITE);
                    g.fillOval(x0 + i * (kutu + gap) + kutu / 2 - z(8), y0 + z(74) / 2 - z(8), z(16), z(16));
                }
            }
            g.setFont(new Font(Kit.family(), Font.BOLD, Math.max(9, z(18))));
            g.setColor(tusHata.isEmpty() ? new Color(255, 255, 255, 150) : new Color(0xEF6B7B));
            String alt = !tusHata.isEmpty() ? tusHata
                    : tusKapatma ? "Okul yönetiminin belirlediği 6 haneli kod"
                    : "Yönetici anahtarı ya da telefondaki 6 haneli kod";
            g.drawString(alt, (w - g.getFontMetrics().stringWidth(alt)) / 2, z(208));
            g.dispose();
        }
    }

    void tusAc() { tusAc(false); }

    /**
     * Refuses while a shutdown is running. It resets mode, buffer and error, and hides the two
     * screen buttons so that only the keypad takes input.
     */
    void tusAc(boolean kapatma) { // kilidi aç ya da ACİL PANEL KAPATMA tuşu
        if (kapanisBasi > 0) return; // kapanış sürerken kod alma
        tusKapatma = kapatma;
        tusAcik = true;
        tusHata = "";
        buf.setLength(0);
        ekran.tus.setVisible(true);
        ekran.anahtarBtn.setVisible(false);
        ekran.kapatBtn.setVisible(false);
        ekran.repaint();
    }

    /**
     * Exact reverse of tusAc; kilitle, kilidiAc and kontrol call it so the overlay never outlives
     * a state change.
     */
    void tusKapat() {
        tusAcik = false;
        buf.setLength(0);
        tusHata = "";
        ekran.tus.setVisible(false);
        ekran.anahtarBtn.setVisible(true);
        ekran.kapatBtn.setVisible(true);
        ekran.repaint();
    }

    boolean tusKapatma = false; // tuş takımı kilit aç mı, panel kapatma mı için
    String tusHata = "";        // yanlış kodda görünen geri bildirim

    /**
     * Entry point for both touch buttons and the keyboard. A key while the keypad is hidden first
     * opens it in unlock mode, which also clears buf. "ok" submits at once; other digits are
     * ignored once buf holds 8.
     */
    void bas(String t) {
        if (kapanisBasi > 0) return; // kapanış başladıktan sonra tuş almıyoruz
        if (!tusAcik) tusAc();
        tusHata = ""; // yeni dokunuş önceki hatayı siler
        if (t.equals("sil")) { if (buf.length() > 0) buf.setLength(buf.length() - 1); }
        else if (t.equals("ok")) { kontrol(); return; }
        else { if (buf.length() < 8) buf.append(t); }
        // 6 hane dolunca, 6 haneli bir kod kullanılıyorsa onay beklemeden doğrula
        if (buf.length() == 6 && (tusKapatma || ayar.anahtar.length() == 6 || ayar.ogretmenSifre.length() == 6 || !ayar.okulAnahtari.isEmpty())) {
            // Six digits submit without "ok" in shutdown mode, when any 6-digit credential is
            // configured, or when a school key exists, because the phone code is six digits.
            kontrol();
        } else if (buf.length() == ayar.anahtar.length() && buf.toString().equals(ayar.anahtar)) {
            kontrol();
        }
        ekran.repaint();
    }

    /**
     * The buffer is taken and cleared first, so a failed try leaves empty boxes. In shutdown mode
     * only panelKoduDogru counts. Otherwise the teacher password is tried first, then the admin
     * key, then the one-time code checked against both the current and the previous nonce.
     */
    void kontrol() {
        String g = buf.toString();
        buf.setLength(0);
        if (tusKapatma) { // "PANEL KAPATMA" tuşu — doğru kod bilgisayarı kapatır
            if (panelKoduDogru(g)) { tusKapat(); kapanisBaslat(); }
            else { tusHata = "Kapatma kodu hatalı. Yeniden deneyin."; ekran.repaint(); }
            return;
        }
        // Checked only when a teacher password is set, so an empty setting never matches.
        if (!ayar.ogretmenSifre.isEmpty() && Guvenlik.esit(g, ayar.ogretmenSifre)) { kilidiAc("Öğretmen şifresi"); return; }
        // sonra yönetici anahtarı, en son karekod kodu
        if (yoneticiDogru(g)) { kilidiAc("Yönetici anahtarı"); return; }
        if (Guvenlik.kodDogru(ayar.okulAnahtari, ayar.sinif, Arrays.asList(nonce, oncekiNonce), g)) {
            // kod kabul edildi: bir sonrakini üret
            nonceYenile();
            // Together with the fresh nonce, clearing the previous one leaves neither value the
            // accepted code was built from, so the same code cannot open the lock a second time.
            oncekiNonce = null;
            kilidiAc("Karekod");
            return;
        }
        // Painted as the hint line and red box borders by TusPanel; bas clears it on the next key.
        tusHata = "Anahtar ya da kod hatalı. Yeniden deneyin.";
        ekran.repaint();
        // hata mesajı burada temizlenmez; sonraki tuşa basınca sıfırlanır
    }

    /* ---------------- kilit / aç ---------------- */
    void kilitle() {
        // Order matters: the flag is set before the frame shows so the focus and state listeners
        // treat the window as locked. The nonce is rotated so each lock shows a fresh code.
        kilitli = true;
        // Cleared so that pulling out a USB key later does not trigger the USB-removal relock for
        // a lock that is already in place.
        usbAcik = false;
        if (tusAcik) tusKapat();
        if (pill != null) pill.setVisible(false);
        nonceYenile();
        // Bounds are applied again in case the screen size changed while unlocked.
        frame.setBounds(ekranAlani());
        frame.setVisible(true);
        oneGetir();
    }

    void kilidiAc(String nereden) {
        // The flag drops before the frame hides, so the focus-loss listener sees the unlocked
        // state and does not pull the window back.
        kilitli = false;
        acan = nereden;
        if (tusAcik) tusKapat();
        frame.setVisible(false);
        pillGoster();
    }

    void oneGetir() {
        // Does nothing while unlocked, while a dialog is open, or while music plays, since that
        // has its own listening window.
        if (!kilitli || dialogOpen) return;
        if (Muzik.caliyor()) return; // dinleme penceresine dokunma
        frame.setAlwaysOnTop(true);
        frame.toFront();
        frame.requestFocus();
    }

    /**
     * Returns the bounds of the default screen device only; other monitors are not covered by the
     * lock or the banners.
     */
    static Rectangle ekranAlani() {
        return GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice().getDefaultConfiguration().getBounds();
    }

    /* ---------------- diyaloglar ---------------- */
    boolean anahtarSor(Component sahip, String baslik, String aciklama) {
        // Drops always-on-top so the dialog is reachable. The finally block clears dialogOpen and
        // calls oneGetir, which sets always-on-top again even on cancel or exception. It returns
        // true only for OK with a correct key.
        dialogOpen = true;
        if (frame != null) frame.setAlwaysOnTop(false); // yoksa kilit ekranı dialogu örter
        try {
            JPasswordField f = new JPasswordField();
            f.setFont(Kit.font(Font.PLAIN, 18));
            JPanel p = new JPanel(new BorderLayout(0, Kit.px(8)));
            p.add(Kit.label(aciklama, Font.PLAIN, 14, Kit.FG), BorderLayout.NORTH);
            p.add(f, BorderLayout.CENTER);
            p.add(Kit.label("Anahtarı unuttuysanız: Ayarlar dosyasını yönetici siler (bkz. BENİ-OKU).",
                    Font.PLAIN, 12, Kit.MUTED), BorderLayout.SOUTH);
            // The option pane gives its default button the focus when its window first gains
            // focus; the field asks for the focus right after that, so typing reaches it and Enter
            // still presses OK.
            JOptionPane op = new JOptionPane(p, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION) {
                @Override public void selectInitialValue() { super.selectInitialValue(); f.requestFocusInWindow(); }
            };
            JDialog pencere = op.createDialog(sahip, baslik);
            pencere.setVisible(true);
            pencere.dispose();
            if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(op.getValue())) return false;
            // Whitespace is trimmed before the check, so stray spaces around a pasted key still
            // pass.
            if (yoneticiDogru(new String(f.getPassword()).trim())) return true;
            JOptionPane.showMessageDialog(sahip, "Anahtar hatalı.", baslik, JOptionPane.WARNING_MESSAGE);
            return false;
        } finally {
            dialogOpen = false;
            oneGetir();
        }
    }

    /** Tahta açma anahtarı geçerli mi (sitede tanımlıysa o, değilse yerel). */
    boolean yoneticiDogru(String g) {
        // Empty input is rejected before any comparison. Once a site opening code exists, the
        // local anahtar is never consulted, as the settings dialog note tells the user.
        if (g == null || g.isEmpty()) return false;
        if (!ayar.siteAcma.isEmpty()) return Guvenlik.siteKoduDogru(ayar.okulAnahtari, "acma", ayar.siteAcma, g);
        return Guvenlik.esit(g, ayar.anahtar);
    }

    boolean panelKoduDogru(String g) {
        // Fallback chain: site panel code if set, otherwise the site opening code, otherwise the
        // local admin key.
        if (!ayar.sitePanel.isEmpty()) return Guvenlik.siteKoduDogru(ayar.okulAnahtari, "panel", ayar.sitePanel, g);
        return yoneticiDogru(g); // sitede panel kodu yoksa yönetici anahtarı geçer
    }

    /* ---------------- panel kapatma ---------------- */
    long kapanisBasi = 0;
    /**
     * When non-null the shutdown screen shows this text in place of the progress dots; kapanisBasi
     * (0 = no shutdown running) gates tusAc and bas and drives the painting.
     */
    String kapanisHata = null;

    /** Kapanış ekranını gösterir; 4,6 sn sonra bilgisayarı kapatmayı dener.
     *  Kapatılamazsa hatayı 6 sn gösterip kilit ekranına döner. */
    void kapanisBaslat() {
        // Timeline: a 90 ms repaint timer animates the dots, and after 4600 ms bilgisayariKapat
        // runs on its own thread because it can block up to 15 s per command. On success nothing
        // resets and the screen stays until power goes off. On failure the error shows for 6 s,
        // then the animation stops and kapanisBasi returns to 0, which reopens code entry.
        kapanisBasi = System.currentTimeMillis();
        kapanisHata = null;
        ekran.anahtarBtn.setVisible(false);
        ekran.kapatBtn.setVisible(false);
        // kapanış ekranını tazeleyen zamanlayıcı
        Timer anim = new Timer(90, e -> ekran.repaint());
        // The 24 dots at 180 ms each are all filled after 4320 ms, just before the 4600 ms trigger
        // fires.
        anim.start();
        Timer tetik = new Timer(4600, e -> {
            // Runs off the event thread so the screen keeps repainting while the shutdown commands
            // wait.
            new Thread(() -> {
                String hata = bilgisayariKapat();
                // Success needs no event-thread work; the system is expected to go down with the
                // animation still running.
                if (hata == null) return; // kapatma komutu başarılı
                SwingUtilities.invokeLater(() -> {
                    kapanisHata = hata;
                    ekran.repaint();
                    // hata mesajı 6 sn dursun, sonra animasyonu durdur ve normal hale dön
                    new Timer(6000, ev2 -> {
                        // The animation timer is only stopped here, on the failure path.
                        anim.stop();
                        kapanisBasi = 0;
                        kapanisHata = null;
                        ekran.anahtarBtn.setVisible(true);
                        ekran.kapatBtn.setVisible(true);
                        ekran.repaint();
                    }) { { setRepeats(false); } }.start();
                });
            }, "kapat").start();
        });
        tetik.setRepeats(false);
        tetik.start();
        ekran.repaint();
    }

    /** null: kapatma komutu başarılı; değilse ekranda gösterilecek hata metni. */
    static String bilgisayariKapat() {
        // Windows gets one command; other systems try four in order, and the first that exits 0
        // within 15 s counts as success. A timeout, a non-zero exit or an exception such as a
        // missing program moves on to the next command, and if every one fails the returned text
        // is shown on screen.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        List<String[]> komutlar = os.contains("win")
                ? Collections.singletonList(new String[]{"shutdown", "/s", "/t", "0"})
                : Arrays.asList(
                new String[]{"systemctl", "poweroff"},
                new String[]{"loginctl", "poweroff"},
                new String[]{"dbus-send", "--system", "--print-reply", "--dest=org.freedesktop.login1",
                        "/org/freedesktop/login1", "org.freedesktop.login1.Manager.PowerOff", "boolean:true"},
                new String[]{"shutdown", "-h", "now"});
        // When this system property is set to any value, the first command is printed and success
        // is reported without starting any process.
        String testKayit = System.getProperty("dalsara.ekilit.kapatDeneme");
        for (String[] k : komutlar) {
            if (testKayit != null) { System.out.println("KAPAT: " + String.join(" ", k)); return null; }
            try {
                Process p = new ProcessBuilder(k).redirectErrorStream(true).start();
                // waitFor with a timeout means a hung command costs at most 15 s before the next
                // is tried; exitValue is read only when the process finished.
                boolean bitti = p.waitFor(15, TimeUnit.SECONDS);
                if (bitti && p.exitValue() == 0) return null;
            } catch (Exception ignored) { }
        }
        return "Bilgisayar kapatılamadı. Güç düğmesini kullanın.";
    }

    /* ---------------- kapat ---------------- */
    void cik(boolean acilistaTamamKapat) {
        // With the flag, auto-start is turned off both through Otobaslat and in the saved settings
        // before exiting; otherwise nothing is saved.
        if (acilistaTamamKapat) {
            Otobaslat.kapat();
            ayar.acilistaBaslat = false;
            ayar.yaz();
        }
        // The remote server is stopped before System.exit ends the JVM; windows are not disposed
        // one by one.
        if (kumanda != null) kumanda.durdur();
        System.exit(0);
    }

    /* ---------------- köşe düğmeleri ---------------- */
    void pillGoster() {
        // Built once on first unlock and reused, so its top-right position, 20 px in from the
        // corner, is fixed at creation.
        if (pill == null) {
            pill = new JWindow();
            pill.setAlwaysOnTop(true);
            JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER, Kit.px(6), Kit.px(6))) {
                @Override protected void paintComponent(Graphics gr) {
                    Graphics2D g = (Graphics2D) gr.create(); Kit.aa(g);
                    g.setColor(Kit.NAVY);
                    g.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), Kit.px(16), Kit.px(16)));
                    g.dispose();
                }
            };
            p.setOpaque(false);
            Kit.Btn kilitle = new Kit.Btn("Kilitle", Kit.Ico.SHIELD, Kit.RED, Color.WHITE);
            kilitle.addActionListener(e -> kilitle());
            // This local ayar is the button and shadows the settings field inside this block.
            Kit.Btn ayar = new Kit.Btn("Ayarlar", Kit.Ico.MENU, new Color(255, 255, 255, 28), Color.WHITE);
            ayar.addActionListener(e -> { if (anahtarSor(pill, "Ayarlar", "Ayarları açmak için yönetici anahtarını girin:")) ayarlarGoster(); });
            p.add(kilitle);
            p.add(ayar);
            pill.setContentPane(p);
            // A translucent background throws when the platform lacks per-pixel translucency; the
            // exception is swallowed and the window shows with its default background.
            try { pill.setBackground(new Color(0, 0, 0, 0)); } catch (Exception ignored) {}
            pill.pack();
            Rectangle r = Ekilit.ekranAlani();
            pill.setLocation(r.x + r.width - pill.getWidth() - Kit.px(20), r.y + Kit.px(20));
        }
        pill.setVisible(true);
        pill.toFront();
    }

    /* ---------------- kumanda ---------------- */
    /** Kumandaya verilen durum yanıtı (JSON). */
    String kumandaDurum() {
        // Hand-built JSON with string fields passed through jsonKacis. The time uses substring(0,
        // 5) because LocalTime.toString drops zero seconds: 09:05:00 prints "09:05" and 09:05:07
        // prints "09:05:07", both cut to "09:05".
        Durum d = durum();
        return "{\"ok\":true,\"kilitli\":" + kilitli + ",\"sinif\":\"" + Kumanda.jsonKacis(ayar.sinif)
                + "\",\"saat\":\"" + LocalTime.now().withNano(0).toString().substring(0, 5) + "\",\"ders\":\""
                + Kumanda.jsonKacis(d.baslik + " · " + d.detay) + "\"}";
    }

    void uzaktanKilitle() {
        // Callable from any thread; the state check happens on the event thread, so a repeat
        // request is a no-op.
        SwingUtilities.invokeLater(() -> { if (!kilitli) kilitle(); });
    }

    void uzaktanAc(String cihaz) {
        // The device name appears in acan as the unlock source; an already-open board is left as
        // is.
        SwingUtilities.invokeLater(() -> { if (kilitli) kilidiAc("Kumanda (" + cihaz + ")"); });
    }

    /** Mesajı 20 sn gösterir: kilitliyse kilit ekranında, değilse üstte küçük pencerede. */
    void mesajGoster(String metin, String kimden) {
        // Blank or null text is ignored. When locked the card is painted by Ekran until
        // mesajBitis, and when unlocked a separate toast window is used.
        if (metin == null || metin.trim().isEmpty()) return;
        SwingUtilities.invokeLater(() -> {
            mesaj = metin.trim();
            mesajKimden = kimden;
            mesajBitis = System.currentTimeMillis() + 20_000;
            if (kilitli) ekran.repaint();
            else toast(mesaj);
        });
    }

    void toast(String metin) {
        // Only one toast exists at a time: a new message disposes the previous window first.
        if (mesajPencere != null) mesajPencere.dispose();
        mesajPencere = new JWindow();
        mesajPencere.setAlwaysOnTop(true);
        JPanel p = new JPanel(new BorderLayout(0, Kit.px(6)));
        p.setBackground(Color.WHITE);
        p.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(Kit.px(6), 0, 0, 0, Kit.RED),
                new EmptyBorder(Kit.px(16), Kit.px(22), Kit.px(18), Kit.px(22))));
        p.add(Kit.label("Mesaj", Font.BOLD, 15, Kit.MUTED), BorderLayout.NORTH);
        p.add(Kit.label("<html><div style='width:" + Kit.px(520) + "px'>" + Kumanda.htmlKacis(metin) + "</div></html>",
                Font.BOLD, 24, Kit.NAVY), BorderLayout.CENTER);
        mesajPencere.setContentPane(p);
        mesajPencere.pack();
        Rectangle r = ekranAlani();
        mesajPencere.setLocation(r.x + (r.width - mesajPencere.getWidth()) / 2, r.y + Kit.px(90));
        mesajPencere.setVisible(true);
        // The timer disposes whichever window mesajPencere holds when it fires, 15 s after this
        // call.
        Timer t = new Timer(15000, e -> { if (mesajPencere != null) mesajPencere.dispose(); });
        t.setRepeats(false);
        t.start();
    }

    /* ---------------- ayarlar penceresi ---------------- */
    void ayarlarGoster() {
        // Modal: setVisible blocks until a button disposes the dialog. No setting is changed until
        // Kaydet has validated every field, so Vazgeç or closing the window discards all edits.
        dialogOpen = true;
        JDialog d = new JDialog((Frame) null, "Dalsara E\u2011Kilit · Ayarlar", true);
        d.setAlwaysOnTop(true);
        Kit.decorate(d, Kit.Ico.SHIELD);
        JTabbedPane tabs = new JTabbedPane();
        tabs.setFont(Kit.font(Font.BOLD, 14));

        // Genel
        JTextField fSinif = new JTextField(ayar.sinif, 8);
        JTextField fKod = new JTextField(ayar.anahtar, 8);
        JTextField fOgr = new JTextField(ayar.ogretmenSifre, 8);
        JLabel ogrNot = Kit.label(
                "<html>Öğretmenin kilidi açmak için gireceği 6 haneli şifre. Her zaman çalışır; internet ya da site kodu<br>değişse bile öğretmen bununla açar, kimse kilitli kalmaz. Boş bırakılırsa kapalıdır.</html>",
                Font.PLAIN, 12, Kit.MUTED);
        JCheckBox oto = new JCheckBox("Ders başında kendiliğinden yeniden kilitle", ayar.otokilit);
        JCheckBox usb = new JCheckBox("USB anahtar çıkarılınca kilitle", ayar.usbCikincaKilitle);
        JCheckBox acilis = new JCheckBox("Bilgisayar açılınca kilidi başlat", ayar.acilistaBaslat);
        JCheckBox video = new JCheckBox("Açılışta kısa tanıtım videosunu oynat", ayar.acilisVideosu);
        JCheckBox muzik = new JCheckBox("Teneffüste müzik dinlemeye izin ver (okul yönetiminin onayıyla)", ayar.muzikAcik);
        // Shown only when a site opening code exists, to explain that the local key field has no
        // effect then.
        JLabel siteNot = ayar.siteAcma.isEmpty()
                ? Kit.label(" ", Font.PLAIN, 12, Kit.MUTED)
                : Kit.label("<html>Tahta açma anahtarını okul yönetimi sitede belirledi; geçerli olan odur.<br>Bu yerel anahtar yalnızca site kodu kaldırılırsa kullanılır.</html>",
                Font.PLAIN, 12, Kit.MUTED);
        JPanel genel = form(new Object[][]{
                {"Sınıf / şube (ör. 7-B)", fSinif}, {ayar.siteAcma.isEmpty() ? "Yönetici anahtarı" : "Yerel yönetici anahtarı", fKod}, {null, siteNot}, {"Öğretmen şifresi (6 hane)", fOgr},
                {null, ogrNot},
                {null, oto}, {null, usb}, {null, acilis}, {null, video}, {null, muzik}});
        // The removal button exists only when Kaldirma.korumali() is true. gridy 99 places it
        // after form's glue row, so it sits at the bottom of the tab.
        if (Kaldirma.korumali()) {
            JButton yok = new JButton("Bu tahtadan kaldır…");
            yok.setForeground(new Color(0xB0122B));
            // The dialog is closed before removal starts on a later event-thread turn, so the
            // modal loop has ended first.
            yok.addActionListener(e -> { d.setAlwaysOnTop(false); d.dispose();
                SwingUtilities.invokeLater(() -> Kaldirma.baslat(Ekilit.this)); });
            GridBagConstraints g = new GridBagConstraints();
            g.gridx = 0; g.gridy = 99; g.gridwidth = 2; g.anchor = GridBagConstraints.WEST;
            g.insets = new Insets(Kit.px(14), 0, 0, 0);
            genel.add(yok, g);
        }
        tabs.addTab("Genel", genel);

        // Karekod & USB
        JTextField fOkul = new JTextField(ayar.okulAnahtari, 26);
        JTextField fSite = new JTextField(ayar.site, 26);
        // Filled once from Guvenlik.suruculer(); the refresh button clears it and fills it again,
        // and a folder chosen by hand is added as an extra target.
        JComboBox<File> surucu = new JComboBox<>(Guvenlik.suruculer().toArray(new File[0]));
        JTextField fAd = new JTextField("", 18);
        JLabel usbDurum = Kit.label(" ", Font.PLAIN, 13, Kit.MUTED);
        JButton tara = new JButton("Sürücüleri yenile");
        tara.addActionListener(e -> { surucu.removeAllItems(); for (File f : Guvenlik.suruculer()) surucu.addItem(f); });
        JButton klasor = new JButton("Klasör seç…");
        klasor.addActionListener(e -> {
            JFileChooser ch = new JFileChooser(); ch.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (ch.showOpenDialog(d) == JFileChooser.APPROVE_OPTION) {
                surucu.addItem(ch.getSelectedFile()); surucu.setSelectedItem(ch.getSelectedFile());
            }
        });
        JButton uret = new JButton("USB anahtar oluştur");
        uret.addActionListener(e -> {
            // The school key is upper-cased and must be at least 12 characters before any file is
            // written.
            String kod = fOkul.getText().trim().toUpperCase(Locale.ROOT);
            File hedef = (File) surucu.getSelectedItem();
            if (kod.length() < 12) { usbDurum.setText("Önce okul kurulum anahtarını girin."); return; }
            if (hedef == null) { usbDurum.setText("Bir USB bellek takıp «Sürücüleri yenile» deyin."); return; }
            String ad = fAd.getText().trim().isEmpty() ? "USB anahtar" : fAd.getText().trim();
            File dosya = new File(hedef, Guvenlik.USB_DOSYA);
            // JOptionPane.OK_OPTION and YES_OPTION share the value 0, so answering Yes here
            // continues to the write.
            if (dosya.exists() && JOptionPane.showConfirmDialog(d, "Bu bellekte zaten bir anahtar var. Üzerine yazılsın mı?",
                    "USB anahtar", JOptionPane.YES_NO_OPTION) != JOptionPane.OK_OPTION) return;
            try {
                // Writes the UTF-8 content from Guvenlik.usbIcerik and then shows the id read back
                // from the written file; any I/O error is shown in the status label.
                Files.write(dosya.toPath(), Guvenlik.usbIcerik(kod, ad).getBytes(StandardCharsets.UTF_8));
                usbDurum.setText("Oluşturuldu: " + dosya.getAbsolutePath() + "  (kimlik " + Guvenlik.usbKimlik(dosya) + ")");
            } catch (Exception ex) { usbDurum.setText("Yazılamadı: " + ex.getMessage()); }
        });
        JTextArea iptal = new JTextArea(String.join("\n", ayar.iptal), 3, 26);
        JButton iptalEt = new JButton("Seçili bellekteki anahtarı iptal et");
        iptalEt.addActionListener(e -> {
            File hedef = (File) surucu.getSelectedItem();
            String kimlik = hedef == null ? null : Guvenlik.usbKimlik(new File(hedef, Guvenlik.USB_DOSYA));
            if (kimlik == null) { usbDurum.setText("Seçili bellekte anahtar dosyası yok."); return; }
            // Only appends the id to the text area; it takes effect when Kaydet parses the area
            // and saves the list.
            iptal.append((iptal.getText().isEmpty() ? "" : "\n") + kimlik);
            usbDurum.setText("İptal listesine eklendi: " + kimlik + " (Kaydet'e basın)");
        });
        JPanel usbSatir = new JPanel(new FlowLayout(FlowLayout.LEFT, Kit.px(6), 0));
        usbSatir.add(surucu); usbSatir.add(tara); usbSatir.add(klasor);
        JLabel siteDurum = Kit.label(senkron != null ? senkron.durum : " ", Font.PLAIN, 13, Kit.FG);
        JButton siteSimdi = new JButton("Kodları şimdi siteden al");
        // The button stays disabled while esitle runs on a background thread, so repeated clicks
        // cannot start overlapping syncs; the result text returns on the event thread.
        siteSimdi.addActionListener(e -> {
            siteSimdi.setEnabled(false);
            siteDurum.setText("Siteye bağlanılıyor…");
            new Thread(() -> {
                String s = senkron != null ? senkron.esitle() : "—";
                SwingUtilities.invokeLater(() -> { siteDurum.setText(s); siteSimdi.setEnabled(true); d.pack(); });
            }, "esitle").start();
        });
        JPanel siteSatir = new JPanel(new FlowLayout(FlowLayout.LEFT, Kit.px(6), 0));
        siteSatir.add(siteSimdi); siteSatir.add(siteDurum);
        tabs.addTab("Karekod ve USB", form(new Object[][]{
                {"Okul kurulum anahtarı", fOkul}, {"Site adresi", fSite},
                {"Siteden kodlar", siteSatir},
                {"USB bellek", usbSatir}, {"Anahtar sahibi (ad)", fAd}, {null, uret}, {null, usbDurum},
                {"İptal edilen kimlikler", new JScrollPane(iptal)}, {null, iptalEt}}));

        // Kumanda
        JCheckBox uzak = new JCheckBox("Telefondan kumanda (yerel ağ) açık", ayar.kumandaAcik);
        JTextField fPin = new JTextField(ayar.kumandaPin, 8);
        JTextField fPort = new JTextField(String.valueOf(ayar.kumandaPort), 6);
        // With no local IP a placeholder is shown. The port in the address is the saved one, not
        // the value being edited.
        String ip = Kumanda.yerelIp();
        JLabel adres = Kit.label("<html>Adres: <b>http://" + (ip != null ? ip : "TAHTA-IP") + ":" + ayar.kumandaPort + "</b><br>"
                + (kumanda != null && !kumanda.hata.isEmpty() ? "<font color='#c8102e'>" + Kumanda.htmlKacis(kumanda.hata) + "</font>" : "Telefon aynı okul ağında olmalı.") + "</html>",
                Font.PLAIN, 13, Kit.FG);
        tabs.addTab("Kumanda", form(new Object[][]{{null, uzak}, {"Kumanda PIN'i", fPin}, {"Port", fPort}, {null, adres}}));

        // Ders saatleri
        StringBuilder zb = new StringBuilder();
        // Each slot is written as "HH:mm - HH:mm", the format the hint line asks for and Ayar.ders
        // reads back on save.
        for (LocalTime[] z : ayar.zil) zb.append(z[0]).append(" - ").append(z[1]).append('\n');
        JTextArea zil = new JTextArea(zb.toString(), 10, 20);
        tabs.addTab("Ders saatleri", form(new Object[][]{{null, Kit.label("Her satıra bir ders: 08:30 - 09:10", Font.PLAIN, 13, Kit.MUTED)},
                {null, new JScrollPane(zil)}}));

        // Duyurular (kilit ekranında dönen kartlar)
        StringBuilder db = new StringBuilder();
        // Written as "Tür | Başlık | Metin"; saving splits on | into at most three parts, so pipes
        // inside the text survive.
        for (String[] dy : ayar.duyurular) db.append(dy[0]).append(" | ").append(dy[1]).append(" | ").append(dy[2]).append('\n');
        JTextArea duyuru = new JTextArea(db.toString(), 10, 40);
        duyuru.setLineWrap(true);
        tabs.addTab("Duyurular", form(new Object[][]{{null, Kit.label(
                "Her satıra bir duyuru: Tür | Başlık | Metin   (Tür: Duyuru, Haber, Etkinlik, Bilgi)",
                Font.PLAIN, 13, Kit.MUTED)}, {null, new JScrollPane(duyuru)}}));

        // alt butonlar
        JPanel alt = new JPanel(new FlowLayout(FlowLayout.RIGHT, Kit.px(8), Kit.px(8)));
        JButton kaydet = new JButton("Kaydet");
        JButton vazgec = new JButton("Vazgeç");
        JButton kapat = new JButton("Programı kapat");
        JButton otoKapat = new JButton("Açılışta başlatmayı kapat ve çık");
        JButton sihirbaz = new JButton("Kurulum sihirbazı");
        alt.add(sihirbaz);
        alt.add(otoKapat); alt.add(kapat); alt.add(vazgec); alt.add(kaydet);
        JLabel hata = Kit.label(" ", Font.BOLD, 13, Kit.RED);
        // The dialog takes the width a refusal message needs, so no button covers it.
        hata.addPropertyChangeListener("text", e -> SwingUtilities.invokeLater(d::pack));
        JPanel kok = new JPanel(new BorderLayout());
        kok.setBorder(new EmptyBorder(Kit.px(10), Kit.px(10), 0, Kit.px(10)));
        kok.add(tabs, BorderLayout.CENTER);
        JPanel altSatir = new JPanel(new BorderLayout());
        altSatir.add(hata, BorderLayout.WEST);
        altSatir.add(alt, BorderLayout.EAST);
        kok.add(altSatir, BorderLayout.SOUTH);

        vazgec.addActionListener(e -> d.dispose());
        kapat.addActionListener(e -> { d.dispose(); cik(false); });
        otoKapat.addActionListener(e -> { d.dispose(); cik(true); });
        // Clearing kurulumTamam and saving makes main open the wizard on the next start, after
        // which the program exits.
        sihirbaz.addActionListener(e -> { d.dispose(); ayar.kurulumTamam = false; ayar.yaz();
            JOptionPane.showMessageDialog(null, "Program kapanacak. Yeniden açtığınızda kurulum sihirbazı başlar."); cik(false); });
        kaydet.addActionListener(e -> {
            String sinif = fSinif.getText().trim().toUpperCase(Locale.ROOT);
            // Upper-casing comes first, so "7-b" becomes "7-B" and passes; "10-AB" passes, and
            // "7B" fails for lack of a hyphen.
            if (!sinif.matches("[0-9]{1,2}-[A-Z]{1,2}")) { hata.setText("Sınıf 7-B biçiminde olmalı."); return; }
            if (!fKod.getText().trim().matches("\\d{4,8}")) { hata.setText("Yönetici anahtarı 4–8 rakam olmalı."); return; }
            String ogrKod = fOgr.getText().trim();
            if (!ogrKod.isEmpty() && !ogrKod.matches("\\d{6}")) { hata.setText("Öğretmen şifresi 6 rakam olmalı ya da boş bırakılmalı."); return; }
            if (uzak.isSelected() && !fPin.getText().trim().matches("\\d{4,8}")) { hata.setText("Kumanda PIN'i 4–8 rakam olmalı."); return; }
            int port;
            // A non-number and an out-of-range value end in the same message; the accepted range
            // is 1024–65535.
            try { port = Integer.parseInt(fPort.getText().trim()); if (port < 1024 || port > 65535) throw new Exception(); }
            catch (Exception ex) { hata.setText("Port 1024–65535 arasında olmalı."); return; }
            // Lines Ayar.ders cannot read are skipped silently; only an entirely unreadable list
            // is refused.
            List<LocalTime[]> yeniZil = new ArrayList<>();
            for (String s : zil.getText().split("\n")) {
                LocalTime[] z = Ayar.ders(s);
                if (z != null) yeniZil.add(z);
            }
            // Every check above returns before any field of ayar is written, so a failed save
            // leaves the settings untouched.
            if (yeniZil.isEmpty()) { hata.setText("En az bir ders saati yazın."); return; }
            ayar.sinif = sinif;
            ayar.anahtar = fKod.getText().trim();
            ayar.ogretmenSifre = ogrKod;
            ayar.otokilit = oto.isSelected();
            ayar.usbCikincaKilitle = usb.isSelected();
            ayar.acilistaBaslat = acilis.isSelected();
            ayar.acilisVideosu = video.isSelected();
            ayar.muzikAcik = muzik.isSelected();
            // Turning music off stops any playback at once instead of at the next lesson.
            if (!ayar.muzikAcik) Muzik.durdur();
            // okul anahtarı değişince siteden alınmış kodlar silinir
            String yeniOkul = fOkul.getText().trim().toUpperCase(Locale.ROOT);
            // Site-fetched codes depend on the school key, so a new key wipes them and a
            // background sync is started below.
            boolean okulDegisti = !yeniOkul.equals(ayar.okulAnahtari);
            ayar.okulAnahtari = yeniOkul;
            if (okulDegisti) { ayar.sitePanel = ""; ayar.siteAcma = ""; ayar.siteSurum = ""; }
            // The site is replaced only by text starting with http, with trailing slashes
            // stripped; anything else keeps the old address.
            if (fSite.getText().trim().startsWith("http")) ayar.site = fSite.getText().trim().replaceAll("/+$", "");
            // Only a change of enabled state or port restarts the server; a PIN-only change does
            // not.
            boolean uzakDegisti = ayar.kumandaAcik != uzak.isSelected() || ayar.kumandaPort != port;
            ayar.kumandaAcik = uzak.isSelected();
            ayar.kumandaPin = fPin.getText().trim();
            ayar.kumandaPort = port;
            ayar.zil.clear();
            ayar.zil.addAll(yeniZil);
            ayar.duyurular.clear();
            for (String s : duyuru.getText().split("\n")) {
                // With limit 3, "Haber | Gezi | A | B" gives ["Haber ", " Gezi ", " A | B"]; a
                // line without a title is dropped and a missing text becomes "".
                String[] p = s.split("\\|", 3);
                if (p.length >= 2 && !p[1].trim().isEmpty())
                    ayar.duyurular.add(new String[]{p[0].trim(), p[1].trim(), p.length > 2 ? p[2].trim() : ""});
            }
            ayar.iptal.clear();
            // Ids are trimmed and upper-cased; blank lines are dropped.
            for (String s : iptal.getText().split("\n"))
                if (!s.trim().isEmpty()) ayar.iptal.add(s.trim().toUpperCase(Locale.ROOT));
            ayar.varsayilanlar();
            ayar.yaz();
            // The settings are already saved when auto-start setup fails; the error is only
            // reported.
            if (ayar.acilistaBaslat) { String otoHata = Otobaslat.ac(); if (otoHata != null) JOptionPane.showMessageDialog(d, otoHata); }
            else Otobaslat.kapat();
            if (uzakDegisti) { if (ayar.kumandaAcik) kumanda.baslat(ayar.kumandaPort); else kumanda.durdur(); }
            // Forces the cached grid to be rebuilt in case the class or site in the address
            // changed.
            qrIcin = null;
            if (okulDegisti && senkron != null) new Thread(senkron::esitle, "esitle").start();
            d.dispose();
        });

        d.setContentPane(kok);
        d.pack();
        d.setLocationRelativeTo(null);
        // finally clears dialogOpen even if showing the dialog throws.
        try { d.setVisible(true); } finally { dialogOpen = false; }
    }

    /**
     * Each row is {label or null, component}: a label takes column 0 and the component column 1,
     * while a null label lets the component span both columns. The final glue row with weighty 1
     * takes the spare height, so rows stay at the top.
     */
    static JPanel form(Object[][] satirlar) {
        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(new EmptyBorder(Kit.px(14), Kit.px(14), Kit.px(14), Kit.px(14)));
        int y = 0;
        for (Object[] b : satirlar) {
            GridBagConstraints g = new GridBagConstraints();
            g.gridy = y++; g.anchor = GridBagConstraints.WEST;
            g.insets = new Insets(Kit.px(5), 0, Kit.px(5), Kit.px(10));
            if (b[0] != null) { g.gridx = 0; p.add(Kit.label((String) b[0], Font.BOLD, 13, Kit.FG), g); g.gridx = 1; }
            else { g.gridx = 0; g.gridwidth = 2; }
            g.weightx = 1; g.fill = GridBagConstraints.HORIZONTAL;
            p.add((Component) b[1], g);
        }
        GridBagConstraints g = new GridBagConstraints();
        g.gridy = y; g.weighty = 1; p.add(Box.createGlue(), g);
        return p;
    }

    /* ---------------- ekran ---------------- */
    final class Ekran extends JPanel {
        /**
         * Scale against a 1920×1080 design, using the smaller ratio so everything fits: 1366×768
         * gives 0.711, and 1280×1024 gives min(0.667, 0.948) = 0.667.
         */
        double k = 1; // ölçek faktörü

        final JButton anahtarBtn;
        final JButton kapatBtn;
        final JButton muzikBtn;
        final JButton guncelBtn;
        final TusPanel tus;

        /**
         * With a null layout every child is placed in doLayout. The keypad is added first, so it
         * is topmost in the Swing z-order and paints over the buttons.
         */
        Ekran() {
            setLayout(null);
            setBackground(Kit.NAVY);
            anahtarBtn = duzBtn("Anahtar Gir", Kit.RED, Color.WHITE);
            anahtarBtn.addActionListener(e -> tusAc());
            kapatBtn = duzBtn("ACİL PANEL KAPATMA", new Color(0xB0122B), Color.WHITE);
            kapatBtn.addActionListener(e -> tusAc(true));
            muzikBtn = duzBtn("Teneffüste Müzik Dinleme", new Color(0x1F6F5C), Color.WHITE);
            muzikBtn.addActionListener(e -> Muzik.panel(Ekilit.this));
            muzikBtn.setVisible(false);
            guncelBtn = duzBtn("● Sistem güncellemesi var", new Color(0x1D4ED8), Color.WHITE);
            // The volatile field is read once into a local, so it cannot turn null between the
            // check and the call.
            guncelBtn.addActionListener(e -> { Guncelleme u = guncel; if (u != null) u.baslat(Ekilit.this); });
            guncelBtn.setVisible(false);
            tus = new TusPanel();
            tus.setVisible(false);
            add(tus);
            add(anahtarBtn);
            add(kapatBtn);
            add(muzikBtn);
            add(guncelBtn);
        }

        int z(double v) { return (int) Math.round(v * k); }

        /**
         * Font sizes are floored at 9 px so very small screens still get readable text.
         */
        Font f(int stil, double s) { return new Font(Kit.family(), stil, Math.max(9, z(s))); }

        boolean bannerVar() { return kumanda != null && kumanda.etkinCihaz() != null; }

        /**
         * Top of the content area: the 110 header plus 34 margin, plus 44 when the remote banner
         * shows, giving 144 or 188 at k=1.
         */
        int ust() { return z(110) + (bannerVar() ? z(44) : 0) + z(34); }

        int altBar() { return z(78); }

        /**
         * At 1920×1080 without a banner: x = 1920-60-760 = 1100, y = 144, height = 1080-78-28-144
         * = 830.
         */
        Rectangle sagKolon() {
            int w = getWidth(); // sağ kenardan z(60) içeride
            int genislik = z(760), x = w - z(60) - genislik;
            return new Rectangle(x, ust(), genislik, getHeight() - altBar() - z(28) - ust());
        }

        Rectangle duyuruKart() {
            Rectangle dg = sagKolon();
            return new Rectangle(dg.x, dg.y, dg.width, z(318));
        }

        /**
         * Starts 24 below the 318-high announcement card and is capped at 400: at 1920×1080, ay =
         * 486 and the space left is 488, so the height is 400.
         */
        Rectangle acmaKart() {
            Rectangle dg = sagKolon();
            int ay = dg.y + z(318) + z(24);
            return new Rectangle(dg.x, ay, dg.width, Math.min(z(400), dg.y + dg.height - ay));
        }

        @Override public void doLayout() {
            int w = getWidth(), h = getHeight();
            // Recomputed on every layout; tik calls doLayout every second while locked, so a
            // screen size change is picked up within a second.
            k = Math.min(w / 1920.0, h / 1080.0);
            // anahtar gir düğmesi: açma kartının sağ altına
            Rectangle dg = acmaKart();
            // The key button sits inside the card's bottom-right corner unless that would cross
            // the bottom bar. At 1920×1080: min(886-92, 1080-152) = 794.
            int ay = Math.min(dg.y + dg.height - z(28) - z(64), h - altBar() - z(64) - z(10));
            anahtarBtn.setBounds(dg.x + dg.width - z(28) - z(240), ay, z(240), z(64));
            anahtarBtn.setFont(f(Font.BOLD, 22));
            // tahta kapatma düğmesi: alt şeridin sağında
            kapatBtn.setBounds(w - z(40) - z(280), h - altBar() + (altBar() - z(52)) / 2, z(280), z(52));
            kapatBtn.setFont(f(Font.BOLD, 18));
            // müzik düğmesi: sol altta, alt şeridin üstünde
            muzikBtn.setBounds(z(64), h - altBar() - z(28) - z(64), z(430), z(64));
            muzikBtn.setFont(f(Font.BOLD, 21));
            // güncelleme düğmesi: müzik düğmesinin üstünde
            guncelBtn.setBounds(z(64), h - altBar() - z(28) - z(64) - z(16) - z(52), z(430), z(52));
            guncelBtn.setFont(f(Font.BOLD, 18));
            // tuş takımı: ekranın ortasında
            int tw = z(560), th = z(700);
            // The keypad is centred but kept at least 20 from the top and shortened if the screen
            // is under 740 high at k=1.
            tus.setBounds((w - tw) / 2, Math.max(z(20), (h - th) / 2), tw, Math.min(th, h - z(40)));
            // Called directly so the keypad recomputes its buttons with the new k right away.
            tus.doLayout();
        }

        /**
         * Later layers draw over earlier ones, and the shutdown layer covers all of them. Child
         * components paint after this method, so the keypad and buttons stay above the dimming
         * overlay.
         */
        @Override protected void paintComponent(Graphics gr) {
            Graphics2D g = (Graphics2D) gr.create();
            Kit.aa(g);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            int w = getWidth(), h = getHeight();
            g.setPaint(new GradientPaint(0, 0, new Color(0x16345E), w, h, new Color(0x091A33)));
            g.fillRect(0, 0, w, h);
            baslik(g, w);
            // Computed once per paint so the left column and the bottom bar show the same state.
            Durum d = durum();
            if (bannerVar()) {
                g.setColor(new Color(0x8A5D00)); // uzaktan yönetim şeridi
                g.fillRect(0, z(110), w, z(44));
                g.setColor(Color.WHITE);
                g.setFont(f(Font.BOLD, 19));
                ortala(g, "●  Bu tahta uzaktan yönetiliyor · " + kumanda.etkinCihaz(), w / 2, z(110) + z(30));
            }
            solKolon(g, d);
            duyuru(g);
            acma(g);
            altBar(g, d, w, h);
            if (mesaj != null && System.currentTimeMillis() < mesajBitis) mesajKart(g, w, h);
            // The darkening is painted here, but the keypad is a child component and is drawn
            // above it.
            if (tusAcik) { // kod girişi açıkken ekranı karart
                g.setColor(new Color(4, 12, 26, 190));
                g.fillRect(0, 0, w, h);
            }
            // Drawn last so it hides the clock and cards; kapanisBaslat has already hidden the two
            // screen buttons.
            if (kapanisBasi > 0) kapanis(g, w, h);
            g.dispose();
        }

        void baslik(Graphics2D g, int w) {
            g.setColor(new Color(0x0B1E3A));
            g.fillRect(0, 0, w, z(110));
            g.setColor(Kit.RED);
            g.fillRect(0, 0, w, z(6));
            g.setColor(new Color(255, 255, 255, 30));
            g.fillRect(0, z(109), w, Math.max(1, z(1)));
            // okul logosu ve adı
            int s = z(78);
            // A missing logo only skips the drawing; the school name keeps its offset.
            Image logo = resim("okul.png");
            if (logo != null) g.drawImage(logo, z(40), z(20), s, s, null);
            int tx = z(40) + s + z(22);
            g.setColor(Color.WHITE);
            g.setFont(f(Font.BOLD, 28));
            g.drawString(ayar.okul.toUpperCase(TR), tx, z(58));
            g.setFont(f(Font.PLAIN, 18));
            g.setColor(new Color(255, 255, 255, 185));
            g.drawString("Akıllı Tahta Koruma Sistemi · Dalsara E\u2011Kilit", tx, z(89));
            // sağda: Dalsara logosu + sınıf/şube
            Image dalsara = resim("dalsara.jpg");
            // The right side is built leftwards from the screen edge: the second image first, then
            // the class pill to its left.
            int as = z(66), ax = w - z(40) - as;
            if (dalsara != null) {
                // The clip is saved and restored so the rounded clip for the image does not cut
                // later drawing.
                Shape eski = g.getClip();
                g.clip(new RoundRectangle2D.Float(ax, z(22), as, as, z(14), z(14)));
                g.drawImage(dalsara, ax, z(22), as, as, null);
                g.setClip(eski);
            }
            g.setFont(f(Font.BOLD, 36));
            String sinif = ayar.sinif.isEmpty() ? "—" : ayar.sinif;
            // The pill width follows the text plus 40 of padding, so a longer class name grows it
            // to the left.
            int sw = g.getFontMetrics().stringWidth(sinif) + z(40);
            int sx = ax - z(18) - sw;
            g.setColor(new Color(255, 255, 255, 26));
            g.fill(new RoundRectangle2D.Float(sx, z(22), sw, as, z(14), z(14)));
            g.setColor(Color.WHITE);
            g.drawString(sinif, sx + z(20), z(22) + as / 2 + g.getFontMetrics().getAscent() / 2 - z(5));
        }

        /**
         * A vertical stack from ust(): date, large clock, status badge with its detail, progress
         * bar, then the two-column timetable.
         */
        void solKolon(Graphics2D g, Durum d) {
            int x = z(64);
            int y = ust();
            // tarih (üstte) ardından büyük saat
            g.setColor(new Color(255, 255, 255, 190));
            g.setFont(f(Font.PLAIN, 26));
            g.drawString(LocalDate.now().format(DateTimeFormatter.ofPattern("d MMMM yyyy, EEEE", TR)), x + z(4), y + z(26));
            g.setColor(Color.WHITE);
            g.setFont(f(Font.BOLD, 200));
            // Same HH:mm cut as kumandaDurum, safe whether or not LocalTime.toString includes
            // seconds.
            g.drawString(LocalTime.now().withNano(0).toString().substring(0, 5), x - z(6), y + z(222));
            y += z(262); // durum rozeti ve açıklaması
            g.setFont(f(Font.BOLD, 22));
            // The badge width follows the title text, and the detail text starts 18 after the
            // badge.
            int bw = g.getFontMetrics().stringWidth(d.baslik) + z(36);
            g.setColor(d.renk);
            g.fill(new RoundRectangle2D.Float(x, y, bw, z(46), z(23), z(23)));
            g.setColor(Color.WHITE);
            g.drawString(d.baslik, x + z(18), y + z(31));
            g.setFont(f(Font.PLAIN, 27));
            g.setColor(new Color(255, 255, 255, 220));
            g.drawString(d.detay, x + bw + z(18), y + z(33));
            // ilerleme çubuğu
            int cw = z(760);
            g.setColor(new Color(255, 255, 255, 30));
            g.fill(new RoundRectangle2D.Float(x, y + z(66), cw, z(10), z(10), z(10)));
            g.setColor(Kit.GOLD);
            // Clamped to 0..1 so the fill never exceeds or inverts the track.
            g.fill(new RoundRectangle2D.Float(x, y + z(66), cw * Math.max(0, Math.min(1, d.ilerleme)), z(10), z(10), z(10)));
            // bugünün ders çizelgesi (iki sütun)
            y += z(122);
            g.setColor(new Color(255, 255, 255, 165));
            g.setFont(f(Font.BOLD, 18));
            g.drawString("GÜNÜN DERS ÇİZELGESİ", x, y);
            List<LocalTime[]> zil = ayar.zil;
            // Rows per column are rounded up: 7 lessons give 4 rows, lessons 1–4 in the left
            // column and 5–7 in the right via i/satir and i%satir.
            int satir = (zil.size() + 1) / 2;
            int kw = z(372), kh = z(50);
            int altSiniri = getHeight() - altBar() - z(24);
            int gereken = y + z(16) + satir * (kh + z(10));
            // When the rows would cross the bottom bar, row height shrinks to share the space
            // left, but never below z(30).
            if (gereken > altSiniri) kh = Math.max(z(30), (altSiniri - y - z(16)) / Math.max(1, satir) - z(10));
            for (int i = 0; i < zil.size(); i++) {
                int cx = x + (i / satir) * (kw + z(16));
                int cy = y + z(16) + (i % satir) * (kh + z(10));
                // In a break d.aktif is the upcoming lesson, so that lesson is highlighted before
                // it starts.
                boolean aktif = (i == d.aktif);
                g.setColor(aktif ? new Color(230, 185, 79, 60) : new Color(255, 255, 255, 16));
                g.fill(new RoundRectangle2D.Float(cx, cy, kw, kh, z(12), z(12)));
                if (aktif) {
                    g.setColor(Kit.GOLD);
                    g.setStroke(new BasicStroke(Math.max(1, z(2))));
                    g.draw(new RoundRectangle2D.Float(cx, cy, kw, kh, z(12), z(12)));
                }
                g.setColor(aktif ? Kit.GOLD : new Color(255, 255, 255, 210));
                g.setFont(f(Font.BOLD, 20));
                g.drawString((i + 1) + ". Ders", cx + z(18), cy + kh / 2 + z(7));
                g.setFont(f(Font.PLAIN, 20));
                String s = zil.get(i)[0] + " – " + zil.get(i)[1];
                g.drawString(s, cx + kw - z(18) - g.getFontMetrics().stringWidth(s), cy + kh / 2 + z(7));
            }
        }

        /**
         * The card background is drawn even with no announcements. duyuruIx keeps growing every 7
         * s and is taken modulo the size: with 3 items and index 7 the second item shows as "2 /
         * 3".
         */
        void duyuru(Graphics2D g) {
            Rectangle dg = duyuruKart();
            g.setColor(new Color(255, 255, 255, 22)); // koyu yüzey: düz
            g.fill(new RoundRectangle2D.Float(dg.x, dg.y, dg.width, dg.height, z(22), z(22)));
            List<String[]> duyurular = ayar.duyurular;
            if (duyurular.isEmpty()) return;
            // Saved entries always have three elements, since saving fills a missing text with "",
            // so dy[2] is present.
            String[] dy = duyurular.get(duyuruIx % duyurular.size());
            // tür etiketi
            Color renk = turRenk(dy[0]);
            g.setColor(renk);
            g.fill(new RoundRectangle2D.Float(dg.x + z(30), dg.y + z(30), z(14), z(14), z(14), z(14)));
            g.setFont(f(Font.BOLD, 18));
            g.drawString(dy[0].toUpperCase(TR), dg.x + z(54), dg.y + z(44));
            // başlık + metin (sarmalı; uzunsa sığacak kadar)
            g.setColor(Color.WHITE);
            g.setFont(f(Font.BOLD, 40));
            // The title gets at most two lines, and the body starts just below where sar stopped.
            int by = sar(g, dy[1], dg.x + z(30), dg.y + z(100), dg.width - z(60), z(48), 2);
            g.setFont(f(Font.PLAIN, 24));
            g.setColor(new Color(255, 255, 255, 205));
            sar(g, dy[2], dg.x + z(30), by + z(4), dg.width - z(60), z(34), 4);
            // sayfa noktaları
            for (int i = 0; i < duyurular.size(); i++) {
                // The current dot is drawn wider and in gold; the others are small and faint.
                g.setColor(i == duyuruIx % duyurular.size() ? Kit.GOLD : new Color(255, 255, 255, 60));
                g.fill(new RoundRectangle2D.Float(dg.x + z(30) + i * z(22), dg.y + dg.height - z(30), i == duyuruIx % duyurular.size() ? z(28) : z(12), z(8), z(8), z(8)));
            }
            g.setColor(new Color(255, 255, 255, 120));
            g.setFont(f(Font.PLAIN, 16));
            String say = (duyuruIx % duyurular.size() + 1) + " / " + duyurular.size();
            g.drawString(say, dg.x + dg.width - z(30) - g.getFontMetrics().stringWidth(say), dg.y + dg.height - z(22));
        }

        /** Kilit açma kartı: karekod (ya da kapalı simgesi) ve açma adımları. */
        void acma(Graphics2D g) {
            Rectangle dg = acmaKart();
            g.setColor(new Color(255, 255, 255, 240));
            g.fill(new RoundRectangle2D.Float(dg.x, dg.y, dg.width, dg.height, z(22), z(22)));
            int pad = z(28);
            int qrSize = Math.min(dg.height - 2 * pad, z(300));
            int qx = dg.x + pad, qy = dg.y + (dg.height - qrSize) / 2;
            // The code is drawn only when a school key is set and a nonce exists; otherwise the
            // shield placeholder and the admin-key step are shown.
            boolean kodVar = !ayar.okulAnahtari.isEmpty() && nonce != null;
            if (kodVar) {
                String adres = qrAdresi();
                // Encoding runs only when the address differs from the cached one, which happens
                // after nonce rotation or after a save resets qrIcin.
                if (!adres.equals(qrIcin)) { qr = Qr.encode(adres); qrIcin = adres; }
                int n = qr.length, quiet = 2;
                // Module size includes a 2-module quiet zone on each side: qrSize 300 with n = 25
                // gives 300/29 ≈ 10.34.
                double m = (double) qrSize / (n + quiet * 2);
                g.setColor(Color.WHITE);
                g.fillRect(qx, qy, qrSize, qrSize);
                g.setColor(Kit.NAVY);
                for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
                    // Positions are floored and sizes ceiled, so neighbouring modules overlap by
                    // up to a pixel instead of leaving gaps.
                    if (qr[y][x]) g.fillRect(qx + (int) Math.floor((x + quiet) * m),
                            qy + (int) Math.floor((y + quiet) * m),
                            (int) Math.ceil(m), (int) Math.ceil(m));
                }
            } else {
                g.setColor(Kit.PAPER2);
                g.fill(new RoundRectangle2D.Float(qx, qy, qrSize, qrSize, z(16), z(16)));
                Kit.icon(Kit.Ico.SHIELD, qrSize * 0.4 / Kit.s(), Kit.NAVY)
                        .paintIcon(this, g, qx + (int) (qrSize * 0.3), qy + (int) (qrSize * 0.22));
                g.setColor(Kit.MUTED);
                g.setFont(f(Font.PLAIN, 15));
                ortala(g, "Karekod kapalı", qx + qrSize / 2, qy + (int) (qrSize * 0.82));
            }
            int tx = qx + qrSize + z(30);
            int ttw = dg.x + dg.width - pad - tx;
            g.setColor(Kit.NAVY);
            g.setFont(f(Font.BOLD, 30));
            g.drawString("Kilidi açın", tx, dg.y + pad + z(32));
            g.setFont(f(Font.PLAIN, 19));
            g.setColor(Kit.FG);
            String[] adimlar = kodVar
                    ? new String[]{"1.  Karekodu telefonunuzla okutun", "2.  Yoklama hesabınızla girin", "3.  Telefondaki 6 haneli kodu girin"}
                    : new String[]{"Yönetici anahtarınızı girin"};
            int ay = dg.y + pad + z(78);
            // Each step wraps to at most two lines, and the next step starts 10 below the previous
            // one.
            for (String a : adimlar) ay = sar(g, a, tx, ay, ttw, z(26), 2) + z(10);
            // The USB hint appears only with a school key, because the key file is checked against
            // it.
            if (!ayar.okulAnahtari.isEmpty()) {
                g.setColor(Kit.MUTED);
                g.setFont(f(Font.PLAIN, 16));
                sar(g, "USB anahtarınız varsa takmanız yeterli.", tx, ay + z(8), ttw, z(22), 2);
            }
        }

        /**
         * Left: time and the status title; centre: instructions that depend on whether a school
         * key exists; right: the remote address while the server runs.
         */
        void altBar(Graphics2D g, Durum d, int w, int h) {
            int y = h - altBar();
            g.setColor(new Color(0, 0, 0, 70));
            g.fillRect(0, y, w, altBar());
            g.setColor(Color.WHITE);
            g.setFont(f(Font.BOLD, 20));
            int ty = y + altBar() / 2 + z(7);
            String s = LocalTime.now().withNano(0).toString().substring(0, 5) + "  ·  ";
            g.drawString(s, z(40), ty);
            int sx = z(40) + g.getFontMetrics().stringWidth(s);
            // A reference comparison, which works because durum assigns Kit.MUTED itself; muted
            // states get a soft white instead of a brighter colour.
            g.setColor(d.renk == Kit.MUTED ? new Color(255, 255, 255, 170) : d.renk.brighter());
            g.drawString(d.baslik, sx, ty);
            g.setColor(new Color(255, 255, 255, 200));
            g.setFont(f(Font.PLAIN, 19));
            ortala(g, ayar.okulAnahtari.isEmpty() ? "Kilidi açmak için anahtarınızı girin" : "Karekodu okutun  ·  USB anahtarınızı takın  ·  Anahtarınızı girin", w / 2, ty);
            if (kumanda != null && kumanda.calisiyor()) {
                String ipAdresi = Kumanda.yerelIp();
                String ag = ipAdresi != null ? "Kumanda: " + ipAdresi + ":" + ayar.kumandaPort : "Kumanda: ağ bekleniyor";
                g.setFont(f(Font.PLAIN, 16));
                g.setColor(new Color(255, 255, 255, 150));
                // Right-aligned to end left of the shutdown button's 280-wide slot and 40 margin,
                // with 20 to spare, so the text never runs under the button.
                g.drawString(ag, w - z(40) - z(280) - z(20) - g.getFontMetrics().stringWidth(ag), ty - z(1));
            }
        }

        /**
         * Repaints the whole screen over earlier layers, then shows either the error text or the
         * waiting dots.
         */
        void kapanis(Graphics2D g, int w, int h) {
            // önceki içeriği (saat, kartlar vb.) tamamen ört
            g.setPaint(new GradientPaint(0, 0, new Color(0x0B1E3A), 0, h, new Color(0x050D1C)));
            g.fillRect(0, 0, w, h);
            g.setColor(Kit.RED);
            g.fillRect(0, 0, w, z(8));
            // okul logosu (ekranın üst-orta)
            Image logo = resim("okul.png");
            int s = z(150);
            if (logo != null) g.drawImage(logo, (w - s) / 2, h / 2 - z(300), s, s, null);

            g.setColor(Color.WHITE);
            g.setFont(f(Font.BOLD, 84));
            ortala(g, "PANEL KAPATILIYOR", w / 2, h / 2 - z(40));

            // Time since shutdown started; drives the dots only, because the real trigger is the
            // timer in kapanisBaslat.
            long gecen = System.currentTimeMillis() - kapanisBasi;
            if (kapanisHata != null) {
                // bilgisayar kapatılamadı: hatayı göster
                g.setColor(new Color(0xEF6B7B));
                g.setFont(f(Font.BOLD, 34));
                ortala(g, kapanisHata, w / 2, h / 2 + z(60));
                // On error the dots and footer are skipped, leaving only the title and the
                // message.
                return;
            }

            g.setColor(new Color(255, 255, 255, 215));
            g.setFont(f(Font.BOLD, 40));
            ortala(g, "LÜTFEN BEKLEYİN", w / 2, h / 2 + z(50));

            // ilerleme noktaları: soldan sağa, her 180 ms'de bir nokta dolar
            final int adet = 24;
            int aralik = z(30);
            int sol = w / 2 - ((adet - 1) * aralik) / 2;
            // One dot fills every 180 ms up to all 24: after 2 s, 2000/180 = 11 dots are gold.
            int dolu = (int) Math.min(adet, gecen / 180);
            for (int i = 0; i < adet; i++) {
                if (i < dolu) g.setColor(Kit.GOLD);
                else g.setColor(new Color(255, 255, 255, 40));
                int cy = h / 2 + z(120);
                int cx = sol + i * aralik;
                int p = z(i < dolu ? 9 : 7);
                g.fillOval(cx - p, cy - p, p * 2, p * 2);
            }

            g.setColor(new Color(255, 255, 255, 120));
            g.setFont(f(Font.PLAIN, 20));
            ortala(g, ayar.okul + " · " + (ayar.sinif.isEmpty() ? "Akıllı tahta" : ayar.sinif), w / 2, h - z(60));
        }

        /**
         * Dims the screen and centres a 900×250 card; the sender label shows only when mesajKimden
         * is not empty, and the text is capped at three lines.
         */
        void mesajKart(Graphics2D g, int w, int h) {
            int kw = z(900), kh = z(250);
            int x = (w - kw) / 2, y = (h - kh) / 2;
            g.setColor(new Color(0, 0, 0, 110));
            g.fillRect(0, 0, w, h);
            g.setColor(Color.WHITE);
            g.fill(new RoundRectangle2D.Float(x, y, kw, kh, z(24), z(24)));
            g.setColor(Kit.RED);
            g.fill(new RoundRectangle2D.Float(x, y, kw, z(10), z(10), z(10)));
            g.setColor(Kit.NAVY);
            g.setFont(f(Font.BOLD, 24));
            g.drawString("Mesaj" + (mesajKimden.isEmpty() ? "" : " · " + mesajKimden), x + z(36), y + z(60));
            g.setFont(f(Font.BOLD, 38));
            sar(g, mesaj, x + z(36), y + z(124), kw - z(72), z(48), 3);
        }

        /** Verilen genişliğe göre sözcükleri kaydırır; azami satırı aşarsa kırpar. */
        int sar(Graphics2D g, String metin, int x, int y, int genislik, int satir, int azami) {
            // Greedy wrap: words are added while the line fits. A word wider than the whole width
            // still goes on a line by itself, because the overflow check needs a non-empty line.
            // The return value is the baseline below the last line drawn, for stacking text.
            FontMetrics fm = g.getFontMetrics();
            StringBuilder satirMetin = new StringBuilder();
            int cy = y, kacinci = 0;
            for (String kelime : metin.split(" ")) {
                String dene = satirMetin.length() == 0 ? kelime : satirMetin + " " + kelime;
                // Splitting on single spaces means repeated spaces give empty words, which only
                // add spaces to the current line.
                if (fm.stringWidth(dene) > genislik && satirMetin.length() > 0) {
                    // When another line would exceed azami, the current line gets an ellipsis and
                    // the rest is dropped; for azami 2 and text needing three lines, the second
                    // line ends in "…".
                    if (kacinci + 1 == azami) { g.drawString(satirMetin + "…", x, cy); return cy + satir; }
                    g.drawString(satirMetin.toString(), x, cy);
                    cy += satir; kacinci++;
                    satirMetin = new StringBuilder(kelime);
                } else satirMetin = new StringBuilder(dene);
            }
            // Draws the final partial line; an empty text draws nothing and returns y unchanged.
            if (satirMetin.length() > 0) { g.drawString(satirMetin.toString(), x, cy); cy += satir; }
            return cy;
        }

        /**
         * Centres horizontally on cx; y is the text baseline, not its top.
         */
        void ortala(Graphics2D g, String s, int cx, int y) {
            g.drawString(s, cx - g.getFontMetrics().stringWidth(s) / 2, y);
        }
    }

    static Color turRenk(String tur) {
        // Lower-casing uses Turkish rules so "BİLGİ" becomes "bilgi"; the root locale would leave
        // a combining dot and miss the case. Unknown types get the default colour.
        switch (tur.toLowerCase(TR)) {
            case "haber": return new Color(0xEF6B7B);
            case "etkinlik": return Kit.GOLD;
            case "bilgi": return new Color(0x6FD0A8);
            default: return new Color(0x7FB3EC); // duyuru
        }
    }

    /* ---------------- genel olaylar ---------------- */
    void tik() {
        // Runs every second on the event thread. Besides the steps below, it rotates the nonce
        // after five minutes while locked with the keypad closed, clears an expired message,
        // updates the remote banner, and while locked relays out, repaints and raises the frame.
        Durum d = durum();
        // otomatik kilit: her yeni dersin başında bir kez
        if (ayar.otokilit && !kilitli && d.dersNo > 0 && d.dersNo != sonDersNo) {
            // A relock happens only when unlocked, during a lesson, and for a lesson number not
            // yet handled.
            sonDersNo = d.dersNo;
            kilitle();
        }
        // The lesson is recorded even while locked or with auto-lock off. Unlocking during lesson
        // 3 therefore does not relock until lesson 4 begins.
        if (d.dersNo > 0) sonDersNo = d.dersNo;
        // müzik, ders başlayınca kendiliğinden durur
        if (Muzik.caliyor()) {
            // Music keeps playing only during a break while locked; it gets the seconds until the
            // next bell. A lesson start, or an unlocked board, stops it and brings the lock screen
            // back.
            if (d.dersNo <= 0 && kilitli) Muzik.sureGuncelle(d.kalanSn);
            else { Muzik.durdur(); if (kilitli) oneGetir(); } // dinleme bittiğinde kilit penceresini geri getir
        }
        // müzik düğmesi yalnız kilitliyken ve dersin dışındayken görünsün
        boolean muzik = ayar.muzikAcik && kilitli && !tusAcik && d.dersNo <= 0;
        // Visibility is set only when it changes, so the per-second tick does not invalidate the
        // panel for nothing.
        if (ekran.muzikBtn.isVisible() != muzik) ekran.muzikBtn.setVisible(muzik);
        // The update button is hidden while music plays, as well as while unlocked or typing.
        boolean guncel = this.guncel != null && kilitli && !tusAcik && !Muzik.caliyor();
        if (ekran.guncelBtn.isVisible() != guncel) ekran.guncelBtn.setVisible(guncel);
        // 5 dakikada bir karekodu yenile
        if (kilitli && !tusAcik && System.currentTimeMillis() - nonceZamani > 300_000) nonceYenile();
        // süresi dolmuş geçici mesaj
        if (mesaj != null && System.currentTimeMillis() > mesajBitis) mesaj = null;
        uzakUyari();
        if (kilitli) {
            ekran.doLayout();
            ekran.repaint();
            oneGetir();
        }
    }

    /** Kilit açıkken tahta uzaktan yönetiliyorsa üstte şerit gösterir. */
    void uzakUyari() {
        // The banner shows only while unlocked and while the remote server reports an active
        // device; otherwise it is hidden.
        String cihaz = kumanda != null ? kumanda.etkinCihaz() : null;
        if (cihaz == null || kilitli) {
            if (uzakPencere != null) uzakPencere.setVisible(false);
            return;
        }
        if (uzakPencere == null) {
            uzakPencere = new JWindow();
            uzakPencere.setAlwaysOnTop(true);
            // Not focusable, so the strip never takes keyboard focus from the window being used.
            uzakPencere.setFocusableWindowState(false); // klavye akışını bozmasın
            JLabel l = Kit.label("", Font.BOLD, 16, Color.WHITE);
            l.setOpaque(true);
            l.setBackground(new Color(0x8A5D00));
            l.setBorder(new EmptyBorder(Kit.px(8), Kit.px(18), Kit.px(8), Kit.px(18)));
            uzakPencere.setContentPane(l);
        }
        ((JLabel) uzakPencere.getContentPane()).setText("●  Bu tahta uzaktan yönetiliyor · " + cihaz);
        // Packed again on every call because the device name and the text width can change.
        uzakPencere.pack();
        Rectangle ea = ekranAlani();
        uzakPencere.setLocation(ea.x + (ea.width - uzakPencere.getWidth()) / 2, ea.y);
        uzakPencere.setVisible(true);
    }

    /* ---------------- USB anahtar izleyicisi ---------------- */
    private ScheduledExecutorService usbIzci;
    /**
     * Set only when a USB key unlocks; kilitle and the removal path clear it, so only a USB-opened
     * board relocks on removal.
     */
    boolean usbAcik = false; // kilit USB anahtarla mı açıldı

    void usbIzle() {
        // A daemon thread, so it never keeps the JVM alive. The fixed delay counts 2 s from the
        // end of each scan, so a slow drive scan cannot stack runs.
        usbIzci = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "usb"); t.setDaemon(true); return t; });
        usbIzci.scheduleWithFixedDelay(() -> {
            // Without a school key no drive is scanned and the lock never changes from here.
            if (ayar.okulAnahtari.isEmpty()) return;
            // sürücüler arka planda taranır; ilk geçerli anahtar yeter
            String ad = null;
            // The first drive with a valid key file wins; ids in ayar.iptal are passed along to
            // the check.
            for (File d : Guvenlik.suruculer()) {
                String ok = Guvenlik.usbGecerli(ayar.okulAnahtari, new File(d, Guvenlik.USB_DOSYA), ayar.iptal);
                if (ok != null) { ad = ok; break; }
            }
            final String sonuc = ad;
            // The result is applied on the event thread. A key left inserted after a manual lock
            // unlocks the board again on the next scan, about 2 s later.
            SwingUtilities.invokeLater(() -> {
                if (sonuc != null) {
                    // geçerli anahtar takılı: kilitliyse aç
                    if (kilitli) { kilidiAc("USB · " + sonuc); usbAcik = true; }
                } else {
                    // anahtar çıkarıldı: USB ile açılmışsa (ayar açıksa) yeniden kilitle
                    if (usbAcik && !kilitli) {
                        // The flag is cleared whether or not the relock setting is on, so a later
                        // removal is not acted on twice.
                        usbAcik = false;
                        if (ayar.usbCikincaKilitle) kilitle();
                    }
                }
            });
        }, 2, 2, TimeUnit.SECONDS);
    }

    /* ---------------- giriş ---------------- */
    /** Kilit ekranını kurar, kumanda/senkron/USB izleyicisini ve zamanlayıcıları başlatır. */
    void basla() {
        // The nonce is made first so the first paint already has a code. The server and sync start
        // before the frame exists, and the listeners and timers start after Ekran is built, since
        // tik needs it. Must run on the event thread.
        nonceYenile();
        kumanda = new Kumanda(this);
        if (ayar.kumandaAcik) kumanda.baslat(ayar.kumandaPort);
        senkron = new Senkron(this);
        senkron.baslat();
        frame = new JFrame("Dalsara E\u2011Kilit");
        frame.setUndecorated(true);
        // Close requests are ignored, so the lock window cannot be shut from the system.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        Kit.decorate(frame, Kit.Ico.SHIELD);
        ekran = new Ekran();
        frame.setContentPane(ekran);
        frame.setBounds(ekranAlani());
        frame.setVisible(true);
        // kilitliyken odak kaybedilir ya da pencere simge durumuna küçültülürse geri getir
        frame.addWindowFocusListener(new WindowAdapter() {
            @Override public void windowLostFocus(WindowEvent e) {
                if (kilitli && !dialogOpen) SwingUtilities.invokeLater(Ekilit.this::oneGetir);
            }
        });
        // Minimising while locked is undone: the frame returns to normal state and full-screen
        // bounds and is raised.
        frame.addWindowStateListener(e -> {
            if (kilitli && (e.getNewState() & Frame.ICONIFIED) != 0)
                SwingUtilities.invokeLater(() -> { frame.setExtendedState(Frame.NORMAL); frame.setBounds(ekranAlani()); oneGetir(); });
        });
        frame.addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) {
                // With the frame hidden after unlock, keys normally never arrive here, but the
                // check keeps stray events from acting.
                if (!kilitli) return; // kilit açıkken bu pencere hiç görünmez; yine de güvence
                char c = e.getKeyChar();
                // Digits and Backspace go through bas, which opens the keypad when needed; Enter
                // submits only when the keypad is already open; Escape closes it.
                if (c >= '0' && c <= '9') bas(String.valueOf(c));
                else if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) bas("sil");
                else if (e.getKeyCode() == KeyEvent.VK_ENTER) { if (tusAcik) bas("ok"); }
                else if (e.getKeyCode() == KeyEvent.VK_ESCAPE && tusAcik) tusKapat();
            }
        });
        // Drives tik once per second, which gives the clock, relock and nonce rotation their
        // timing.
        new Timer(1000, e -> tik()).start();
        // Announcements rotate every 7 s independently of tik; the index keeps growing even while
        // unlocked.
        new Timer(7000, e -> { duyuruIx++; if (kilitli) ekran.repaint(); }).start();
        // USB polling starts last, after the frame and state it changes exist.
        usbIzle();
        oneGetir();
    }

    public static void main(String[] args) {
        Kit.init();
        // A second start exits quietly while the first instance holds the lock name.
        if (!Kit.singleInstance("dalsara-e-kilit")) return; // aynı anda tek kilit ekranı olsun
        Ekilit e = new Ekilit();
        // Settings must be read before the wizard, auto-start and video decisions below.
        e.ayar.oku();
        // The wizard opens when no settings file exists, setup is not marked complete, or
        // --sihirbaz is given.
        boolean sihirbazAc = !e.ayar.varMi() || !e.ayar.kurulumTamam
                || Arrays.asList(args).contains("--sihirbaz");
        // An auto-start launch exits at once when start-at-boot is disabled, unless the wizard
        // still has to run.
        if (Arrays.asList(args).contains("--otomatik") && !sihirbazAc && !e.ayar.acilistaBaslat) System.exit(0); // açılışta başlatma kapalıysa hiç çalışma
        // Repairs the auto-start entry on a daemon thread so startup is not delayed; a boolean
        // system property can skip it.
        if (!sihirbazAc && e.ayar.acilistaBaslat && !Boolean.getBoolean("dalsara.ekilit.otobaslatYok")) {
            Thread t = new Thread(Otobaslat::onar, "otobaslat-onar");
            t.setDaemon(true);
            t.start();
        }
        // All UI starts on the event thread; basla is passed as the callback to the wizard or the
        // intro, so the lock screen comes up only after they finish.
        SwingUtilities.invokeLater(() -> {
            // The intro video is skipped for --videosuz and for auto-start launches; otherwise
            // basla runs directly.
            if (sihirbazAc) new Sihirbaz(e.ayar, e::basla).goster();
            else if (e.ayar.acilisVideosu && !Arrays.asList(args).contains("--videosuz")
                    && !Arrays.asList(args).contains("--otomatik")) Acilis.oynat(e::basla);
            else e.basla();
        });
    }
}
