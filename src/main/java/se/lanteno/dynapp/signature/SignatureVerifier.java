/*
 * Checks SHA1withRSA signatures against the certificate in the asset
 * "content-signer-certificate.pem", which is loaded once and shared by all instances. An instance
 * built with a SignatureBytes streams data through update and compares it with verify. The
 * one-argument constructor keeps no stream state, so its update and verify calls throw
 * IllegalStateException. verifyOnce checks a whole buffer against a given signature.
 */
package se.lanteno.dynapp.signature;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SignatureVerifier {

    /**
     * Loaded lazily by loadCertificate, then reused by every instance and by verifyOnce.
     */
    private static X509Certificate rootCertificate = null; 

    private final SignatureBytes signatureKey;
    private final Signature signature;

    /**
     * Records a successful verify so that repeated calls, such as a stream reaching -1 twice, skip
     * Signature.verify. That call resets the engine, and checking again against the reset state
     * would fail. Any update clears this flag.
     */
    private boolean verified = false;

    public SignatureVerifier(Context context) throws IOException, CertificateException {
        loadCertificate(context);
        this.signatureKey = null;
        this.signature = null;
    }
    
    public SignatureVerifier(Context context, SignatureBytes signatureKey) throws IOException, InvalidKeyException, NoSuchAlgorithmException, CertificateException {
        loadCertificate(context);
        this.signatureKey = signatureKey;
        this.signature = Signature.getInstance("SHA1withRSA");
        signature.initVerify(rootCertificate);
    }

    /**
     * Feeds a slice of data into the running check. Engine failures are rethrown as
     * SignatureVerificationException.
     */
    public void update (byte[] buffer, int offset, int length) throws SignatureVerificationException {
        if (signature == null) {
            throw new IllegalStateException("Streaming mode not available without signature in constructor.");
        }
        try {
            signature.update(buffer, offset, length);
            verified = false;
        } catch (SignatureException e) {
            throw new SignatureVerificationException(e);
        }
    }

    public void update (byte octet) throws SignatureVerificationException {
        if (signature == null) {
            throw new IllegalStateException("Streaming mode not available without signature in constructor.");
        }
        try {
            signature.update(octet);
            verified = false;
        } catch (SignatureException e) {
            throw new SignatureVerificationException(e);
        }
    }

    /**
     * Compares all data fed so far with the stored signature bytes, and returns at once on later
     * calls until update runs again. Because the engine resets after a verify, a later check
     * covers only the data fed after the last successful verify.
     */
    public void verify() throws SignatureVerificationException {
        if (signature == null) {
            throw new IllegalStateException("Streaming mode not available without signature in constructor.");
        }
        try {
            if (!verified) {
                if (!signature.verify(signatureKey.signature)) {
                    throw new SignatureVerificationException("Failed to verify signature");
                }
                verified = true;
            }
        } catch (SignatureException e) {
            throw new SignatureVerificationException(e);
        }
    }

    private static void loadCertificate(Context context) throws IOException, CertificateException {
        // The PEM asset is read only on first use, and its stream is closed even if parsing fails.
        if (rootCertificate == null) {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            InputStream in = context.getAssets().open("content-signer-certificate.pem");
            try {
                rootCertificate = (X509Certificate) factory.generateCertificate(in);
            } finally {
                in.close();
            }
        }
    }
    
    /**
     * Uses a fresh Signature on each call, so the streaming state is never touched. Any failure,
     * including a mismatch or a missing algorithm, surfaces as SignatureVerificationException with
     * the original exception as its cause.
     */
    public void verifyOnce(byte[] buffer, SignatureBytes signature) throws SignatureVerificationException {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(rootCertificate);
            sig.update(buffer);
            if (!sig.verify(signature.signature)) {
                throw new GeneralSecurityException("Failed to verify signature");
            }
        } catch (Exception e) {
            throw new SignatureVerificationException(e);
        }
    }

}
