/*
 * Tests message sealing with CryptoBox, key agreement between two identities, and how
 * KeyExchangeBox stores the private key. setUp installs a keystore provider so keystore-backed
 * calls work under Robolectric. otherInstall gives a second identity that shares that keystore but
 * keeps its own preferences.
 */
package org.ixnolio.txat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.SecretKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {
    private Context app;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        app = RuntimeEnvironment.getApplication();
    }

    /** A second install on the same device: its own preferences, the same keystore. */
    private Context otherInstall() {
        // getApplicationContext returns the wrapper, so code that switches to the application
        // context still reads the suffixed preferences.
        return new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                return super.getSharedPreferences(name + "_other", mode);
            }
        };
    }

    @Test
    public void cryptoBoxRoundTripsAndRefusesATamperedByte() throws Exception {
        SecretKey key = CryptoBox.generateKey();
        byte[] sealed = CryptoBox.encrypt("hola ñ", key);
        // The sealed form is a 12-byte prefix, the UTF-8 bytes and a 16-byte tag. "hola ñ" is 7
        // bytes because ñ takes two, so the length is 12 + 7 + 16 = 35.
        assertEquals(12 + "hola ñ".getBytes("UTF-8").length + 16, sealed.length);
        assertEquals("hola ñ", CryptoBox.decrypt(sealed, key));
        // Index length-20 falls in the ciphertext, just before the tag, so the one-bit flip must
        // fail the tag check.
        sealed[sealed.length - 20] ^= 1;
        assertThrows(AEADBadTagException.class, () -> CryptoBox.decrypt(sealed, key));
    }

    @Test
    public void twoIdentitiesDeriveTheSameConversationKey() throws Exception {
        Context other = otherInstall();
        String idA = TxatIdentity.getOrCreateTxatId(app);
        String idB = TxatIdentity.getOrCreateTxatId(other);
        // Each side combines its own key with the other's id and public key, and both must arrive
        // at the same key bytes.
        SecretKey keyA = TxatIdentity.getConversationKey(app, idB, TxatIdentity.getOrCreatePublicKey(other));
        SecretKey keyB = TxatIdentity.getConversationKey(other, idA, TxatIdentity.getOrCreatePublicKey(app));
        assertArrayEquals(keyA.getEncoded(), keyB.getEncoded());
        assertEquals("hi", CryptoBox.decrypt(CryptoBox.encrypt("hi", keyA), keyB));
    }

    @Test
    public void storedPrivateKeyIsWrapped() throws Exception {
        byte[] pkcs8 = KeyExchangeBox.getOrCreateKeyPair(app).getPrivate().getEncoded();
        String stored = app.getSharedPreferences("txat_e2ee_keys", 0).getString("privateKeyWrapped", null);
        byte[] wrapped = Base64.decode(stored, Base64.NO_WRAP);
        // The last 32 bytes of the PKCS#8 key, read as ISO-8859-1 so each byte maps to one char,
        // must not appear in the stored bytes.
        String tail = new String(Arrays.copyOfRange(pkcs8, pkcs8.length - 32, pkcs8.length), StandardCharsets.ISO_8859_1);
        assertFalse(new String(wrapped, StandardCharsets.ISO_8859_1).contains(tail));
        // The stored form is one leading byte, a 12-byte prefix, the key's length and a 16-byte
        // tag.
        assertEquals(1 + 12 + pkcs8.length + 16, wrapped.length);
        assertArrayEquals(pkcs8, KeyExchangeBox.unwrapKeyBytes(wrapped));
        // The same pair comes back from the stored form.
        assertArrayEquals(pkcs8, KeyExchangeBox.getOrCreateKeyPair(app).getPrivate().getEncoded());
    }
}
