/*
 * Runs Validator.parseDocument with a real connection, then reads the f4103_loader tables back
 * through a second connection to the same URL. The primary connection has autocommit off, so
 * citire sees only what the validator commits. A refused declaration must leave all four table
 * counts unchanged. Nothing is deleted between tests, so each test finds its declaration as the
 * highest id.
 */
package mivadex.v0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import dec.Info;
import mivadex.Validator;
import mivadex.VerificareSemnaturaTest;

/**
 * Scrierea declaratiilor pe conexiunea primara si pe conAmef, in PostgreSQL-ul pornit de teste.sh
 * (proprietatea f4103.test.url); ambele conexiuni folosesc aceeasi baza.
 */
public class StocareTest {
    private static final String URL = System.getProperty("f4103.test.url");

    private Connection primara;
    private Connection citire;

    @Before
    public void conectare() throws Exception {
        // Set again before every test because faraConAmef clears it and JUnit fixes no test order.
        System.setProperty("conAmef.url", URL);
        primara = DriverManager.getConnection(URL);
        // With autocommit off, rows become visible to citire only if the validator commits, which
        // is what the count comparisons rely on.
        primara.setAutoCommit(false);
        citire = DriverManager.getConnection(URL);
    }

    @After
    public void inchidere() throws Exception {
        primara.close();
        citire.close();
    }

    /**
     * _decId is set before the call. inlocuireCuOptiunea1 passes the earlier declaration's id
     * together with option 1.
     */
    private List<String> stocheaza(String fisier, int optiune, long decId) throws Exception {
        Info info = new Info();
        info._decId = decId;
        return new Validator().parseDocument(fisier, info, 0, primara, optiune);
    }

