/*
 * The lesson state from the bell times, with bells set around the current time: in a lesson, a
 * break, the long break, the last minute, before the first and after the last bell.
 */
package dalsara.ekilit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalTime;

import dalsara.ui.Kit;
import org.junit.jupiter.api.Test;

class DurumTest {

    /**
     * One program object per test instance; durum clears and refills its bells on every call.
     */
    Ekilit e = new Ekilit();

    /**
     * Arguments are read in pairs as start and end of one lesson, so an odd count would fail with
     * an index error.
     */
    Ekilit.Durum durum(LocalTime... zil) {
        e.ayar.zil.clear();
        for (int i = 0; i < zil.length; i += 2) e.ayar.zil.add(new LocalTime[]{zil[i], zil[i + 1]});
        return e.durum();
    }

    @Test
    void zilSaatlerineGoreDurum() {
        // Every bell below is an offset from this base time, so the results don't depend on the
        // real clock.
        LocalTime t = Arac.okulSaati();
        // First lesson ended 10 min ago, the second began 5 min ago and ends in 30. That gives
        // lesson 2 with 1800 s left, less whatever time has passed since t.
        Ekilit.Durum d = durum(t.minusMinutes(50), t.minusMinutes(10), t.minusMinutes(5), t.plusMinutes(30));
        assertEquals("2. DERS", d.baslik);
        assertEquals(2, d.dersNo);
        assertTrue(d.kalanSn > 1790 && d.kalanSn <= 1800);
        assertEquals(Kit.RED, d.renk);

        // A 20-minute break of which 10 minutes have passed, so progress is 0.5. dersNo is -1
        // outside a lesson.
        d = durum(t.minusMinutes(40), t.minusMinutes(10), t.plusMinutes(10), t.plusMinutes(50));
        assertEquals("TENEFFÜS", d.baslik);
        assertEquals(-1, d.dersNo);
        assertEquals(1, d.aktif);
        assertTrue(Math.abs(d.ilerleme - 0.5f) < 0.01f);

        // The only change from the case above is a 25-minute gap instead of 20, which turns the
        // break into the long break.
        d = durum(t.minusMinutes(40), t.minusMinutes(15), t.plusMinutes(10), t.plusMinutes(50));
        assertEquals("ÖĞLE ARASI", d.baslik);

        // The next lesson starts in 40 s, which counts as its last minute.
        d = durum(t.minusMinutes(40), t.minusMinutes(10), t.plusSeconds(40), t.plusMinutes(40));
        assertEquals("DERS BAŞLIYOR", d.baslik);
        assertTrue(d.sonDakika);

        // Before the first bell there is no countdown: kalanSn is -1 and aktif is 0.
        d = durum(t.plusMinutes(10), t.plusMinutes(50));
        assertEquals("DERSE HAZIRLIK", d.baslik);
        assertEquals(0, d.aktif);
        assertEquals(-1, d.kalanSn);

        // After the last bell, progress is full.
        d = durum(t.minusMinutes(50), t.minusMinutes(10));
        assertEquals("DERSLER BİTTİ", d.baslik);
        assertEquals(1f, d.ilerleme);
    }
}
