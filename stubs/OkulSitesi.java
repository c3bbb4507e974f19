/*
 * Stand-in for the school site that the lock program talks to (not the real site). One file, JDK
 * only: java stubs/OkulSitesi.java <settings file>. The settings file (key=value) is read again on
 * every request, and every answer is computed from it with HMAC-SHA256 under the school key:
 *   port, anahtar (school key), panel, acma (codes), surum (code version),
 *   guncel + guncelDosya (update version and file), kaldir + kaldirBitis (removal class, Unix s),
 *   keystore + keystoreSifre (optional PKCS12 for https; the port is read once, at start).
 * GET /api/ekilit/kodlar      the signed code document
 * GET /indir/<name>           the update file
 * GET /e-kilit                the QR landing page; its script asks
 * GET /api/ekilit/ac/<c>/<n>  for the 6-digit opening code of the current 300-second window
 * The teacher's sign-in on the real site is not rebuilt: the page shows the code at once.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OkulSitesi {

    static Path ayarDosyasi;

    public static void main(String[] args) throws Exception {
        ayarDosyasi = Path.of(args[0]);
        Map<String, String> a = ayar();
        InetSocketAddress adres = new InetSocketAddress(Integer.parseInt(a.getOrDefault("port", "8443")));
        HttpServer s;
        if (!a.getOrDefault("keystore", "").isEmpty()) {
            char[] sifre = a.getOrDefault("keystoreSifre", "").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(a.get("keystore"))) { ks.load(in, sifre); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, sifre);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer hs = HttpsServer.create(adres, 0);
            hs.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s = hs;
        } else {
            s = HttpServer.create(adres, 0);
        }
        s.createContext("/", OkulSitesi::isle);
        s.start();
        System.out.println("Okul sitesi yerine: port " + adres.getPort());
    }

    static Map<String, String> ayar() throws Exception {
        Map<String, String> m = new HashMap<>();
        for (String satir : Files.readAllLines(ayarDosyasi, StandardCharsets.UTF_8)) {
            int e = satir.indexOf('=');
            if (e > 0 && !satir.startsWith("#")) m.put(satir.substring(0, e).trim(), satir.substring(e + 1).trim());
        }
        return m;
    }

    static String hmac(String anahtar, String veri) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(anahtar.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(veri.getBytes(StandardCharsets.UTF_8)));
    }

    static void isle(HttpExchange h) {
        try (h) {
            Map<String, String> a = ayar();
            String anahtar = a.getOrDefault("anahtar", "");
            String yol = h.getRequestURI().getPath();
            if (yol.equals("/api/ekilit/kodlar")) {
                gonder(h, 200, "application/json", kodlar(a, anahtar, h.getRequestHeaders().getFirst("Host")));
            } else if (yol.startsWith("/indir/") && !a.getOrDefault("guncelDosya", "").isEmpty()
                    && yol.substring(7).equals(Path.of(a.get("guncelDosya")).getFileName().toString())) {
                byte[] b = Files.readAllBytes(Path.of(a.get("guncelDosya")));
                h.getResponseHeaders().set("Content-Type", "application/octet-stream");
                h.sendResponseHeaders(200, b.length);
                h.getResponseBody().write(b);
            } else if (yol.equals("/e-kilit")) {
                gonder(h, 200, "text/html; charset=utf-8", SAYFA);
            } else if (yol.matches("/api/ekilit/ac/[^/]+/[^/]+")) {
                String[] p = yol.split("/");
                gonder(h, 200, "application/json", "{\"kod\":\"" + kod(anahtar, p[4], p[5]) + "\"}");
            } else {
                gonder(h, 404, "text/plain", "yok");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Kod belgesi: imzalar programın denetlediği sırayla. */
    static String kodlar(Map<String, String> a, String anahtar, String host) throws Exception {
        String surum = a.getOrDefault("surum", "1");
        String panel = a.getOrDefault("panel", "").isEmpty() ? "" : hmac(anahtar, "panel|" + a.get("panel"));
        String acma = a.getOrDefault("acma", "").isEmpty() ? "" : hmac(anahtar, "acma|" + a.get("acma"));
        StringBuilder j = new StringBuilder("{\"surum\":\"" + surum + "\",\"panel\":\"" + panel + "\",\"acma\":\"" + acma
                + "\",\"imza\":\"" + hmac(anahtar, "kodlar|" + surum + "|" + panel + "|" + acma) + "\"");
        String guncel = a.getOrDefault("guncel", "");
        if (!guncel.isEmpty() && !a.getOrDefault("guncelDosya", "").isEmpty()) {
            Path dosya = Path.of(a.get("guncelDosya"));
            String url = "https://" + host + "/indir/" + dosya.getFileName();
            String ozet = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(dosya)));
            j.append(",\"guncel\":\"").append(guncel).append('"');
            for (String[] p : new String[][]{{"Deb", "deb"}, {"Win", "win"}}) {
                j.append(",\"guncel").append(p[0]).append("Url\":\"").append(url).append('"');
                j.append(",\"guncel").append(p[0]).append("Ozet\":\"").append(ozet).append('"');
                j.append(",\"guncel").append(p[0]).append("Imza\":\"")
                        .append(hmac(anahtar, "guncel|" + guncel + "|" + p[1] + "|" + url + "|" + ozet)).append('"');
            }
        }
        String kaldir = a.getOrDefault("kaldir", "");
        if (!kaldir.isEmpty()) {
            String bitis = a.getOrDefault("kaldirBitis", "0");
            j.append(",\"kaldir\":\"").append(kaldir).append("\",\"kaldirBitis\":\"").append(bitis)
                    .append("\",\"kaldirImza\":\"").append(hmac(anahtar, "kaldir|" + kaldir + "|" + bitis)).append('"');
        }
        return j.append('}').toString();
    }

    /** Şimdiki 300 saniyelik pencerenin 6 haneli açma kodu. */
    static String kod(String anahtar, String sinif, String nonce) throws Exception {
        byte[] h = HexFormat.of().parseHex(hmac(anahtar, "ac|" + sinif + "|" + nonce + "|" + System.currentTimeMillis() / 1000 / 300));
        int v = ((h[0] & 0x7f) << 24) | ((h[1] & 0xff) << 16) | ((h[2] & 0xff) << 8) | (h[3] & 0xff);
        return String.format("%06d", v % 1_000_000);
    }

    static void gonder(HttpExchange h, int kod, String tur, String govde) throws Exception {
        byte[] b = govde.getBytes(StandardCharsets.UTF_8);
        h.getResponseHeaders().set("Content-Type", tur);
        h.sendResponseHeaders(kod, b.length);
        h.getResponseBody().write(b);
    }

    static final String SAYFA = "<!DOCTYPE html><html lang='tr'><head><meta charset='utf-8'>"
            + "<meta name='viewport' content='width=device-width, initial-scale=1'><title>E-Kilit</title></head>"
            + "<body style='font-family:sans-serif;text-align:center'><h2 id='sinif'></h2><p>Tahtaya girilecek kod:</p>"
            + "<h1 id='kod' style='font-size:64px;letter-spacing:8px'>…</h1><script>"
            + "const p = location.hash.split('/');"
            + "if (p[1] === 'ac') { document.getElementById('sinif').textContent = decodeURIComponent(p[2]);"
            + " fetch('/api/ekilit/ac/' + p[2] + '/' + p[3]).then(r => r.json())"
            + ".then(j => document.getElementById('kod').textContent = j.kod); }"
            + "</script></body></html>";
}
