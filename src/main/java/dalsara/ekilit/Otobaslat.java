/*
 * Registers the lock program to start at login with --otomatik, and removes or repairs that entry.
 * On Linux the entry is an XDG autostart file under $XDG_CONFIG_HOME/autostart (else
 * ~/.config/autostart); on Windows it is a value under the current user's Run key, written with
 * reg. The command is the running program itself: its java and the jar (or class folder) it was
 * loaded from, so the entry follows the installation wherever it lives.
 */
package dalsara.ekilit;

import dalsara.ui.Kit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** Bilgisayar açılınca kilidi başlatma kaydı. */
final class Otobaslat {

    static final String AD = "dalsara-e-kilit";
    static final String RUN = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run";

    private Otobaslat() {}

    static boolean windows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /** Linux'ta otomatik başlatma dosyası. */
    static File giris() {
        return new File(Kit.configDir("autostart"), AD + ".desktop");
    }

    /** Şu an çalışan programı --otomatik ile başlatan komut. */
    static List<String> komut() throws Exception {
        List<String> k = new ArrayList<>();
        k.add(ProcessHandle.current().info().command()
                .orElse(new File(System.getProperty("java.home"), "bin/java").getPath()));
        File yer = new File(Otobaslat.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        if (yer.isFile()) { k.add("-jar"); k.add(yer.getPath()); }
        else { k.add("-cp"); k.add(yer.getPath()); k.add(Ekilit.class.getName()); }
        k.add("--otomatik");
        return k;
    }

    /** Komut satırı: her parça tırnak içinde (Linux'ta .desktop kaçışıyla). */
    static String satir(List<String> komut) {
        StringBuilder sb = new StringBuilder();
        for (String p : komut) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(p.startsWith("-") ? p : "\"" + (windows() ? p : p.replaceAll("([\"`$\\\\])", "\\\\$1")) + "\"");
        }
        return sb.toString();
    }

    static String masaustu() throws Exception {
        return "[Desktop Entry]\nType=Application\nName=Dalsara E-Kilit\n"
                + "Exec=" + satir(komut()) + "\nX-GNOME-Autostart-enabled=true\n";
    }

    /** Kaydı yazar; başarıda null, değilse nedenini döner. */
    static String ac() {
        try {
            if (windows()) {
                Process p = new ProcessBuilder("reg", "add", RUN, "/v", AD, "/t", "REG_SZ", "/d", satir(komut()).replace("\"", "\\\""), "/f")
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                return p.waitFor(30, TimeUnit.SECONDS) && p.exitValue() == 0 ? null
                        : "Açılışta başlatma kaydı yazılamadı (reg).";
            }
            File f = giris();
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), masaustu().getBytes(StandardCharsets.UTF_8));
            return null;
        } catch (Exception e) {
            return "Açılışta başlatma ayarlanamadı: " + e.getMessage();
        }
    }

    /** Kaydı siler; yoksa bir şey olmaz. */
    static void kapat() {
        if (!windows()) { giris().delete(); return; }
        try {
            new ProcessBuilder("reg", "delete", RUN, "/v", AD, "/f").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor(30, TimeUnit.SECONDS);
        } catch (Exception ignored) { }
    }

    /** Kayıt yoksa ya da çalışan programla uyuşmuyorsa yeniden yazar. */
    static void onar() {
        try {
            if (windows() || !giris().isFile()
                    || !new String(Files.readAllBytes(giris().toPath()), StandardCharsets.UTF_8).equals(masaustu())) ac();
        } catch (Exception e) {
            ac();
        }
    }
}
