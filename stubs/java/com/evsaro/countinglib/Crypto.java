// Stand-in for the counting library's Crypto: AES-CBC decryption of an encrypted configuration file.
package com.evsaro.countinglib;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto {

    /** Returns the decrypted text, or null when the file can't be read or doesn't decrypt. */
    public static String aesDecryptFile(String path, byte[] key, byte[] iv) {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            FileInputStream in = new FileInputStream(path);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                data.write(buffer, 0, n);
            }
            in.close();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] plain = cipher.doFinal(data.toByteArray());
            return new String(plain, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
