/*
 * Encrypts and decrypts byte arrays with AES-GCM, using a fresh random 12-byte IV per call and a
 * 128-bit tag. AESKey turns a master key into two HMAC-SHA256 subkeys, and the AESKey overloads
 * use only the encryption one. A password and salt can first be turned into a 32-byte master key
 * with PBKDF2. The byte layout encryptAES writes is the one decryptAES reads back.
 */
package jpos.basscom.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** AES-GCM encryption: the output is the 12-byte IV followed by the cipher text and its tag. */
public class CryptoUtils
{
  private static final String CIPHER = "AES/GCM/NoPadding";
  private static final int IV_LENGTH = 12;
  private static final int TAG_BITS = 128;
  private static final int PBKDF2_ITERATIONS = 100000;
  private static final SecureRandom random = new SecureRandom();

  /** A key with its parts for encryption and for blind-index hashing, derived from the master key. */
  public static class AESKey
  {
    private byte[] encryptionKey;
    private byte[] authKey;

    public AESKey(byte[] key)
    {
      // Each part is HMAC-SHA256 of its label under the master key, so both are 32 bytes, giving
      // AES-256 whatever the master key's length.
      encryptionKey = derive(key, "encryption");
      authKey = derive(key, "authentication");
    }

    private static byte[] derive(byte[] key, String purpose)
    {
      try
      {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(purpose.getBytes(StandardCharsets.UTF_8));
      }
      catch (GeneralSecurityException e)
      {
        throw new IllegalStateException(e);
      }
    }

    public byte[] getEncryptionKey()
    {
      return encryptionKey;
    }

    public byte[] getAuthKey()
    {
      return authKey;
    }

    /** Wipes the key from memory. */
    public void dispose()
    {
      // Zeroes the same arrays the getters return, so any caller still holding them sees zeros
      // afterwards and the key is unusable from then on.
      Arrays.fill(encryptionKey, (byte)0);
      Arrays.fill(authKey, (byte)0);
    }
  }

  /** A 256-bit AES key from a password and salt (PBKDF2 with HMAC-SHA256). */
  public static byte[] generateAESKeyFromPassword(String password, String salt) throws GeneralSecurityException
  {
    PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), PBKDF2_ITERATIONS, 256);
    try
    {
      return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }
    finally
    {
      // Done in finally so the password copy inside the spec is cleared even when the key factory
      // throws.
      spec.clearPassword();
    }
  }

  public static byte[] encryptAES(byte[] data, AESKey key) throws GeneralSecurityException
  {
    return encryptAES(data, key.getEncryptionKey());
  }

  public static byte[] decryptAES(byte[] data, AESKey key) throws GeneralSecurityException
  {
    return decryptAES(data, key.getEncryptionKey());
  }

  public static byte[] encryptAES(byte[] data, byte[] key) throws GeneralSecurityException
  {
    byte[] iv = new byte[IV_LENGTH];
    random.nextBytes(iv);
    Cipher cipher = Cipher.getInstance(CIPHER);
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
    // For 5 bytes of data, getOutputSize gives 21 (5 plus the 16-byte tag), so the buffer is 33
    // bytes laid out as IV, cipher text, then tag.
    return ByteBuffer.allocate(IV_LENGTH + cipher.getOutputSize(data.length)).put(iv).put(cipher.doFinal(data)).array();
  }

  /** Decrypts, failing with a GeneralSecurityException when the key is wrong or the data was changed. */
  public static byte[] decryptAES(byte[] data, byte[] key) throws GeneralSecurityException
  {
    // Input of 12 bytes or fewer holds no more than the IV, so it is refused before any cipher is
    // built.
    if (data == null || data.length <= IV_LENGTH)
      throw new GeneralSecurityException("No encrypted data");
    Cipher cipher = Cipher.getInstance(CIPHER);
    // The IV is read from the first 12 bytes, and doFinal then checks the tag over the remaining
    // bytes and throws if it does not match.
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
    return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
  }
}
