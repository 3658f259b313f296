/*
 * Stand-in for the maker's KSL encryption library, which no registry serves: it holds only what
 * MasAdView.MasAdExternalStorage calls. Files are encrypted with AES-GCM under one key that every
 * app carrying the SDK shares, as they share the backup on external storage.
 */
package com.zentemex.jp;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KSL {
    private static final byte[] KEY = "zentemex-ksl-key".getBytes(StandardCharsets.US_ASCII);
    private static final int IV_LENGTH = 12;

    public static KSL get(Context context) {
        return new KSL();
    }

    /** Opens the file {@code name} for writing encrypted; mode and flags are not used here. */
    public KSLOutputStream openFile(String name, int mode, int flags) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            FileOutputStream out = new FileOutputStream(name);
            out.write(iv);
            return new KSLOutputStream(out, cipher(Cipher.ENCRYPT_MODE, iv));
        } catch (IOException | GeneralSecurityException e) {
            throw new KSLException(1, "openFile: " + e.getMessage());
        }
    }

    /** Gives the decrypted content of the file {@code name}; error code 5 when it can't be decrypted. */
    public InputStream openFileReadOnly(String name) {
        byte[] data;
        try {
            data = Files.readAllBytes(new File(name).toPath());
        } catch (IOException e) {
            throw new KSLException(1, "openFileReadOnly: " + e.getMessage());
        }
        try {
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH));
            return new ByteArrayInputStream(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new KSLException(5, "openFileReadOnly: not a valid encrypted file");
        }
    }

    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
