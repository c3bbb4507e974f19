/*
 * The farewell removal run as its own program: every refusal exits with its own code, and a valid
 * permission for this class passes all checks (on this machine the package is not installed: 8).
 */
package dalsara.ekilit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VedaTest {

    static final String ANAHTAR = "AEK-TEST-0000-0001";
    /**
     * The server's handler threads read this field, which begins as "{}", an answer that carries
     * no removal permission.
     */
    volatile String yanit = "{}";

    int calistir(File ev, String ayar) throws Exception {
        // String.valueOf(null) is "null", so a file is still written; it is then deleted to test
        // the case where no settings file exists.
        Path dosya = Arac.dosya(ev, ".config/dalsara-e-kilit/ayar.txt", String.valueOf(ayar));
        if (ayar == null) Files.delete(dosya);
        // Veda runs in a separate process so that its exit code can be read; it gets 60 seconds to
        // finish.
        Process p = Arac.java(ev, Veda.class.getName());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return p.exitValue();
    }

    static String izin(String sinif, long bitis, String anahtar) {
        // A permission names a class and an expiry in Unix seconds, signed as
        // "kaldir|class|expiry".
        return "{\"kaldir\":\"" + sinif + "\",\"kaldirBitis\":\"" + bitis + "\",\"kaldirImza\":\""
                + Guvenlik.hex(Guvenlik.hmac(anahtar, "kaldir|" + sinif + "|" + bitis)) + "\"}";
    }

    @Test
    void herRetKendiKoduylaCikar(@TempDir File ev) throws Exception {
        // Skipped whenever Kaldirma.korumali() is true.
        Assumptions.assumeFalse(Kaldirma.korumali(), "paket kurulu");
        HttpServer s = Arac.site(() -> yanit);
        try {
            String ayar = "okulAnahtari=" + ANAHTAR + "\nsinif=7-B\nsite=http://127.0.0.1:" + s.getAddress().getPort() + "\n";
            // Seconds, the same unit as kaldirBitis, so simdi - 60 has already expired and simdi +
            // 3600 has not.
            long simdi = System.currentTimeMillis() / 1000;
            // Exit codes: 2 no settings file, 3 site unreachable, 4 no permission in the answer, 5
            // wrong signature, 6 expired, 7 another class.
            assertEquals(2, calistir(ev, null));
            assertEquals(3, calistir(ev, "okulAnahtari=" + ANAHTAR + "\nsinif=7-B\nsite=http://127.0.0.1:1\n"));
            assertEquals(4, calistir(ev, ayar));
            yanit = izin("7-B", simdi + 3600, "BASKA-ANAHTAR-0000");
            assertEquals(5, calistir(ev, ayar));
            yanit = izin("7-B", simdi - 60, ANAHTAR);
            assertEquals(6, calistir(ev, ayar));
            yanit = izin("8-A", simdi + 3600, ANAHTAR);
            assertEquals(7, calistir(ev, ayar));
            // "7b" still matches the configured 7-B, so every permission check passes and 8 comes
            // from the step after them.
            yanit = izin("7b", simdi + 3600, ANAHTAR);
            assertEquals(8, calistir(ev, ayar));
        } finally {
            s.stop(0);
        }
    }
}
