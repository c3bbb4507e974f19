/*
 * The settings file: what yaz writes, oku reads back unchanged, and the values oku refuses.
 */
package dalsara.ekilit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.time.LocalTime;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AyarTest {

    @Test
    void yazilanAyarAynenOkunur() throws Exception {
        // oku runs before the fields are set, so every field this test leaves alone starts from
        // whatever oku gives, and yaz writes a complete settings set.
        Ayar a = new Ayar();
        a.oku();
        a.okul = "Öğretmenler Lisesi"; a.sinif = "10-AB"; a.site = "https://okul.example"; a.okulAnahtari = "AEK-1";
        a.anahtar = "12345678"; a.otokilit = false; a.usbCikincaKilitle = false; a.acilistaBaslat = false;
        a.kumandaAcik = false; a.kumandaPin = "4321"; a.kumandaPort = 50000; a.kurulumTamam = true;
        a.acilisVideosu = false; a.muzikAcik = true; a.guncelAtla = "2.0"; a.ogretmenSifre = "135246";
        a.sitePanel = "a".repeat(64); a.siteAcma = "b".repeat(64); a.siteSurum = "5";
        a.zil.clear(); a.zil.add(new LocalTime[]{LocalTime.of(8, 0), LocalTime.of(8, 40)});
        a.duyurular.clear(); a.duyurular.add(new String[]{"Haber", "Gezi", "Otobüs | 8:00"});
        a.iptal.clear(); a.iptal.add("ABC123");
        // varsayilanlar runs on the filled-in values before yaz; the later asserts on kumandaPort
        // and the announcement show it keeps them.
        a.varsayilanlar();
        a.yaz();
        // The round trip: the text a wrote is read by b and written again, and it must match byte
        // for byte, so any field that oku parses differently from how yaz formats it shows up
        // here. This relies on a and b using the same file.
        String ilk = Files.readString(a.dosya.toPath());
        Ayar b = new Ayar();
        b.oku();
        b.yaz();
        assertEquals(ilk, Files.readString(a.dosya.toPath()));
        assertEquals(50000, b.kumandaPort);
        // The third part holds a '|' with spaces around it and still comes back as one part.
        assertArrayEquals(new String[]{"Haber", "Gezi", "Otobüs | 8:00"}, b.duyurular.get(0));
    }

    @Test
    void gecersizDegerlerAtlanir() throws Exception {
        Ayar a = new Ayar();
        // oku has not run yet, so the settings folder may not exist before the file is written.
        a.dosya.getParentFile().mkdirs();
        // Each line breaks one rule. The two sinif lines test which one wins, and the line without
        // '=' and the '#' line must be ignored.
        Files.writeString(a.dosya.toPath(), String.join("\n", "okul=", "site=ftp://okul.example", "sitePanel=ABC",
                "anahtar=12", "kumandaPin=12ab", "kumandaPort=port", "ders=8:30 – 9:10", "ders=25:00-26:00",
                "ders=yanlış", "duyuru=Bilgi| |metin", "duyuru=Haber|Başlık", "iptal=abc", "iptal=ABC",
                "sinif=7-b", "sinif=8-c", "bozuk satır", "# okul=Yorum"));
        a.oku();
        assertEquals("Deneme Okulu", a.okul);
        assertEquals("https://www.ornekyazilim.example", a.site);
        assertEquals("", a.sitePanel);
        // Values that are too short or contain letters are replaced, so only the six-digit form is
        // checked.
        assertTrue(a.anahtar.matches("\\d{6}") && a.kumandaPin.matches("\\d{6}"));
        assertEquals(47110, a.kumandaPort);
        assertEquals(1, a.zil.size());
        // An en dash with spaces is accepted. "25:00-26:00" and "yanlış" are dropped, leaving one
        // lesson.
        assertArrayEquals(new LocalTime[]{LocalTime.of(8, 30), LocalTime.of(9, 10)}, a.zil.get(0));
        // "Bilgi| |metin" is refused, and a two-part announcement gets an empty third part.
        assertArrayEquals(new String[]{"Haber", "Başlık", ""}, a.duyurular.get(0));
        assertEquals(1 + Ayar.ATATURK.length, a.duyurular.size());
        // "abc" is dropped, not upper-cased.
        assertEquals(Set.of("ABC"), a.iptal);
        // Of the two sinif lines the later one wins, upper-cased.
        assertEquals("8-C", a.sinif);
    }
}
