/*
 * Site sync against a local HTTP server: signed codes are stored and take effect, refused answers
 * give their status text, and only a signed, newer, not skipped update is offered.
 */
package dalsara.ekilit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SenkronTest {

    static final String ANAHTAR = "AEK-TEST-0000-0001";
    static HttpServer sunucu;
    /**
     * The server's handler threads read this field while the test thread writes it; each test sets
     * it before esitle so that request gets that body.
     */
    static volatile String yanit;
    Ekilit e;
    Senkron s;

    @BeforeAll
    static void sunucuyuBaslat() throws Exception {
        sunucu = Arac.site(() -> yanit);
    }

    @AfterAll
    static void sunucuyuDurdur() { sunucu.stop(0); }

    @BeforeEach
    void kur() {
        // Each test builds a new Ekilit and Senkron aimed at the shared server, so codes stored by
        // one test do not carry over to the next.
        e = new Ekilit();
        e.ayar.okulAnahtari = ANAHTAR;
        e.ayar.site = "http://127.0.0.1:" + sunucu.getAddress().getPort();
        s = new Senkron(e);
    }

    /**
     * Hex HMAC of veri under anahtar, signed the same way the site signs.
     */
    static String imza(String anahtar, String veri) { return Guvenlik.hex(Guvenlik.hmac(anahtar, veri)); }

    /** Sitenin yayınladığı kod belgesi; ek, aynı nesneye eklenen alanlardır. */
    static String kodlar(String anahtar, String panelKodu, String acmaKodu, String ek) {
        // An empty code produces an empty field, not a signature of "panel|".
        String p = panelKodu.isEmpty() ? "" : imza(anahtar, "panel|" + panelKodu);
        String a = acmaKodu.isEmpty() ? "" : imza(anahtar, "acma|" + acmaKodu);
        // The outer signature covers version 3 and both field signatures joined with "|", as in
        // "kodlar|3|<panel>|<acma>"; ek is placed just before the closing brace.
        return "{\"surum\":\"3\",\"panel\":\"" + p + "\",\"acma\":\"" + a + "\",\"imza\":\""
                + imza(anahtar, "kodlar|3|" + p + "|" + a) + "\"" + ek + "}";
    }

    static String guncel(String surum, String url, String imzaAnahtari) {
        // 64 hex characters, the length of a SHA-256 digest written in hex; the update signature
        // covers version, "deb", URL and this value.
        String ozet = "ab".repeat(32);
        return ",\"guncel\":\"" + surum + "\",\"guncelDebUrl\":\"" + url + "\",\"guncelDebOzet\":\"" + ozet
                + "\",\"guncelDebImza\":\"" + imza(imzaAnahtari, "guncel|" + surum + "|deb|" + url + "|" + ozet) + "\"";
    }

    @Test
    void imzaliKodlarSaklanirVeGecerliOlur() throws Exception {
        yanit = kodlar(ANAHTAR, "246810", "135790", "");
        assertTrue(s.esitle().endsWith("Yeni kodlar alındı"));
        // Accepted codes are written to the settings file together with their version.
        assertTrue(Files.readString(e.ayar.dosya.toPath()).contains("siteSurum=3\n"));
        // The site's opening code is accepted as the administrator code, and the local key no
        // longer is.
        assertTrue(e.yoneticiDogru("135790"));
        assertFalse(e.yoneticiDogru(e.ayar.anahtar));
        assertTrue(e.panelKoduDogru("246810"));
        assertFalse(e.panelKoduDogru("135790"));
        // A second sync that returns the same version 3 reports the codes as current.
        assertTrue(s.esitle().endsWith("Kodlar güncel"));
    }

    @Test
    void reddedilenYanitlarDurumunuSoyler() {
        // A document signed under a different key is rejected and siteAcma stays empty.
        yanit = kodlar("BASKA-ANAHTAR-0000", "246810", "135790", "");
        assertTrue(s.esitle().contains("Kodlar doğrulanamadı"));
        assertEquals("", e.ayar.siteAcma);
        // A document that lacks the signature fields counts as an invalid answer.
        yanit = "{\"surum\":\"3\"}";
        assertTrue(s.esitle().endsWith("Siteden geçersiz yanıt geldi."));
        // Port 1 has no listener, so the site cannot be reached and the codes from the last sync
        // stay in use.
        e.ayar.site = "http://127.0.0.1:1";
        assertTrue(s.esitle().endsWith("Siteye ulaşılamadı; son alınan kodlar geçerli."));
        e.ayar.okulAnahtari = "";
        // An empty school key skips the sync, so the whole message is compared, not just its end.
        assertEquals("Okul kurulum anahtarı girilmemiş; siteden kod alınmıyor.", s.esitle());
    }

    @Test
    void yalnizImzaliYeniVeAtlanmamisGuncellemeSunulur() {
        String url = "https://127.0.0.1/indir/e-kilit.deb";
        yanit = kodlar(ANAHTAR, "", "", guncel("9.0.0", url, ANAHTAR));
        // With both codes empty the status points out that the site has set none, yet the signed
        // 9.0.0 update is still offered.
        assertTrue(s.esitle().endsWith("(sitede kod belirlenmemiş)"));
        assertEquals("9.0.0", e.guncel.surum);
        // Once a version is marked as skipped, the next sync offers nothing for it.
        e.ayar.guncelAtla = "9.0.0";
        s.esitle();
        assertNull(e.guncel);
        // 0.9 is not newer than the running version, so it is not offered.
        yanit = kodlar(ANAHTAR, "", "", guncel("0.9", url, ANAHTAR));
        s.esitle();
        assertNull(e.guncel);
        // An update signed under another key is not offered, even when it is newer.
        yanit = kodlar(ANAHTAR, "", "", guncel("9.1.0", url, "BASKA-ANAHTAR-0000"));
        s.esitle();
        assertNull(e.guncel);
    }
}
