/*
 * Checks that DESEncryption round-trips: the encrypted bytes differ from the input, and a separate
 * new instance restores them, so both instances must share a key.
 */
package team.apollo.youtube.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class DESEncryptionTest {

  @Test
  public void encryptThenDecryptGivesTheBytesBack() throws Exception {
    byte[] plain = "video parser cache".getBytes(StandardCharsets.UTF_8);
    DESEncryption des = new DESEncryption();
    byte[] encrypted = des.encrypt(plain);
    assertFalse(Arrays.equals(plain, encrypted));
    assertArrayEquals(plain, new DESEncryption().decrypt(encrypted));
  }
}
