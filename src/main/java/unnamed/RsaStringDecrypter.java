/*
 * Reverses RSA encryption done with the matching private key, using a bundled public key. decrypt
 * decodes the message with EncodingUtil, unzips packedKey into an encoded X.509 key, builds the
 * RSA public key and runs PKCS#1 v1.5 decryption. Any failure along the way returns null instead
 * of throwing.
 */
package unnamed;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.alsara.core.util.CompressionUtil;
import com.alsara.core.util.EncodingUtil;

public final class RsaStringDecrypter
{
    // Zip archive holding the encoded RSA public key; placeholder value
    private static final byte[] packedKey = new byte[0];
    
    
    public static String decrypt(String message) 
    {
        try {
            Security.addProvider(new BouncyCastleProvider());
            byte[] encrypted = EncodingUtil.decode(message);
            String encodedKey = CompressionUtil.unzip(packedKey);
            Security.addProvider(new BouncyCastleProvider());
            byte[] keyBytes = EncodingUtil.decode(encodedKey);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey key = keyFactory.generatePublic(spec);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decrypted = cipher.doFinal(encrypted);
            // The decrypted bytes are turned into text with the platform's default charset.
            return new String(decrypted);
        } catch (Exception e) {
            return null;
        }
    }
}
