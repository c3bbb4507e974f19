/*
 * Holds the school's settings in memory and persists them as a UTF-8 key=value text file. oku
 * parses each line, keeps only values that pass their checks, then calls varsayilanlar to fill
 * anything still missing. yaz writes everything back in the same key format that oku reads.
 * Unknown keys, comment lines and lines without '=' are skipped. For scalar keys a later line
 * overrides an earlier one, while ders, duyuru and iptal lines accumulate.
 */
package dalsara.ekilit;

import dalsara.ui.Kit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Okulun ayarları — {@code ayar.txt}. */
final class Ayar {

    /** Varsayılan ders saatleri. */
    static final String[] VARSAYILAN_ZIL = {
        "08:30-09:10", "09:20-10:00", "10:10-10:50", "11:00-11:40",
        "11:50-12:30", "13:10-13:50", "14:00-14:40", "14:50-15:30"
    };
    static final String DOSYA_ADI = "ayar.txt";

    final File dosya = new File(Kit.configDir("dalsara-e-kilit"), DOSYA_ADI);

    /**
     * Defaults used when a key is absent; oku does not reset these scalar fields, so a key missing
     * from the file keeps its previous in-memory value.
     */
    String okul = "Deneme Okulu";
    String sinif = "";
    String site = "https://www.ornekyazilim.example";
    String okulAnahtari = "";
    String anahtar = "";
    boolean otokilit = true;
    boolean usbCikincaKilitle = true;
    boolean acilistaBaslat = true;
    boolean kumandaAcik = true;
    String kumandaPin = "";
    int kumandaPort = 47110;
    boolean kurulumTamam = false;
    boolean acilisVideosu = true;
    boolean muzikAcik = false;
    String guncelAtla = "";
    String ogretmenSifre = "";
    String sitePanel = "", siteAcma = "", siteSurum = "";

    /**
     * Each zil entry is a [start, end] pair, and each duyurular entry is {type, title, text}.
     * iptal keeps upper-cased entries in insertion order without duplicates.
     */
    final List<LocalTime[]> zil = new ArrayList<>();
    final List<String[]> duyurular = new ArrayList<>(); // {tür, başlık, metin}
    final Set<String> iptal = new LinkedHashSet<>();

    boolean varMi() { return dosya.exists(); }

