/*
 * Starting the program as its user does, in child processes: the start-at-boot entry is repaired,
 * a second start exits at once while the first runs, and --otomatik exits when start-at-boot is off.
 */
package dalsara.ekilit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BaslatmaTest {

    static String oku(Path p) {
        // A missing or unreadable file gives "", so the polling predicate can run before the child
        // has written anything.
        try { return Files.readString(p); } catch (Exception e) { return ""; }
    }

    @Test
    void tekKopyaCalisirOtomatikBaslatmaKapaliysaCikar(@TempDir File ev) throws Exception {
        Path ayar = Arac.dosya(ev, ".config/dalsara-e-kilit/ayar.txt", "kurulum=tamam\nacilisVideosu=hayir\nkumanda=hayir\nacilistaBaslat=evet\n");
        // The entry points at another program; the first start must rewrite it with --otomatik.
        Path giris = Arac.dosya(ev, ".config/autostart/dalsara-e-kilit.desktop", "[Desktop Entry]\nExec=eski-program\n");

        Process ilk = Arac.java(ev, Ekilit.class.getName());
        try {
            // Waits up to 20 s; on failure the message shows what the entry file held.
            assertTrue(Arac.bekle(() -> oku(giris).contains("--otomatik"), 20000), oku(giris));
            // A second start while the first runs must exit by itself with 0 and leave the first
            // alive.
            Process ikinci = Arac.java(ev, Ekilit.class.getName());
            assertTrue(ikinci.waitFor(20, TimeUnit.SECONDS));
            assertEquals(0, ikinci.exitValue());
            assertTrue(ilk.isAlive());
        } finally {
            // The first child never ends by itself, so it is killed; waitFor makes sure it is gone
            // before the --otomatik run.
            ilk.destroyForcibly().waitFor();
        }

        // With start-at-boot now off, the --otomatik start exits at once with 0.
        Files.writeString(ayar, "kurulum=tamam\nacilistaBaslat=hayir\nkumanda=hayir\n");
        Process oto = Arac.java(ev, Ekilit.class.getName(), "--otomatik");
        assertTrue(oto.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, oto.exitValue());
    }
}
