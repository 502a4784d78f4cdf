package app.location.report;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with PKCS#5 padding under the given key and initialisation vector (their UTF-8 bytes).
 * The licence is decrypted with it. An empty or wrongly sized key makes every call throw.
 */
public final class ApiCrypter {
    private final String key;
    private final String iv;

    public ApiCrypter(String key, String iv) {
        this.key = key;
        this.iv = iv;
    }

    public byte[] decryptBytes(byte[] data) throws Exception {
        return cipher(Cipher.DECRYPT_MODE).doFinal(data);
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode,
                new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }
}
