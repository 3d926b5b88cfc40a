/*
 * The test signs in, receives one message by polling and sends one from the chat screen. It then
 * checks that neither text appears readable in the archive file and clears the chats. Opening the
 * contacts screen must bring both messages back with direction, status and preview, and a further
 * restore must add nothing.
 */
package org.ixnolio.txat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.ArchivedChatRestorer;

/** The encrypted chat archive: what the app sends and receives comes back after the chats are cleared. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveJobTest {

    @Test
    public void clearedChatsComeBackFromTheArchiveWithTheContactsSync() throws Exception {
        TestEnv.start();
        Application app = RuntimeEnvironment.getApplication();
        TestEnv.signIn(app, "arc-own@example.com", "Yo");
        TestEnv.Peer pal = new TestEnv.Peer(app, "arc-pal@example.com", "Pal");
        VaultClient.addContact(pal.email);
        TxatDatabaseHelper db = new TxatDatabaseHelper(app);
        db.addContact(pal.txatId, "Pal", pal.email);

        // Received through the pending queue, sent from the chat screen.
        pal.send(app, "arc-own@example.com", "hola");
        // The poll returns how many messages it stored, here Pal's one.
        assertEquals(1, TxatFirebaseMessagingService.processPendingMessages(app));
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("peer_txat_id", pal.txatId)).setup();
        chat.get().inputField.setText("adiós");
        chat.get().findViewById(R.id.btnSend).performClick();
        // Waiting on an empty task acts as a barrier for the send queued on the chat's executor;
        // idling the main looper then runs what that work posted.
        chat.get().executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, db.getMessages(pal.txatId).size());
        // ISO-8859-1 maps each byte to one char, so the file's raw bytes can be searched as text.
        // Only "adi" is looked for, because the UTF-8 bytes of "ó" decode here to two other chars
        // and "adiós" could never match.
        String archive = new String(Files.readAllBytes(app.getDatabasePath("txat_archive.db").toPath()), "ISO-8859-1");
        assertFalse(archive.contains("hola") || archive.contains("adi"));

        db.clearAllChats();
        assertEquals(0, db.getMessages(pal.txatId).size());
        // The contacts screen's sync work on its executor is what restores from the archive, so
        // the test waits on that executor before reading.
        ActivityController<ContactsActivity> contacts = Robolectric.buildActivity(ContactsActivity.class).setup();
        contacts.get().executor.submit(() -> { }).get();
        List<String[]> restored = db.getMessages(pal.txatId);
        assertEquals(2, restored.size());
        // Columns 1 to 3 are direction, text and status. The received message returns as direction
        // 0 and READ, since the chat was opened after it arrived; the sent one returns as
        // direction 1 and SENT.
        assertEquals("[0, hola, READ]", Arrays.toString(Arrays.copyOfRange(restored.get(0), 1, 4)));
        assertEquals("[1, adiós, SENT]", Arrays.toString(Arrays.copyOfRange(restored.get(1), 1, 4)));
        // Column 3 of a contact preview is the latest text, so the restore also refreshed the
        // preview.
        assertEquals("adiós", db.getContactsWithPreviews().get(0)[3]);
        // The second restore finds every archived message already present and reports 0.
        assertEquals(0, ArchivedChatRestorer.restore(app, db));
        chat.pause();
        contacts.pause();
    }
}
