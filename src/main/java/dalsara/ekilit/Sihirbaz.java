/*
 * Runs a six-step setup window that copies form input into the shared Ayar object, saves it and
 * then hands control to the callback given at construction. goster builds the frame, header, step
 * list, card pages and Back/Next buttons. The page builders create the input fields that dogrula
 * and topla read later, so goster must run before either. Next validates only the current step,
 * then either shows the message or moves on through git, which also fills the summary on the last
 * page. Finishing collects the input again, marks setup done, writes settings, sets start-at-boot
 * and runs the callback, while closing the window offers only to exit the process.
 */
package dalsara.ekilit;

import dalsara.ui.Kit;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * Kurulum sihirbazı: yönetimi adım adım kurulumdan geçirir.
 * Tamamlanınca kilit başlatılır. Daha sonra değişiklikler Ayarlar'dan yapılır.
 */
final class Sihirbaz {

    /**
     * Step titles, whose indices are also the card names in govde, the step numbers checked in
     * dogrula and the bounds used by git; the last index is the summary and finish step.
     */
    static final String[] ADIMLAR = {
            "Hoş geldiniz", "Okul ve tahta", "Karekod ve USB", "Anahtar ve kumanda", "Seçenekler", "Özet"
    };

    private final Ayar ayar;
    private final Runnable bitince;

    private JFrame f;
    private final CardLayout kartlar = new CardLayout();
    private final JPanel govde = new JPanel(kartlar);
    /**
     * Index of the visible step, shared by git, ileriBas and the Back button's handler; it only
     * changes inside git.
     */
    private int adim = 0;
    private JPanel adimListe;
    private Kit.Btn geri, ileri;
    /**
     * Validation message line; it is reset to a single space rather than empty text so the label
     * keeps its line height when there is no message.
     */
    private JLabel uyari;

    // alanlar
    private JTextField okulF, okulAnahtariF, siteF, anahtarF, pinF, portF;
    /**
     * These controls, like the text fields above, stay null until goster builds the pages.
     */
    private JComboBox<String> sinifC, subeC;
    private JCheckBox kumandaC, otoC, usbC, acilisC;
    private JTextArea ozet;

    /**
     * Only stores its arguments; nothing is shown until goster is called, and bitince runs only
     * after a completed finish.
     */
    Sihirbaz(Ayar ayar, Runnable bitince) {
        this.ayar = ayar;
        this.bitince = bitince;
    }

