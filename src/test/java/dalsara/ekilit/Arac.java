/*
 * Test helpers: one running lock program shared by the tests (started once, reset before each use),
 * running code on the event thread, waiting for windows and dialogs, finding their components, and
 * starting the program as a child process.
 */
package dalsara.ekilit;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;

/**
 * All state is static: every test in the JVM drives the one Ekilit held in app, and each reset
 * affects every test that shares it.
 */
final class Arac {

    private static Ekilit app;

    private Arac() {}

    /** Çalışan kilit programı; her çağrıda kilitli ve bilinen ayarlarla döner. */
    static synchronized Ekilit app() {
        // The program is created, configured and started on the first call only. The
        // remote-control flag is cleared before basla runs.
        if (app == null) {
            Ekilit e = new Ekilit();
            e.ayar.oku();
            e.ayar.kumandaAcik = false;
            edt(e::basla);
            app = e;
        }
        // Runs on the event thread on every call. It closes any open dialog, shuts the music
        // window, restores fixed settings and then locks.
        edt(() -> {
            for (Window w : Window.getWindows()) if (w instanceof Dialog && w.isShowing()) w.dispose();
            Muzik.durdur();
            Ayar a = app.ayar;
            a.sinif = "7-B"; a.anahtar = "2468"; a.ogretmenSifre = ""; a.okulAnahtari = "";
            a.sitePanel = ""; a.siteAcma = ""; a.site = "https://okul.example"; a.muzikAcik = false;
            a.otokilit = false; a.usbCikincaKilitle = true; a.acilistaBaslat = true; a.iptal.clear();
            a.zil.clear(); a.varsayilanlar();
            app.kapanisBasi = 0;
            app.mesaj = null;
            app.ekran.anahtarBtn.setVisible(true);
            app.ekran.kapatBtn.setVisible(true);
            // Locks last, so the lock screen comes up with the settings just restored.
            app.kilitle();
        });
        return app;
    }

    interface Is { void yap() throws Exception; }

    /**
     * Lets a lambda with no result throw checked exceptions by wrapping it as a Callable that
     * returns null.
     */
    static void edt(Is is) {
        edt(() -> { is.yap(); return null; });
    }

    /**
     * Blocks until the code has run on the event thread. Any Throwable, assertion failures
     * included, is rethrown on the calling thread wrapped in IllegalStateException. It must not be
     * called from the event thread itself, where invokeAndWait refuses to run.
     */
    static <T> T edt(Callable<T> c) {
        AtomicReference<T> sonuc = new AtomicReference<>();
        AtomicReference<Throwable> hata = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try { sonuc.set(c.call()); } catch (Throwable t) { hata.set(t); }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (hata.get() != null) throw new IllegalStateException(hata.get());
        return sonuc.get();
    }

