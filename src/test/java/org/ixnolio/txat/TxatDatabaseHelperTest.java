/*
 * Robolectric tests of TxatDatabaseHelper on the app's txat.db. They cover upgrades from older
 * schemas, fields stored encrypted, message order and deduplication by relay id, moving a contact
 * to a new txatId, and the add, block and ignore decisions for unknown senders. raw() reads a
 * column straight from SQLite, bypassing the helper, to see the stored form. olderDatabase()
 * replaces the file with an older version's schema, so that the helper's next open runs the
 * upgrade.
 */
package org.ixnolio.txat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidKeyStoreProvider;
import unnamed.FieldCipher;

@RunWith(RobolectricTestRunner.class)
public class TxatDatabaseHelperTest {
    private TxatDatabaseHelper db;

    @Before
    public void setUp() {
        // The key store provider is installed before the helper is made, so the encrypted fields
        // the tests write and read have a key store to use.
        AndroidKeyStoreProvider.install();
        db = new TxatDatabaseHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        db.close();
    }

    private String raw(String sql, String arg) {
        // This returns the first column of the first row, or null when no row matches.
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, new String[] {arg})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Leaves txat.db as an older app version did: that version and one table of its schema. */
    private void olderDatabase(int version, String table) {
        // The helper is closed first, so no open handle remains on the file being deleted.
        db.close();
        Context app = RuntimeEnvironment.getApplication();
        app.deleteDatabase("txat.db");
        SQLiteDatabase old = app.openOrCreateDatabase("txat.db", 0, null);
        old.execSQL(table);
        // The version is written to the file, and the helper compares it with its own version to
        // decide on the upgrade.
        old.setVersion(version);
        old.close();
        db = new TxatDatabaseHelper(app);
    }

    @Test
    public void olderSchemasUpgradeToTheCurrentOne() {
        // The version 1 contact table has no e-mail column, so addContact storing an e-mail only
        // works once the upgrade has added it.
        olderDatabase(1, "CREATE TABLE txat_contact (txat_id TEXT PRIMARY KEY,display_name TEXT,added_at_epoch_millis INTEGER NOT NULL)");
        db.addContact("p1", "Ana", "ana@example.com");
        assertEquals("ana@example.com", db.getContactEmail("p1"));

        // Only the message table exists at version 4, so inserting and reading a pending contact
        // shows the upgrade created its table.
        olderDatabase(4, "CREATE TABLE message (id INTEGER PRIMARY KEY AUTOINCREMENT,conversation_id TEXT NOT NULL,is_outgoing INTEGER NOT NULL,text TEXT NOT NULL,sent_at_epoch_millis INTEGER NOT NULL,status TEXT NOT NULL,relay_message_id TEXT,attempts INTEGER NOT NULL DEFAULT 0,next_attempt_at_epoch_millis INTEGER NOT NULL DEFAULT 0,UNIQUE(relay_message_id))");
        db.insertPendingContact("u1", "Carla", "carla@example.com", "", "tok-u1", "pk-u1", "pm1", "hola", 3000L);
        assertNotNull(db.getPendingContact("u1"));
        db.insertMessage("p1", "m1", "hola", TxatDatabaseHelper.STATUS_INCOMING, TxatDatabaseHelper.STATUS_RECEIVED);
        assertEquals("1", db.getMessages("p1").get(0)[5]);
    }

    @Test
    public void fieldsAreStoredEncryptedAndMessagesReadInTimeOrder() {
        // The e-mail goes in with spaces and capital letters and is read back trimmed and in lower
        // case.
        db.addContact("p1", "Ana", " Ana@Example.com ", null, "tok-1", "pk-1");
        db.createConversation("p1");
        db.insertMessage("p1", "m2", "segundo", TxatDatabaseHelper.STATUS_INCOMING, TxatDatabaseHelper.STATUS_RECEIVED, 2000L);
        db.insertMessage("p1", "m1", "primero", TxatDatabaseHelper.STATUS_OUTGOING, TxatDatabaseHelper.STATUS_SENT, 1000L);
        // A repeated relay id m1 is dropped: only two messages remain, and m1 keeps its first text
        // despite this row's earlier time.
        db.insertMessage("p1", "m1", "repetido", TxatDatabaseHelper.STATUS_OUTGOING, TxatDatabaseHelper.STATUS_SENT, 500L);

        String storedEmail = raw("SELECT peer_email FROM txat_contact WHERE txat_id=?", "p1");
        String storedText = raw("SELECT text FROM message WHERE relay_message_id=?", "m1");
        // The stored columns do not contain the plain e-mail or text, while the helper's getter
        // returns the plain e-mail.
        assertFalse(storedEmail.contains("ana"));
        assertFalse(storedText.contains("primero"));
        assertEquals("ana@example.com", db.getContactEmail("p1"));

        List<String[]> messages = db.getMessages("p1");
        assertEquals(2, messages.size());
        // Messages come back ordered by time: m1 at 1000 comes before m2 at 2000, even though m2
        // was inserted first. Index 1 is 1 for the outgoing message.
        assertEquals("m1", messages.get(0)[0]);
        assertEquals("1", messages.get(0)[1]);
        assertEquals("primero", messages.get(0)[2]);
        assertEquals("segundo", messages.get(1)[2]);
        // Only the incoming m2 counts as unread; the outgoing m1 does not.
        assertEquals("[m2]", db.getUnreadIncomingMessageIds("p1").toString());
    }

