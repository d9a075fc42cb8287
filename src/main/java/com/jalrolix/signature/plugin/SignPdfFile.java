/*
 * Signs a PDF in two phases. First, createHash or createHashEdit asks PDFServerClientSignature to
 * prepare a temporary file and returns a Base64 SHA-1 digest of the first returned byte array, for
 * an external signer to sign. Then insertSignature or insertSignatureFinal embeds the
 * Base64-decoded signature into that temporary file and writes the output file. The field name,
 * kept hash, chain and sign date travel between the two phases in instance fields, so a create
 * call or the setters must fill them on the same instance before an insert call.
 */
package com.jalrolix.signature.plugin;

import com.jalrolix.signature.pdf.PDFServerClientSignature;

import java.io.File;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.List;

import org.apache.xml.security.utils.Base64;

public class SignPdfFile extends ViettelFileSigner {
    private String tmpFile;
    private Date signDate;
    /**
     * Second element of the list from the prepare step, passed back unchanged when the signature
     * is inserted.
     */
    private byte[] hash;
    private Certificate[] chain;
    private String fieldName;
    private List<String> listfieldName;
    
    @Override
    public String createHash(String inputFile, String tempFile, Certificate[] chain, int pageSign, String stamper, int llx,
            int lly, int urx, int ury, String fieldName) throws Exception {
        PDFServerClientSignature pdfSig = new PDFServerClientSignature();
        File temp = new File(tempFile);
        // This one Date is both handed to the prepare step and stored, so insertion reuses the
        // exact signing time baked into the temporary file.
        Date signDate = new Date();
        this.fieldName = fieldName;
        List<byte[]> lstHash = pdfSig.createHash(inputFile, temp.getAbsolutePath(), chain, pageSign,stamper, llx, lly, urx, ury, signDate, this.fieldName);
        this.tmpFile = temp.getAbsolutePath();
        this.signDate = signDate;
        // Index 1 is kept for insertion, while index 0 is digested and returned below, so the
        // returned list must have at least two elements.
        this.hash = lstHash.get(1);
        this.chain = chain;
        return Base64.encode(encodeData(lstHash.get(0), "SHA1"));
    }

    public String createHashEdit(String inputFile, String tempFile, Certificate[] chain, int pageSign, String stamper, int llx,
            int lly, int urx, int ury, String fieldName, 
            String signerName,String signaturePosition, String location, String contactInfo, Long typeSign, String certSerial, Long pageSignNo, boolean clockCheck, 
            String customer, String value) throws Exception {
        PDFServerClientSignature pdfSig = new PDFServerClientSignature();
        File temp = new File(tempFile);
        Date signDate = new Date();
        this.fieldName = fieldName;
        // Same flow as createHash, but createHashNew also receives signer, location, contact and
        // other appearance details.
        List<byte[]> lstHash = pdfSig.createHashNew(inputFile, temp.getAbsolutePath(), chain, pageSign,stamper, llx, lly, urx, ury, signDate, this.fieldName,
                signerName, signaturePosition, location, contactInfo, typeSign,certSerial , pageSignNo, clockCheck, customer, value);
        this.tmpFile = temp.getAbsolutePath();
        this.signDate = signDate;
        this.hash = lstHash.get(1);
        this.chain = chain;
        return Base64.encode(encodeData(lstHash.get(0), "SHA1"));
    }
    
    @Override
    public void insertSignature(String base64Signature, String tmpFile, String outFile) throws Exception {
        PDFServerClientSignature pdfSig = new PDFServerClientSignature();
        // The tmpFile argument is used here, not the stored field, so callers typically pass
        // getTmpFile().
        pdfSig.insertSignature(tmpFile, outFile, this.fieldName, this.hash, Base64.decode(base64Signature), this.chain, this.signDate);
    }
    
    public void insertSignatureFinal(String base64Signature, String tmpFile, String outFile, boolean useTimestamp) throws Exception {
        PDFServerClientSignature pdfSig = new PDFServerClientSignature();
        pdfSig.insertSignatureFinal(tmpFile, outFile, this.fieldName, this.hash, Base64.decode(base64Signature), this.chain, this.signDate, useTimestamp);
    }
    
    /**
     * An algorithm name that MessageDigest does not recognise throws NoSuchAlgorithmException.
     */
    private byte[] encodeData(byte[] originalData, String algorithm) throws Exception {
        return MessageDigest.getInstance(algorithm).digest(originalData);
    }

    public String getTmpFile() {
        return tmpFile;
    }

    public void setTmpFile(String tmpFile) {
        this.tmpFile = tmpFile;
    }

    public Date getSignDate() {
        return signDate;
    }

    public void setSignDate(Date signDate) {
        this.signDate = signDate;
    }

    public byte[] getHash() {
        return hash;
    }

    public void setHash(byte[] hash) {
        this.hash = hash;
    }

    public Certificate[] getChain() {
        return chain;
    }

    public void setChain(Certificate[] chain) {
        this.chain = chain;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
