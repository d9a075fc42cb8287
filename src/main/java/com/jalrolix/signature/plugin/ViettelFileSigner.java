/*
 * Contract for a two-step file signer: one call returns a hash to sign elsewhere, and the other
 * writes the Base64 signature into the output file.
 */
package com.jalrolix.signature.plugin;

import java.security.cert.Certificate;

public abstract class ViettelFileSigner {
    public abstract String createHash(String inputFile, String tempFile, Certificate[] chain, int pageSign, String stamper, int llx,
            int lly, int urx, int ury, String fieldName) throws Exception;

    public abstract void insertSignature(String base64Signature, String tmpFile, String outFile) throws Exception;
}
