package se.lanteno.dynapp;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The default PersistenceHandler: keeps each entry (e.g. a realm's credentials) AES-GCM encrypted
 * in the app's private files, with a key made on first use and kept beside them.
 */
public class DynappPersistEncrypt implements PersistenceHandler {

    private static final String TAG = DynappPersistEncrypt.class.getSimpleName();
    private static final int IV_LENGTH = 12;

    @Override
    public void save(Context context, String filepath, byte[] data) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(context), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(data);
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            write(entry(context, filepath), out);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Could not encrypt " + filepath, e);
        } catch (IOException e) {
            Log.e(TAG, "Could not save " + filepath, e);
        }
    }

    /** The saved bytes, or null when nothing is saved or they can't be read. */
    @Override
    public byte[] load(Context context, String filepath) {
        try {
            File file = entry(context, filepath);
            if (!file.exists()) {
                return null;
            }
            byte[] in = read(file);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(context), new GCMParameterSpec(128, in, 0, IV_LENGTH));
            return cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Could not decrypt " + filepath, e);
        } catch (IOException e) {
            Log.e(TAG, "Could not load " + filepath, e);
        }
        return null;
    }

    private static File dir(Context context) {
        File dir = new File(context.getFilesDir(), "persist");
        dir.mkdirs();
        return dir;
    }

    private static File entry(Context context, String filepath) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(filepath.getBytes());
        return new File(dir(context), Base64.encodeToString(hash, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING));
    }

    private static synchronized SecretKey key(Context context) throws GeneralSecurityException, IOException {
        File file = new File(dir(context), ".key");
        if (file.exists()) {
            return new SecretKeySpec(read(file), "AES");
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        write(file, key.getEncoded());
        return key;
    }

    private static byte[] read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return IoUtils.readBytes(in);
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    private static void write(File file, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            IoUtils.closeQuietly(out);
        }
    }
}
