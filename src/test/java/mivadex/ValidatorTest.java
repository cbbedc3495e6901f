/*
 * Checks Validator.parseDocument on the two example files and on small F4103 documents built in
 * memory, comparing the returned errors and the fields left in an Info. radacina and declaratie
 * build the text, and valideaza writes it to a temporary file because parseDocument takes a path.
 * coduri then cuts each message down to its code, so most assertions compare ordered lists of
 * codes. Every call passes a null connection, and only extragerePerioada uses extraction flag 1.
 */
package mivadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dec.Info;

/**
 * Validarea, rezumatul si extragerea perioadei, prin mivadex.Validator ca in programul gazda.
 */
public class ValidatorTest {
    static final String NS = "mfp:anaf:dgti:f4103:declaratie:v2";
    // atributele unei radacini F4103 corecte, fara totalPlata_A
    static final String F4103 = "an=\"2024\" luna=\"3\" cui=\"12345674\" den=\"Magazin\" email=\"a@b.ro\" telefon=\"021\""
            + " cifP=\"1800101123450\" denP=\"Ion\" emailP=\"i@b.ro\" telP=\"072\" calP=\"1\" tip_unitate=\"1\"";

    @Rule
    public TemporaryFolder dosar = new TemporaryFolder();

    /**
     * JUnit creates a new instance for each test method, so only the calls inside one test share
     * this Validator. validareDeclaratie and unicitatePeDeclaratie rely on that sharing to show
     * that nothing carries over from one document to the next.
     */
    private final Validator validator = new Validator();

    /**
     * totalPlata_A is taken as given, not counted, so regulaR03 can write 2 over a single AMEF.
     * continut goes in verbatim, which lets structura insert nested or unclosed tags.
     */
    static String radacina(int totalPlata, String atribute, String continut) {
        return "<F4103 xmlns=\"" + NS + "\" totalPlata_A=\"" + totalPlata + "\" " + atribute + ">" + continut + "</F4103>";
    }

    // un tag AMEF pentru fiecare sir de atribute; totalPlata_A este numarul lor
    static String declaratie(String atribute, String... amef) {
        // Example: declaratie(F4103, a, b) gives <AMEF a/><AMEF b/> under a root with totalPlata_A
        // 2. With no strings the root is empty and the total is 0.
        StringBuilder continut = new StringBuilder();
        for (String a : amef)
            continut.append("<AMEF ").append(a).append("/>");
        return radacina(amef.length, atribute, continut.toString());
    }

    private List<String> valideaza(String xml, Info info, int extrage) throws Exception {
        File fisier = dosar.newFile();
        Files.writeString(fisier.toPath(), xml);
        return validator.parseDocument(fisier.getPath(), info, extrage, null, 0);
    }

    /**
     * Keeps the text before the first colon, so "R03: totalPlata_A (2) = ..." gives "R03". A
     * message with no colon makes indexOf return -1 and substring throw.
     */
    private List<String> coduri(List<String> erori) {
        List<String> coduri = new ArrayList<>();
        for (String eroare : erori)
            coduri.add(eroare.substring(0, eroare.indexOf(':')));
        return coduri;
    }

    private List<String> coduri(String xml) throws Exception {
        return coduri(valideaza(xml, new Info(), 0));
    }

    @Test
    public void validareDeclaratie() throws Exception {
        // The wrong example, parsed after the correct one on the same validator, must give exactly
        // these twenty codes in this order. A code is repeated for each occurrence: R19 twice,
        // R28.1 four times.
        assertEquals(List.of(), validator.parseDocument("examples/corect.xml", new Info(), 0, null, 0));
        // acelasi validator, al doilea document
        assertEquals(List.of("STRUCTURA", "R19", "R19", "R19.1", "R31.1", "data_doc", "cif_entit", "R33.1", "R34.1", "R37",
                "R20", "R43", "R22.1", "R28.1", "R28.1", "R28.1", "R28", "R28.1", "R03", "R16.1"),
                coduri(validator.parseDocument("examples/gresit.xml", new Info(), 0, null, 0)));
    }

