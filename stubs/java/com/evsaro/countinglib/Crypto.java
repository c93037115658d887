// Stand-in for the counting library's Crypto: a configuration file's text as it is (this app's configurations are plain JSON).
package com.evsaro.countinglib;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

public final class Crypto {

    /** Returns the file's text, or null when it can't be read; key and iv are not used. */
    public static String aesDecryptFile(String path, byte[] key, byte[] iv) {
        try (FileInputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                data.write(buffer, 0, n);
            }
            return new String(data.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