    void oku() {
        zil.clear(); duyurular.clear(); iptal.clear();
        List<String> sat;
        // A missing or unreadable file is treated as empty, so every value falls back to its
        // default. Bytes that are not UTF-8 (a file saved in another encoding) become U+FFFD, so
        // the other values are still read.
        try { sat = new String(Files.readAllBytes(dosya.toPath()), StandardCharsets.UTF_8).lines().toList(); }
        catch (Exception e) { sat = Collections.emptyList(); }
        for (String satir : sat) {
            String t = satir.trim();
            if (t.isEmpty() || t.startsWith("#")) continue;
            // Splits at the first '=', so a value may itself contain '='.
            int e = t.indexOf('=');
            if (e < 0) continue;
            String ad = t.substring(0, e).trim();
            String deger = t.substring(e + 1).trim();
            switch (ad) {
                case "okul": if (!deger.isEmpty()) okul = deger; break;
                // Upper-cased with Locale.ROOT so that Turkish dotted and dotless i rules do not
                // change the result.
                case "sinif": sinif = deger.toUpperCase(Locale.ROOT); break;
                // Accepted only if it starts with "http"; trailing slashes are stripped, so
                // "…/a//" becomes "…/a".
                case "site": if (deger.startsWith("http")) site = deger.replaceAll("/+$", ""); break;
                case "ogretmenSifre": ogretmenSifre = deger; break;
                // Only exactly 64 lowercase hex characters are accepted; any other value leaves
                // the field unchanged.
                case "sitePanel": if (deger.matches("[0-9a-f]{64}")) sitePanel = deger; break;
                case "siteAcma": if (deger.matches("[0-9a-f]{64}")) siteAcma = deger; break;
                case "siteSurum": siteSurum = deger; break;
                case "kumanda": kumandaAcik = evet(deger); break;
                // A non-numeric port leaves kumandaPort at its previous value.
                case "kumandaPort": try { kumandaPort = Integer.parseInt(deger); } catch (Exception e2) {} break;
                case "acilistaBaslat": acilistaBaslat = evet(deger); break;
                case "acilisVideosu": acilisVideosu = evet(deger); break;
                case "otokilit": otokilit = evet(deger); break;
                case "usbCikincaKilitle": usbCikincaKilitle = evet(deger); break;
                case "muzikAcik": muzikAcik = evet(deger); break;
                case "ders": {
                    LocalTime[] p = ders(deger);
                    if (p != null) zil.add(p);
                    break;
                }
                case "duyuru": {
                    // A limit of 3 keeps any further '|' inside the text, so "Bilgi|T|a|b" gives
                    // the text "a|b". A blank title skips the line, and a missing text becomes "".
                    String[] p = deger.split("\\|", 3);
                    if (p.length >= 2 && !p[1].trim().isEmpty())
                        duyurular.add(new String[]{p[0].trim(), p[1].trim(), p.length > 2 ? p[2].trim() : ""});
                    break;
                }
                case "kurulum": kurulumTamam = deger.equalsIgnoreCase("tamam"); break;
                case "okulAnahtari": okulAnahtari = deger; break;
                // Values outside 4 to 8 digits are ignored, and an empty result is later replaced
                // with a random code.
                case "anahtar": if (deger.matches("\\d{4,8}")) anahtar = deger; break;
                case "kumandaPin": if (deger.matches("\\d{4,8}")) kumandaPin = deger; break;
                case "guncelAtla": guncelAtla = deger; break;
                case "iptal": if (!deger.isEmpty()) iptal.add(deger.toUpperCase(Locale.ROOT)); break;
                default: break;
            }
        }
        varsayilanlar();
    }

    /** Duyurulara eklenen Atatürk sözleri. */
    static final String[][] ATATURK = {
        {"Bilim", "Hayatta en hakiki mürşit ilimdir. — M. Kemal Atatürk"},
        {"Öğretmenler", "Öğretmenler! Yeni nesil sizin eseriniz olacaktır. — M. Kemal Atatürk"},
        {"Barış", "Yurtta sulh, cihanda sulh. — M. Kemal Atatürk"},
    };

    void varsayilanlar() {
        // The default timetable is used only when no valid ders line was read.
        if (zil.isEmpty()) for (String s : VARSAYILAN_ZIL) zil.add(ders(s));
        if (duyurular.isEmpty()) {
            duyurular.add(new String[]{"Duyuru", "Akıllı tahta koruması etkin",
                "Tahta teneffüslerde kilitlidir. Ders öğretmeni anahtarıyla açar."});
            duyurular.add(new String[]{"Bilgi", "Kilit nasıl açılır?",
                "Karekodu telefonunuzla okutun, USB anahtarınızı takın ya da anahtarınızı girin."});
        }
        // Atatürk sözleri, duyurularda yoksa sona eklenir.
        for (String[] soz : ATATURK) {
            boolean varmis = false;
            for (String[] d : duyurular)
                if (d.length > 2 && d[2].equals(soz[1])) { varmis = true; break; }
            if (!varmis) duyurular.add(new String[]{"Atatürk'ten", soz[0], soz[1]});
        }
        // Generated codes exist only in memory until yaz saves them.
        if (anahtar.isEmpty()) anahtar = rastgele6();
        if (kumandaPin.isEmpty()) kumandaPin = rastgele6();
    }