    @Test
    public void rezumatDeclaratie() throws Exception {
        Info info = new Info();
        validator.parseDocument("examples/corect.xml", info, 0, null, 0);
        assertEquals(List.of("L", "2024", "3", "3", "4", "12345674", "Magazin Exemplu SRL"), List.of(info._tipPerioada,
                info._an, info._luna, info._perioada, info._sumaControl, info._cif, info._denumire));
        // alta_calit is expected as an empty string, not as a key missing from the map.
        assertEquals(Map.of("email", "contact@exemplu.ro", "telefon", "0212345678", "cifP", "1800101123450", "denP",
                "Ion Exemplu", "emailP", "ion@exemplu.ro", "telP", "0722123456", "calP", "1", "alta_calit", "",
                "tip_unitate", "1"), info._values);
    }

    @Test
    public void extragerePerioada() throws Exception {
        // With flag 1, both gresit.xml and a document whose AMEF is never closed must report
        // nothing, so reading has to stop once year and period are known. _sumaControl stays null
        // and _values stays empty.
        for (String xml : new String[] {Files.readString(new File("examples/gresit.xml").toPath()),
                "<F4103 xmlns=\"" + NS + "\" an=\"2025\" luna=\"12\" cui=\"1\"><AMEF><rupt></F4103>"}) {
            Info info = new Info();
            assertEquals(List.of(), valideaza(xml, info, 1));
            assertEquals(xml.contains("2025") ? "2025/12" : "2024/3", info._an + "/" + info._perioada);
            assertNull(info._sumaControl);
            assertEquals(Map.of(), info._values);
        }
    }

    @Test
    public void regulaR03() throws Exception {
        String xml = radacina(2, F4103, "<AMEF NUI=\"1234567890\" stare_AMEF=\"1\"/>");
        assertEquals(List.of("R03: totalPlata_A (2) = numarul de aparitii al tag-ului AMEF (1)"), valideaza(xml, new Info(), 0));
    }

    @Test
    public void regulaR16() throws Exception {
        // calP 2 without alta_calit gives R16.1, and calP 2 with it passes. calP 1 with alta_calit
        // gives R16.2. The AMEF itself is valid, so only R16 codes can appear.
        String amef = "NUI=\"1234567890\" stare_AMEF=\"1\"";
        assertEquals(List.of("R16.1"), coduri(declaratie(F4103.replace("calP=\"1\"", "calP=\"2\""), amef)));
        assertEquals(List.of(), coduri(declaratie(F4103.replace("calP=\"1\"", "calP=\"2\" alta_calit=\"Altul\""), amef)));
        assertEquals(List.of("R16.2"), coduri(declaratie(F4103 + " alta_calit=\"Altul\"", amef)));
    }

    @Test
    public void unicitatePeDeclaratie() throws Exception {
        // Two copies of a NUI and two of a series, notice number and date give one R19.1 and one
        // R20, not one per copy. The next document, on the same validator, uses the same values
        // without error.
        String nui = "NUI=\"1234567890\" stare_AMEF=\"1\"";
        String tripleta = "seriaI=\"S\" nr_aviz_ICI=\"1\" data_aviz_ICI=\"01.01.2024\" stare_AMEF=\"1\"";
        assertEquals(List.of("R19.1", "R20"), coduri(declaratie(F4103, nui, tripleta, nui, tripleta)));
        // o alta declaratie le poate folosi din nou
        assertEquals(List.of(), coduri(declaratie(F4103, nui, tripleta)));
    }

    @Test
    public void nuiSiTripleta() throws Exception {
        // A nine-digit NUI gives R19. A series and notice number without a date give R19.2 and
        // R22.1, and a NUI with only a date gives R22.1.
        assertEquals(List.of("R19"), coduri(declaratie(F4103, "NUI=\"123456789\" stare_AMEF=\"1\"")));
        assertEquals(List.of("R19.2", "R22.1"), coduri(declaratie(F4103, "seriaI=\"S\" nr_aviz_ICI=\"1\" stare_AMEF=\"1\"")));
        assertEquals(List.of("R22.1"), coduri(declaratie(F4103, "NUI=\"1234567890\" data_aviz_ICI=\"01.01.2024\" stare_AMEF=\"1\"")));
    }

