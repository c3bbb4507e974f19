/*
 * Periodically downloads a small JSON document from the configured site, pulls single string
 * fields out of it with a regex, and accepts the panel and acma codes only when a signature
 * recomputed from the school key matches. baslat starts one daemon thread that calls esitle on a
 * fixed delay. Accepted codes are written into the shared Ayar and persisted. The same response is
 * then checked for a signed update offer, which is published through app.guncel. The result of
 * each run is left in durum for other threads to read.
 */
package dalsara.ekilit;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Siteden panel/açma kodlarını düzenli aralıklarla çeker ve imzalarını okul
 * kurulum anahtarıyla doğrular. Site küçük bir JSON yayınlar:
 *   {"surum":"…","panel":"…","acma":"…","imza":"…",…}
 */
final class Senkron {

    static final long ARALIK_DK = 5;

    private final Ekilit app;
    /**
     * Stays null until baslat runs, so a second baslat call returns without creating another
     * thread.
     */
    private ScheduledExecutorService scheduler;

    /**
     * Volatile because the scheduler thread writes it while other threads read it.
     */
    volatile String durum = "Henüz eşitlenmedi";

    Senkron(Ekilit app) {
        this.app = app;
    }

    void baslat() {
        if (scheduler != null) return;
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "senkron"); t.setDaemon(true); return t;
        });
        // First run comes after 3 seconds, and each later run starts 5 minutes after the previous
        // one ends. esitle catches its own exceptions, so a failed run does not stop later runs.
        scheduler.scheduleWithFixedDelay(this::esitle, 3, ARALIK_DK * 60, TimeUnit.SECONDS);
    }

    /** Kodları siteden alır; imza geçerli ve kodlar farklıysa kaydeder. Son durum metnini döner. */
    synchronized String esitle() {
        Ayar ayar = app.ayar;
        // Without the key no signature can be checked, so nothing is downloaded.
        if (ayar.okulAnahtari.isEmpty()) {
            durum = "Okul kurulum anahtarı girilmemiş; siteden kod alınmıyor.";
            return durum;
        }
        try {
            String json = indir(ayar.site + "/api/ekilit/kodlar");
            String surum = alan(json, "surum");
            String panel = alan(json, "panel");
            String acma = alan(json, "acma");
            String imza = alan(json, "imza");
            // alan returns null for a missing field or a value containing a quote or backslash.
            if (imza == null || surum == null || panel == null || acma == null) {
                durum = saat() + " · Siteden geçersiz yanıt geldi.";
                return durum;
            }
            String dogru = Guvenlik.kodYayinImzasi(ayar.okulAnahtari, surum, panel, acma);
            if (!Guvenlik.esit(dogru, imza)) {
                durum = saat() + " · Kodlar doğrulanamadı (okul kurulum anahtarı sitedekiyle aynı mı?).";
                return durum;
            }
            if (!(panel.isEmpty() || panel.matches("[0-9a-f]{64}"))
                    || !(acma.isEmpty() || acma.matches("[0-9a-f]{64}"))) {
                durum = saat() + " · Siteden geçersiz kod geldi.";
                return durum;
            }
            // A change in any of the three values triggers a write, so yaz runs only when
            // something changed, not on every cycle.
            boolean degisti = !panel.equals(ayar.sitePanel) || !acma.equals(ayar.siteAcma)
                    || !surum.equals(ayar.siteSurum);
            if (degisti) {
                ayar.sitePanel = panel;
                ayar.siteAcma = acma;
                ayar.siteSurum = surum;
                ayar.yaz();
            }
            guncellemeDenetle(ayar, json);
            durum = saat() + " · " + (degisti ? "Yeni kodlar alındı" : "Kodlar güncel")
                    + (panel.isEmpty() && acma.isEmpty() ? " (sitede kod belirlenmemiş)" : "");
        } catch (Exception e) {
            durum = saat() + " · Siteye ulaşılamadı; son alınan kodlar geçerli.";
        }
        return durum;
    }

    /** Siteden gelen güncelleme bilgisini okul anahtarıyla doğrular (güncel alanları aynı JSON'da). */
    private void guncellemeDenetle(Ayar ayar, String json) {
        // The platform string is part of the signed data and picks the field names; on Windows the
        // fields are guncelWinUrl, guncelWinOzet and guncelWinImza, while "guncel" is shared.
        String platform = Otobaslat.windows() ? "win" : "deb";
        String onek = "guncel" + (platform.equals("win") ? "Win" : "Deb");
        String surum = alan(json, "guncel");
        String url = alan(json, onek + "Url");
        String ozet = alan(json, onek + "Ozet");
        String imza = alan(json, onek + "Imza");
        // Every rejection clears app.guncel, so an offer disappears once the site withdraws it.
        if (surum == null || surum.isEmpty() || url == null || ozet == null || imza == null) {
            app.guncel = null;
            return;
        }
        if (!ozet.matches("[0-9a-fA-F]{64}")) {
            app.guncel = null;
            return;
        }
        String dogru = Guvenlik.guncelImzasi(ayar.okulAnahtari, surum, platform, url, ozet);
        if (!Guvenlik.esit(dogru, imza)) {
            app.guncel = null;
            return;
        }
        // Only a strictly newer version is offered; a result of 0 (same) or less (older) is
        // ignored.
        if (Guncelleme.karsilastir(surum, Ekilit.SURUM) <= 0) {
            app.guncel = null;
            return;
        }
        if (!Guncelleme.adresGuvenli(url, ayar.site)) {
            app.guncel = null;
            return;
        }
        // Versions listed in guncelAtla are not offered.
        if (surum.equals(ayar.guncelAtla)) {
            app.guncel = null;
            return;
        }
        app.guncel = new Guncelleme(surum, url, ozet);
    }

    private static String saat() {
        // Keeps only "HH:mm"; for example, 14:07:33 becomes "14:07".
        return LocalTime.now().withNano(0).toString().substring(0, 5);
    }

    static String indir(String adres) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(adres).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(10000);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("User-Agent", "Dalsara-E-Kilit/1.0");
        if (c.getResponseCode() != 200) throw new Exception("HTTP " + c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            // Reads at most 16 KiB; fields beyond that point are not found.
            return new String(in.readNBytes(16 * 1024), StandardCharsets.UTF_8);
        }
    }

    /** Düz JSON yanıtından tek bir string alanını ayıklar (kaçış karakterli değerler alınmaz). */
    static String alan(String json, String anahtar) {
        // The first "key": "value" pair anywhere in the text wins, even inside a nested object;
        // for example, "panel":"ab12" yields ab12.
        Matcher m = Pattern.compile("\"" + Pattern.quote(anahtar) + "\"\\s*:\\s*\"([^\"\\\\]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }
}
