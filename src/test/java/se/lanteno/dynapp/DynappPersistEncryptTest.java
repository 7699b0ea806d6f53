/*
 * Simulates two process lifetimes of the credential host. The first host saves a domain, user name
 * and password for a realm, and the test waits until the persistence handler can load that realm.
 * A fresh host then reads the values back. Every file under the persist directory is scanned as
 * raw bytes to check the password text does not appear in it.
 */
package se.lanteno.dynapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.lanteno.dynapp.view.auth.AuthActivityHost;

/**
 * A realm's credentials are kept on the device by the persistence handler, DynappPersistEncrypt,
 * encrypted, and read back as they were saved after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class DynappPersistEncryptTest {

    @Test
    public void savedCredentialsReadBackAndAreNotStoredInClear() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        newProcess().setCredentials("CORP", "ada", "secret-password", "intranet");
        // The save is awaited by polling the handler until the realm loads; restarting before that
        // would read a store without the realm.
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PersistenceHandlerFactory.getHandler(context).load(context, "intranet") != null;
            }
        });

        AuthActivityHost restarted = newProcess();
        assertEquals("ada", restarted.getUsername("intranet"));
        assertEquals("CORP", restarted.getDomain("intranet"));
        // A realm that was never saved yields an empty string, not null.
        assertEquals("", restarted.getUsername("other-realm"));
        for (File file : new File(context.getFilesDir(), "persist").listFiles()) {
            // ISO-8859-1 maps each byte to one char, so any byte sequence decodes without loss and
            // a clear-text password would show up as a substring.
            assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("secret-password"));
        }
    }

    /** The credential host of a new process: nothing cached, only what is stored. */
    private static AuthActivityHost newProcess() throws Exception {
        // Clearing the static sInstance field through reflection drops the cached singleton, so
        // getInstance must build a new host.
        Field instance = AuthActivityHost.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return AuthActivityHost.getInstance(RuntimeEnvironment.getApplication());
    }
}
