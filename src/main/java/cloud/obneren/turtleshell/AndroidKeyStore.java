/*
 * Keeps one 32-byte key per account in a private SharedPreferences file, each sealed with
 * AES-256-GCM under a single wrapping key held in the Android keystore. set creates the wrapping
 * key on first use, encrypts with the account name as associated data, and saves the IV and
 * ciphertext as one string. get reverses those steps but requires the wrapping key to exist
 * already, and delete drops the entry. All three public methods are synchronized on the instance,
 * so preference reads and writes never interleave.
 */
package cloud.obneren.turtleshell;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import mobile.KeyStore;

final class AndroidKeyStore implements KeyStore {
    /**
     * Alias of the wrapping key; if it changes, get finds no key and every stored entry becomes
     * unreadable.
     */
    private static final String ALIAS = "turtleshell.vault.wrap.v1";
    private final SharedPreferences preferences;

    AndroidKeyStore(Context context) {
        preferences = context.getSharedPreferences("vault_wrapped", Context.MODE_PRIVATE);
    }

    /**
     * Returns the existing keystore entry; when none exists, it throws unless create is true, and
     * then generates a 256-bit AES key usable only for GCM without padding. load(null) must run
     * before the keystore can be queried.
     */
    private SecretKey key(boolean create) throws Exception {
        var system = java.security.KeyStore.getInstance("AndroidKeyStore");
        system.load(null);
        if (system.containsAlias(ALIAS)) return (SecretKey) system.getKey(ALIAS, null);
        if (!create) throw new IllegalStateException("Ключ хранилища Android недоступен.");
        var generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256).build());
        return generator.generateKey();
    }

    /**
     * The account is both the preference key and the GCM associated data; the 512 limit counts
     * UTF-16 chars, not bytes.
     */
    private void validate(String account) {
        if (account == null || account.isEmpty() || account.length() > 512) throw new IllegalArgumentException("Invalid vault account");
    }

    @Override public synchronized byte[] get(String account) throws Exception {
        validate(account);
        var value = preferences.getString(account, null);
        // An absent entry yields an empty array rather than an error, so callers must treat length
        // 0 as "nothing stored".
        if (value == null) return new byte[0];
        // Limit -1 keeps trailing empty fields, so "abc:" splits into two parts and "a:b:c" into
        // three; only one colon passes, and Base64 output contains none.
        var parts = value.split(":", -1);
        if (parts.length != 2) throw new IllegalStateException("Invalid vault data");
        var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, android.util.Base64.decode(parts[0], android.util.Base64.NO_WRAP)));
        // Binds the ciphertext to its account: an entry copied under another account name fails
        // tag verification in doFinal.
        cipher.updateAAD(account.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        var key = cipher.doFinal(android.util.Base64.decode(parts[1], android.util.Base64.NO_WRAP));
        // Mirrors the 32-byte rule enforced by set.
        if (key.length != 32) throw new IllegalStateException("Invalid vault key");
        return key;
    }

    @Override public synchronized void set(String account, byte[] value) throws Exception {
        validate(account);
        if (value == null || value.length != 32) throw new IllegalArgumentException("Invalid vault key");
        var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied; the cipher picks a fresh one, read back through getIV below.
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        cipher.updateAAD(account.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // Stored form is Base64(IV) + ":" + Base64(ciphertext with tag), NO_WRAP so no line breaks
        // appear.
        var encoded = android.util.Base64.encodeToString(cipher.getIV(), android.util.Base64.NO_WRAP) + ":"
            + android.util.Base64.encodeToString(cipher.doFinal(value), android.util.Base64.NO_WRAP);
        // commit writes synchronously and returns false on failure, which is turned into an
        // exception instead of being lost.
        if (!preferences.edit().putString(account, encoded).commit()) throw new IllegalStateException("Vault save failed");
    }

    @Override public synchronized void delete(String account) throws Exception {
        validate(account);
        if (!preferences.edit().remove(account).commit()) throw new IllegalStateException("Vault delete failed");
    }
}