    @Test
    public void sectiuni() throws Exception {
        // The trailing space in nui lets more attributes be appended. Used alone, it still
        // produces a well-formed AMEF.
        String nui = "NUI=\"1234567890\" ";
        assertEquals(List.of("R28.1"), coduri(declaratie(F4103, nui)));
        assertEquals(List.of("R28.1"), coduri(declaratie(F4103, nui + "stare_AMEF=\"1\" bifa_LA=\"1\"")));
        assertEquals(List.of("R31.2"), coduri(declaratie(F4103, nui + "stare_AMEF=\"1\" bifa_cor=\"1\"")));
        assertEquals(List.of("R33", "R34", "R36", "R37", "R38", "R40", "R41"),
                coduri(declaratie(F4103, nui + "factor_AMEF=\"2\" seria_F=\"F\"")));
        assertEquals(List.of("R33.1", "R35", "R40.1"), coduri(declaratie(F4103.replace("tip_unitate=\"1\"", "tip_unitate=\"2\""),
                nui + "factor_AMEF=\"1\" doc_AMEF=\"3\" data_doc=\"01.01.2024\" cif_entit=\"12345674\" den_entit=\"E\"")));
        assertEquals(List.of("R43", "R43"), coduri(declaratie(F4103, nui + "bifa_LA=\"1\" nr_doc=\"1\"")));
        assertEquals(List.of("R28.1", "R28.2", "R28.1"), coduri(declaratie(F4103, nui + "certif=\"MIIB\" nr_doc=\"1\" nr_F=\"1\"")));
    }

    @Test
    public void structura() throws Exception {
        // An empty root gives two STRUCTURA, an AMEF used as the root gives one, and an unknown
        // root attribute anul gives one.
        assertEquals(List.of("STRUCTURA", "STRUCTURA"), coduri(declaratie(F4103)));
        assertEquals(List.of("STRUCTURA"), coduri("<AMEF xmlns=\"" + NS + "\"/>"));
        assertEquals(List.of("STRUCTURA"), coduri(declaratie(F4103.replace("an=", "anul=\"2024\" an="), "NUI=\"1234567890\" stare_AMEF=\"1\"")));
        String amef = "<AMEF NUI=\"1234567890\" stare_AMEF=\"1\">";
        // Nested AMEF tags give two STRUCTURA plus R19.1 for the repeated NUI. An AMEF inside the
        // unknown alt adds no error of its own. An unclosed AMEF yields only the XML code, in
        // place of every other check.
        assertEquals(List.of("STRUCTURA", "STRUCTURA", "R19.1"), coduri(radacina(2, F4103, amef + amef + "</AMEF></AMEF>")));
        assertEquals(List.of("STRUCTURA"), coduri(radacina(1, F4103, amef + "<alt><AMEF/></alt></AMEF>")));
        assertEquals(List.of("XML"), coduri(radacina(1, F4103, amef)));
    }

    @Test
    public void atribute() throws Exception {
        // Each root attribute is broken at once: year 2017, a non-numeric month, a cui whose last
        // digit differs from the valid one, a 201-character den, an email without @, telefon
        // omitted, a changed last digit in cifP and a blank denP. The AMEF also carries the date
        // 30.02.2024 and a bad cif_F. Each of these errors is coded by its attribute's name,
        // listed in checking order and followed by R22.1.
        String atribute = "an=\"2017\" luna=\"x\" cui=\"12345675\" den=\"" + "d".repeat(201) + "\" email=\"a.ro\""
                + " cifP=\"1800101123451\" denP=\" \" emailP=\"i@b.ro\" telP=\"072\" calP=\"1\" tip_unitate=\"1\"";
        assertEquals(List.of("an", "luna", "cui", "den", "email", "telefon", "cifP", "denP", "data_aviz_ICI", "cif_F", "R22.1"),
                coduri(declaratie(atribute, "NUI=\"1234567890\" data_aviz_ICI=\"30.02.2024\" bifa_LA=\"1\""
                        + " nr_F=\"1\" data_F=\"01.01.2024\" cif_F=\"1800101123451\" den_F=\"F\"")));
    }
}
