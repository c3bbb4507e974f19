/*
 * Start at boot on Linux: ac writes the autostart entry that runs this program with --otomatik,
 * kapat removes it and is harmless when there is none.
 */
package dalsara.ekilit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class OtobaslatTest {

    @Test
    void acKayitYazarKapatSiler() throws Exception {
        assertNull(Otobaslat.ac());
        String kayit = Files.readString(Otobaslat.giris().toPath());
        assertTrue(kayit.contains("Exec=\"" + ProcessHandle.current().info().command().get() + "\" ")
                && kayit.contains(" --otomatik\n"), kayit);
        Otobaslat.kapat();
        assertFalse(Otobaslat.giris().exists());
        Otobaslat.kapat();
        assertFalse(Otobaslat.giris().exists());
    }
}
