/*
 * Signs a byte array with AppRun.sign, verifies it with a verifier built on the application
 * context, then changes one byte and expects verifyOnce to throw SignatureVerificationException.
 */
package se.lanteno.dynapp.signature;

import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.lanteno.dynapp.AppRun;

/** Data items are accepted only with a signature of the content signer's key (assets certificate). */
@RunWith(RobolectricTestRunner.class)
public class SignatureVerifierTest {

    @Test
    public void acceptsSignedItemAndRefusesChangedByte() throws Exception {
        byte[] item = "{\"action\":\"view-list\"}".getBytes(StandardCharsets.UTF_8);
        SignatureBytes signature = new SignatureBytes(AppRun.sign(item));
        SignatureVerifier verifier = new SignatureVerifier(RuntimeEnvironment.getApplication());
        verifier.verifyOnce(item, signature);

        // Index 3 is the 'c' in "action"; the signature was made over the bytes before this
        // change.
        item[3] = 'b';
        try {
            verifier.verifyOnce(item, signature);
            // Reached only when verifyOnce accepted the changed bytes.
            fail("a changed byte must fail verification");
        } catch (SignatureVerificationException expected) {
        }
    }
}
