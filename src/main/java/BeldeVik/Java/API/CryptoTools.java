package BeldeVik.Java.API;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES and RSA helpers for the e-invoice API. The server's RSA public key is read from a PEM file
 * in the working directory, one for production and one for the sandbox.
 */
public class CryptoTools {
    /**
     * Both names are resolved against the working directory. When the production file is missing,
     * login fails with this name in the outcome.
     */
    private static final String PRODUCTION_PUBLIC_KEY_FILE = "E_InvoiceProductionPublicKey.pem";
    private static final String SANDBOX_PUBLIC_KEY_FILE = "E_InvoiceSandboxPublicKey.pem";

    /**
     * @return Base64 text of 32 random bytes, used as the AppKey.
     */
    public static String generateSecureKey() {
        // 32 bytes make an AES-256 key; its Base64 text is 44 characters.
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }

    /**
     * @return Base64 of the AES/ECB/PKCS5Padding cipher text of data under key.
     */
    public static String AesEncrypt(byte[] data, byte[] key) throws Exception {
        // The key must be 16, 24 or 32 bytes or init throws. Padding always adds 1–16 bytes, so 30
        // bytes of data become 32 bytes of cipher text.
        return Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, key).doFinal(data));
    }

    /**
     * @return Base64 text of the decrypted bytes, as the Sek is held.
     */
    public static String AesDecrypt(String data, byte[] key) throws Exception {
        // The result is re-encoded as Base64 so the Sek stays text; AuthTest decodes it back to 32
        // bytes.
        return Base64.getEncoder().encodeToString(aes(Cipher.DECRYPT_MODE, key).doFinal(Base64Class.base64Decode(data)));
    }

    /**
     * @return the decrypted bytes as UTF-8 text; failures are thrown unchecked.
     */
    public static String AesDecryptData(String data, byte[] key) {
        // Checked exceptions are wrapped in RuntimeException, so callers need no throws clause.
        try {
            return new String(aes(Cipher.DECRYPT_MODE, key).doFinal(Base64Class.base64Decode(data)), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * @return Base64 of the RSA/ECB/PKCS1Padding cipher text of data under the server's public key.
     */
    public static String RSAEncrypt(byte[] data, boolean IsProduction) throws Exception {
        // PKCS#1 v1.5 allows at most the key size minus 11 bytes, which is 245 for a 2048-bit key.
        // A 44-character AppKey fits.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, readPublicKey(IsProduction ? PRODUCTION_PUBLIC_KEY_FILE : SANDBOX_PUBLIC_KEY_FILE));
        return Base64.getEncoder().encodeToString(cipher.doFinal(data));
    }

    public static String RSAEncryptString(String text, boolean IsProduction) throws Exception {
        return RSAEncrypt(text.getBytes(StandardCharsets.UTF_8), IsProduction);
    }

    private static Cipher aes(int mode, byte[] key) throws Exception {
        // A new Cipher is built per call because Cipher instances hold state and are not
        // thread-safe.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }

    private static PublicKey readPublicKey(String fileName) throws Exception {
        StringBuilder pem = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The BEGIN/END armour lines are dropped and the body is joined without line
                // breaks, which the Base64 decoder would reject.
                if (!line.startsWith("-----")) {
                    pem.append(line.trim());
                }
            }
        }
        // X509EncodedKeySpec needs a SubjectPublicKeyInfo ("PUBLIC KEY") body. A PKCS#1 "RSA
        // PUBLIC KEY" body fails with InvalidKeySpecException.
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64Class.base64Decode(pem.toString())));
    }
}
