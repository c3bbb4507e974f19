/*
 * Holds the cryptographic helpers the lock relies on. HMAC-SHA256 is the one primitive behind
 * unlock codes, USB key signatures, site codes and publication signatures. Each kind uses its own
 * prefixed, "|"-joined message, so a value made for one kind does not match another. Unlock codes
 * come from a secret, an identity, a seed and a 300-second window, and are checked against every
 * seed over three windows. USB key documents are written as small JSON texts and read back with
 * regular expressions; secret-derived values are compared through esit and rendered as lowercase
 * hex.
 */
package dalsara.ekilit;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Güvenlik çekirdeği: zamana dayalı açma kodu (TOTP tarzı), rastgele nonce, USB anahtar
 *  belgesi imzası, imza üretimi/doğrulaması ve dosya parmak izi. */
final class Guvenlik {

    static final String USB_DOSYA = "ARHAVI-E-KILIT.anahtar";
    /**
     * Length of one unlock-code window in seconds.
     */
    static final long PENCERE_SN = 300; // 5 dk

    /** HMAC-SHA256. */
    static byte[] hmac(String anahtar, String veri) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(anahtar.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(veri.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Kilit açma kodu: tohum ve zaman penceresinden üretilir (TOTP tarzı). 6 hane. */
    static String kod(String guvenlik, String kimlik, String tohum, long pencere) {
        // The "ac|" prefix keeps unlock-code messages distinct from the other HMAC messages in
        // this class.
        byte[] h = hmac(guvenlik, "ac|" + kimlik + "|" + tohum + "|" + pencere);
        // Reads the first four bytes big-endian and masks the top bit, giving a non-negative
        // 31-bit value.
        int v = ((h[0] & 0x7f) << 24) | ((h[1] & 0xff) << 16) | ((h[2] & 0xff) << 8) | (h[3] & 0xff);
        // Keeps the last six decimal digits, zero-padded; v = 42 gives "000042".
        return String.format("%06d", v % 1_000_000);
    }

    /** Şimdiki zaman penceresi. */
    static long pencere() {
        // Integer division: epoch seconds 1500 through 1799 fall in window 5, and 1800 starts
        // window 6.
        return Instant.now().getEpochSecond() / PENCERE_SN;
    }

    /** Girilen kodu tohumlarla doğrula. Pencere farkı ±1 tolere edilir. */
    static boolean kodDogru(String guvenlik, String kimlik, Collection<String> tohumlar, String girilen) {
        // The entered code must be exactly 6 characters, and an empty secret rejects every code.
        if (guvenlik == null || guvenlik.isEmpty() || girilen == null || girilen.length() != 6) return false;
        long w = pencere();
        for (String tohum : tohumlar) {
            // Null seeds are skipped; an empty collection accepts no code.
            if (tohum == null) continue;
            // Checks the previous, current and next window, so the accepted codes together span
            // 900 seconds around now.
            for (long o = -1; o <= 1; o++) {
                if (esit(kod(guvenlik, kimlik, tohum, w + o), girilen)) return true;
            }
        }
        return false;
    }

    /** 6 karakterlik rastgele nonce. */
    private static final String HARFLER = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"; // 0,O,1,I yok
    /**
     * One shared generator serves both nonces and USB ids.
     */
    private static final SecureRandom RND = new SecureRandom();
    static String nonce() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) sb.append(HARFLER.charAt(RND.nextInt(HARFLER.length())));
        return sb.toString();
    }

