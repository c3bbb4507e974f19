/*
 * The phone remote control: a small HTTP server on the JDK's own com.sun.net.httpserver that
 * serves one page at / and a PIN-guarded API under /api/. Every API call carries the PIN as the
 * pin parameter; a wrong or missing PIN gets 403 and changes nothing. Accepted calls hand on to
 * Ekilit (state, lock, unlock, message) or return a picture of the screen, and remember the
 * caller's address for 30 seconds so the lock screen can show that the board is being managed.
 */
package dalsara.ekilit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Robot;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** Telefondan kumanda sunucusu. */
final class Kumanda {

    /** Bir cihaz son isteğinden bu kadar süre "etkin" sayılır. */
    static final long ETKIN_MS = 30_000;

    private final Ekilit app;
    private HttpServer sunucu;
    /** Son başlatmanın hatası; başarıda boş. */
    volatile String hata = "";
    private volatile String sonCihaz;
    private volatile long sonIstek;

    Kumanda(Ekilit app) { this.app = app; }

    /** Sunucuyu bu portta (yeniden) başlatır. */
    synchronized void baslat(int port) {
        durdur();
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(port), 0);
            s.createContext("/", this::isle);
            s.start();
            sunucu = s;
            hata = "";
        } catch (Exception e) {
            hata = "Kumanda başlatılamadı: " + port + " numaralı port kullanımda ya da açılamıyor.";
        }
    }

    synchronized void durdur() {
        if (sunucu != null) sunucu.stop(0);
        sunucu = null;
    }

    boolean calisiyor() { return sunucu != null; }

    /** Son 30 sn içinde PIN'le bağlanan cihaz; yoksa null. */
    String etkinCihaz() {
        return System.currentTimeMillis() - sonIstek < ETKIN_MS ? sonCihaz : null;
    }

    private void isle(HttpExchange h) {
        try (h) {
            String yol = h.getRequestURI().getPath();
            if (yol.equals("/")) {
                try (InputStream in = Kumanda.class.getResourceAsStream("/dalsara/ekilit/kumanda.html")) {
                    gonder(h, 200, "text/html; charset=utf-8", in.readAllBytes());
                }
                return;
            }
            Map<String, String> p = parametreler(h.getRequestURI().getRawQuery());
            if (!Guvenlik.esit(p.getOrDefault("pin", ""), app.ayar.kumandaPin)) {
                json(h, 403, "{\"ok\":false,\"hata\":\"PIN hatalı\"}");
                return;
            }
            String cihaz = h.getRemoteAddress().getAddress().getHostAddress();
            sonCihaz = cihaz;
            sonIstek = System.currentTimeMillis();
            switch (yol) {
                case "/api/durum": json(h, 200, app.kumandaDurum()); break;
                case "/api/kilitle": app.uzaktanKilitle(); json(h, 200, "{\"ok\":true}"); break;
                case "/api/ac": app.uzaktanAc(cihaz); json(h, 200, "{\"ok\":true}"); break;
                case "/api/mesaj": app.mesajGoster(p.get("metin"), cihaz); json(h, 200, "{\"ok\":true}"); break;
                case "/api/ekran": {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    ImageIO.write(new Robot().createScreenCapture(Ekilit.ekranAlani()), "jpg", b);
                    gonder(h, 200, "image/jpeg", b.toByteArray());
                    break;
                }
                default: json(h, 404, "{\"ok\":false,\"hata\":\"yok\"}");
            }
        } catch (Exception e) {
            // yanıt yazılamadıysa bağlantı kapanır; telefon yeniden dener
        }
    }

    private static Map<String, String> parametreler(String sorgu) {
        Map<String, String> m = new HashMap<>();
        if (sorgu == null) return m;
        for (String parca : sorgu.split("&")) {
            int e = parca.indexOf('=');
            if (e > 0) m.put(URLDecoder.decode(parca.substring(0, e), StandardCharsets.UTF_8),
                    URLDecoder.decode(parca.substring(e + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void json(HttpExchange h, int kod, String govde) throws Exception {
        gonder(h, kod, "application/json; charset=utf-8", govde.getBytes(StandardCharsets.UTF_8));
    }

    private static void gonder(HttpExchange h, int kod, String tur, byte[] govde) throws Exception {
        h.getResponseHeaders().set("Content-Type", tur);
        h.getResponseHeaders().set("Cache-Control", "no-store");
        h.sendResponseHeaders(kod, govde.length);
        try (OutputStream os = h.getResponseBody()) { os.write(govde); }
    }

    /** Bu tahtanın yerel ağdaki IPv4 adresi; yoksa null. */
    static String yerelIp() {
        try {
            for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!n.isUp() || n.isLoopback()) continue;
                for (InetAddress a : Collections.list(n.getInetAddresses()))
                    if (a instanceof Inet4Address) return a.getHostAddress();
            }
        } catch (Exception ignored) { }
        return null;
    }

    /** JSON metni içine konacak değeri kaçışlar. */
    static String jsonKacis(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : String.valueOf(s).toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    /** HTML içine konacak metni kaçışlar. */
    static String htmlKacis(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
