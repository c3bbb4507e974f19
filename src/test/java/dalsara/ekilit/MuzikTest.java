/*
 * Break music on the running program: the button shows in a break while locked, opens the window
 * with the songs of the muzik folder and the time left, and a lesson start ends the session.
 */
package dalsara.ekilit;

import static dalsara.ekilit.Arac.bul;
import static dalsara.ekilit.Arac.edt;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalTime;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

class MuzikTest {

    @Test
    void teneffusteAcilanDinlemeDersBaslayincaBiter() throws Exception {
        LocalTime simdi = Arac.okulSaati();
        Ekilit e = Arac.app();
        File klasor = new File(e.ayar.dosya.getParentFile(), "muzik");
        klasor.mkdirs();
        Files.write(new File(klasor, "marş.mp3").toPath(), new byte[0]);
        edt(() -> {
            e.ayar.muzikAcik = true;
            e.ayar.zil.clear();
            e.ayar.zil.add(new LocalTime[]{simdi.minusMinutes(40), simdi.minusMinutes(5)});
            e.ayar.zil.add(new LocalTime[]{simdi.plusMinutes(20), simdi.plusMinutes(60)});
            e.tik();
        });
        assertTrue(e.ekran.muzikBtn.isVisible());
        edt(() -> e.ekran.muzikBtn.doClick());
        assertTrue(Muzik.caliyor());
        Window w = Arac.pencere("Teneffüste Müzik");
        assertNotNull(edt(() -> bul(w, JButton.class, b -> "marş.mp3".equals(b.getText()))));
        edt(e::tik);
        assertTrue(Arac.yaziVar(w, "Derse 20 dk kaldı"));
        // İlk dersten önce kalan süre bilinmez; yazılmaz.
        edt(() -> { e.ayar.zil.remove(0); e.tik(); });
        assertFalse(Arac.yaziVar(w, "Derse"));

        edt(() -> {
            e.ayar.zil.clear();
            e.ayar.zil.add(new LocalTime[]{simdi.minusMinutes(5), simdi.plusMinutes(30)});
            e.tik();
        });
        assertFalse(Muzik.caliyor());
        assertFalse(w.isShowing());
    }
}
