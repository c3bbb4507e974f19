/*
 * The security core: opening codes of the previous, current and next window pass and others fail,
 * and USB key documents are refused when revoked, tampered with, signed by another key or too large.
 */
package dalsara.ekilit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuvenlikTest {

    static final String K = "AEK-TEST-0000-0001";

    @Test
    void kodYalnizYakinPencerelerdeVeAyniSinifIcinGecer() {
        // The current time window number; the codes below are made for windows around it.
        long w = Guvenlik.pencere();
        // The accepted nonces include a null entry and other values; a code made with N1 must
        // still be found among them.
        List<String> tohumlar = Arrays.asList(null, "N2", "N1");
        // Windows one before, the current one and one after are all accepted.
        for (long o = -1; o <= 1; o++) assertTrue(Guvenlik.kodDogru(K, "7-B", tohumlar, Guvenlik.kod(K, "7-B", "N1", w + o)));
        // Three windows away in either direction fails.
        assertFalse(Guvenlik.kodDogru(K, "7-B", tohumlar, Guvenlik.kod(K, "7-B", "N1", w + 3)));
        assertFalse(Guvenlik.kodDogru(K, "7-B", tohumlar, Guvenlik.kod(K, "7-B", "N1", w - 3)));
        // A code made for 7-B fails for 7-C. A nonce not in the list fails, as does an empty
        // school key.
        assertFalse(Guvenlik.kodDogru(K, "7-C", tohumlar, Guvenlik.kod(K, "7-B", "N1", w)));
        assertFalse(Guvenlik.kodDogru(K, "7-B", List.of("N3"), Guvenlik.kod(K, "7-B", "N1", w)));
        assertFalse(Guvenlik.kodDogru("", "7-B", tohumlar, Guvenlik.kod(K, "7-B", "N1", w)));
        // Dropping the first character of a valid code must not still pass.
        assertFalse(Guvenlik.kodDogru(K, "7-B", tohumlar, Guvenlik.kod(K, "7-B", "N1", w).substring(1)));
    }

    @Test
    void usbBelgesiDenetlenir(@TempDir File d) throws Exception {
        File f = new File(d, Guvenlik.USB_DOSYA);
        String belge = Guvenlik.usbIcerik(K, "Ali \"Veli\"");
        Files.writeString(f.toPath(), belge);
        // Double quotes in the owner name come back as single quotes.
        assertEquals("Ali 'Veli'", Guvenlik.usbGecerli(K, f, Set.of()));
        // Revocation is by the id usbKimlik derives from the file.
        assertNull(Guvenlik.usbGecerli(K, f, Set.of(Guvenlik.usbKimlik(f))));
        assertNull(Guvenlik.usbGecerli("AEK-BASKA-0000-0001", f, Set.of()));
        // Changing the name inside the document breaks its check.
        Files.writeString(f.toPath(), belge.replace("Ali", "Can"));
        assertNull(Guvenlik.usbGecerli(K, f, Set.of()));
        // The signed content is unchanged but 4096 extra spaces make the file too large, and it is
        // refused.
        Files.writeString(f.toPath(), belge + " ".repeat(4096));
        assertNull(Guvenlik.usbGecerli(K, f, Set.of()));
    }
}