    /** Sabit zamanlı eşitlik. */
    static boolean esit(String a, String b) {
        // The running time of MessageDigest.isEqual does not depend on where the first difference
        // lies; inputs of different lengths give false.
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    /** Baytları onaltılı metne çevir. */
    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // Masking with 0xff maps the signed byte to 0..255, so each byte yields exactly two
        // lowercase digits; -1 becomes "ff".
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    /** USB belge imzası: HMAC(anahtar, "usb|id|ad"). */
    static String usbImza(String anahtar, String id, String ad) {
        return hex(hmac(anahtar, "usb|" + id + "|" + ad));
    }

    /** Yeni USB belgesi üretir (JSON biçiminde, sürüm alanı v:1). */
    static String usbIcerik(String anahtar, String ad) {
        // Six random bytes become a 12-digit uppercase hex id, inside the 6 to 32 digits that P_ID
        // accepts.
        byte[] baytlar = new byte[6];
        RND.nextBytes(baytlar);
        String id = hex(baytlar).toUpperCase(java.util.Locale.ROOT);
        // Removes backslashes and control characters and turns double quotes into single quotes.
        // The name then holds no double quote, so P_AD reads back exactly the text that was
        // signed.
        String adTemiz = ad.replace("\\", "").replace("\"", "'").replaceAll("\\p{Cntrl}", "").trim();
        return "{\n  \"tur\": \"dalsara-e-kilit-usb\",\n  \"v\": 1,\n"
                + "  \"id\": \"" + id + "\",\n"
                + "  \"ad\": \"" + adTemiz + "\",\n"
                + "  \"olustu\": \"" + Instant.now().toString() + "\",\n"
                + "  \"imza\": \"" + usbImza(anahtar, id, adTemiz) + "\"\n}\n";
    }

    /**
     * Only the first match of each field is used. Ids may be in either case and are uppercased
     * after reading; a signature must be exactly 64 hex digits, the length of a hex HMAC-SHA256.
     */
    private static final java.util.regex.Pattern P_ID =
            java.util.regex.Pattern.compile("\"id\"\\s*:\\s*\"([0-9A-Fa-f]{6,32})\"");
    private static final java.util.regex.Pattern P_IMZA =
            java.util.regex.Pattern.compile("\"imza\"\\s*:\\s*\"([0-9a-fA-F]{64})\"");
    private static final java.util.regex.Pattern P_AD =
            java.util.regex.Pattern.compile("\"ad\"\\s*:\\s*\"([^\"]*)\"");

    /** USB belgesini yerel olarak doğrular: id+imza tutmalı ve id iptal listesinde olmamalı.
     *  Geçerliyse ad döner; değilse ya da hata olursa null. */
    static String usbGecerli(String guvenlik, java.io.File dosya, java.util.Set<String> iptaller) {
        if (guvenlik == null || guvenlik.isEmpty() || dosya == null || !dosya.isFile()) return null;
        try {
            // The size is checked before reading, so a larger file is never loaded.
            if (dosya.length() > 4096) return null; // belge en fazla 4 KB
            String icerik = new String(java.nio.file.Files.readAllBytes(dosya.toPath()),
                    StandardCharsets.UTF_8);
            java.util.regex.Matcher mId = P_ID.matcher(icerik), mImza = P_IMZA.matcher(icerik);
            if (!mId.find() || !mImza.find()) return null;
            // The id is uppercased to match what usbIcerik writes, so the revocation set must hold
            // uppercase ids for the lookup to hit.
            String id = mId.group(1).toUpperCase(java.util.Locale.ROOT);
            if (iptaller.contains(id)) return null;
            java.util.regex.Matcher mAd = P_AD.matcher(icerik);
            // A document without a name field is checked as if its name were the empty string.
            String ad = mAd.find() ? mAd.group(1) : "";
            String beklenen = usbImza(guvenlik, id, ad);
            // The stored signature is lowercased to match the output of hex.
            if (!esit(beklenen, mImza.group(1).toLowerCase(java.util.Locale.ROOT))) return null;
            // A valid document with an empty name gets a fixed label, so null always means
            // invalid.
            return ad.isEmpty() ? "USB anahtar" : ad;
        } catch (Exception e) {
            return null;
        }
    }

    /** Belgeden id'yi okur. */
    static String usbKimlik(java.io.File dosya) {
        // Reads the id with no size or signature check, returning null when reading fails or no id
        // is found.
        try {
            String icerik = new String(java.nio.file.Files.readAllBytes(dosya.toPath()),
                    StandardCharsets.UTF_8);
            java.util.regex.Matcher m = P_ID.matcher(icerik);
            return m.find() ? m.group(1).toUpperCase(java.util.Locale.ROOT) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Taranacak USB köklerini bulur. Windows'ta sistem sürücüsü atlanır; Linux'ta
     *  bağlama noktalarına bakılır (/media/$user, /run/media/$user, /media, /mnt). */
    static List<java.io.File> suruculer() {
        List<java.io.File> kokler = new ArrayList<>();
        if (System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("win")) {
            String sistem = String.valueOf(System.getenv().getOrDefault("SystemDrive", "C:"))
                    .toUpperCase(java.util.Locale.ROOT);
            for (java.io.File r : java.io.File.listRoots()) {
                // Skips every root whose path starts with SystemDrive, which falls back to "C:"
                // when the variable is unset.
                if (r.getPath().toUpperCase(java.util.Locale.ROOT).startsWith(sistem)) continue;
                if (r.exists() && r.getTotalSpace() > 0) kokler.add(r); // boş okuyucular atlanır
            }
        } else {
            String kull = System.getProperty("user.name", "");
            // Lists the directories directly under these four places; a missing or unreadable
            // place gives null and is skipped.
            for (String kok : new String[]{"/media/" + kull, "/run/media/" + kull, "/media", "/mnt"}) {
                java.io.File[] b = new java.io.File(kok).listFiles();
                if (b == null) continue;
                for (java.io.File d : b) {
                    if (!d.isDirectory()) continue;
                    // Under /media the entry named after the user is skipped, because its children
                    // were already collected through /media/<user>.
                    if (kok.equals("/media") && d.getName().equals(kull)) continue;
                    // The contains check keeps a directory from being listed twice when two places
                    // expose it.
                    if (d.getTotalSpace() > 0 && !kokler.contains(d)) kokler.add(d);
                }
            }
        }
        return kokler;
    }

    /** Site kodunu doğrular. Biçim: hex(HMAC(guvenlik, kimlik+"|"+site)). Tutmazsa false. */
    static boolean siteKoduDogru(String guvenlik, String kimlik, String kod, String site) {
        if (guvenlik == null || guvenlik.isEmpty() || kod == null || kod.isEmpty() || site == null) return false;
        // The expected code is lowercase hex and is compared as given, so an uppercase code fails.
        // The identity is part of the message, so a code matches only one identity.
        return esit(hex(hmac(guvenlik, kimlik + "|" + site)), kod);
    }

    /** Kod yayını imzası: HMAC(anahtar, "kodlar|surum|panel|acma"). */
    static String kodYayinImzasi(String anahtar, String surum, String panel, String acma) {
        return hex(hmac(anahtar, "kodlar|" + surum + "|" + panel + "|" + acma));
    }

    /** Güncelleme bilgisi imzası: HMAC(anahtar, "guncel|surum|platform|adres|ozet"). */
    static String guncelImzasi(String anahtar, String surum, String platform, String adres, String ozet) {
        return hex(hmac(anahtar, "guncel|" + surum + "|" + platform + "|" + adres + "|" + ozet));
    }

    /** Dosyanın onaltılı SHA-256'sı (güncelleme parmak izi için). */
    static String dosyaOzeti(java.io.File dosya) throws Exception {
        // Reads the file in 64 KiB blocks instead of loading it whole; the result is 64 lowercase
        // hex digits.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (java.io.InputStream is = new java.io.FileInputStream(dosya)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = is.read(buf)) > 0) md.update(buf, 0, n);
        }
        return hex(md.digest());
    }
}