    void goster() {
        f = new JFrame("Dalsara E‑Kilit · Kurulum Sihirbazı");
        Kit.decorate(f, Kit.Ico.SHIELD);
        // Closing is routed through the confirmation below. Yes ends the whole process without
        // writing settings, because kurulumTamam is set only in bitir; No leaves the wizard open.
        f.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        f.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                int c = JOptionPane.showConfirmDialog(f,
                        "Kurulum tamamlanmadı. Çıkılsın mı?\n(Kilit başlatılmaz; programı yeniden açınca sihirbaz tekrar gelir.)",
                        "Kurulumdan çık", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (c == JOptionPane.YES_OPTION) System.exit(0);
            }
        });

        JPanel kok = new JPanel(new BorderLayout());
        kok.setBackground(Kit.PAPER);
        kok.add(baslik(), BorderLayout.NORTH);

        // sol: adım listesi
        adimListe = new JPanel();
        adimListe.setLayout(new BoxLayout(adimListe, BoxLayout.Y_AXIS));
        adimListe.setBackground(Kit.PAPER2);
        adimListe.setBorder(new EmptyBorder(Kit.px(18), Kit.px(18), Kit.px(18), Kit.px(18)));
        // BorderLayout gives the WEST panel its preferred width but the container's full height,
        // so the height given here has no effect.
        adimListe.setPreferredSize(new Dimension(Kit.px(220), 10));
        kok.add(adimListe, BorderLayout.WEST);

        // gövde
        govde.setBackground(Kit.PAPER);
        // The card names "0" to "5" must match String.valueOf(adim) in git and the order of
        // ADIMLAR; adding a page means keeping all three in step.
        govde.add(sayfaHosgeldin(), "0");
        govde.add(sayfaOkul(), "1");
        govde.add(sayfaKarekod(), "2");
        govde.add(sayfaAnahtar(), "3");
        govde.add(sayfaSecenek(), "4");
        govde.add(sayfaOzet(), "5");
        kok.add(govde, BorderLayout.CENTER);

        // alt: uyarı + dugmeler
        JPanel alt = new JPanel(new BorderLayout());
        alt.setBackground(Kit.PAPER);
        alt.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Kit.LINE),
                new EmptyBorder(Kit.px(12), Kit.px(20), Kit.px(12), Kit.px(20))));
        uyari = Kit.label(" ", Font.BOLD, 13, Kit.RED);
        alt.add(uyari, BorderLayout.CENTER);

        JPanel dugmeler = new JPanel(new FlowLayout(FlowLayout.RIGHT, Kit.px(8), 0));
        dugmeler.setOpaque(false);
        geri = new Kit.Btn("Geri", Kit.Ico.BACK, Kit.PAPER2, Kit.NAVY);
        ileri = new Kit.Btn("İleri", Kit.Ico.NEXT, Kit.RED, Color.WHITE);
        geri.addActionListener(e -> git(adim - 1));
        ileri.addActionListener(e -> ileriBas());
        dugmeler.add(geri);
        dugmeler.add(ileri);
        alt.add(dugmeler, BorderLayout.EAST);
        kok.add(alt, BorderLayout.SOUTH);

        f.setContentPane(kok);
        Rectangle gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // The window is capped at the usable screen area less 40 pixels on each axis, so a small
        // screen gets a smaller window than Kit.px(900) by Kit.px(640).
        f.setSize(Math.min(Kit.px(900), gc.width - 40), Math.min(Kit.px(640), gc.height - 40));
        f.setLocationRelativeTo(null);
        // Called before the frame is shown so the step list is drawn and the Back button is hidden
        // on step 0 from the start.
        git(0);
        f.setVisible(true);
    }

    private JComponent baslik() {
        JComponent p = new JComponent() {
            protected void paintComponent(Graphics g0) {
                // A copy of the graphics context is painted on and disposed at the end, so the
                // clip, paint and font changes never leak to other components.
                Graphics2D g = (Graphics2D) g0.create();
                Kit.aa(g);
                int w = getWidth(), h = getHeight();
                g.setPaint(new GradientPaint(0, 0, Kit.NAVY2, w, h, Kit.NAVY));
                g.fillRect(0, 0, w, h);
                g.setColor(Kit.RED);
                g.fillRect(0, 0, w, Kit.px(4));
                // The logo side is the header height minus Kit.px(30), and both logos start
                // Kit.px(17) from the top; a missing image is simply skipped.
                int logoD = h - Kit.px(30);
                Image okul = Ekilit.resim("okul.png");
                if (okul != null) g.drawImage(okul, Kit.px(18), Kit.px(17), logoD, logoD, null);
                Image dalsara = Ekilit.resim("dalsara.jpg");
                if (dalsara != null) {
                    // The clip is saved, narrowed to a rounded square for the right-hand logo,
                    // then restored so the title text drawn next is not clipped.
                    Shape eski = g.getClip();
                    g.clip(new RoundRectangle2D.Float(w - logoD - Kit.px(18), Kit.px(17), logoD, logoD, Kit.px(12), Kit.px(12)));
                    g.drawImage(dalsara, w - logoD - Kit.px(18), Kit.px(17), logoD, logoD, null);
                    g.setClip(eski);
                }
                g.setColor(Color.WHITE);
                g.setFont(Kit.font(Font.BOLD, 19));
                // Upper-casing uses the Turkish locale so that a dotted lowercase i becomes İ. The
                // name comes from ayar.okul, which changes only when topla runs, so edits on step
                // 1 appear here only after the summary step is reached.
                g.drawString(ayar.okul.toUpperCase(Ekilit.TR), Kit.px(30) + logoD, Kit.px(44));
                g.setFont(Kit.font(Font.PLAIN, 14));
                g.setColor(new Color(255, 255, 255, 190));
                g.drawString("Akıllı Tahta E‑Kilit · Kurulum Sihirbazı", Kit.px(30) + logoD, Kit.px(68));
                g.dispose();
            }
        };
        p.setPreferredSize(new Dimension(10, Kit.px(92)));
        return p;
    }

    private void git(int a) {
        // Out-of-range targets are ignored, so Back on step 0 or Next past the end does nothing
        // here.
        if (a < 0 || a >= ADIMLAR.length) return;
        adim = a;
        uyari.setText(" ");
        // Reaching the summary copies every field into ayar before the text is built, so the
        // summary always reflects the current form.
        if (a == 5) ozetDoldur();
        kartlar.show(govde, String.valueOf(a));
        geri.setVisible(a > 0);
        ileri.setText(a == ADIMLAR.length - 1 ? "Bitir ve kilidi başlat" : "İleri");
        // adım listesini boya
        adimListe.removeAll();
        for (int i = 0; i < ADIMLAR.length; i++) {
            // Earlier steps get a check mark and green, the current one a number, bold and red,
            // later ones a number and muted; for a = 2 the list reads "✓  Hoş geldiniz", "✓  Okul
            // ve tahta", then "3.  Karekod ve USB" in bold.
            JLabel l = Kit.label((i < a ? "✓  " : (i + 1) + ".  ") + ADIMLAR[i],
                    i == a ? Font.BOLD : Font.PLAIN, 14, i == a ? Kit.RED : (i < a ? Kit.GREEN : Kit.MUTED));
            l.setBorder(new EmptyBorder(Kit.px(7), 0, Kit.px(7), 0));
            adimListe.add(l);
        }
        // The list is rebuilt from scratch on every move, so it must be laid out and repainted
        // again for the new labels to show.
        adimListe.revalidate();
        adimListe.repaint();
    }

    private void ileriBas() {
        // Only the step being left is checked. Since Back never validates, any later step is
        // reached only after every step before it has passed its check once more.
        String hata = dogrula(adim);
        if (hata != null) {
            uyari.setText(hata);
            return;
        }
        // On the last step dogrula returns null, so Finish always goes straight to bitir.
        if (adim == ADIMLAR.length - 1) bitir();
        else git(adim + 1);
    }

    /**
     * Returns the first failing rule's message for step a, or null; only steps 1 to 3 have rules.
     */
    private String dogrula(int a) {
        switch (a) {
            case 1:
                if (okulF.getText().trim().isEmpty()) return "Okul adını yazın.";
                return null;
            case 2:
                String ka = okulAnahtariF.getText().trim();
                // An empty key is allowed and turns QR and USB unlocking off in the summary; any
                // non-empty key shorter than 12 characters is rejected, so a value of 8 characters
                // fails.
                if (!ka.isEmpty() && ka.length() < 12) return "Kurulum anahtarı eksik görünüyor (AEK-XXXX-XXXX-XXXX-XXXX).";
                // Any trimmed text beginning with "http" passes this check.
                if (!siteF.getText().trim().startsWith("http")) return "Site adresi http:// ya da https:// ile başlamalı.";
                return null;
            case 3:
                // The key must be 4 to 8 digits and nothing else: "1234" passes, while "123" or
                // "12a4" fail.
                if (!anahtarF.getText().trim().matches("\\d{4,8}")) return "Yönetici anahtarı 4–8 rakam olmalı.";
                if (kumandaC.isSelected() && !pinF.getText().trim().matches("\\d{4,8}"))
                    return "Kumanda PIN'i 4–8 rakam olmalı.";
                // A PIN identical to the admin key is rejected; for example, both set to 1234
                // fail.
                if (pinF.getText().trim().equals(anahtarF.getText().trim()))
                    return "Kumanda PIN'i yönetici anahtarından farklı olmalı.";
                try {
                    // A non-number such as "abc" makes parseInt throw, which becomes the message
                    // below; "80" parses but fails the range, while "8080" passes.
                    int p = Integer.parseInt(portF.getText().trim());
                    if (p < 1024 || p > 65535) return "Port 1024–65535 arasında olmalı.";
                } catch (Exception e) {
                    return "Port bir sayı olmalı.";
                }
                return null;
        }
        return null;
    }

    /**
     * Copies every field into ayar without writing it. The port parse assumes step 3's check has
     * passed, which holds whenever the summary or finish step is reached.
     */
    private void topla() {
        ayar.okul = okulF.getText().trim();
        // Stored as class and section joined by a hyphen, e.g. "7-B", the form sayfaOkul splits
        // back apart.
        ayar.sinif = sinifC.getSelectedItem() + "-" + subeC.getSelectedItem();
        ayar.okulAnahtari = okulAnahtariF.getText().trim().toUpperCase(Locale.ROOT);
        // Trailing slashes are stripped, so an address ending in "//" loses both.
        ayar.site = siteF.getText().trim().replaceAll("/+$", "");
        ayar.anahtar = anahtarF.getText().trim();
        ayar.kumandaAcik = kumandaC.isSelected();
        ayar.kumandaPin = pinF.getText().trim();
        ayar.kumandaPort = Integer.parseInt(portF.getText().trim());
        ayar.otokilit = otoC.isSelected();
        ayar.usbCikincaKilitle = usbC.isSelected();
        ayar.acilistaBaslat = acilisC.isSelected();
    }

    private void ozetDoldur() {
        topla();
        // When no local address is returned, the summary shows the literal placeholder TAHTA-IP in
        // the remote address.
        String ip = Kumanda.yerelIp();
        StringBuilder s = new StringBuilder();
        s.append("Okul: ").append(ayar.okul).append('\n');
        s.append("Tahta: ").append(ayar.sinif).append("\n\n");
        s.append("YÖNETİCİ ANAHTARI: ").append(ayar.anahtar)
                .append("   ← not edin! Kilidi açar, programı kapatır.\n");
        if (ayar.kumandaAcik) {
            s.append("KUMANDA PIN'i: ").append(ayar.kumandaPin).append('\n');
            s.append("Kumanda adresi: http://").append(ip != null ? ip : "TAHTA-IP").append(':')
                    .append(ayar.kumandaPort).append("\n");
        } else {
            s.append("Kumanda: kapalı\n");
        }
        // Both QR and USB unlocking are reported as off whenever the setup key is empty, matching
        // the rule that an empty key is accepted on step 2.
        s.append("\nKarekodla açma: ").append(ayar.okulAnahtari.isEmpty() ? "KAPALI (kurulum anahtarı girilmedi)" : "açık").append('\n');
        s.append("USB anahtar: ").append(ayar.okulAnahtari.isEmpty() ? "KAPALI (kurulum anahtarı girilmedi)" : "açık").append('\n');
        s.append("Ders başında otomatik kilit: ").append(ayar.otokilit ? "evet" : "hayır").append('\n');
        s.append("Bilgisayar açılınca başlat: ").append(ayar.acilistaBaslat ? "evet" : "hayır").append("\n\n");
        s.append("Kilit ekranındaki «ACİL PANEL KAPATMA», okul yönetiminin sitede belirlediği kodla tahtayı kapatır. Programı kapatmak: kilidi açın → Ayarlar → «Programı kapat».\n");
        s.append("Anahtarı unutursanız: bilgisayarı başka bir kullanıcıyla açıp ayar dosyasını silebilirsiniz:\n  ")
                .append(ayar.dosya.getAbsolutePath());
        ozet.setText(s.toString());
        ozet.setCaretPosition(0);
    }

    /**
     * Order matters: input is collected and the done flag set before writing, and the window is
     * disposed before the callback runs. A non-null result from Otobaslat.ac is shown as a
     * warning, but setup still completes.
     */
    private void bitir() {
        topla();
        ayar.kurulumTamam = true;
        ayar.yaz();
        if (ayar.acilistaBaslat) {
            String h = Otobaslat.ac();
            if (h != null) JOptionPane.showMessageDialog(f, h, "Açılışta başlatma", JOptionPane.WARNING_MESSAGE);
        } else Otobaslat.kapat();
        f.dispose();
        bitince.run();
    }

    // ---------- sayfalar ----------

    private JPanel sayfa(String baslik, String aciklama) {
        // Builds a page whose rows 0 and 1 hold the heading and description, so every caller
        // places its own rows from 2 upward.
        JPanel p = new JPanel(new GridBagLayout());
        p.setBackground(Kit.PAPER);
        p.setBorder(new EmptyBorder(Kit.px(22), Kit.px(26), Kit.px(10), Kit.px(26)));
        GridBagConstraints c = gbc(0);
        p.add(Kit.label(baslik, Font.BOLD, 22, Kit.NAVY), c);
        c = gbc(1);
        // The description is wrapped in HTML with a fixed div width so the JLabel wraps long text
        // instead of widening the page.
        JLabel ac = Kit.label("<html><div style='width:" + Kit.px(450) + "px'>" + aciklama + "</div></html>",
                Font.PLAIN, 14, Kit.MUTED);
        ac.setBorder(new EmptyBorder(Kit.px(6), 0, Kit.px(14), 0));
        p.add(ac, c);
        return p;
    }

    /**
     * Constraints for a full-width row spanning both the label and field columns.
     */
    private static GridBagConstraints gbc(int y) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = y;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        return c;
    }

    /**
     * Puts a bold label in column 0 and the field, stretched horizontally, in column 1 on row y.
     */
    private void satir(JPanel p, int y, String etiket, JComponent alan) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = y;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(Kit.px(6), 0, Kit.px(6), Kit.px(14));
        p.add(Kit.label(etiket, Font.BOLD, 14, Kit.FG), c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        alan.setFont(Kit.font(Font.PLAIN, 15));
        p.add(alan, c);
    }

    /**
     * A glue row with weighty 1 after the last row takes the spare height, keeping the page
     * content pinned to the top.
     */
    private void doldur(JPanel p, int yson) {
        GridBagConstraints c = gbc(yson);
        c.weighty = 1;
        p.add(Box.createGlue(), c);
    }

    private JPanel sayfaHosgeldin() {
        JPanel p = sayfa("Dalsara E‑Kilit'e hoş geldiniz",
                "Bu sihirbaz akıllı tahtayı teneffüslerde kilitleyen <b>Dalsara E‑Kilit</b>'i kurar. "
                        + "Kilit ekranı saati, o anki dersi ve okulun duyurularını gösterir. "
                        + "Kilit; <b>karekod</b> (öğretmen telefonu + yoklama hesabı), <b>USB anahtar</b> ya da "
                        + "<b>yönetici anahtarı</b> ile açılır. Öğretmen aynı ağdaki telefonundan tahtayı "
                        + "<b>kumanda</b> edebilir, ekranı izleyebilir.<br><br>"
                        + "Kurulum birkaç dakika sürer. Okul idaresinin izniyle, okulun kendi tahtalarına kurun.");
        doldur(p, 2);
        return p;
    }

    private JPanel sayfaOkul() {
        JPanel p = sayfa("Okul ve tahta",
                "Bu tahtanın hangi sınıfta olduğunu seçin. Sınıf adı kilit ekranında ve karekodda kullanılır.");
        okulF = new JTextField(ayar.okul);
        // A stored value like "7-B" splits into "7" and "B". Without a hyphen the combos keep
        // their first items, and a value not among the choices leaves the combo's current
        // selection.
        String[] sb = ayar.sinif.split("-", 2);
        sinifC = new JComboBox<>(new String[]{"5", "6", "7", "8"});
        subeC = new JComboBox<>(new String[]{"A", "B", "C", "D", "E", "F", "G"});
        if (sb.length == 2) {
            sinifC.setSelectedItem(sb[0]);
            subeC.setSelectedItem(sb[1]);
        }
        satir(p, 2, "Okul adı", okulF);
        satir(p, 3, "Sınıf", sinifC);
        satir(p, 4, "Şube", subeC);
        doldur(p, 5);
        return p;
    }

    private JPanel sayfaKarekod() {
        JPanel p = sayfa("Karekod ve USB anahtar",
                "Karekodla ve USB anahtarla açma için okulun <b>kurulum anahtarı</b> gerekir. "
                        + "Bu anahtarı <b>kilitsitesi.example/e-kilit</b> → <b>Yönetici</b> bölümünden "
                        + "(yönetim şifresiyle) alın. Bütün tahtalarda aynıdır.<br>"
                        + "Boş bırakırsanız tahta yalnızca yönetici anahtarıyla açılır.");
        okulAnahtariF = new JTextField(ayar.okulAnahtari);
        okulAnahtariF.setToolTipText("Örnek: AEK-1A2B-3C4D-5E6F-7A8B");
        siteF = new JTextField(ayar.site);
        satir(p, 2, "Kurulum anahtarı", okulAnahtariF);
        satir(p, 3, "Site adresi", siteF);
        doldur(p, 4);
        return p;
    }

    private JPanel sayfaAnahtar() {
        JPanel p = sayfa("Yönetici anahtarı ve kumanda",
                "<b>Yönetici anahtarı</b> kilidi her zaman açar ve programı kapatır; bir yere not edin. "
                        + "<b>Kumanda</b> açıksa öğretmen, aynı okul ağındaki telefonundan kumanda PIN'iyle tahtayı yönetir.");
        anahtarF = new JTextField(ayar.anahtar);
        kumandaC = new JCheckBox("Telefondan kumanda (yerel ağ) açık", ayar.kumandaAcik);
        kumandaC.setOpaque(false);
        pinF = new JTextField(ayar.kumandaPin);
        portF = new JTextField(String.valueOf(ayar.kumandaPort));
        satir(p, 2, "Yönetici anahtarı", anahtarF);
        GridBagConstraints c = gbc(3);
        kumandaC.setFont(Kit.font(Font.PLAIN, 15));
        p.add(kumandaC, c);
        satir(p, 4, "Kumanda PIN'i", pinF);
        satir(p, 5, "Kumanda portu", portF);
        // Enables or disables the PIN and port fields to match the checkbox; it runs once for the
        // saved setting and again whenever the checkbox is clicked.
        Runnable etkinlestir = () -> {
            pinF.setEnabled(kumandaC.isSelected());
            portF.setEnabled(kumandaC.isSelected());
        };
        kumandaC.addActionListener(e -> etkinlestir.run());
        etkinlestir.run();
        doldur(p, 6);
        return p;
    }

    private JPanel sayfaSecenek() {
        JPanel p = sayfa("Seçenekler", "Kilidin nasıl davranacağını seçin. Bunları sonra tahtada Ayarlar'dan değiştirebilirsiniz.");
        otoC = new JCheckBox("Ders başında tahtayı kendiliğinden yeniden kilitle", ayar.otokilit);
        usbC = new JCheckBox("USB anahtar çıkarılınca kilitle", ayar.usbCikincaKilitle);
        acilisC = new JCheckBox("Bilgisayar açılınca kilidi başlat", ayar.acilistaBaslat);
        // Checkboxes take rows 2 to 4, so y is 5 when the glue row is added.
        int y = 2;
        for (JCheckBox b : new JCheckBox[]{otoC, usbC, acilisC}) {
            b.setOpaque(false);
            b.setFont(Kit.font(Font.PLAIN, 15));
            GridBagConstraints c = gbc(y++);
            c.insets = new Insets(Kit.px(4), 0, Kit.px(4), 0);
            p.add(b, c);
        }
        doldur(p, y);
        return p;
    }

    private JPanel sayfaOzet() {
        JPanel p = sayfa("Özet", "Aşağıdaki bilgileri <b>not edin</b>. «Bitir» dediğinizde kilit başlar.");
        // Left empty here; ozetDoldur writes the text each time step 5 is entered, and the area is
        // read-only and scrolls when the text is long.
        ozet = new JTextArea(12, 40);
        ozet.setEditable(false);
        ozet.setLineWrap(true);
        ozet.setWrapStyleWord(true);
        ozet.setFont(Kit.font(Font.PLAIN, 14));
        ozet.setBorder(new EmptyBorder(Kit.px(10), Kit.px(12), Kit.px(10), Kit.px(12)));
        ozet.setBackground(Kit.PAPER2);
        GridBagConstraints c = gbc(2);
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1;
        p.add(new JScrollPane(ozet), c);
        return p;
    }
}
