/*
 * Keeps one P-256 EC key pair per app install and combines it with a peer's public key into a
 * shared AES-256 key for a conversation. The private key is written to SharedPreferences only
 * after AES-GCM encryption under a 256-bit key held in the Android Keystore. getOrCreateKeyPair
 * calls wrapKeyBytes when it creates the pair and unwrapKeyBytes when it loads it, and both of
 * those fetch or create that Keystore key. deriveConversationKey runs ECDH with the stored private
 * key, then HKDF-SHA-256 with a salt built from both public keys in sorted order, so both peers
 * reach the same bytes. deleteKeyPair removes the stored pair and the Keystore key, which forces a
 * new identity on the next call.
 */
package org.ixnolio.txat;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.DebugLog;

public final class KeyExchangeBox {
    /**
     * Preference file that holds both the wrapped private key and the public key; deleteKeyPair
     * clears this whole file.
     */
    private static final String PREFS_NAME = "txat_e2ee_keys";
    private static final String KEY_PRIVATE_WRAPPED = "privateKeyWrapped";
    private static final String KEY_PUBLIC_BASE64 = "publicKey";
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    /**
     * Alias of the Keystore AES key; getOrCreateWrapKey creates it under this alias on first use
     * and deleteKeyPair deletes it.
     */
    private static final String WRAP_KEY_ALIAS = "txat_ecdh_wrap_v1";

