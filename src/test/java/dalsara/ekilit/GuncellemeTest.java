/*
 * The update: its address and version rules, "Şimdi değil" records the skipped version, and "Evet"
 * downloads over https, refuses a file whose SHA-256 differs and goes on to install one that matches.
 */
package dalsara.ekilit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuncellemeTest {

    @Test
    void adresVeSurumKurallari() {
        // The download host must match the school site and use https. With no site set, one fixed
        // host is still accepted, but an arbitrary one is not.
        assertTrue(Guncelleme.adresGuvenli("https://okul.example/indir/a.deb", "https://okul.example"));
        assertTrue(Guncelleme.adresGuvenli("https://indir.ornekfirma.example/a.deb", ""));
        assertFalse(Guncelleme.adresGuvenli("http://okul.example/indir/a.deb", "https://okul.example"));
        assertFalse(Guncelleme.adresGuvenli("https://baska.example/a.deb", "https://okul.example"));
        assertFalse(Guncelleme.adresGuvenli("https://baska.example/a.deb", ""));
        assertFalse(Guncelleme.adresGuvenli("adres değil", "https://okul.example"));
        // Parts are compared as numbers. A missing part and a non-numeric part both count as 0, so
        // "1.0", "1" and "1.x" tie, and 2 beats 1.9.9.
        assertTrue(Guncelleme.karsilastir("1.7.60", "1.7.19") > 0);
        assertTrue(Guncelleme.karsilastir("1.9.9", "2") < 0);
        assertEquals(0, Guncelleme.karsilastir("1.0", "1"));
        assertEquals(0, Guncelleme.karsilastir("1.x", "1.0"));
    }

    @Test
    void simdiDegilSurumuAtlanmisYazar() throws Exception {
        Ekilit e = new Ekilit();
        // The hash is 64 hex characters, the length of a SHA-256 digest.
        SwingUtilities.invokeLater(() -> new Guncelleme("9.0.0", "https://okul.example/a.deb", "ab".repeat(32)).baslat(e));
        Arac.yanitla(Arac.pencere("Güncelleme"), "Şimdi değil");
        // An empty call on the EDT waits until the events already queued, including the button's
        // handler, have run before the asserts read the results.
        Arac.edt(() -> { });
        assertEquals("9.0.0", e.ayar.guncelAtla);
        assertFalse(e.dialogOpen);
        // Choosing "Şimdi değil" also writes the skipped version to the file, not only to memory.
        assertTrue(Files.readString(e.ayar.dosya.toPath()).contains("guncelAtla=9.0.0\n"));
    }

    static String ozet(byte[] b) throws Exception {
        // Hex text of the SHA-256 digest, in the same form the update compares against.
        return Guvenlik.hex(MessageDigest.getInstance("SHA-256").digest(b));
    }

    /** Evet'e basar; çıkan uyarı penceresini kapatıp döner. */
    static void evet(Ekilit e, String ozet, String beklenen) {
        // Builds the address from the site and the path served by the test server, so it passes
        // adresGuvenli.
        SwingUtilities.invokeLater(() -> new Guncelleme("9.0.0", e.ayar.site + "/indir/e-kilit.deb", ozet).baslat(e));
        Arac.yanitla(Arac.pencere("Güncelleme"), "Evet, güncelle");
        // Waits for a message containing the expected text; a null result fails with that text.
        Window w = Arac.ileti(beklenen);
        assertNotNull(w, beklenen);
        Arac.yanitla(w, JOptionPane.OK_OPTION);
    }

    @Test
    void indirilenDosyaParmakIziTutmazsaKurulmaz(@TempDir File d) throws Exception {
        // Runs only where Veda.var reports no pkexec, so the matching download stops at the
        // missing-installer message instead of installing.
        Assumptions.assumeFalse(Veda.var("pkexec"));
        File ks = new File(d, "k.p12");
        // keytool makes a self-signed localhost key pair. The SAN entry lets hostname checking
        // pass for "localhost".
        Process kt = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "localhost",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                "-keystore", ks.getPath(), "-storepass", "degistir", "-keypass", "degistir").inheritIO().start();
        assertEquals(0, kt.waitFor());
        KeyStore k = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) { k.load(in, "degistir".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(k, "degistir".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The client trusts exactly the certificate in this keystore.
        tmf.init(k);
        SSLContext sunucuSsl = SSLContext.getInstance("TLS"), istemciSsl = SSLContext.getInstance("TLS");
        sunucuSsl.init(kmf.getKeyManagers(), null, null);
        istemciSsl.init(null, tmf.getTrustManagers(), null);
        // Sets the client context as the default for every later HttpsURLConnection in this JVM,
        // so a download made that way accepts the test certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(istemciSsl.getSocketFactory());

        byte[] paket = "paket".getBytes(StandardCharsets.UTF_8);
        // Port 0 picks a free port, read back when the site address is built.
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(sunucuSsl));
        s.createContext("/indir/e-kilit.deb", h -> {
            // The declared length equals the body, so the client reads the whole package.
            h.sendResponseHeaders(200, paket.length);
            h.getResponseBody().write(paket);
            h.close();
        });
        s.start();
        try {
            Ekilit e = new Ekilit();
            e.ayar.site = "https://localhost:" + s.getAddress().getPort();
            // The hash of other bytes must be refused with the fingerprint message.
            evet(e, ozet("başka".getBytes(StandardCharsets.UTF_8)), "parmak izi uyuşmuyor");
            // The right hash in upper case still matches, so the comparison ignores case. The flow
            // then reaches install and fails there.
            evet(e, ozet(paket).toUpperCase(), "Güncelleme başlatılamadı (pkexec yok)");
            assertFalse(e.dialogOpen);
        } finally {
            // Stops the server at once even when an assert has failed.
            s.stop(0);
        }
    }
}
