/*
 * Keeps AES secret keys in a keystore file in the app's files directory and encrypts strings with
 * them. storeEncryptionKey loads or creates that file, sets the key under an alias and writes the
 * file back. loadEncryptionKey reads the entry for an alias, and encryptWithStoredKey chains that
 * lookup with encrypt. encrypt outputs a random IV followed by CBC ciphertext, and decrypt expects
 * that same layout but takes the key as a string.
 */
package com.belvaren.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvaren.log.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KeyStoreAesHelper {

  private final static String TAG = "KeyStoreAesHelper";

  /**
   * The algorithm used for key storage
   */
  public static final String ALGORITHM = "AES";

  /**
   * If no key is found for the alias, the loaded key is null and encrypt returns an empty array
   * instead of throwing.
   */
  public static byte[] encryptWithStoredKey(@NonNull Context context, String strToEncrypt,
      @NonNull String keyAlias) {
    Key key = loadEncryptionKey(context, keyAlias);

    return encrypt(key, strToEncrypt);
  }

  /**
   * Stores the encryption key in the keystore file
   *
   * @param context the application context
   * @param keyToStore the key in String form that will be stored
   * @param alias the name of the key that will be stored
   */
  public static boolean storeEncryptionKey(Context context, String keyToStore,
      @NonNull String alias) {
    // A KeyStoreException or IOException outside the inner load and store blocks, or a failure
    // inside the store block, sets this to false. Failures inside the load block are logged there
    // and leave the result true.
    boolean success = true;

    try {
      KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

      File keyStoteFile = new File(context.getFilesDir() + File.separator + "THORIUM_KEY_STORE");

      FileInputStream fis = null;
      try {
        // A missing file yields a new empty keystore; otherwise the existing entries are loaded,
        // so storing under a new alias keeps the aliases already in the file.
        if (!keyStoteFile.exists()) {
          keyStore.load(null, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());
        } else {
          fis = new FileInputStream(keyStoteFile);
          keyStore.load(fis, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());
        }
      } catch (Exception ex) {
        AppLogger.errorWithStackTrace(TAG, ex.getMessage(), ex);
      } finally {
        if (fis != null) {
          fis.close();
        }
      }

      // The key bytes come from the string in the platform default charset, so the key length is
      // that byte count. AES accepts only 16, 24 or 32 bytes, and that is checked later by
      // Cipher.init, not here.
      SecretKeySpec secret = new SecretKeySpec(keyToStore.getBytes(), ALGORITHM);

      // Setting an alias that already exists replaces its entry.
      keyStore.setEntry(alias, new KeyStore.SecretKeyEntry(secret), null);
      // Save the new keystore contents
      FileOutputStream fos = null;
      try {
        // The whole keystore is written again, truncating the old file.
        fos = new FileOutputStream(keyStoteFile);
        keyStore.store(fos, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());
      } catch (Exception ex) {
        AppLogger.errorWithStackTrace(TAG, ex.getMessage(), ex);
        success = false;
      } finally {
        if (fos != null) {
          fos.close();
        }
      }


    } catch (KeyStoreException | IOException e) {
      AppLogger.errorWithStackTrace(TAG, "Error setting new encryption key for the alias:" + alias, e);
      success = false;
    }

    return success;
  }

  public static byte[] encrypt(@Nullable Key encryptionKey, String strToEncrypt) {
    // An empty array is the result for a null key or any of the caught crypto failures, so callers
    // check the length rather than catch.
    byte[] ret = new byte[0];

    if (encryptionKey != null) {
      Cipher c;

      try {
        c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        int blockSize = c.getBlockSize();
        // The IV is one cipher block, 16 bytes for AES, drawn fresh on each call so that equal
        // plaintexts give different output. decrypt relies on this length to split the data.
        byte[] iv = new byte[blockSize];
        SecureRandom r = new SecureRandom();
        r.nextBytes(iv); //fills iv bits with something secure
        IvParameterSpec ivps = new IvParameterSpec(iv);
        c.init(Cipher.ENCRYPT_MODE, encryptionKey, ivps);
        ret = c.doFinal(strToEncrypt.getBytes());

        // The IV is prepended to the cipher text
        byte[] retAndIv = new byte[ret.length + iv.length];
        // With PKCS5 padding a 5-byte string becomes one 16-byte block, so the result is 32 bytes:
        // 16 of IV, then 16 of ciphertext.
        System.arraycopy(iv, 0, retAndIv, 0, iv.length);
        System.arraycopy(ret, 0, retAndIv, iv.length, ret.length);
        ret = retAndIv;
      } catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException | InvalidKeyException e) {
        AppLogger.errorWithStackTrace(TAG, "Could not encrypt the string with the given key", e);
      }
    }

    return ret;
  }

  /**
   * Splits the input into the leading block-sized IV and the remaining ciphertext, builds the key
   * from the string's UTF-8 bytes, and decrypts. Input shorter than one block throws at the first
   * copy, and a wrong key or damaged data surfaces as an exception from doFinal.
   */
  public static String decrypt(byte[] encrypted, String encryptionKey) throws Exception {
    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
    int blockSize = c.getBlockSize();

    byte[] iv = new byte[blockSize];
    System.arraycopy(encrypted, 0, iv, 0, iv.length);
    IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

    byte[] payload = new byte[encrypted.length - blockSize];
    System.arraycopy(encrypted, blockSize, payload, 0, encrypted.length - blockSize);

    SecretKeySpec keySpec = new SecretKeySpec(encryptionKey.getBytes("UTF-8"), "AES");
    c.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);

    return new String(c.doFinal(payload), "UTF-8");
  }

  /**
   * Returns null when the file cannot be read, when the alias is absent, or when the entry is not
   * a secret-key entry. The caught checked failures are logged rather than thrown.
   */
  public static Key loadEncryptionKey(Context context, @NonNull String keyAlias) {
    Key encryptionKey = null;
    try {
      //open the keystore
      KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      FileInputStream fis = null;
      try {
        fis = new FileInputStream(context.getFilesDir() + File.separator + "THORIUM_KEY_STORE");

        keyStore.load(fis, null);
      } finally {
        if (fis != null) {
          fis.close();
        }
      }

      KeyStore.Entry entry = keyStore.getEntry(keyAlias, null);

      if (entry instanceof KeyStore.SecretKeyEntry) {
        KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) entry;
        encryptionKey = secretKeyEntry.getSecretKey();
      }
    } catch (KeyStoreException | UnrecoverableEntryException | NoSuchAlgorithmException | IOException | CertificateException e) {
      AppLogger.errorWithStackTrace(TAG, "Error retrieving encryption key from the keystore for the alias:" + keyAlias, e);
    }
    return encryptionKey;
  }

}
