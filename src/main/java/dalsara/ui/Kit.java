/*
 * The small Swing toolkit shared by every window of the lock program: the palette, a few vector
 * glyphs, the UI scale taken from the screen resolution, a font family that shows Turkish letters,
 * label and painted-button helpers, and the start-up chores (look and feel, single instance lock,
 * settings folder). Everything is static; s() and family() are worked out once and kept.
 */
package dalsara.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/** Ortak arayüz takımı: renkler, simgeler, ölçek, yazı tipi ve düğme. */
public final class Kit {

    /**
     * Shared palette for every window built with Kit; all colours are opaque. GOLD is given as RGB
     * parts and the rest as hex, but they are used the same way.
     */
    public static final Color RED = new Color(0xC8102E);
    public static final Color GOLD = new Color(230, 185, 79);
    public static final Color NAVY = new Color(0x0B1E3A);
    public static final Color NAVY2 = new Color(0x16345E);
    public static final Color PAPER = new Color(0xF7F8FB);
    public static final Color PAPER2 = new Color(0xE9EDF4);
    public static final Color LINE = new Color(0xD5DBE5);
    public static final Color GREEN = new Color(0x1E8E5A);
    public static final Color MUTED = new Color(0x6B7587);
    public static final Color FG = new Color(0x1B2333);
    public static final Color BLUE = new Color(0x2F6FD0);

    /** Çizilen simgeler. */
    public enum Ico { SHIELD, BACK, NEXT, MENU }

    /**
     * Cached UI scale; 0 means s() has not computed it yet. aile works the same way, with null
     * meaning no family chosen yet.
     */
    private static double olcek;
    private static String aile;
    /** Tek kopya kilidi; süreç yaşadıkça tutulur. */
    private static FileLock kilit;

    private Kit() {}

    /** Ekran çözünürlüğünden arayüz ölçeği (en az 1). */
    public static double s() {
        // Computed on the first call only and then returned as is, so a later change of screen
        // resolution is not picked up.
        if (olcek == 0) {
            double d = 1;
            // 96 dpi counts as scale 1, so a 144 dpi screen gives 1.5. If the toolkit throws, as
            // it does on a headless system, d stays 1.
            try { d = Toolkit.getDefaultToolkit().getScreenResolution() / 96.0; } catch (Exception ignored) { }
            // Clamped so a low-dpi screen never shrinks the UI: 72 dpi gives 0.75, which is kept
            // as 1.
            olcek = Math.max(1, d);
        }
        return olcek;
    }

    /**
     * Turns a size designed at 96 dpi into device pixels, rounded to the nearest: at scale 1.25,
     * px(9) = round(11.25) = 11.
     */
    public static int px(double v) { return (int) Math.round(v * s()); }

    /** Türkçe harfleri gösteren ilk kurulu yazı tipi ailesi; yoksa Dialog. */
    public static String family() {
        // Chosen once from the installed families and cached in aile; init() and font() both
        // depend on it.
        if (aile == null) {
            List<String> kurulu = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
            aile = "Dialog";
            // Preference order: the first installed family wins, so Segoe UI is taken before any
            // of the others. Dialog, Java's logical font, stays when none matches.
            for (String a : new String[]{"Segoe UI", "Noto Sans", "Ubuntu", "DejaVu Sans", "Liberation Sans"})
                if (kurulu.contains(a)) { aile = a; break; }
        }
        return aile;
    }

    /**
     * Callers pass unscaled sizes; px scales them, so font(Font.BOLD, 14) is 21 pixels at scale
     * 1.5.
     */
    public static Font font(int style, int size) { return new Font(family(), style, px(size)); }

    public static JLabel label(String text, int style, int size, Color color) {
        JLabel l = new JLabel(text);
        l.setFont(font(style, size));
        l.setForeground(color);
        return l;
    }

