/*
 * Keeps this device's identity, and what it knows about each peer, in the txat_identity
 * preferences; each per-peer value is stored under a fixed prefix plus the peer's id. The own id
 * is created lazily with a random 43-character suffix. It feeds the derived email and, through
 * KeyExchangeBox, the per-conversation key. Peer savers write null as an empty string, and the
 * string getters turn empty back into null, so absent and cleared values read the same. The last
 * token and public key marked as registered let shouldRegisterOwnTokenInVault skip repeats. clear
 * wipes everything, and deletes the key pair through KeyExchangeBox.
 */
package org.ixnolio.txat;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

import javax.crypto.SecretKey;

import unnamed.DebugLog;
import unnamed.StringFormat;

public class TxatIdentity {

    /**
     * Wipes every stored value and the key pair. The next getOrCreateTxatId call then generates a
     * fresh id, and all earlier peer data is gone.
     */
    public static void clear(Context context) {
        context.getSharedPreferences("txat_identity", 0).edit().clear().apply();
        KeyExchangeBox.deleteKeyPair(context);
    }

    /**
     * Combines the own id, created if needed, with the peer's id and base64 public key. Any
     * exception is logged and yields null, so callers must check the result before using the key.
     */
    public static SecretKey getConversationKey(Context ctx, String peerId, String peerPublicKeyBase64) {
        try {
            String myTxatId = getOrCreateTxatId(ctx);
            return KeyExchangeBox.deriveConversationKey(ctx, peerPublicKeyBase64, myTxatId, peerId);
        } catch (Exception e) {
            DebugLog.error("Failed to derive conversation key", e);
            return null;
        }
    }

    public static String getDerivedEmail(Context context) {
        return "txat_" + getOrCreateTxatId(context) + "@txat.local";
    }

    /**
     * Builds the same address shape for any given id, such as a peer's, without touching
     * preferences.
     */
    public static String getDerivedEmailFor(String txatId) {
        return StringFormat.concat("txat_", txatId, "@txat.local");
    }

    /**
     * Returns null after logging when key-pair creation throws.
     */
    public static String getOrCreatePublicKey(Context ctx) {
        try {
            return KeyExchangeBox.getOrCreatePublicKeyBase64(ctx);
        } catch (Exception e) {
            DebugLog.error("Failed to create ECDH key pair", e);
            return null;
        }
    }