    @Test
    public void migrateMovesRowsOrDropsThemWhenTheNewIdIsTaken() {
        db.addContact("old", "Bea", "bea@example.com");
        db.createConversation("old");
        db.insertMessage("old", "m1", "hola", TxatDatabaseHelper.STATUS_INCOMING, TxatDatabaseHelper.STATUS_RECEIVED);
        // The contact, its conversation and its messages all move to the new id, which is
        // returned.
        assertEquals("new", db.migrateContactTxatId("old", "new"));
        assertFalse(db.contactExists("old"));
        assertEquals("bea@example.com", db.getContactEmail("new"));
        assertTrue(db.hasConversation("new"));
        assertEquals("hola", db.getMessages("new").get(0)[2]);

        // When the target id already exists, the old id's row and its messages are dropped, and
        // the target keeps only its own single message.
        db.addContact("dup", "Bea", "bea@example.com");
        db.insertMessage("dup", "m2", "viejo", TxatDatabaseHelper.STATUS_INCOMING, TxatDatabaseHelper.STATUS_RECEIVED);
        assertEquals("new", db.migrateContactTxatId("dup", "new"));
        assertFalse(db.contactExists("dup"));
        assertTrue(db.getMessages("dup").isEmpty());
        assertEquals(1, db.getMessages("new").size());
    }

    @Test
    public void unknownSenderCanBeAddedBlockedOrIgnored() {
        db.upsertUnknownContact("u1", "Carla", "carla@example.com", "", "tok-u1", "pk-u1");
        db.insertPendingContact("u1", "Carla", "carla@example.com", "", "tok-u1", "pk-u1", "pm1", "¿quién soy?", 3000L);
        assertTrue(db.isUnknownContact("u1"));
        // Adding turns the unknown and pending rows into a contact, and the pending message
        // becomes its first message, with id pm1 and time 3000 at index 4.
        db.handleUnknownDecision("add", "u1", null);
        assertFalse(db.isUnknownContact("u1"));
        assertNull(db.getPendingContact("u1"));
        assertEquals("Carla", db.getContactName("u1"));
        assertEquals("carla@example.com", db.getContactEmail("u1"));
        List<String[]> messages = db.getMessages("u1");
        assertEquals("pm1", messages.get(0)[0]);
        assertEquals("¿quién soy?", messages.get(0)[2]);
        assertEquals("3000", messages.get(0)[4]);

        db.insertPendingContact("u2", "Dani", "", "", "tok-u2", "", "pm2", "spam", 0L);
        // Blocking fills the empty e-mail with the one passed in, keeps the sender as unknown,
        // removes the pending row and adds no contact.
        db.handleUnknownDecision("block", "u2", "dani@example.com");
        assertTrue(db.isUnknownContact("u2"));
        assertFalse(db.contactExists("u2"));
        assertNull(db.getPendingContact("u2"));
        String[] blocked = db.getBlockedUsers().get(0);
        assertEquals("u2 Dani dani@example.com", String.join(" ", blocked));
        // The push token is stored encrypted, and FieldCipher turns it back into the original
        // value.
        String storedToken = raw("SELECT peer_fcm_token FROM unknown_contact WHERE peer_txat_id=?", "u2");
        assertFalse(storedToken.contains("tok-u2"));
        assertEquals("tok-u2", FieldCipher.decrypt(storedToken));

        db.upsertUnknownContact("u3", "Eli", "", "", "", "");
        // Ignoring removes the unknown sender and adds no contact.
        db.handleUnknownDecision("ignore", "u3", null);
        assertFalse(db.isUnknownContact("u3"));
        assertFalse(db.contactExists("u3"));
    }
}
