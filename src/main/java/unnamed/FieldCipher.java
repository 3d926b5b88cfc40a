package unnamed;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts single database fields for TxatDatabaseHelper with an AES-256-GCM key held in the
 * Android Keystore under KEY_ALIAS; TxatDatabaseHelper.eraseAllData deletes that alias, after
 * which stored fields no longer decrypt. The stored form is PREFIX plus Base64 (NO_WRAP) of
 * [iv length][iv][ciphertext + tag], the layout KeyExchangeBox uses for its wrapped key. Columns
 * the helper keeps in plain text (the '' defaults, unknown_contact.peer_email) lack the prefix and
 * read back as they are.
 */
public final class FieldCipher {
    public static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    public static final String KEY_ALIAS = "txat_db_field_v1";
    public static final String PREFIX = "enc:v1:";

    /** Returns the Keystore key under KEY_ALIAS and creates it on first use. */
    public static synchronized SecretKey getOrCreateKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) keyStore.getEntry(KEY_ALIAS, null)).getSecretKey();
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", ANDROID_KEYSTORE);
        keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return keyGenerator.generateKey();
    }

    /** null stays null. A failure throws: a field is never written in plain text instead. */
    public static String encrypt(String plain) {
        if (plain == null) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed: the Keystore picks a fresh random one for every field.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            byte[] iv = cipher.getIV();
            byte[] ciphertext = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[1 + iv.length + ciphertext.length];
            out[0] = (byte) iv.length;
            System.arraycopy(iv, 0, out, 1, iv.length);
            System.arraycopy(ciphertext, 0, out, 1 + iv.length, ciphertext.length);
            return PREFIX + Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("Field encryption failed", e);
        }
    }

    /** Values without PREFIX come back as they are; one that does not decrypt is logged and gives null. */
    public static String decrypt(String stored) {
        if (stored == null || !stored.startsWith(PREFIX)) return stored;
        try {
            byte[] b = Base64.decode(stored.substring(PREFIX.length()), Base64.NO_WRAP);
            int ivLength = b[0] & 255;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, b, 1, ivLength));
            byte[] plain = cipher.doFinal(b, 1 + ivLength, b.length - 1 - ivLength);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            DebugLog.error("Field decryption failed", e);
            return null;
        }
    }
}
