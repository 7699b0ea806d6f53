/*
 * IOException subtype for signature failures, so stream code can pass them on as I/O errors. The
 * wrapping constructor copies the cause's message and keeps the cause attached.
 */
package se.lanteno.dynapp.signature;

import java.io.IOException;

public class SignatureVerificationException extends IOException {

    public SignatureVerificationException(String msg) {
        super(msg);
    }

    public SignatureVerificationException(Exception cause) {
        super(cause.getMessage());
        initCause(cause);
    }

}
