/*
 * Stores string secrets in the "secure" shared preferences, encrypted with an AES-GCM key kept in
 * the Android Keystore under alias "pocket". Each stored value is IV and ciphertext joined by ':',
 * both Base64 without line wraps. get() reverses this and returns the fallback on any failure.
 * set() saves asynchronously, while setDurable() waits for the disk write and throws if it fails.
 */
package app.alteria.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class Secrets {
  /**
   * Synchronized so concurrent first calls cannot both find the alias missing and generate two
   * keys; later calls load the stored key.
   */
  private static synchronized SecretKey key() throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    if (!ks.containsAlias("pocket")) {
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder("pocket", KeyProperties.PURPOSE_ENCRYPT |
          KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
      generator.generateKey();
    }
    return (SecretKey) ks.getKey("pocket", null);
  }

  static void set(Context context, String name, String value) throws Exception {
    write(context, name, value, false);
  }

  static void setDurable(Context context, String name, String value) throws Exception {
    write(context, name, value, true);
  }

  private static void write(Context context, String name, String value, boolean durable) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is supplied, so the cipher makes a fresh one for each write; getIV() reads it back so
    // it is stored with the result.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    String encrypted = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" +
        Base64.encodeToString(cipher.doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP);
    SharedPreferences.Editor editor = context.getSharedPreferences("secure", Context.MODE_PRIVATE)
        .edit().putString(name, encrypted);
    if (durable) {
      // commit() blocks until written and reports failure, while apply() returns at once and
      // reports nothing.
      if (!editor.commit()) throw new IOException("无法保存授权恢复信息");
    } else editor.apply();
  }

  static String get(Context context, String name, String fallback) {
    try {
      String stored = context.getSharedPreferences("secure", Context.MODE_PRIVATE).getString(name, "");
      if (stored.isEmpty()) return fallback;
      // Base64 never contains ':', so the split yields the IV and the ciphertext. doFinal checks
      // the 128-bit GCM tag, so altered data or a replaced key ends in the fallback.
      String[] parts = stored.split(":");
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
      return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), "UTF-8");
    } catch (Exception ignored) {
      return fallback;
    }
  }
}
