/*
 * Plays a startup sequence in a borderless, always-on-top window: a background daemon thread
 * decodes image frames from a bundled resource into a bounded queue. On the EDT, a Swing Timer
 * takes one frame per tick and switches to the card phase when the decoder finishes or the user
 * presses a key or mouse button. It closes the window once the card's time runs out. The two
 * threads share only the queue and the volatile flags videoBitti and durdu, and kartBasla being
 * zero marks the video phase. Every path ends in bitir, which schedules the callback on the EDT,
 * whether playback ran, was skipped or could not start.
 */
package dalsara.ekilit;

import dalsara.ui.Kit;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Açılış gösterimi — yazılım ilk açıldığında oynar.
 *
 * İki bölüm: (1) acilis.bin içindeki video karelerinin oynatılması, (2) ardından
 * gösterilen açılış kartı — mavi gradyan zemin, yuvarlatılmış logo, kırmızı şerit,
 * altın alt başlık. Dokunma ya da tuş videoyu atlayıp karta geçer; kartta ise
 * geçiş bittikten sonra gösterimi kapatır.
 *
 * Çözücü iş parçacığı kareleri arka planda çözüp kuyruğa koyar.
 */
final class Acilis {

    /**
     * Durations in milliseconds from which paintComponent derives fade alphas; for example, 225 ms
     * into the video the black overlay has alpha round(255 * (1 - 225/450)) = 128.
     */
    static final int KART_MS = 3200;                    // kart süresi
    static final int GECIS_MS = 600;                    // video→kart geçişi
    static final int ACILIS_MS = 450;                   // videonun siyahtan açılışı
    static final int KAPANIS_MS = 450;                  // kartın sonunda kararma

    /** Geçerli bölüm: "video", "kart" ya da "bitti". */
    static volatile String bolum = "";

    /**
     * Runs exactly once, through SwingUtilities.invokeLater in bitir, whether the sequence played,
     * was skipped or never started.
     */
    private final Runnable bitince;
    private JFrame frame;
    private Ekran ekran;
    private Timer zamanlayici;

    // ---- video ----
    private Thread cozucu;
    /**
     * Capacity 8 limits how far decoding can run ahead of display; when the queue is full the
     * decoder retries offer in 200 ms slices instead of blocking forever.
     */
    private final ArrayBlockingQueue<BufferedImage> kuyruk = new ArrayBlockingQueue<>(8);
    /**
     * Set in the decoder's finally block, so it turns true on normal end, a read or decode error,
     * or a stop; adim moves to the card only when this is true and the queue is empty.
     */
    private volatile boolean videoBitti = false;
    /**
     * Written on the EDT and read by the decoder loop, so it is volatile; once true, the decoder
     * stops reading and stops waiting for queue space.
     */
    private volatile boolean durdu = false;
    private BufferedImage kare;                          // ekranda gösterilen son kare
    private BufferedImage sonKare;                       // karta geçerken solsun diye
    /**
     * fps and toplam come from the resource header; fps also sets the timer period, for example 20
     * fps gives a tick every 50 ms.
     */
    private int fps = 20, toplam = 0, gosterilen = 0;

    // ---- zaman ----
    private long basla;                                  // video başlangıcı
    /**
     * Besides marking the phase, this is the time origin for every card animation and for the
     * card's overall timeout.
     */
    private long kartBasla;                              // 0 = henüz kart değil
    /**
     * Guards kapat so the timer and a user press cannot both dispose the window and run the
     * callback.
     */
    private boolean bitti = false;

    private Acilis(Runnable bitince) { this.bitince = bitince; }

    /** Açılışı oynatır; bitince (ya da oynatılamazsa hemen) {@code bitince} EDT'de çalışır. */
    static void oynat(Runnable bitince) { new Acilis(bitince).baslat(); }

