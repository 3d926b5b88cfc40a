package org.ixnolio.txat;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.RelayResult;
import unnamed.VaultSnapshot;

/**
 * Calls to the vault (user directory, contacts, blocks) and to the pending-push queue. Every call
 * is a JSON POST through RelaySender.postWithRetry carrying the own txatId, so the auth header is
 * signed for it; the own txatId is the one last registered (registerSelf or the own-token
 * registrations). A failed call returns null, or an empty list; lookup tells it from "not found".
 */
public class VaultClient {

    private static final String TAG = "VaultClient";
    private static volatile String ownTxatId;
    private static final HashMap<String, JSONObject> lookupCache = new HashMap<>();

    public static JSONObject registerSelf(String email, String txatId, String fcmToken,
            String name, String avatarUrl, String publicKey) {
        ownTxatId = txatId;
        try {
            JSONObject body = new JSONObject();
            body.put("action", "register");
            body.put("txatId", txatId);
            body.put("email", email);
            body.put("fcmToken", fcmToken);
            body.put("name", name);
            body.put("avatarUrl", avatarUrl);
            body.put("publicKey", publicKey);
            return post(BuildConfig.VAULT_URL, body);
        } catch (Exception e) {
            Log.w(TAG, "registerSelf failed", e);
            return null;
        }
    }

    /** Registers the own token in the background, only when it or the key changed since the last time. */
    public static void registerOwnTokenFromLocal(Context context) {
        Context appContext = context.getApplicationContext();
        ownTxatId = TxatIdentity.getOrCreateTxatId(appContext);
        new Thread(() -> {
            String token = new TxatDatabaseHelper(appContext).getFcmToken();
            if (TxatIdentity.shouldRegisterOwnTokenInVault(appContext, token,
                    TxatIdentity.getOrCreatePublicKey(appContext))) {
                registerOwnTokenFromLocalNow(appContext);
            }
        }).start();
    }

    /** Registers the own account, token and key on this thread; the server's answer, or null. */
    public static JSONObject registerOwnTokenFromLocalNow(Context context) {
        TxatDatabaseHelper db = new TxatDatabaseHelper(context);
        String email = db.getGoogleUserEmail();
        if (email == null || email.trim().isEmpty()) email = TxatIdentity.getOwnEmail(context);
        String token = db.getFcmToken();
        String publicKey = TxatIdentity.getOrCreatePublicKey(context);
        JSONObject answer = registerSelf(email, TxatIdentity.getOrCreateTxatId(context), token,
                db.getGoogleUserDisplayName(), db.getGoogleUserAvatar(), publicKey);
        if (answer != null) {
            TxatIdentity.markOwnTokenRegisteredInVault(context, token, publicKey);
            TxatIdentity.saveOwnId(context, answer.optInt("id", 0));
        }
        return answer;
    }

    public static VaultSnapshot fetchMySnapshot() {
        JSONObject answer = vaultCall("snapshot", null);
        if (answer == null) return null;
        return new VaultSnapshot(text(answer, "ownName"), text(answer, "ownEmail"),
                text(answer, "ownAvatarUrl"), text(answer, "ownPublicKey"),
                items(answer.optJSONArray("contacts")), items(answer.optJSONArray("blocked")));
    }

    /**
     * The vault's entry for email, null when it has none (404); a failed call throws. Answers with
     * a push token and a key are cached until invalidateLookup(email).
     */
    public static JSONObject lookup(String email) throws Exception {
        String key = email.trim().toLowerCase();
        synchronized (lookupCache) {
            JSONObject cached = lookupCache.get(key);
            if (cached != null) return cached;
        }
        JSONObject answer = vaultPost("lookup", key);
        if (answer != null && !answer.isNull("fcmToken") && !answer.isNull("publicKey")) {
            synchronized (lookupCache) { lookupCache.put(key, answer); }
        }
        return answer;
    }

    public static void invalidateLookup(String email) {
        synchronized (lookupCache) { lookupCache.remove(email.trim().toLowerCase()); }
    }

    public static JSONObject addContact(String email) {
        return vaultCall("addContact", email.trim().toLowerCase());
    }

    public static JSONObject addBlocked(String email) {
        return vaultCall("addBlocked", email.trim().toLowerCase());
    }

    /** Tells the server the message reached this device. */
    public static void confirmDelivery(String messageId) {
        try {
            JSONObject body = new JSONObject();
            body.put("action", "confirm");
            body.put("txatId", ownTxatId);
            body.put("messageId", messageId);
            post(BuildConfig.PENDIENTES_URL, body);
        } catch (Exception e) {
            Log.w(TAG, "confirmDelivery failed", e);
        }
    }

    /** The pushes queued for this account; empty when the call fails. */
    public static List<JSONObject> fetchPendientes() {
        try {
            JSONObject body = new JSONObject();
            body.put("txatId", ownTxatId);
            JSONObject answer = post(BuildConfig.PENDIENTES_URL, body);
            return answer == null ? new ArrayList<>() : items(answer.optJSONArray("pendientes"));
        } catch (Exception e) {
            Log.w(TAG, "fetchPendientes failed", e);
            return new ArrayList<>();
        }
    }

    private static JSONObject vaultCall(String action, String email) {
        try {
            return vaultPost(action, email);
        } catch (Exception e) {
            Log.w(TAG, "vault " + action + " failed", e);
            return null;
        }
    }

    private static JSONObject vaultPost(String action, String email) throws Exception {
        JSONObject body = new JSONObject();
        body.put("action", action);
        body.put("txatId", ownTxatId);
        if (email != null) body.put("email", email);
        return post(BuildConfig.VAULT_URL, body);
    }

    /** Without a known own txatId nothing is sent; a 404 gives null, any other failure throws. */
    private static JSONObject post(String url, JSONObject body) throws Exception {
        if (body.optString("txatId", "").isEmpty()) throw new IOException("no own txatId");
        RelayResult result = RelaySender.postWithRetry(url, body);
        if (result.code == 404) return null;
        if (!result.isSuccess() || result.body == null || result.body.isEmpty()) {
            throw new IOException(url + " answered " + result.code);
        }
        return new JSONObject(result.body);
    }

    private static List<JSONObject> items(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) list.add(item);
        }
        return list;
    }

    private static String text(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }
}
