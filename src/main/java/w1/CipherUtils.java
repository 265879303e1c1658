/*
 * Holds a single stateless static helper that encrypts one 8-byte block with Triple DES through
 * the JDK's Cipher.
 */
package w1;

import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CipherUtils {

    /**
     * Encrypts a PIN block (16 hex digits) with Triple DES, ECB, no padding, under a key of 32 or
     * 48 hex digits (a 16-byte key is used as K1 K2 K1), and returns it as uppercase hex.
     * Malformed hex or a wrong length throws IllegalArgumentException.
     */
    public static String encrypt(String key, String data) {
        byte[] keyBytes = HexFormat.of().parseHex(key);
        byte[] block = HexFormat.of().parseHex(data);
        if ((keyBytes.length != 16 && keyBytes.length != 24) || block.length != 8) {
            throw new IllegalArgumentException("Key must be 16 or 24 bytes and data 8 bytes");
        }
        // A 24-byte key is copied as is. A 16-byte key K1K2 is widened to K1K2K1 by copying its
        // first 8 bytes into positions 16 to 23, so 0123456789ABCDEFFEDCBA9876543210 becomes that
        // value followed by 0123456789ABCDEF.
        byte[] tripleKey = new byte[24];
        System.arraycopy(keyBytes, 0, tripleKey, 0, keyBytes.length);
        if (keyBytes.length == 16) {
            System.arraycopy(keyBytes, 0, tripleKey, 16, 8);
        }
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(tripleKey, "DESede"));
            return HexFormat.of().withUpperCase().formatHex(cipher.doFinal(block));
        } catch (GeneralSecurityException e) {
            // Checked JCA failures are rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
