/*
 * Checks that a PDF can be signed twice with a key from a PKCS#12 file, the second time on the
 * already signed output, and that both signatures still verify. Each round asks SignPdfFile for a
 * Base64 hash, signs it locally and hands the result back with the temp file path.
 */
package com.jalrolix.signature.plugin;

import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;

import java.io.FileInputStream;
import java.security.*;
import java.security.cert.Certificate;

import org.apache.xml.security.utils.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class SignPdfFileTest {
    private static final String DIR = "src/test/resources/";

    @Test
    public void signsTwiceAndBothSignaturesVerify() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(DIR + "signer.p12"), "secret".toCharArray());
        PrivateKey key = (PrivateKey) ks.getKey("signer", "secret".toCharArray());
        Certificate[] chain = ks.getCertificateChain("signer");
        SignPdfFile signer = new SignPdfFile();
        String hash = signer.createHash(DIR + "input.pdf", "target/temp.pdf", chain, 1, DIR + "stamp.png", 50, 50, 250, 100, "first");
        signer.insertSignature(sign(key, hash), signer.getTmpFile(), "target/once.pdf");
        // Signs the once-signed output into a new field, so the first signature must survive the
        // second write.
        hash = signer.createHashEdit("target/once.pdf", "target/temp.pdf", chain, 1, null, 50, 150, 250, 250, "second",
                "Signer", "Director", "Hanoi", "0123", null, "1A", 2L, true, "Customer", "Fee");
        signer.insertSignatureFinal(sign(key, hash), signer.getTmpFile(), "target/twice.pdf", false);
        AcroFields fields = new PdfReader("target/twice.pdf").getAcroFields();
        assertTrue(fields.verifySignature("first").verify());
        assertTrue(fields.verifySignature("second").verify());
    }

    private String sign(PrivateKey key, String hash) throws Exception {
        // NONEwithRSA pads and signs the bytes exactly as given, so the fixed prefix plus the
        // decoded hash form the whole signed input.
        Signature rsa = Signature.getInstance("NONEwithRSA");
        rsa.initSign(key);
        rsa.update(Hex.decode("3021300906052b0e03021a05000414"));
        rsa.update(Base64.decode(hash));
        return Base64.encode(rsa.sign());
    }
}
