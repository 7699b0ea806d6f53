/*
 * Holds raw signature bytes; the array is stored as passed and is read directly by
 * SignatureVerifier.
 */
package se.lanteno.dynapp.signature;

public class SignatureBytes {

    protected final byte[] signature;
    
    public SignatureBytes(byte[] signature) {
        this.signature = signature;
    }
}
