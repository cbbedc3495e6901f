/*
 * Checks VerificareSemnatura on base64 certificate chains, taken from test resources or from the
 * first certif attribute of an example file. verificare returns null when it accepts a chain and
 * an Eroare otherwise. getX509Cert then gives the final certificate of the chain just accepted.
 * Also checks that StringtoCertificate and getCertBase64 convert a certificate both ways without
 * loss.
 */
package mivadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Lanturile de test: lant2 (radacina + final), lant3 din examples/corect.xml (radacina + intermediar
 * + final), un singur certificat din examples/gresit.xml, radacini (doua radacini).
 */
public class VerificareSemnaturaTest {
    static final String LANT_INCORECT = "Lantul de incredere nu a putut fi verificat / este incorect";

    private final VerificareSemnatura verificare = new VerificareSemnatura();

    /**
     * Reads the resource from the classpath and trims it, so a trailing newline does not reach the
     * base64 decoding.
     */
    static String resursa(String nume) throws Exception {
        return new String(VerificareSemnaturaTest.class.getResourceAsStream("/certificate/" + nume).readAllBytes()).trim();
    }

    // primul atribut certif al exemplului
    public static String certif(String exemplu) throws Exception {
        // This is public because StocareTest compares stored columns with it. When the file has no
        // certif attribute, find returns false and group throws IllegalStateException.
        Matcher m = Pattern.compile("certif=\"([^\"]+)\"").matcher(Files.readString(Path.of("examples", exemplu)));
        m.find();
        return m.group(1);
    }

    private String subiect(X509Certificate cert) {
        return cert.getSubjectX500Principal().getName();
    }

    @Test
    public void lanturiCorecte() throws Exception {
        assertNull(verificare.verificare(resursa("lant2.b64")));
        assertEquals("CN=Final Test A,O=Test F4103,C=RO", subiect(verificare.getX509Cert()));
        assertNull(verificare.verificare(certif("corect.xml")));
        assertEquals("CN=Final Test B,O=Test F4103,C=RO", subiect(verificare.getX509Cert()));
    }

    @Test
    public void lanturiGresite() throws Exception {
        // A single certificate, two self-signed roots and bad base64 are all refused. The first
        // two share one message and differ in eroriReale, whose entries end in a newline, while
        // bad base64 gets a message of its own.
        Eroare eroare = verificare.verificare(certif("gresit.xml"));
        assertEquals(LANT_INCORECT, eroare.getEroareFrumoasa());
        assertEquals(List.of("Trebuie specificate cel putin 2 certificate X509 (root + intermediar + final sau root + final)\n"),
                eroare.getEroriReale());
        eroare = verificare.verificare(resursa("radacini.b64"));
        assertEquals(LANT_INCORECT, eroare.getEroareFrumoasa());
        assertEquals(List.of("Ati specificat mai mult de un certificat root X509 (self-signed)\n"), eroare.getEroriReale());
        eroare = verificare.verificare("MIIB corupt");
        assertEquals("Eroare obtinere certificate; format base64 corupt", eroare.getEroareFrumoasa());
        // No chain was accepted in this test, so no final certificate is available.
        assertNull(verificare.getX509Cert());
    }

    @Test
    public void conversii() throws Exception {
        X509Certificate cert = VerificareSemnatura.StringtoCertificate(certif("gresit.xml"));
        byte[] der = Base64.getDecoder().decode(VerificareSemnatura.getCertBase64(cert));
        assertEquals(cert, CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)));
        assertEquals("CN=Final Test A,O=Test F4103,C=RO", subiect(cert));
    }
}