    // fiecare rand, cu coloanele unite prin |
    private List<String> randuri(String sql, Object... parametri) throws Exception {
        // Binds parameters by position starting at 1 and joins each row's columns with |, a null
        // column becoming the text "null". For example, a row (2024, null) gives "2024|null",
        // which the certif test later splits again on |.
        List<String> randuri = new ArrayList<>();
        try (PreparedStatement ps = citire.prepareStatement(sql)) {
            for (int i = 0; i < parametri.length; i++)
                ps.setObject(i + 1, parametri[i]);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                StringBuilder rand = new StringBuilder(String.valueOf(rs.getObject(1)));
                for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++)
                    rand.append('|').append(rs.getObject(i));
                randuri.add(rand.toString());
            }
        }
        return randuri;
    }

    private long ultimulId() throws Exception {
        // coalesce gives 0 on an empty table. The highest id is taken as the declaration just
        // stored, which holds only while nothing else writes to the table.
        return Long.parseLong(randuri("select coalesce(max(id), 0) from f4103_loader.f4103").get(0));
    }

    // numarul de randuri al fiecarui tabel
    private List<String> numere() throws Exception {
        // One row of four counts, compared before and after a call to show that no table gained a
        // row.
        return randuri("select (select count(*) from f4103_loader.f4103), (select count(*) from f4103_loader.amef),"
                + " (select count(*) from f4103_loader.f4103_con2), (select count(*) from f4103_loader.amef_con2)");
    }

    @Test
    public void stocareDeclaratie() throws Exception {
        assertEquals(List.of(), stocheaza("examples/corect.xml", 0, 0));
        long id = ultimulId();
        // Number and date come from the primary row and are expected again at the end of the con2
        // copy.
        List<String> primar = randuri("select id, nr_inregistrare, data_inregistrare from f4103_loader.f4103 where id = ?", id);
        assertEquals(List.of("2024|3|4|12345674|Magazin Exemplu SRL|contact@exemplu.ro|0212345678|1800101123450|Ion Exemplu"
                + "|ion@exemplu.ro|0722123456|1|null|0"), randuri("select an, luna, totalPlata_A, cui, den, email, telefon,"
                + " cifP, denP, emailP, telP, calP, alta_calit, optiune from f4103_loader.f4103 where id = ?", id));
        // corect.xml stores four AMEF rows, matching its totalPlata_A of 4, and only one of them
        // has cif_entit.
        assertEquals(List.of("null", "76543210", "null", "null"), randuri("select cif_entit from f4103_loader.amef where dec_id = ?", id));
        // id-ul, numarul si data primite de la primara
        assertEquals(List.of("2024|3|4|12345674|Magazin Exemplu SRL|contact@exemplu.ro|0212345678|1800101123450|Ion Exemplu"
                + "|ion@exemplu.ro|0722123456|1|null|" + primar.get(0) + "|1"),
                randuri("select * from f4103_loader.f4103_con2 where dec_id = ?", id));
        // These are the three rows without certif, with NUI nulls first, so the row identified
        // only by series and notice number comes before the two with a NUI.
        assertEquals(List.of("null|AB123|77|15.01.2024|null|2|1|null|CT|501|20.03.2024|76543210|Service Exemplu SRL|null|null|null|null|null|null|null|null",
                "1234567890|null|null|null|null|null|null|null|null|null|null|null|null|null|null|null|null|null|null|null|2",
                "1234567891|null|null|null|null|null|null|null|null|null|null|null|null|1|1|FX|88|05.03.2024|1800101123450|Ion Exemplu|null"),
                randuri("select NUI, seriaI, nr_aviz_ICI, data_aviz_ICI, rezervat, factor_AMEF, doc_AMEF, doc_alte_AMEF, seria_doc,"
                        + " nr_doc, data_doc, cif_entit, den_entit, bifa_LA, bifa_cor, seria_F, nr_F, data_F, cif_F, den_F, stare_AMEF"
                        + " from f4103_loader.amef_con2 where dec_id = ? and certif is null order by NUI nulls first", id));
        // lantul lung, impartit la 3900 de caractere, si certificatul final verificat
        String[] certif = randuri("select NUI, certif, certif1, certif2, certif_final from f4103_loader.amef_con2"
                + " where dec_id = ? and certif is not null", id).get(0).split("\\|");
        // The chain is split over certif and certif1, and certif holds exactly 3900 characters.
        // Joined, the two give back the example's attribute, and certif2 stays null. certif_final
        // holds the final certificate in base64.
        assertEquals("1234567892", certif[0]);
        assertEquals(3900, certif[1].length());
        assertEquals(VerificareSemnaturaTest.certif("corect.xml"), certif[1] + certif[2]);
        assertEquals("null", certif[3]);
        X509Certificate fin = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certif[4])));
        assertEquals("CN=Final Test B,O=Test F4103,C=RO", fin.getSubjectX500Principal().getName());
    }

    @Test
    public void inlocuireCuOptiunea1() throws Exception {
        assertEquals(List.of(), stocheaza("examples/corect.xml", 0, 0));
        long vechi = ultimulId();
        assertEquals(List.of(), stocheaza("examples/corect.xml", 1, vechi));
        long nou = ultimulId();
        // After the replacement the old id has no rows left in either con2 table. The new id has
        // one declaration and four AMEF rows, and its primary row stores optiune 1.
        assertEquals(List.of("0|0", "1|4"), randuri("select (select count(*) from f4103_loader.f4103_con2 where dec_id = ?),"
                + " (select count(*) from f4103_loader.amef_con2 where dec_id = ?) union all select"
                + " (select count(*) from f4103_loader.f4103_con2 where dec_id = ?),"
                + " (select count(*) from f4103_loader.amef_con2 where dec_id = ?)", vechi, vechi, nou, nou));
        assertEquals(List.of("1"), randuri("select optiune from f4103_loader.f4103 where id = ?", nou));
    }

    @Test
    public void eroareDeRegulaNuScrieNimic() throws Exception {
        List<String> inainte = numere();
        // gresit.xml fails with R03 among other errors, and no table gains a row.
        assertTrue(stocheaza("examples/gresit.xml", 0, 0).contains("R03: totalPlata_A (5) = numarul de aparitii al tag-ului AMEF (8)"));
        assertEquals(inainte, numere());
    }

    @Test
    public void faraConAmef() throws Exception {
        // Without conAmef.url, the first error is the BD error about the secondary connection, and
        // neither side stores anything.
        System.clearProperty("conAmef.url");
        List<String> inainte = numere();
        List<String> erori = stocheaza("examples/corect.xml", 0, 0);
        assertEquals("BD: conectare la BD secundara: java.lang.IllegalStateException: conexiunea conAmef nu este configurata"
                + " (conAmef.url)", erori.get(0));
        assertEquals(inainte, numere());
    }

    @Test
    public void validariFinaleCon2() throws Exception {
        DbAccessImpl db = new DbAccessImpl();
        db.connectDB2(0, 0);
        // nicio declaratie scrisa in sesiune
        assertEquals("Declaratia nu are nicio inregistrare AMEF", db.validariFinaleCon2());
    }
}
