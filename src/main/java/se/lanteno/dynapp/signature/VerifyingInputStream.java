/*
 * Wraps a stream so that every byte read is fed to a SignatureVerifier, and reaching end of stream
 * triggers verification. A mismatch is thrown from the read that returns -1, after all the data
 * has already been handed to the caller. Consumers must therefore read to the end before trusting
 * what they received.
 */
package se.lanteno.dynapp.signature;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

public class VerifyingInputStream extends InputStream {
    
    private final SignatureVerifier verifier;
    private InputStream source;

    public VerifyingInputStream(Context context, InputStream source, SignatureBytes signatureKey) throws IOException {
        try {
            this.verifier = new SignatureVerifier(context, signatureKey);
        } catch (GeneralSecurityException e) {
            throw new SignatureVerificationException(e);
        }
        this.source = source;
    }

    @Override
    public int available() throws IOException {
        return source.available();
    }

    @Override
    public int read() throws IOException {
        // A single-byte read feeds the byte only when data was returned; a -1 result runs
        // verification instead.
        int octet = source.read();
        if (octet != -1) {
            verifier.update((byte) octet);            
        } else {
            verifier.verify();
        }
        return octet;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return this.read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        // Only the len bytes actually read are fed to the verifier, so a zero-length read feeds
        // nothing.
        int len = source.read(buffer, offset, count);
        if (len == -1) {
            verifier.verify();
        } else {
            verifier.update(buffer, offset, len);            
        }
        return len;
    }

    @Override
    public void close() throws IOException {
        // Closes the wrapped source without verifying, so a stream closed before its end is never
        // checked.
        super.close();
        if (source != null) {
            source.close();
        }
    }

    @Override
    public boolean markSupported() {
        // mark/reset is not supported
        return false;
    }

}