    /**
     * Returns the Keystore AES key, creating it on the first call. The key material stays inside
     * the Keystore, so it can only be used through a Cipher, never as raw bytes. Once a new key
     * replaces a deleted one, every blob wrapped under the old key fails its GCM tag check in
     * unwrapKeyBytes.
     */
    public static SecretKey getOrCreateWrapKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        // The AndroidKeyStore must be loaded, with a null parameter, before containsAlias or
        // getEntry can be used.
        keyStore.load(null);
        if (keyStore.containsAlias(WRAP_KEY_ALIAS)) {
            return ((KeyStore.SecretKeyEntry)keyStore.getEntry(WRAP_KEY_ALIAS, null)).getSecretKey();
        } else {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", ANDROID_KEYSTORE);
            // GCM with no padding is the only mode this key allows, which is why both wrap and
            // unwrap ask for AES/GCM/NoPadding.
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                    WRAP_KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            )
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build();
            keyGenerator.init(spec);
            return keyGenerator.generateKey();
        }
    }

    // Input layout: [iv length][iv][ciphertext + tag]
    public static byte[] unwrapKeyBytes(byte[] wrapped) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Needs at least the length byte plus one more byte; null or shorter input is logged and
        // returns null instead of throwing.
        if (wrapped != null && wrapped.length >= 2) {
            // The length byte is read unsigned, 0 to 255, to match the single byte written by
            // wrapKeyBytes.
            int ivLength = wrapped[0] & 255;
            // At least one byte must follow the IV. For example, with 40 bytes and an IV length of
            // 12, bytes 1 to 12 are the IV and the remaining 27 bytes are the ciphertext plus tag.
            if (ivLength > 0 && wrapped.length > 1 + ivLength) {
                byte[] iv = new byte[ivLength];
                byte[] ciphertext = new byte[wrapped.length - 1 - ivLength];
                System.arraycopy(wrapped, 1, iv, 0, ivLength);
                System.arraycopy(wrapped, 1 + ivLength, ciphertext, 0, ciphertext.length);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The 128-bit tag length has to match the tag appended by wrapKeyBytes.
                cipher.init(Cipher.DECRYPT_MODE, getOrCreateWrapKey(), new GCMParameterSpec(128, iv));
                // doFinal checks the GCM tag and throws if the blob was altered or was wrapped
                // under a Keystore key that has since been replaced.
                return cipher.doFinal(ciphertext);
            } else {
                DebugLog.error("IV inválido");
                return null;
            }
        } else {
            DebugLog.error("Clave privada inválida");
            return null;
        }
    }

    // Output layout: [iv length][iv][ciphertext + tag]
    public static byte[] wrapKeyBytes(byte[] plain) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the Keystore picks a fresh random one on every call.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateWrapKey());
        // The IV has to be read after init and stored with the output, because decryption cannot
        // work without it.
        byte[] iv = cipher.getIV();
        byte[] ciphertext = cipher.doFinal(plain);
        byte[] out = new byte[1 + iv.length + ciphertext.length];
        // The IV length is stored in one byte, so it must stay below 256 for unwrapKeyBytes to
        // read it back.
        out[0] = (byte)iv.length;
        System.arraycopy(iv, 0, out, 1, iv.length);
        System.arraycopy(ciphertext, 0, out, 1 + iv.length, ciphertext.length);
        return out;
    }

    /**
     * Shares the class lock with getOrCreateKeyPair, so a deletion cannot interleave with loading
     * or creating the pair. The two removals sit in separate try blocks, so a failure in the first
     * still lets the Keystore key be deleted. A null context only skips the preferences step.
     */
    public static synchronized void deleteKeyPair(Context context) {
        if (context != null) {
            try {
                SharedPreferences prefs = context.getApplicationContext()
                        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                // apply writes to disk asynchronously, but the in-memory preferences are cleared
                // at once, so a following getOrCreateKeyPair already sees no stored pair.
                prefs.edit().clear().apply();
            } catch (Exception e) {
            }
        }

        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            keyStore.load(null);
            if (keyStore.containsAlias(WRAP_KEY_ALIAS)) {
                keyStore.deleteEntry(WRAP_KEY_ALIAS);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the local X.509 public key in URL-safe Base64 without padding or line breaks; the
     * first call also creates and stores the key pair.
     */
    public static String getOrCreatePublicKeyBase64(Context context) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        KeyPair keyPair = getOrCreateKeyPair(context);
        // deriveConversationKey decodes peer keys with URL_SAFE | NO_WRAP.
        return Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Logs and returns null when the peer key is blank or either txat id is null or empty; a
     * malformed peer key makes the KeyFactory throw. Both peers run the same steps, so each ends
     * up with the same 32-byte AES key.
     */
    public static SecretKey deriveConversationKey(Context context, String remotePublicKeyBase64, String localTxatId, String remoteTxatId) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (remotePublicKeyBase64 != null && !remotePublicKeyBase64.trim().isEmpty()) {
            if (localTxatId != null && remoteTxatId != null && !localTxatId.isEmpty() && !remoteTxatId.isEmpty()) {
                byte[] remotePublicBytes = Base64.decode(remotePublicKeyBase64, Base64.URL_SAFE | Base64.NO_WRAP);
                KeyFactory keyFactory = KeyFactory.getInstance("EC");
                // The peer key must be an X.509 SubjectPublicKeyInfo encoding, the same form
                // getOrCreatePublicKeyBase64 sends out.
                PublicKey remotePublicKey = keyFactory.generatePublic(new X509EncodedKeySpec(remotePublicBytes));
                KeyPair keyPair = getOrCreateKeyPair(context);
                KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH");
                keyAgreement.init(keyPair.getPrivate());
                keyAgreement.doPhase(remotePublicKey, true);
                byte[] sharedSecret = keyAgreement.generateSecret();
                byte[] localPublicBytes = keyPair.getPublic().getEncoded();
                // The decoded key is re-encoded, so the ordering below compares canonical
                // encodings rather than the exact bytes received.
                byte[] remotePublicBytesNormalized = remotePublicKey.getEncoded();
                int cmp = 0;
                int min = Math.min(localPublicBytes.length, remotePublicBytesNormalized.length);

                // Order both public keys so that each side concatenates them identically
                for(int index = 0; index < min; ++index) {
                    // Bytes are compared unsigned. For example, 0x9A against 0x1F gives 154 > 31,
                    // so cmp becomes 1 and the two keys are swapped.
                    int l = localPublicBytes[index] & 255;
                    int r = remotePublicBytesNormalized[index] & 255;
                    if (l != r) {
                        cmp = l < r ? -1 : 1;
                        break;
                    }
                }

                // If one encoding is a prefix of the other, the shorter one sorts first; equal
                // keys leave cmp at 0, and then the order does not matter.
                if (cmp == 0) {
                    cmp = Integer.compare(localPublicBytes.length, remotePublicBytesNormalized.length);
                }

                if (cmp > 0) {
                    byte[] tmp = localPublicBytes;
                    localPublicBytes = remotePublicBytesNormalized;
                    remotePublicBytesNormalized = tmp;
                }

                // After the swap the smaller encoding is always first, so both peers build the
                // same ikm no matter which side is local.
                byte[] ikm = new byte[localPublicBytes.length + remotePublicBytesNormalized.length];
                System.arraycopy(localPublicBytes, 0, ikm, 0, localPublicBytes.length);
                System.arraycopy(remotePublicBytesNormalized, 0, ikm, localPublicBytes.length, remotePublicBytesNormalized.length);
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                byte[] info = "TXAT-ECDH-v2:".getBytes(StandardCharsets.UTF_8);
                byte[] hkdfSalt = new byte[info.length + ikm.length];
                System.arraycopy(info, 0, hkdfSalt, 0, info.length);
                System.arraycopy(ikm, 0, hkdfSalt, info.length, ikm.length);
                // The salt is SHA-256 over the label followed by the sorted keys, which ties the
                // derived key to this exact pair of public keys.
                byte[] salt = sha.digest(hkdfSalt);
                // HKDF extract
                Mac hmac = Mac.getInstance("HmacSHA256");
                hmac.init(new SecretKeySpec(salt, "HmacSHA256"));
                // prk is the HKDF pseudorandom key: HMAC-SHA-256 of the raw ECDH secret, keyed
                // with that salt.
                byte[] prk = hmac.doFinal(sharedSecret);
                byte[] infoBytes = "TXAT-AES-256-GCM-v2".getBytes(StandardCharsets.UTF_8);
                byte[] okm = new byte[32];
                byte[] t = new byte[0];
                int pos = 0;
                int i = 1;

                // HKDF expand to 32 bytes
                while(pos < 32) {
                    // Each block is HMAC(prk, previous block + info + counter). With 32-byte HMAC
                    // output the loop runs once: t starts empty, the counter is 1, toCopy =
                    // min(32, 32 - 0) = 32, and pos reaches 32.
                    byte[] input = new byte[t.length + infoBytes.length + 1];
                    System.arraycopy(t, 0, input, 0, t.length);
                    System.arraycopy(infoBytes, 0, input, t.length, infoBytes.length);
                    input[input.length - 1] = (byte)i;
                    Mac hm = Mac.getInstance("HmacSHA256");
                    hm.init(new SecretKeySpec(prk, "HmacSHA256"));
                    t = hm.doFinal(input);
                    int toCopy = Math.min(t.length, 32 - pos);
                    System.arraycopy(t, 0, okm, pos, toCopy);
                    pos += toCopy;
                    ++i;
                }

                // The 32 bytes become an in-memory AES-256 key spec; this key is not stored in the
                // Keystore.
                return new SecretKeySpec(okm, "AES");
            } else {
                DebugLog.error("Faltan los txatId para derivar la clave");
                return null;
            }
        } else {
            DebugLog.error("Falta la clave pública del peer");
            return null;
        }
    }

    /**
     * Loads the pair when both stored strings exist and decode, and otherwise creates and stores a
     * new one. The lock stops two concurrent callers from each generating and storing a different
     * pair.
     */
    public static synchronized KeyPair getOrCreateKeyPair(Context context) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        } else {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String wrappedPrivateBase64 = prefs.getString(KEY_PRIVATE_WRAPPED, null);
            String publicBase64 = prefs.getString(KEY_PUBLIC_BASE64, null);
            // Both entries are needed; if only one is present, the code falls through and a new
            // pair overwrites it.
            if (wrappedPrivateBase64 != null && publicBase64 != null) {
                try {
                    // A null from unwrapKeyBytes makes the PKCS8 spec fail, and that failure lands
                    // in the catch below.
                    byte[] privateKeyBytes = unwrapKeyBytes(Base64.decode(wrappedPrivateBase64, Base64.NO_WRAP));
                    KeyFactory keyFactory = KeyFactory.getInstance("EC");
                    PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));
                    PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicBase64, Base64.NO_WRAP)));
                    return new KeyPair(publicKey, privateKey);
                } catch (Exception e) {
                    // Any failure, such as a replaced Keystore key or a corrupt string, removes
                    // both entries and falls through to generation. That gives this device a new
                    // public key, and so a new conversation key with every peer.
                    prefs.edit().remove(KEY_PRIVATE_WRAPPED).remove(KEY_PUBLIC_BASE64).apply();
                }
            }

            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            // getEncoded on this generated private key returns the PKCS8 bytes that are wrapped
            // below.
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair generated = generator.generateKeyPair();
            byte[] privateBytes = generated.getPrivate().getEncoded();
            byte[] publicBytes = generated.getPublic().getEncoded();
            byte[] wrapped = wrapKeyBytes(privateBytes);
            // The stored forms use standard Base64, unlike the URL-safe form returned by
            // getOrCreatePublicKeyBase64; the load path decodes them with the same NO_WRAP flag.
            prefs.edit()
                    .putString(KEY_PRIVATE_WRAPPED, Base64.encodeToString(wrapped, Base64.NO_WRAP))
                    .putString(KEY_PUBLIC_BASE64, Base64.encodeToString(publicBytes, Base64.NO_WRAP))
                    .apply();
            // The pair is returned straight from the generator, without a round trip through the
            // stored strings.
            return generated;
        }
    }
}
