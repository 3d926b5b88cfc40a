/*
 * Calls VaultClient and RelaySender against a ChatServer started once for the whole class and
 * reached through AppHelpers.LOCAL_BASE_PROPERTY. The most recent registerSelf call decides whose
 * view the next calls see. Each test therefore registers the account it reads from last: dan after
 * cleo, so the snapshot's own email is dan's. The server is shared across the tests, so each test
 * uses its own addresses.
 */
package org.ixnolio.txat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ChatServer;
import unnamed.AppHelpers;
import unnamed.RelayResult;
import unnamed.VaultSnapshot;

@RunWith(RobolectricTestRunner.class)
public class VaultClientTest {
    /**
     * Passed as the relay address to sendToRelay; the later fetchPendientes finds m-1, so sends
     * made with it reach this class's server.
     */
    private static final String DISPATCH = "https://relay.example/app/dispatch.php";
    private static ChatServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server take any free port, which port() then reports for the base URL.
        server = ChatServer.start(0, null);
        // The property is set before any test runs, so every VaultClient call in the class goes to
        // /txat on this server.
        System.setProperty(AppHelpers.LOCAL_BASE_PROPERTY, "http://127.0.0.1:" + server.port() + "/txat");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void registeredUserIsFoundByLookupUntilInvalidated() throws Exception {
        VaultClient.registerSelf("ana@example.com", "txat_ana", "token-1", "Ana", null, "keyA");
        VaultClient.registerSelf("bob@example.com", "txat_bob", "token-b", "Bob", null, "keyB");
        assertEquals("txat_ana", VaultClient.lookup("Ana@Example.com").optString("txatId"));
        // A newer token stays hidden behind the cached answer until it is invalidated.
        VaultClient.registerSelf("ana@example.com", "txat_ana", "token-2", "Ana", null, "keyA");
        // Registering bob again makes bob the account making the calls, so the lookups that follow
        // are bob's.
        VaultClient.registerSelf("bob@example.com", "txat_bob", "token-b", "Bob", null, "keyB");
        assertEquals("token-1", VaultClient.lookup("ana@example.com").optString("fcmToken"));
        VaultClient.invalidateLookup("ana@example.com");
        assertEquals("token-2", VaultClient.lookup("ana@example.com").optString("fcmToken"));
        // An address nobody registered gives null, not an empty object.
        assertNull(VaultClient.lookup("nobody@example.com"));
    }

    @Test
    public void addedContactIsListedInSnapshot() {
        VaultClient.registerSelf("cleo@example.com", "txat_cleo", "token-c", "Cleo", null, "keyC");
        VaultClient.registerSelf("dan@example.com", "txat_dan", "token-d", "Dan", null, "keyD");
        // addContact returns the added account's record, so its txatId can be checked straight
        // away.
        assertEquals("txat_cleo", VaultClient.addContact("cleo@example.com").optString("txatId"));
        VaultSnapshot snapshot = VaultClient.fetchMySnapshot();
        assertEquals("dan@example.com", snapshot.ownEmail);
        assertEquals(1, snapshot.contacts.size());
        assertEquals("keyC", snapshot.contacts.get(0).optString("publicKey"));
        assertTrue(snapshot.blockedContacts.isEmpty());
    }

    @Test
    public void dispatchIsFetchedByKnownRecipientAndUnknownOneIs404() {
        JSONObject eve = VaultClient.registerSelf("eve@example.com", "txat_eve", "token-e", "Eve", null, "keyE");
        VaultClient.registerSelf("fay@example.com", "txat_fay", "token-f", "Fay", null, "keyF");
        VaultClient.addContact("eve@example.com");
        RelayResult sent = RelaySender.sendToRelay(DISPATCH, "token-e", "txat_eve", "txat_fay", "keyF",
                "fay@example.com", "token-f", "Fay", null, "m-1", "c2lmcmFkbw==", 1700000000L, eve.optLong("id"), 1);
        assertTrue(sent.isSuccess());
        // A send with an empty token from an unregistered txatId gets a 404 code instead of
        // success.
        assertTrue(RelaySender.sendToRelay(DISPATCH, "", "txat_nobody", "txat_fay", "keyF",
                "fay@example.com", "token-f", "Fay", null, "m-2", "c2lmcmFkbw==").code == 404);

        // Registering eve again makes eve the account whose pending messages are fetched. Only m-1
        // is listed, with fay as sender, because m-2 was rejected.
        VaultClient.registerSelf("eve@example.com", "txat_eve", "token-e", "Eve", null, "keyE");
        List<JSONObject> pendientes = VaultClient.fetchPendientes();
        assertEquals(1, pendientes.size());
        assertEquals("txat.message", pendientes.get(0).optString("type"));
        assertEquals("m-1", pendientes.get(0).optString("messageId"));
        assertEquals("txat_fay", pendientes.get(0).optString("senderTxatId"));
    }
}