    /**
     * Returns the stored id or, on the first call, generates and stores one. apply writes to disk
     * asynchronously but updates the in-memory preferences at once, so later calls in this process
     * read the same id.
     */
    public static String getOrCreateTxatId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("txat_identity", 0);
        String txatId = prefs.getString("txat_id", null);
        if (txatId == null) {
            StringBuilder sb = new StringBuilder("txat_");
            SecureRandom rng = new SecureRandom();
            StringBuilder chars = new StringBuilder(43);
            // Each of the 43 characters is drawn uniformly from the 64-symbol alphabet, 6 bits
            // apiece and 258 bits in total. With the prefix, the id is 48 characters long.
            for (int i = 0; i < 43; i++) {
                chars.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_".charAt(rng.nextInt(64)));
            }
            txatId = sb.append(chars.toString()).toString();
            prefs.edit().putString("txat_id", txatId).apply();
        }
        return txatId;
    }

    public static String getOwnEmail(Context context) {
        return context.getSharedPreferences("txat_identity", 0).getString("own_email", null);
    }

    /**
     * 0 means no id has been saved, since saveOwnId ignores values of 0 or less.
     */
    public static int getOwnId(Context context) {
        return context.getSharedPreferences("txat_identity", 0).getInt("own_vault_id", 0);
    }

    /**
     * The peer string getters share one pattern: a null peer id, or a missing or empty stored
     * value, gives null.
     */
    public static String getPeerAvatar(Context context, String peerTxatId) {
        if (peerTxatId == null) return null;
        SharedPreferences prefs = context.getSharedPreferences("txat_identity", 0);
        String result = prefs.getString("peer_avatar_" + peerTxatId, null);
        return (result == null || result.isEmpty()) ? null : result;
    }

    public static String getPeerEmail(Context context, String peerTxatId) {
        if (peerTxatId == null) return null;
        SharedPreferences prefs = context.getSharedPreferences("txat_identity", 0);
        String result = prefs.getString("peer_email_" + peerTxatId, null);
        return (result == null || result.isEmpty()) ? null : result;
    }

    public static String getPeerFcmToken(Context context, String peerTxatId) {
        if (peerTxatId == null) return null;
        SharedPreferences prefs = context.getSharedPreferences("txat_identity", 0);
        String result = prefs.getString("peer_fcm_token_" + peerTxatId, null);
        return (result == null || result.isEmpty()) ? null : result;
    }

    /**
     * Returns 0 for a null id or when nothing is saved. savePeerId stores any value, including 0.
     */
    public static long getPeerId(Context context, String peerTxatId) {
        if (peerTxatId == null) return 0L;
        SharedPreferences prefs = context.getSharedPreferences("txat_identity", 0);
        return prefs.getLong("peer_vault_id_" + peerTxatId, 0L);
    }

    public static String getPeerName(Context context, String peerTxatId) {
        if (peerTxatId == null) return null;
        SharedPreferences prefs = context.getSharedPreferences("txat_identity", 0);
        String result = prefs.getString("peer_name_" + peerTxatId, null);
        return (result == null || result.isEmpty()) ? null : result;
    }

    public static String getPeerPublicKey(Context context, String peerTxatId) {
        if (peerTxatId == null) return null;
        SharedPreferences prefs = context.getSharedPreferences("txat_identity", 0);
        String result = prefs.getString("peer_public_key_" + peerTxatId, null);
        return (result == null || result.isEmpty()) ? null : result;
    }

    /**
     * Records no public key, so the stored key becomes an empty string.
     */
    public static void markOwnTokenRegisteredInVault(Context context, String token) {
        markOwnTokenRegisteredInVault(context, token, null);
    }

    /**
     * A null token or key is stored as an empty string.
     */
    public static void markOwnTokenRegisteredInVault(Context context, String token, String publicKey) {
        context.getSharedPreferences("txat_identity", 0).edit()
                .putString("last_vault_registered_token", token == null ? "" : token)
                .putString("last_vault_registered_public_key", publicKey == null ? "" : publicKey)
                .apply();
    }

    /**
     * Moves every known value of a peer to a new id with one editor and one apply. Only values
     * present under the old id are copied, and the vault id only when above 0. Where the old id
     * has nothing, existing values under the new id survive.
     */
    public static void migratePeer(Context ctx, String oldPeerTxatId, String newPeerTxatId) {
        if (oldPeerTxatId == null || newPeerTxatId == null) return;
        // Equal ids must stop here. The removals below target the same keys as the puts, and the
        // later remove would erase the peer's data.
        if (oldPeerTxatId.equals(newPeerTxatId)) return;
        SharedPreferences prefs = ctx.getSharedPreferences("txat_identity", 0);
        SharedPreferences.Editor editor = prefs.edit();

        // All old values are read before any edit, because the editor's changes are not visible
        // through prefs until apply.
        String token = prefs.getString("peer_fcm_token_" + oldPeerTxatId, null);
        String email = prefs.getString("peer_email_" + oldPeerTxatId, null);
        String name = prefs.getString("peer_name_" + oldPeerTxatId, null);
        String avatar = prefs.getString("peer_avatar_" + oldPeerTxatId, null);
        String publicKey = prefs.getString("peer_public_key_" + oldPeerTxatId, null);
        long id = prefs.getLong("peer_vault_id_" + oldPeerTxatId, 0L);

        if (token != null) editor.putString("peer_fcm_token_" + newPeerTxatId, token);
        if (email != null) editor.putString("peer_email_" + newPeerTxatId, email);
        if (name != null) editor.putString("peer_name_" + newPeerTxatId, name);
        if (avatar != null) editor.putString("peer_avatar_" + newPeerTxatId, avatar);
        if (publicKey != null) editor.putString("peer_public_key_" + newPeerTxatId, publicKey);
        if (id > 0L) editor.putLong("peer_vault_id_" + newPeerTxatId, id);

        editor.remove("peer_fcm_token_" + oldPeerTxatId);
        editor.remove("peer_email_" + oldPeerTxatId);
        editor.remove("peer_name_" + oldPeerTxatId);
        editor.remove("peer_avatar_" + oldPeerTxatId);
        editor.remove("peer_public_key_" + oldPeerTxatId);
        editor.remove("peer_vault_id_" + oldPeerTxatId);
        editor.apply();
    }

    /**
     * Removes all six per-peer keys in a single apply. removePeerFcmToken below drops only the
     * token.
     */
    public static void removePeer(Context context, String peerTxatId) {
        if (peerTxatId == null) return;
        SharedPreferences prefs = context.getSharedPreferences("txat_identity", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("peer_fcm_token_" + peerTxatId);
        editor.remove("peer_email_" + peerTxatId);
        editor.remove("peer_name_" + peerTxatId);
        editor.remove("peer_avatar_" + peerTxatId);
        editor.remove("peer_public_key_" + peerTxatId);
        editor.remove("peer_vault_id_" + peerTxatId);
        editor.apply();
    }

    public static void removePeerFcmToken(Context context, String peerTxatId) {
        if (peerTxatId == null) return;
        SharedPreferences prefs = context.getSharedPreferences("txat_identity", 0);
        prefs.edit().remove("peer_fcm_token_" + peerTxatId).apply();
    }

    /**
     * Blank input is ignored. Otherwise the email is trimmed and lower-cased, so " X@Y " is stored
     * as "x@y".
     */
    public static void saveOwnEmail(Context context, String email) {
        if (email == null || email.trim().isEmpty()) return;
        context.getSharedPreferences("txat_identity", 0)
                .edit()
                .putString("own_email", email.trim().toLowerCase())
                .apply();
    }

    /**
     * Only positive ids are stored, which keeps 0 as the unset value that getOwnId returns.
     */
    public static void saveOwnId(Context context, int id) {
        if (id <= 0) return;
        context.getSharedPreferences("txat_identity", 0)
                .edit()
                .putInt("own_vault_id", id)
                .apply();
    }

    /**
     * Null is stored as an empty string, which getPeerAvatar reads back as null. The other string
     * savers below do the same.
     */
    public static void savePeerAvatar(Context context, String peerTxatId, String avatar) {
        if (peerTxatId == null) return;
        SharedPreferences prefs = context.getSharedPreferences("txat_identity", 0);
        prefs.edit().putString("peer_avatar_" + peerTxatId, avatar == null ? "" : avatar).apply();
    }

    public static void savePeerEmail(Context context, String peerTxatId, String email) {
        if (peerTxatId == null) return;
        SharedPreferences prefs = context.getSharedPreferences("txat_identity", 0);
        prefs.edit().putString("peer_email_" + peerTxatId, email == null ? "" : email).apply();
    }

    public static void savePeerFcmToken(Context context, String peerTxatId, String fcmToken) {
        if (peerTxatId == null) return;
        SharedPreferences prefs = context.getSharedPreferences("txat_identity", 0);
        prefs.edit().putString("peer_fcm_token_" + peerTxatId, fcmToken == null ? "" : fcmToken).apply();
    }

    public static void savePeerId(Context context, String peerTxatId, long id) {
        if (peerTxatId == null) return;
        SharedPreferences prefs = context.getSharedPreferences("txat_identity", 0);
        prefs.edit().putLong("peer_vault_id_" + peerTxatId, id).apply();
    }

    public static void savePeerName(Context context, String peerTxatId, String name) {
        if (peerTxatId == null) return;
        SharedPreferences prefs = context.getSharedPreferences("txat_identity", 0);
        prefs.edit().putString("peer_name_" + peerTxatId, name == null ? "" : name).apply();
    }

    public static void savePeerPublicKey(Context context, String peerTxatId, String publicKeyBase64) {
        if (peerTxatId == null) return;
        SharedPreferences prefs = context.getSharedPreferences("txat_identity", 0);
        prefs.edit().putString("peer_public_key_" + peerTxatId, publicKeyBase64 == null ? "" : publicKeyBase64).apply();
    }

    /**
     * Replaces the own id with the trimmed input and ignores blank input. The stored key pair is
     * left unchanged.
     */
    public static void saveTxatId(Context context, String txatId) {
        if (txatId == null || txatId.trim().isEmpty()) return;
        context.getSharedPreferences("txat_identity", 0)
                .edit()
                .putString("txat_id", txatId.trim())
                .apply();
    }

    /**
     * Passes a null key, so any non-empty token yields true.
     */
    public static boolean shouldRegisterOwnTokenInVault(Context context, String token) {
        return shouldRegisterOwnTokenInVault(context, token, null);
    }

    /**
     * Returns false for a null or empty token. Otherwise it returns true when the token differs
     * from the last one marked, when the key is null, or when the key differs from the last one
     * marked. With T and K marked, (T, K) gives false, while (T, null) and (T2, K) give true.
     */
    public static boolean shouldRegisterOwnTokenInVault(Context context, String token, String publicKey) {
        if (token != null) {
            if (token.isEmpty()) {
                return false;
            }
            SharedPreferences prefs = context.getSharedPreferences("txat_identity", 0);
            return (!token.equals(prefs.getString("last_vault_registered_token", null)))
                    || publicKey == null
                    || (!publicKey.equals(prefs.getString("last_vault_registered_public_key", null)));
        }
        return false;
    }
}