    /**
     * Synchronized so that concurrent calls to yaz on the same object write one after another.
     */
    synchronized void yaz() {
        StringBuilder sb = new StringBuilder();
        sb.append("# Örnek E‑Kilit ayarları — Deneme Okulu\n");
        sb.append("okul=").append(okul).append('\n');
        sb.append("sinif=").append(sinif).append('\n');
        sb.append("site=").append(site).append('\n');
        sb.append("okulAnahtari=").append(okulAnahtari).append('\n');
        sb.append("anahtar=").append(anahtar).append('\n');
        sb.append("otokilit=").append(otokilit ? "evet" : "hayir").append('\n');
        sb.append("usbCikincaKilitle=").append(usbCikincaKilitle ? "evet" : "hayir").append('\n');
        sb.append("acilistaBaslat=").append(acilistaBaslat ? "evet" : "hayir").append('\n');
        sb.append("kumanda=").append(kumandaAcik ? "evet" : "hayir").append('\n');
        sb.append("kumandaPin=").append(kumandaPin).append('\n');
        sb.append("kumandaPort=").append(kumandaPort).append('\n');
        sb.append("kurulum=").append(kurulumTamam ? "tamam" : "bekliyor").append('\n');
        sb.append("acilisVideosu=").append(acilisVideosu ? "evet" : "hayir").append('\n');
        sb.append("muzikAcik=").append(muzikAcik ? "evet" : "hayir").append('\n');
        // Optional keys are written only when non-empty, which matches how oku leaves them empty
        // when absent.
        if (!guncelAtla.isEmpty()) sb.append("guncelAtla=").append(guncelAtla).append('\n');
        if (!ogretmenSifre.isEmpty()) sb.append("ogretmenSifre=").append(ogretmenSifre).append('\n');
        if (!sitePanel.isEmpty()) sb.append("sitePanel=").append(sitePanel).append('\n');
        if (!siteAcma.isEmpty()) sb.append("siteAcma=").append(siteAcma).append('\n');
        if (!siteSurum.isEmpty()) sb.append("siteSurum=").append(siteSurum).append('\n');
        sb.append("# Ders saatleri\n");
        // LocalTime prints HH:mm when seconds are zero, which ders parses back.
        for (LocalTime[] p : zil) sb.append("ders=").append(p[0]).append('-').append(p[1]).append('\n');
        sb.append("# Duyurular: duyuru=Tür|Başlık|Metin\n");
        for (String[] d : duyurular) sb.append("duyuru=").append(d[0]).append('|').append(d[1]).append('|').append(d[2]).append('\n');
        sb.append("# İptal edilen USB anahtarları\n");
        for (String s : iptal) sb.append("iptal=").append(s).append('\n');
        // Creates the directory first; a write failure is silently ignored and the in-memory
        // values stay unchanged.
        try { dosya.getParentFile().mkdirs(); Files.write(dosya.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8)); }
        catch (Exception e) { /* diske yazılamadı */ }
    }

    static boolean evet(String s) {
        // Matching is case-insensitive; any other value, including the "hayir" that yaz writes,
        // means false.
        return s.equalsIgnoreCase("evet") || s.equalsIgnoreCase("acik") || s.equalsIgnoreCase("true") || s.equals("1");
    }

    /** "08:30-09:10" → [08:30, 09:10]; geçersizse null. */
    static LocalTime[] ders(String s) {
        // Splits on a hyphen or an en dash with optional spaces around it, so "8:30 – 9:10" also
        // works after padding.
        String[] p = s.trim().split("\\s*[-–]\\s*");
        if (p.length != 2) return null;
        try { return new LocalTime[]{LocalTime.parse(pad(p[0].trim())), LocalTime.parse(pad(p[1].trim()))}; }
        catch (Exception e) { return null; }
    }

    /**
     * Only four-character times are padded, so "8:30" becomes "08:30"; "8:3" stays as is, fails to
     * parse, and ders returns null.
     */
    static String pad(String saat) { return saat.length() == 4 ? "0" + saat : saat; }

    static String rastgele6() {
        SecureRandom r = new SecureRandom();
        // %06d zero-pads, so 4271 becomes "004271"; the result is always six digits and passes the
        // 4-to-8-digit check on the next read.
        return String.format("%06d", r.nextInt(1_000_000));
    }
}