    private void baslat() {
        // Expected header: four magic bytes, an int frame rate and an int frame count; after it
        // come the frame records read by the decoder.
        InputStream in = Acilis.class.getResourceAsStream("/dalsara/ekilit/acilis.bin");
        DataInputStream dis = null;
        if (in != null) {
            dis = new DataInputStream(new BufferedInputStream(in, 1 << 16));
            try {
                byte[] magic = new byte[4]; dis.readFully(magic);
                if (!"ARXV".equals(new String(magic, "US-ASCII"))) throw new Exception("biçim");
                // Clamped to 5..60, so a header value of 100 becomes 60 and gives a timer period
                // of 1000/60 = 16 ms.
                fps = Math.max(5, Math.min(60, dis.readInt()));
                toplam = dis.readInt();
            } catch (Exception e) {
                try { dis.close(); } catch (Exception ignored) {}
                dis = null;
            }
        }
        // A missing resource, a wrong magic value or a short header all close the stream and
        // finish at once, without ever creating a window.
        if (dis == null) { bitir(); return; }
        final DataInputStream akis = dis;
        bolum = "video";
        cozucu = new Thread(() -> {
            try (DataInputStream d = akis) {
                for (int i = 0; i < toplam && !durdu; i++) {
                    // Each record is an int byte length followed by that many bytes of encoded
                    // image, which ImageIO decodes into one frame.
                    int len = d.readInt();
                    byte[] veri = new byte[len]; d.readFully(veri);
                    BufferedImage k = ImageIO.read(new ByteArrayInputStream(veri));
                    // Waiting in 200 ms slices means a stop request is noticed within about 200 ms
                    // even while the queue is full.
                    while (!durdu && !kuyruk.offer(k, 200, TimeUnit.MILLISECONDS)) { /* yer bekle */ }
                }
            } catch (Exception ignored) {
            } finally { videoBitti = true; }
        }, "acilis-video");
        // As a daemon thread, the decoder does not keep the JVM alive after the rest of the
        // program exits.
        cozucu.setDaemon(true);
        cozucu.start();

        frame = new JFrame("Örnek E‑Kilit");
        frame.setUndecorated(true);
        frame.setAlwaysOnTop(true);
        // The window ignores the system close request, so it goes away only through kapat.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        Kit.decorate(frame, Kit.Ico.SHIELD);
        ekran = new Ekran();
        frame.setContentPane(ekran);
        frame.setBounds(Ekilit.ekranAlani());
        MouseAdapter geç = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { gec(); }
        };
        ekran.addMouseListener(geç);
        // Keys are listened for on the frame and mouse presses on the panel; both go through gec.
        frame.addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) { gec(); }
        });
        frame.setVisible(true);
        frame.toFront();

        // basla is taken just before the timer starts, so the fade-in from black is measured from
        // the first tick.
        basla = System.currentTimeMillis();
        zamanlayici = new Timer(1000 / fps, e -> adim());
        zamanlayici.start();
    }

    /**
     * During the video, a press jumps to the card. During the card, a press closes the window only
     * after 600 ms, so a quick second press right after skipping does not also skip the card.
     */
    private void gec() {
        if (kartBasla == 0) kartaGec();
        else if (System.currentTimeMillis() - kartBasla > 600) kapat();
    }

    /**
     * The guard makes the switch happen once, even though both adim and gec call this method.
     */
    private void kartaGec() {
        if (kartBasla != 0) return;
        // Keeping the frame currently on screen lets paintComponent fade it out over the card.
        sonKare = kare;                   // karta açılan videonun son karesi
        kartBasla = System.currentTimeMillis();
        bolum = "kart";
        durdu = true;                     // çözücüyü durdur — kalanını oynatma
        // Drops the frames that were decoded but not yet shown.
        kuyruk.clear();
    }

    /**
     * Runs on the EDT once per timer tick and shows at most one frame per tick. If the decoder
     * lags, the previous frame stays on screen, because kare changes only when a frame is polled.
     */
    private void adim() {
        long now = System.currentTimeMillis();
        if (kartBasla == 0) {
            BufferedImage k = kuyruk.poll();
            if (k != null) { kare = k; gosterilen++; }
            else if (videoBitti) kartaGec();
        } else if (now - kartBasla > KART_MS) { kapat(); return; }
        ekran.repaint();
    }

    private void kapat() {
        if (bitti) return;
        durdu = true;
        if (zamanlayici != null) zamanlayici.stop();
        if (frame != null) frame.dispose();
        bitir();
    }

    /**
     * Also reached directly from baslat when playback cannot start, in which case no frame or
     * timer exists.
     */
    private void bitir() {
        bitti = true;
        bolum = "bitti";
        SwingUtilities.invokeLater(bitince);
    }

    // ===================================================================== EKRAN
    final class Ekran extends JPanel {
        private final Map<String, Image> onbellek = new HashMap<>();

        Ekran() { setBackground(Color.BLACK); setOpaque(true); }

        @Override protected void paintComponent(Graphics g) {
            // Works on a copy of the Graphics, so the composite, clip and hint changes made here
            // do not leak; the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            Kit.aa(g2);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            int w = getWidth(), h = getHeight();
            g2.setColor(Color.BLACK);
            g2.fillRect(0, 0, w, h);
            long now = System.currentTimeMillis();

            if (kartBasla == 0) {
                kareCiz(g2, kare, w, h);
                // Fade-in from black: the overlay alpha falls from 255 to 0 over the first
                // ACILIS_MS of the video.
                float acilisT = Math.min(1f, (now - basla) / (float) ACILIS_MS);
                if (acilisT < 1f) {                       // siyahtan doğuş
                    g2.setColor(new Color(0, 0, 0, Math.round(255 * (1f - acilisT))));
                    g2.fillRect(0, 0, w, h);
                }
            } else {
                long t = now - kartBasla;
                kart(g2, w, h);
                // Cross-fade: the last video frame is drawn over the card with falling opacity,
                // for example 0.75 at t = 150 ms.
                if (t < GECIS_MS && sonKare != null) {
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                        1f - (float) t / GECIS_MS));
                    kareCiz(g2, sonKare, w, h);
                    g2.setComposite(AlphaComposite.SrcOver);
                }
                long kalan = KART_MS - t;
                if (kalan < KAPANIS_MS) {                 // kapanışta yumuşak kararma
                    // Closing fade to black, for example alpha 128 when 225 ms remain; once kalan
                    // goes negative the alpha stays clamped at 255.
                    g2.setColor(new Color(0, 0, 0, Math.round(255 * Math.min(1f, 1f - kalan / (float) KAPANIS_MS))));
                    g2.fillRect(0, 0, w, h);
                }
            }
            g2.dispose();
        }

        /** Kareyi ekranı dolduracak şekilde ölçekleyip ortalar. */
        void kareCiz(Graphics2D g2, BufferedImage kr, int w, int h) {
            if (kr == null) return;
            // Cover scaling: the larger ratio fills the screen and crops the overflow. A 640x480
            // frame on 1920x1080 gives s = max(3, 2.25) = 3, so it is drawn at 1920x1440 with y =
            // -180.
            double s = Math.max(w / (double) kr.getWidth(), h / (double) kr.getHeight());
            int dw = (int) Math.ceil(kr.getWidth() * s), dh = (int) Math.ceil(kr.getHeight() * s);
            g2.drawImage(kr, (w - dw) / 2, (h - dh) / 2, dw, dh, null);
        }

        /** Açılış kartı — mavi gradyan, marka logosu, isim, kırmızı şerit, altın alt başlık. */
        void kart(Graphics2D g2, int w, int h) {
            // Scale factor relative to a 1920x1080 layout; taking the smaller ratio keeps the
            // whole layout inside the panel.
            double d = Math.min(w / 1920.0, h / 1080.0);
            Point cm = new Point(w / 2, (int) (h * 0.42));
            // Gradient centered at 42% of the height, with a radius of 0.75 of the larger panel
            // side.
            RadialGradientPaint rg = new RadialGradientPaint(cm, Math.max(w, h) * 0.75f,
                new float[]{0f, 0.55f, 1f},
                new Color[]{new Color(0x1B3D6C), new Color(0x0C2140), new Color(0x050D1C)});
            g2.setPaint(rg);
            g2.fillRect(0, 0, w, h);

            long t = System.currentTimeMillis() - kartBasla;
            // giris rises from 0 to 1 between 250 and 950 ms, and seritT between 500 and 1400 ms; at
            // t = 600 ms they are 0.5 and about 0.11.
            float giris = Math.max(0, Math.min(1, (t - 250) / 700f));     // yazı belirginliği
            float seritT = Math.max(0, Math.min(1, (t - 500) / 900f));       // şerit genleşmesi

            // logo
            int lc = (int) (200 * d), lx = (w - lc) / 2, ly = (int) (h * 0.5 - 300 * d);
            Image logo = onbellek.computeIfAbsent("dalsara", k -> Ekilit.resim("dalsara.jpg"));
            if (logo != null) {
                Shape saved = g2.getClip();
                // Clips to a rounded square to round the logo's corners, then restores the
                // previous clip so the border and text are not clipped.
                g2.clip(new RoundRectangle2D.Double(lx, ly, lc, lc, 40 * d, 40 * d));
                g2.drawImage(logo, lx, ly, lc, lc, null);
                g2.setClip(saved);
                g2.setColor(new Color(255, 255, 255, 40));
                g2.setStroke(new BasicStroke((float) Math.max(1, 2 * d)));
                g2.draw(new RoundRectangle2D.Double(lx, ly, lc, lc, 40 * d, 40 * d));
            }

            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, giris));
            int y = (int) (ly + lc + 150 * d);
            Font fAd = new Font(Kit.family(), Font.BOLD, Math.max(12, (int) (104 * d)));
            Map<TextAttribute, Object> tk = new HashMap<>();
            tk.put(TextAttribute.TRACKING, 0.04f);
            g2.setFont(fAd.deriveFont(tk));
            g2.setColor(Color.WHITE);
            ortala(g2, "ÖRNEK YAZILIM", w / 2, y);

            // kırmızı şerit — merkezden açılır
            int sw = (int) (520 * d * seritT);
            g2.setComposite(AlphaComposite.SrcOver);
            g2.setColor(Kit.RED);
            g2.fillRect(w / 2 - sw / 2, (int) (y + 38 * d), sw, (int) Math.max(2, 6 * d));
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, giris));

            Map<TextAttribute, Object> tk2 = new HashMap<>();
            tk2.put(TextAttribute.TRACKING, 0.22f);
            g2.setFont(new Font(Kit.family(), Font.BOLD, Math.max(10, (int) (40 * d))).deriveFont(tk2));
            g2.setColor(Kit.GOLD);
            ortala(g2, "YENİLİKÇİ EĞİTİM PROJELERİ", w / 2, (int) (y + 120 * d));

            g2.setFont(new Font(Kit.family(), Font.PLAIN, Math.max(9, (int) (22 * d))));
            g2.setColor(new Color(255, 255, 255, 140));
            ortala(g2, "Deneme Okulu · Akıllı Tahta Koruma Sistemi", w / 2, (int) (h - 70 * d));

            g2.setComposite(AlphaComposite.SrcOver);
        }

        void ortala(Graphics2D g2, String s, int merkezX, int y) {
            // Centers horizontally by the string's measured width in the current font; y is the
            // text baseline.
            g2.drawString(s, merkezX - g2.getFontMetrics().stringWidth(s) / 2, y);
        }
    }
}
