package org.ixnolio.txat;

import android.content.Context;

import standin.AndroidKeyStoreProvider;
import standin.ChatServer;
import unnamed.AppHelpers;

/**
 * What the job tests share: the device's keystore, the chat server stand-in on a free port of
 * 127.0.0.1 with the app's local base pointed at it, and a user signed in the way the login stores
 * one. The server lives for the whole run, so each test uses its own e-mail addresses.
 */
public final class TestEnv {
    public static ChatServer server;
    /** The folder the server serves TXaT.apk and TXaT_TEST.apk from; a test puts its file there. */
    public static java.io.File apkFolder;

    private TestEnv() {}

    public static void start() throws Exception {
        AndroidKeyStoreProvider.install();
        if (server == null) {
            apkFolder = java.nio.file.Files.createTempDirectory("txat-apk").toFile();
            server = ChatServer.start(0, apkFolder);
        }
        System.setProperty(AppHelpers.LOCAL_BASE_PROPERTY, "http://127.0.0.1:" + server.port() + "/txat");
    }

    /** Stores the Google user and push token, registers them with the server; returns the own txatId. */
    public static String signIn(Context context, String email, String name) {
        TxatDatabaseHelper db = new TxatDatabaseHelper(context);
        db.saveGoogleUser("sub-" + email, email, name);
        db.saveFcmToken("token-" + email);
        TxatIdentity.saveOwnEmail(context, email);
        VaultClient.registerOwnTokenFromLocalNow(context);
        return TxatIdentity.getOrCreateTxatId(context);
    }

    /**
     * Another user's phone, played on this one: its own key pair (swapped into the app's key store
     * only while it works), its account on the server (register() again after changing txatId),
     * and send(), which adds the recipient as its contact, encrypts with the app's KeyExchangeBox
     * and CryptoBox, dispatches through RelaySender and returns the push the server queued.
     */
    public static final class Peer {
        public final String email, name, publicKey;
        public String txatId = "txat_peer_" + java.util.UUID.randomUUID();
        public long id;
        private final java.util.Map<String, ?> keys;

        public Peer(Context context, String email, String name) throws Exception {
            this.email = email;
            this.name = name;
            TxatIdentity.getOrCreatePublicKey(context);
            java.util.Map<String, ?> own = swapKeys(context, null);
            publicKey = TxatIdentity.getOrCreatePublicKey(context);
            keys = swapKeys(context, own);
            register();
        }

        public void register() throws Exception {
            id = call(BuildConfig.VAULT_URL, new org.json.JSONObject().put("action", "register")
                    .put("txatId", txatId).put("email", email).put("fcmToken", "token-" + txatId)
                    .put("name", name).put("publicKey", publicKey)).getLong("id");
        }

        public org.json.JSONObject send(Context context, String toEmail, String text) throws Exception {
            org.json.JSONObject to = call(BuildConfig.VAULT_URL, new org.json.JSONObject()
                    .put("action", "addContact").put("txatId", txatId).put("email", toEmail));
            java.util.Map<String, ?> own = swapKeys(context, keys);
            javax.crypto.SecretKey key;
            try {
                key = KeyExchangeBox.deriveConversationKey(context, to.getString("publicKey"), txatId, to.getString("txatId"));
            } finally {
                swapKeys(context, own);
            }
            String messageId = "m-" + java.util.UUID.randomUUID();
            String ciphertext = android.util.Base64.encodeToString(CryptoBox.encrypt(text, key), android.util.Base64.NO_WRAP);
            RelaySender.sendToRelay("https://relay.example/app/dispatch.php", to.optString("fcmToken"),
                    to.getString("txatId"), txatId, publicKey, email, "token-" + txatId, name, null,
                    messageId, ciphertext, 0L, to.getLong("id"), 1);
            org.json.JSONArray queued = call(BuildConfig.PENDIENTES_URL, new org.json.JSONObject()
                    .put("txatId", to.getString("txatId"))).getJSONArray("pendientes");
            for (int i = 0; i < queued.length(); i++) {
                if (messageId.equals(queued.getJSONObject(i).optString("messageId"))) return queued.getJSONObject(i);
            }
            return null;
        }

        private static org.json.JSONObject call(String url, org.json.JSONObject body) throws Exception {
            return new org.json.JSONObject(RelaySender.postWithRetry(url, body).body);
        }

        /** Puts the given key pair entries (none: a new pair is made on next use) in the key store; returns the old ones. */
        private static java.util.Map<String, ?> swapKeys(Context context, java.util.Map<String, ?> in) {
            android.content.SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("txat_e2ee_keys", 0);
            java.util.Map<String, ?> out = new java.util.HashMap<>(prefs.getAll());
            android.content.SharedPreferences.Editor editor = prefs.edit().clear();
            if (in != null) in.forEach((k, v) -> editor.putString(k, (String) v));
            editor.commit();
            return out;
        }
    }
}