    public static void aa(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /** a'dan b'ye t oranında karışım. */
    public static Color blend(Color a, Color b, double t) {
        // Linear mix of each channel, alpha included: t=0 gives a and t=1 gives b. Hover on a red
        // of 200 toward white gives 200 + 55 × 0.12 = 206.6, rounded to 207. t must stay within
        // 0..1, because Color's constructor throws when a channel falls outside 0..255.
        return new Color((int) Math.round(a.getRed() + (b.getRed() - a.getRed()) * t),
                (int) Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * t),
                (int) Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * t),
                (int) Math.round(a.getAlpha() + (b.getAlpha() - a.getAlpha()) * t));
    }

    /** Simge; boyut ölçeksiz piksel olarak verilir. */
    public static Icon icon(Ico ico, double size, Color color) {
        // The pixel size is fixed when the icon is created; getIconWidth and getIconHeight both
        // report it.
        int n = px(size);
        return new Icon() {
            @Override public int getIconWidth() { return n; }
            @Override public int getIconHeight() { return n; }
            @Override public void paintIcon(Component c, Graphics gr, int x, int y) {
                // A copy of the graphics, so the translate, scale and stroke do not leak into the
                // caller's painting; it is disposed after the switch.
                Graphics2D g = (Graphics2D) gr.create();
                aa(g);
                g.translate(x, y);
                // Shapes are drawn on a 24-unit grid and scaled to n pixels. For example, a
                // 16-unit icon at scale 1.5 gives n = 24, a factor of exactly 1.
                g.scale(n / 24.0, n / 24.0);
                g.setColor(color);
                // Stroke width is in grid units as well, so lines thicken with the icon size.
                g.setStroke(new BasicStroke(2.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                Path2D p = new Path2D.Double();
                switch (ico) {
                    // Only SHIELD is filled; the arrows and the menu bars are drawn as strokes.
                    case SHIELD:
                        p.moveTo(12, 2); p.lineTo(21, 5.5); p.lineTo(21, 11);
                        p.curveTo(21, 16.5, 17, 20.5, 12, 22); p.curveTo(7, 20.5, 3, 16.5, 3, 11);
                        p.lineTo(3, 5.5); p.closePath();
                        g.fill(p);
                        break;
                    case BACK: p.moveTo(15, 5); p.lineTo(8, 12); p.lineTo(15, 19); g.draw(p); break;
                    case NEXT: p.moveTo(9, 5); p.lineTo(16, 12); p.lineTo(9, 19); g.draw(p); break;
                    case MENU:
                        // Three bars at y = 6, 12 and 18, spanning x = 4 to 20.
                        for (int i = 0; i < 3; i++) { p.moveTo(4, 6 + i * 6); p.lineTo(20, 6 + i * 6); }
                        g.draw(p);
                        break;
                }
                g.dispose();
            }
        };
    }

    /** Yuvarlak köşeli, boyalı, simgeli düğme. */
    public static final class Btn extends JButton {
        private final Color bg;

        public Btn(String text, Ico ico, Color bg, Color fg) {
            // The icon takes the text colour at 16 design pixels, so it matches the label.
            super(text, icon(ico, 16, fg));
            this.bg = bg;
            setForeground(fg);
            setFont(font(Font.BOLD, 14));
            // For NEXT the text comes first and the arrow after it, pointing forward.
            if (ico == Ico.NEXT) setHorizontalTextPosition(SwingConstants.LEADING);
            setIconTextGap(px(8));
            setBorder(BorderFactory.createEmptyBorder(px(9), px(16), px(9), px(16)));
            // The look and feel does not paint a background; paintComponent paints the rounded
            // fill itself, and the corners stay transparent.
            setContentAreaFilled(false);
            setFocusPainted(false);
            setOpaque(false);
        }

        @Override protected void paintComponent(Graphics gr) {
            Graphics2D g = (Graphics2D) gr.create();
            aa(g);
            // Pressed (armed) darkens the colour, hover mixes in 12% white, otherwise the plain
            // colour is used.
            Color c = getModel().isArmed() ? bg.darker() : getModel().isRollover() ? blend(bg, Color.WHITE, 0.12) : bg;
            g.setColor(c);
            g.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), px(12), px(12)));
            g.dispose();
            // Called after the fill, on the original graphics, so the text and icon are drawn on
            // top of the background.
            super.paintComponent(gr);
        }
    }

    /** Pencere simgesini verilen çizimle koyar. */
    public static void decorate(Window w, Ico ico) {
        // The window icon is a fixed 64×64 image in raw pixels, independent of the UI scale.
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        aa(g);
        g.setColor(NAVY);
        g.fill(new RoundRectangle2D.Float(0, 0, 64, 64, 16, 16));
        // Undoes the UI scale so the px(40) icon lands at 40 image pixels. At scale 2 it is 80
        // wide and drawn at ½, and the offset 12×2 becomes 12, which centres 40 inside 64.
        g.scale(1 / s(), 1 / s());
        icon(ico, 40, RED).paintIcon(null, g, (int) (12 * s()), (int) (12 * s()));
        g.dispose();
        w.setIconImage(img);
    }

    /** Görünüm ve varsayılan yazı tipleri; ilk pencereden önce çağrılır. */
    public static void init() {
        // Uses the cross-platform Metal look. If it cannot be set, the current look stays and the
        // font changes below still run.
        try { UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName()); } catch (Exception ignored) { }
        // Stops Metal from making its default control fonts bold.
        UIManager.put("swing.boldMetal", Boolean.FALSE);
        // Every font default is replaced by the chosen family, keeping its style, with its size
        // run through px. A 12-point default becomes 18 at scale 1.5.
        for (Object k : UIManager.getLookAndFeelDefaults().keySet().toArray()) {
            if (UIManager.get(k) instanceof FontUIResource)
                UIManager.put(k, new FontUIResource(family(), ((Font) UIManager.get(k)).getStyle(), px(((Font) UIManager.get(k)).getSize())));
        }
    }

    /** Aynı adla başka bir süreç çalışıyorsa false; kilit süreç boyunca tutulur. */
    public static boolean singleInstance(String name) {
        try {
            File d = configDir(name);
            d.mkdirs();
            // tryLock returns null when another process holds the lock. The lock is kept in kilit
            // and its channel is never closed, because closing it would release the lock.
            kilit = new RandomAccessFile(new File(d, ".kilit"), "rw").getChannel().tryLock();
            return kilit != null;
        } catch (java.nio.channels.OverlappingFileLockException e) {
            return false;
        } catch (Exception e) {
            return true; // kilit dosyası yazılamıyorsa tahta yine de kilitlenir
        }
    }

    /** Ayar klasörü: Windows'ta %APPDATA%\app, diğerlerinde $XDG_CONFIG_HOME/app ya da ~/.config/app. */
    public static File configDir(String app) {
        // On Windows without APPDATA, the path falls through to the XDG or home-folder rule below.
        if (System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("win") && System.getenv("APPDATA") != null)
            return new File(System.getenv("APPDATA"), app);
        String xdg = System.getenv("XDG_CONFIG_HOME");
        // An empty XDG_CONFIG_HOME is treated as unset, so ~/.config is used.
        return new File(xdg != null && !xdg.isEmpty() ? new File(xdg) : new File(System.getProperty("user.home"), ".config"), app);
    }
}
