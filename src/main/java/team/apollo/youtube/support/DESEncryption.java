/*
 * Wraps a single DES key and one shared Cipher to encrypt and decrypt byte arrays. The constructor
 * derives the key from the key string's UTF-8 bytes through a DES key factory. Each encrypt or
 * decrypt call re-initialises the same cipher before running it. Any failure is printed and
 * returned as null.
 */
package team.apollo.youtube.support;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DESEncryption {

  public static final String DES_ENCRYPTION_SCHEME = "DES";
  private static final String UNICODE_FORMAT = "UTF8";
  private String myEncryptionKey;
  private String myEncryptionScheme;
  private Cipher cipher;
  /**
   * Built once in the constructor and reused by every encrypt and decrypt call.
   */
  SecretKey key;

  public DESEncryption() throws Exception {
    myEncryptionKey = "DES_KEY_PLACEHOLDER";
    myEncryptionScheme = DES_ENCRYPTION_SCHEME;

    byte[] keyAsBytes = myEncryptionKey.getBytes(UNICODE_FORMAT);
    // DESKeySpec uses only the first 8 bytes of the array and throws InvalidKeyException if there
    // are fewer than 8.
    KeySpec myKeySpec = new DESKeySpec(keyAsBytes);

    SecretKeyFactory mySecretKeyFactory = SecretKeyFactory.getInstance(myEncryptionScheme);
    cipher = Cipher.getInstance(myEncryptionScheme);
    key = mySecretKeyFactory.generateSecret(myKeySpec);
  }

  /**
   * Re-initialising on every call puts the shared cipher into encrypt mode, so calls on one
   * instance must not overlap with decrypt. Returns null when the cipher fails.
   */
  public byte[] encrypt(byte[] unencryptedBytes) {
    byte[] encryptedBytes = null;
    try {
      cipher.init(Cipher.ENCRYPT_MODE, key);
      encryptedBytes = cipher.doFinal(unencryptedBytes);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return encryptedBytes;
  }

  /**
   * Returns null on failure, for example when the input was not produced by encrypt with this key.
   */
  public byte[] decrypt(byte[] encryptedBytes) {
    byte[] decryptedBytes = null;
    try {
      cipher.init(Cipher.DECRYPT_MODE, key);
      decryptedBytes = cipher.doFinal(encryptedBytes);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return decryptedBytes;
  }


}
