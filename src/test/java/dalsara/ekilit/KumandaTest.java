/*
 * The phone remote on the running program: PIN-checked calls read the state, unlock, send a
 * message, lock and fetch the screen; a wrong PIN changes nothing; a port in use gives its error.
 */
package dalsara.ekilit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Every test starts the remote on a port it picked itself and stops it again, so no server is left
 * on a port between tests.
 */
class KumandaTest {

    /**
     * Only opens the connection; the request goes out when the caller first asks for the status
     * code or a stream, so a refused call can be checked before its body is read.
     */
    static HttpURLConnection istek(int port, String yol) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + yol).openConnection();
    }

    static String govde(int port, String yol) throws Exception {
        // getInputStream throws for a 4xx or 5xx status, so this helper fits only calls that
        // should succeed; a refused call has to be read through getErrorStream instead.
        try (InputStream in = istek(port, yol).getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static int bosPort() throws Exception {
        // Binding port 0 lets the system choose a free port, and the socket is closed on return so
        // that the remote can bind that same port.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    @Test
    void pinliIstekTahtayiYonetirYanlisPinReddedilir() throws Exception {
        Ekilit e = Arac.app();
        int port = bosPort();
        e.kumanda.baslat(port);
        try {
            HttpURLConnection red = istek(port, "/api/ac?pin=0");
            assertEquals(403, red.getResponseCode());
            assertTrue(new String(red.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).startsWith("{\"ok\":false"));
            // The pause lets a refused call have any late effect before the checks below, which
            // require the board to stay locked and no device to be recorded.
            Thread.sleep(300);
            assertTrue(e.kilitli);
            assertNull(e.kumanda.etkinCihaz());

            // Every /api call from here on carries the PIN, but "/" is fetched without it and
            // still returns the page.
            String pin = "?pin=" + e.ayar.kumandaPin;
            assertTrue(govde(port, "/").contains("Kilidi aç"));
            assertTrue(govde(port, "/api/durum" + pin).contains("\"kilitli\":true,\"sinif\":\"7-B\""));
            govde(port, "/api/ac" + pin);
            // The condition is handed to Arac.bekle with 3000 instead of being asserted at once,
            // because the unlock need not be done by the time the response arrives.
            assertTrue(Arac.bekle(() -> !e.kilitli, 3000));
            // Only a PIN-checked call records its sender, here the loopback address, as the active
            // device.
            assertEquals("127.0.0.1", e.kumanda.etkinCihaz());
            // The text is percent-encoded UTF-8 (%20 is a space, %C4%B1 is "ı"), so the decoded
            // message must equal "Merhaba sınıf" and its sender must be the caller.
            govde(port, "/api/mesaj" + pin + "&metin=Merhaba%20s%C4%B1n%C4%B1f");
            assertTrue(Arac.bekle(() -> e.mesajPencere != null && e.mesajPencere.isShowing(), 3000));
            assertEquals("Merhaba sınıf", e.mesaj);
            assertEquals("127.0.0.1", e.mesajKimden);
            govde(port, "/api/kilitle" + pin);
            assertTrue(Arac.bekle(() -> e.kilitli, 3000));
            // ImageIO.read returns null for data it does not recognise, so a non-null result shows
            // that the body is a readable image.
            assertNotNull(ImageIO.read(istek(port, "/api/ekran" + pin).getInputStream()));
        } finally {
            e.kumanda.durdur();
        }
    }

    @Test
    void kullanimdakiPortHataVerir() throws Exception {
        Ekilit e = Arac.app();
        // This socket stays open while baslat runs, so the port is already in use when the remote
        // tries to bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            e.kumanda.baslat(s.getLocalPort());
            assertFalse(e.kumanda.calisiyor());
            // The bind failure leaves the remote stopped, with an error text that contains the
            // port number.
            assertTrue(e.kumanda.hata.contains(String.valueOf(s.getLocalPort())));
        }
        // Once the blocking socket is closed, a start on a free port succeeds and resets hata to
        // the empty string.
        e.kumanda.baslat(bosPort());
        assertTrue(e.kumanda.calisiyor());
        assertEquals("", e.kumanda.hata);
        e.kumanda.durdur();
        assertFalse(e.kumanda.calisiyor());
    }
}
