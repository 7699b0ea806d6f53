package se.lanteno.dynapp.m;

import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Data items are accepted only with a signature of the content signer's key (assets certificate). */
@RunWith(RobolectricTestRunner.class)
public class SignatureVerifierTest {

    static byte[] sign(byte[] data) throws Exception {
        String pem = new String(Files.readAllBytes(Paths.get("tools/sample-signing-key.pem")), StandardCharsets.US_ASCII);
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(key);
        s.update(data);
        return s.sign();
    }

    @Test
    public void acceptsSignedItemAndRefusesChangedByte() throws Exception {
        byte[] item = "{\"action\":\"view-list\"}".getBytes(StandardCharsets.UTF_8);
        SignatureBytes signature = new SignatureBytes(sign(item));
        SignatureVerifier verifier = new SignatureVerifier(RuntimeEnvironment.getApplication());
        verifier.verifyOnce(item, signature);

        item[3] = 'b';
        try {
            verifier.verifyOnce(item, signature);
            fail("a changed byte must fail verification");
        } catch (SignatureVerificationException expected) {
        }
    }
}
