/*
 * Signs a PDF in two passes so that the private key never has to be passed in here. createHashNew
 * writes a copy in append mode with a visible signature field and a fixed-size empty Contents
 * slot. It then hashes the bytes around that slot and returns the attributes to sign together with
 * that hash. insertSignatureFinal wraps the external RSA signature in PKCS#7 and writes it as hex
 * into that same slot. Both calls need the same chain, field name, hash and signing date.
 */
package com.jalrolix.signature.pdf;

import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.*;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.*;

import org.bouncycastle.util.encoders.Hex;

public class PDFServerClientSignature {
    /**
     * Same as createHashNew with no extra appearance text, no page override and no timestamp line;
     * the render mode then depends only on whether a stamp image is given.
     */
    public List<byte[]> createHash(String inputFile, String tempFile, Certificate[] chain, int pageSign, String stamper, int llx,
            int lly, int urx, int ury, Date signDate, String fieldName) throws Exception {
        return createHashNew(inputFile, tempFile, chain, pageSign, stamper, llx, lly, urx, ury, signDate, fieldName,
                null, null, null, null, null, null, null, false, null, null);
    }

    public List<byte[]> createHashNew(String inputFile, String tempFile, Certificate[] chain, int pageSign, String stamper, int llx,
            int lly, int urx, int ury, Date signDate, String fieldName,
            String signerName, String signaturePosition, String location, String contactInfo, Long typeSign, String certSerial, Long pageSignNo, boolean clockCheck,
            String customer, String value) throws Exception {
        // The final true appends an incremental update, so signatures already in the input stay
        // valid; output goes straight to tempFile.
        PdfSignatureAppearance sap = PdfStamper.createSignature(new PdfReader(inputFile), new FileOutputStream(tempFile), '\0', null, true).getSignatureAppearance();
        // pageSignNo, when given, wins over pageSign.
        sap.setVisibleSignature(new Rectangle(llx, lly, urx, ury), pageSignNo != null ? pageSignNo.intValue() : pageSign, fieldName);
        // Only the chain is set, with no private key, because the signature is made externally.
        sap.setCrypto(null, chain, null, PdfSignatureAppearance.SELF_SIGNED);
        Calendar cal = Calendar.getInstance();
        cal.setTime(signDate);
        sap.setSignDate(cal);
        sap.setAcro6Layers(true);
        if (stamper != null) {
            sap.setSignatureGraphic(Image.getInstance(stamper));
        }
        // An explicit typeSign wins; otherwise a stamp image gives a graphic look and no image
        // gives a text description.
        sap.setRender(typeSign != null ? typeSign.intValue() : stamper != null ? PdfSignatureAppearance.SignatureRenderGraphic : PdfSignatureAppearance.SignatureRenderDescription);
        sap.setReason(signaturePosition);
        sap.setLocation(location);
        sap.setContact(contactInfo);
        if (signerName != null) {
            // clockCheck adds the default text of signDate as the last line.
            sap.setLayer2Text(signerName + "\n" + signaturePosition + "\n" + certSerial + "\n" + customer + "\n" + value + (clockCheck ? "\n" + signDate : ""));
        }
        sap.setCryptoDictionary(new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED));
        // Reserves 8192*2+2 = 16386 bytes for Contents: 8192 signature bytes as hex plus the two
        // angle brackets.
        sap.preClose(Map.of(PdfName.CONTENTS, 8192 * 2 + 2));
        // The range stream is the whole file minus that slot, so this SHA-1 is what the signature
        // must cover.
        byte[] hash = MessageDigest.getInstance("SHA1").digest(sap.getRangeStream().readAllBytes());
        PdfDictionary dic = new PdfDictionary();
        // Fills the slot with zeros for now; insertSignatureFinal overwrites them in place.
        dic.put(PdfName.CONTENTS, new PdfString(new byte[8192]).setHexWriting(true));
        sap.close(dic);
        // Element 0 is what the external signer must sign; element 1 is the hash to pass back to
        // insertSignature.
        return Arrays.asList(new PdfPKCS7(null, chain, null, "SHA1", null, false).getAuthenticatedAttributeBytes(hash, cal, null), hash);
    }

    public void insertSignature(String tmpFile, String outFile, String fieldName, byte[] hash, byte[] signature,
            Certificate[] chain, Date signDate) throws Exception {
        insertSignatureFinal(tmpFile, outFile, fieldName, hash, signature, chain, signDate, false);
    }

    /**
     * signDate must equal the one given to createHashNew, since the signed attributes embed the
     * signing time and are rebuilt here.
     */
    public void insertSignatureFinal(String tmpFile, String outFile, String fieldName, byte[] hash, byte[] signature,
            Certificate[] chain, Date signDate, boolean useTimestamp) throws Exception {
        PdfPKCS7 sgn = new PdfPKCS7(null, chain, null, "SHA1", null, false);
        sgn.setExternalDigest(signature, null, "RSA");
        Calendar cal = Calendar.getInstance();
        cal.setTime(signDate);
        // With useTimestamp, the TSA URL comes from the tsaUrl system property.
        byte[] hex = Hex.encode(sgn.getEncodedPKCS7(hash, cal, useTimestamp ? new TSAClientBouncyCastle(System.getProperty("tsaUrl")) : null, null));
        // ByteRange[1] is the length of the first signed range, which ends at the Contents '<'; +1
        // skips it, so ByteRange [0, 1000, 17386, ...] puts the hex at offset 1001.
        int start = new PdfReader(tmpFile).getAcroFields().getSignatureDictionary(fieldName).getAsArray(PdfName.BYTERANGE).getAsNumber(1).intValue() + 1;
        byte[] content = Files.readAllBytes(Path.of(tmpFile));
        // Room is 16384 chars: longer hex throws BufferOverflowException, and shorter hex leaves
        // the trailing zeros as padding.
        ByteBuffer.wrap(content, start, 8192 * 2).put(hex);
        Files.write(Path.of(outFile), content);
    }
}
