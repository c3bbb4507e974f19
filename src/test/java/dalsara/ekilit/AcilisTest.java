/*
 * The intro: it plays the frames of acilis.bin, then the card, and a key press on the card ends it
 * early and hands on to the lock.
 */
package dalsara.ekilit;

import static dalsara.ekilit.Arac.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class AcilisTest {

    @Test
    void karelerdenSonraKartGelirTusKartiAtlar() throws Exception {
        AtomicLong bitti = new AtomicLong();
        edt(() -> Acilis.oynat(() -> bitti.set(System.currentTimeMillis())));
        assertEquals("video", Acilis.bolum);
        assertTrue(Arac.bekle(() -> "kart".equals(Acilis.bolum), 5000));
        long kart = System.currentTimeMillis();
        Thread.sleep(700);
        Window f = Arac.pencere("Örnek");
        edt(() -> {
            for (KeyListener l : f.getKeyListeners())
                l.keyPressed(new KeyEvent(f, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SPACE, ' '));
        });
        assertTrue(Arac.bekle(() -> bitti.get() > 0, 2000));
        assertTrue(bitti.get() - kart < Acilis.KART_MS);
        assertFalse(f.isShowing());
    }
}
