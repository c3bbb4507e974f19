/*
 * The break-time listening window. panel opens an always-on-top window above the lock screen that
 * lists the audio files in the muzik folder beside ayar.txt; a click plays one through the first
 * command-line player found on PATH, stopping the one before. While the window is open caliyor is
 * true, so the lock screen leaves it in front. durdur ends the player and closes the window; the
 * lock screen calls it when the lesson starts, when the board is unlocked or music is switched off.
 * All members run on the event thread.
 */
package dalsara.ekilit;

import dalsara.ui.Kit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/** Teneffüste müzik dinleme penceresi. */
final class Muzik {

    /** Pencere gösterilmeyen, şarkı bitince çıkan oynatıcılar (ilk kurulu olan kullanılır). */
    static final String[][] OYNATICILAR = {
        {"mpv", "--no-video", "--really-quiet"},
        {"cvlc", "--no-video", "--play-and-exit"},
        {"ffplay", "-nodisp", "-autoexit", "-loglevel", "quiet"}
    };

    private static JFrame pencere;
    private static JLabel kalan;
    private static JLabel calan;
    private static Process oynatici;

    private Muzik() {}

    /** Dinleme penceresini açar; açıksa öne getirir. */
    static void panel(Ekilit main) {
        if (pencere != null) { pencere.toFront(); return; }
        File klasor = new File(main.ayar.dosya.getParentFile(), "muzik");
        File[] sarkilar = klasor.listFiles(f -> f.isFile()
                && f.getName().toLowerCase(Locale.ROOT).matches(".*\\.(mp3|ogg|oga|opus|wav|flac|m4a|aac|wma)"));
        pencere = new JFrame("Teneffüste Müzik Dinleme");
        pencere.setAlwaysOnTop(true);
        Kit.decorate(pencere, Kit.Ico.SHIELD);
        pencere.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        pencere.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { durdur(); }
        });
        JPanel kok = new JPanel(new BorderLayout(0, Kit.px(10)));
        kok.setBackground(Kit.PAPER);
        kok.setBorder(new EmptyBorder(Kit.px(18), Kit.px(22), Kit.px(18), Kit.px(22)));
        kalan = Kit.label(" ", Font.BOLD, 20, Kit.NAVY);
        kok.add(kalan, BorderLayout.NORTH);
        JPanel liste = new JPanel(new GridLayout(0, 1, 0, Kit.px(6)));
        liste.setOpaque(false);
        String[] oynat = oynatici();
        if (sarkilar == null || sarkilar.length == 0) {
            liste.add(Kit.label("<html>Şarkı yok. Şarkıları şu klasöre koyun:<br>" + Kumanda.htmlKacis(klasor.getAbsolutePath())
                    + "</html>", Font.PLAIN, 15, Kit.FG));
        } else {
            Arrays.sort(sarkilar);
            for (File f : sarkilar) {
                JButton b = Ekilit.duzBtn(f.getName(), new Color(0x1F6F5C), Color.WHITE);
                b.setFont(Kit.font(Font.BOLD, 16));
                b.setBorder(new EmptyBorder(Kit.px(12), Kit.px(16), Kit.px(12), Kit.px(16)));
                b.setEnabled(oynat != null);
                b.addActionListener(e -> cal(oynat, f));
                liste.add(b);
            }
        }
        JPanel ust = new JPanel(new BorderLayout());
        ust.setOpaque(false);
        ust.add(liste, BorderLayout.NORTH);
        kok.add(new JScrollPane(ust), BorderLayout.CENTER);
        JPanel alt = new JPanel(new BorderLayout(Kit.px(10), 0));
        alt.setOpaque(false);
        calan = Kit.label(oynat == null ? "Bu tahtada müzik çalar (mpv, cvlc ya da ffplay) kurulu değil." : " ",
                Font.PLAIN, 14, oynat == null ? Kit.RED : Kit.MUTED);
        alt.add(calan, BorderLayout.CENTER);
        Kit.Btn kapat = new Kit.Btn("Kapat", Kit.Ico.BACK, Kit.RED, Color.WHITE);
        kapat.addActionListener(e -> durdur());
        alt.add(kapat, BorderLayout.EAST);
        kok.add(alt, BorderLayout.SOUTH);
        pencere.setContentPane(kok);
        pencere.setSize(Kit.px(560), Kit.px(460));
        pencere.setLocationRelativeTo(null);
        pencere.setVisible(true);
        pencere.toFront();
    }

    /** PATH'te bulunan ilk oynatıcının komutu; yoksa null. */
    static String[] oynatici() {
        for (String[] o : OYNATICILAR) if (Veda.var(o[0])) return o;
        return null;
    }

    private static void cal(String[] oynat, File sarki) {
        if (oynatici != null) oynatici.destroy();
        String[] komut = Arrays.copyOf(oynat, oynat.length + 1);
        komut[oynat.length] = sarki.getAbsolutePath();
        try {
            oynatici = new ProcessBuilder(komut).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            calan.setText("Çalıyor: " + sarki.getName());
        } catch (Exception e) {
            oynatici = null;
            calan.setText("Çalınamadı: " + e.getMessage());
        }
    }

    static boolean caliyor() { return pencere != null; }

    static void sureGuncelle(long kalanSn) {
        if (kalan != null) kalan.setText(kalanSn >= 0 ? "Derse " + Ekilit.dk(kalanSn) + " kaldı" : " ");
    }

    /** Oynatıcıyı durdurur ve pencereyi kapatır; açık bir şey yoksa bir şey yapmaz. */
    static void durdur() {
        if (oynatici != null) oynatici.destroy();
        oynatici = null;
        if (pencere != null) pencere.dispose();
        pencere = null;
        kalan = null;
        calan = null;
    }
}
