/*
 * Removal from this board: Vazgeç changes nothing; confirming on a board where the permission file
 * can't be written reports why and leaves the board as it was.
 */
package dalsara.ekilit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class KaldirmaTest {

    @Test
    void onayIsterIzinYazilamazsaNedeniniSoyler() {
        Assumptions.assumeFalse(Kaldirma.DIZIN.exists(), "kurulu tahta");
        Ekilit e = new Ekilit();
        SwingUtilities.invokeLater(() -> Kaldirma.baslat(e));
        Arac.yanitla(Arac.pencere("Sistemi kaldır"), "Vazgeç");
        assertTrue(Arac.bekle(() -> !e.dialogOpen, 3000));

        SwingUtilities.invokeLater(() -> Kaldirma.baslat(e));
        Arac.yanitla(Arac.pencere("Sistemi kaldır"), "Evet, sistemi kaldır");
        Window hata = Arac.ileti("Kaldırma izni yazılamadı");
        assertNotNull(hata);
        assertFalse(e.dialogOpen);
        assertFalse(Kaldirma.IZIN.exists());
        Arac.yanitla(hata, JOptionPane.OK_OPTION);
    }
}
