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

    private TestEnv() {}

    public static void start() throws Exception {
        AndroidKeyStoreProvider.install();
        if (server == null) {
            server = ChatServer.start(0, null);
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
}