    /** Koşul sağlanana dek (en çok ms) bekler. */
    static boolean bekle(BooleanSupplier kosul, long ms) {
        // Polls every 50 ms until the deadline. The last check after the deadline lets a condition
        // that has just turned true still count. An interrupt returns false at once.
        long son = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < son) {
            if (kosul.getAsBoolean()) return true;
            try { Thread.sleep(50); } catch (InterruptedException e) { return false; }
        }
        return kosul.getAsBoolean();
    }

    /** Başlığında verilen metin geçen, görünen pencere. */
    static Window pencere(String baslik) {
        AtomicReference<Window> w = new AtomicReference<>();
        // Looks at the titles of Dialogs and Frames only; other windows count as untitled. If none
        // matches within 5 s, assertNotNull fails the test.
        bekle(() -> {
            for (Window x : Window.getWindows()) {
                String t = x instanceof Dialog ? ((Dialog) x).getTitle()
                        : x instanceof java.awt.Frame ? ((java.awt.Frame) x).getTitle() : "";
                if (x.isShowing() && t != null && t.contains(baslik)) { w.set(x); return true; }
            }
            return false;
        }, 5000);
        assertNotNull(w.get(), "pencere yok: " + baslik);
        return w.get();
    }

    /** Kaptaki, koşula uyan ilk bileşen; yoksa null. */
    static <T extends Component> T bul(Container kap, Class<T> tur, Predicate<T> kosul) {
        // Searches depth first in component order and tests a container before its children, so
        // the first match in that order wins.
        for (Component c : kap.getComponents()) {
            if (tur.isInstance(c) && kosul.test(tur.cast(c))) return tur.cast(c);
            if (c instanceof Container) {
                T t = bul((Container) c, tur, kosul);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Verilen etiketin hemen ardından eklenmiş alan. */
    @SuppressWarnings("unchecked")
    static <T extends Component> T alan(Container kap, String etiket) {
        // The field is found by layout order: it must be the sibling added right after its label
        // in the same parent.
        JLabel l = bul(kap, JLabel.class, x -> etiket.equals(x.getText()));
        assertNotNull(l, "etiket yok: " + etiket);
        List<Component> kardes = List.of(l.getParent().getComponents());
        return (T) kardes.get(kardes.indexOf(l) + 1);
    }

    static boolean yaziVar(Container kap, String metin) {
        return edt(() -> bul(kap, JLabel.class, l -> l.getText() != null && l.getText().contains(metin)) != null);
    }

    /** Pencerenin JOptionPane'ine yanıt verir (düğmeye basmak gibi). */
    static void yanitla(Window w, Object deger) {
        // Answers the first JOptionPane found anywhere in the window.
        edt(() -> bul(w, JOptionPane.class, p -> true).setValue(deger));
    }

    /** Mesajı verilen metni içeren, açılmış ileti penceresi; 15 sn içinde çıkmazsa null. */
    static Window ileti(String metin) {
        AtomicReference<Window> w = new AtomicReference<>();
        // Each poll scans the windows on the event thread. String.valueOf lets a message that is
        // not a String be matched through its text form.
        bekle(() -> edt(() -> {
            for (Window x : Window.getWindows()) {
                JOptionPane p = x.isShowing() && x instanceof Dialog ? bul(x, JOptionPane.class, o -> true) : null;
                if (p != null && String.valueOf(p.getMessage()).contains(metin)) { w.set(x); return true; }
            }
            return false;
        }), 15000);
        return w.get();
    }

    /** Okul günü ve gece yarısından uzak bir saat değilse testi atlar. */
    static LocalTime okulSaati() {
        // Assumptions make the test count as skipped, not failed, on weekends.
        DayOfWeek g = LocalDate.now().getDayOfWeek();
        Assumptions.assumeFalse(g == DayOfWeek.SATURDAY || g == DayOfWeek.SUNDAY, "hafta sonu");
        LocalTime t = LocalTime.now();
        // The time must fall between 01:30 and 22:00.
        Assumptions.assumeTrue(t.isAfter(LocalTime.of(1, 30)) && t.isBefore(LocalTime.of(22, 0)), "gece yarısına yakın");
        return t;
    }

    /** Ev klasöründe dosya yazar (klasörleriyle); yolunu döner. */
    static Path dosya(File ev, String yol, String icerik) throws Exception {
        Path p = ev.toPath().resolve(yol);
        Files.createDirectories(p.getParent());
        return Files.writeString(p, icerik);
    }

    /** İstenen anda verilen yanıtı /api/ekilit/kodlar'da sunan yerel site. */
    static HttpServer site(Supplier<String> yanit) throws Exception {
        // Port 0 takes a free port on the loopback address only; the caller reads it from
        // getAddress(). The Supplier is called on each request, so the answer can change between
        // requests.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/api/ekilit/kodlar", h -> {
            byte[] b = yanit.get().getBytes(StandardCharsets.UTF_8);
            h.sendResponseHeaders(200, b.length);
            h.getResponseBody().write(b);
            h.close();
        });
        s.start();
        return s;
    }

    /** Programın bir sınıfını ayrı JVM'de, verilen ev klasörüyle başlatır. */
    static Process java(File ev, String sinif, String... args) throws Exception {
        // A child JVM on the same classpath, with user.home pointed at the test's home folder.
        List<String> k = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + ev, "-Ddalsara.ekilit.kapatDeneme=1"));
        k.add(sinif);
        k.addAll(List.of(args));
        // stdout and stderr are both appended to cikti.txt in the home folder, for inspection
        // after the run.
        ProcessBuilder pb = new ProcessBuilder(k).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(ev, "cikti.txt")));
        Map<String, String> env = pb.environment();
        // configDir prefers XDG_CONFIG_HOME over user.home, so this keeps the child's settings and
        // autostart files inside the test folder.
        env.put("XDG_CONFIG_HOME", new File(ev, ".config").getPath());
        return pb.start();
    }
}
