package se.lanteno.dynapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A realm's credentials are kept on the device encrypted and read back as they were saved. */
@RunWith(RobolectricTestRunner.class)
public class DynappPersistEncryptTest {

    @Test
    public void savedCredentialsReadBackAndAreNotStoredInClear() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PersistenceHandler handler = ActionHandlerFactory.getHandler(context);
        byte[] credentials = "user:secret-password".getBytes(StandardCharsets.UTF_8);
        handler.save(context, "intranet", credentials);

        assertArrayEquals(credentials, handler.load(context, "intranet"));
        assertNull(handler.load(context, "other-realm"));
        File[] files = new File(context.getFilesDir(), "persist").listFiles();
        assertEquals(2, files.length);
        for (File file : files) {
            assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("secret-password"));
        }
    }
}
