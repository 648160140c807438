/*
 * Keeps one string, the pairing secrets as JSON, encrypted with AES-GCM under a key held in the
 * Android Keystore and stored in private shared preferences. key creates that key on first use.
 * save and load seal and open the value with the alias bytes as associated data. clear removes
 * both the stored text and the key, so the next save creates a new key. A value sealed under a
 * deleted key can no longer be opened, and load then throws.
 */
package app.ixvoto.tv;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class DeviceVault {

  private static final String ALIAS = "hhos-tv-device-v1";

  private final Context context;

  public DeviceVault(Context context) {
    this.context = context;
  }

  /**
   * Returns the keystore entry, first creating an AES key limited to GCM without padding when the
   * alias is absent.
   */
  private SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (!store.containsAlias(ALIAS)) {
      KeyGenerator generator =
          KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(
          new KeyGenParameterSpec.Builder(
                  ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
              .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
              .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
              .build());
      generator.generateKey();
    }
    return (SecretKey) store.getKey(ALIAS, null);
  }

  public void save(String value) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key());
    cipher.updateAAD(ALIAS.getBytes(StandardCharsets.UTF_8));
    // Stored as Base64 IV, a colon, then Base64 ciphertext with its GCM tag; the IV is the one the
    // cipher chose on init.
    String sealed =
        Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
            + ":"
            + Base64.encodeToString(
                cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    // commit writes synchronously and reports failure, which is raised so the caller never assumes
    // the secrets were saved.
    if (!context
        .getSharedPreferences("tv-account", Context.MODE_PRIVATE)
        .edit()
        .putString("sealed", sealed)
        .commit()) {
      throw new Exception("storage unavailable");
    }
  }

  public String load() throws Exception {
    String sealed =
        context
            .getSharedPreferences("tv-account", Context.MODE_PRIVATE)
            .getString("sealed", null);
    if (sealed == null) return null;
    String[] pieces = sealed.split(":");
    // Base64 output here never holds a colon, so a valid value splits into exactly two pieces.
    if (pieces.length != 2) throw new Exception("invalid storage");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(
        Cipher.DECRYPT_MODE,
        key(),
        new GCMParameterSpec(128, Base64.decode(pieces[0], Base64.NO_WRAP)));
    // The associated data must match the save step; a changed value, IV or key makes doFinal throw
    // instead of returning altered text.
    cipher.updateAAD(ALIAS.getBytes(StandardCharsets.UTF_8));
    return new String(
        cipher.doFinal(Base64.decode(pieces[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
  }

  public void clear() {
    // The commit result and any keystore error are ignored, so clear never throws.
    context.getSharedPreferences("tv-account", Context.MODE_PRIVATE).edit().clear().commit();
    try {
      KeyStore store = KeyStore.getInstance("AndroidKeyStore");
      store.load(null);
      store.deleteEntry(ALIAS);
    } catch (Exception ignored) {}
  }
}
