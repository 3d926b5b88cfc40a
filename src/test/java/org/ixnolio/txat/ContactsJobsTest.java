/*
 * Robolectric tests that drive ContactsActivity through its jobs: listing and sorting rows,
 * syncing with the server on resume, migrating contacts, adding them by email or from the system
 * picker, and the row menus. Each test registers peers with VaultClient, signs the own user in,
 * seeds TxatDatabaseHelper and TxatIdentity, and then builds the activity. It then calls settle so
 * that executor work and main-looper posts finish before the asserts. Peers are always registered
 * before TestEnv.signIn, because each registerSelf call switches the current identity. The row
 * helper lays the list out so view holders exist, and addByEmail walks the add-contact dialogs.
 */
package org.ixnolio.txat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppHelpers;
import unnamed.ArchivedChatRestorer;
import unnamed.ContactHolder;

/** The jobs of the contacts screen, run from ContactsActivity against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {
    private Context app;
    /**
     * A fresh helper over the same database the screen uses, so seeded rows and the screen's
     * writes are seen by both.
     */
    private TxatDatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        // Runs before every test so each one starts from the environment TestEnv sets up.
        TestEnv.start();
        app = RuntimeEnvironment.getApplication();
        db = new TxatDatabaseHelper(app);
        // Granted up front so code that checks the notification permission finds it held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Registers a peer with the server; the caller re-registers the own user afterwards. */
    private static String peer(String email, String name, String avatarUrl) {
        String id = "txat_" + email.replaceAll("[@.]", "_");
        // The public key is always "key-" plus the email, which later asserts compare against.
        VaultClient.registerSelf(email, id, "tok-" + email, name, avatarUrl, "key-" + email);
        return id;
    }

    /** Waits for the screen's executor and the main looper until both are quiet. */
    private static void settle(ContactsActivity screen) throws Exception {
        // Each round submits an empty task and waits up to 30 seconds for it, then idles the main
        // looper to run what that work posted. Six rounds allow background work to post to the
        // main thread, which can queue more background work, for a few hops.
        for (int i = 0; i < 6; i++) {
            screen.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static ContactHolder row(ContactsActivity screen, int position) {
        RecyclerView list = screen.contactsList;
        // Under Robolectric the list binds no children until it is measured and laid out. A 1080
        // by 5000 exact size is tall enough for every row in these tests, so
        // findViewHolderForAdapterPosition finds a holder instead of null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return (ContactHolder) list.findViewHolderForAdapterPosition(position);
    }

    private static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Returns only the first match, or null when no view shows the text.
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void listShowsRowsByLastMessageWithMarksAvatarsAndHeader() throws Exception {
        // The two arrays run parallel by peer index: peer i gets status[i], and mark[i] is the
        // glyph its row must show.
        String[] status = {"PENDING", "SENT", "RECEIVED", "READ", "FAILED"};
        String[] mark = {"\u23f3", "\u2713", "\u2713\u2713", "\u2713\u2713\u2713", "\u2717"};
        String avatar = "https://img.example/jcl0.jpg";
        String[] ids = new String[5];
        // Only P0 gets an avatar URL; the others get null.
        for (int i = 0; i < 5; i++) ids[i] = peer("jcl" + i + "@example.com", "P" + i, i == 0 ? avatar : null);
        String quiet = peer("jcl-quiet@example.com", "Quieto", null);
        TestEnv.signIn(app, "jcl-own@example.com", "Yo");
        for (int i = 0; i < 5; i++) VaultClient.addContact("jcl" + i + "@example.com");
        VaultClient.addContact("jcl-quiet@example.com");
        for (int i = 0; i < 5; i++) {
            db.addContact(ids[i], "P" + i, "jcl" + i + "@example.com");
            db.createConversation(ids[i]);
            // Message times and preview times both grow with i, so P4 has the newest chat and P0
            // the oldest.
            db.insertMessage(ids[i], "jcl-m" + i, "msg" + i, TxatDatabaseHelper.STATUS_OUTGOING, status[i], 1000L * (i + 1));
            db.updateConversationPreview(ids[i], "msg" + i, 1_000_000L * (i + 1));
        }
        // Quieto is a contact with no conversation and no message.
        db.addContact(quiet, "Quieto", "jcl-quiet@example.com");
        // The cached avatar file of P0, named from its URL's hash.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The file holds PNG data under a .jpg name; the check on P0's row only needs it to decode
        // to a bitmap.
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(),
                "avatar_" + Integer.toHexString(avatar.hashCode()) + ".jpg"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ContactsActivity screen = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        settle(screen);

        // The count is 6: the five peers with chats plus Quieto.
        assertEquals(6, screen.adapter.getItemCount());
        // Indexed by peer, like mark; the PENDING entry is a translucent black.
        int[] color = {0x99000000, TxatUi.TEXT, TxatUi.MUTED, TxatUi.TEXT, TxatUi.STATUS_FAILED};
        for (int r = 0; r < 5; r++) {
            // Rows run newest first, so row 0 holds P4 and row 4 holds P0.
            int i = 4 - r;
            ContactHolder holder = row(screen, r);
            assertEquals("P" + i, holder.name.getText().toString());
            assertEquals("msg" + i, holder.lastMessage.getText().toString());
            assertEquals(mark[i], holder.lastStatus.getText().toString());
            assertEquals(color[i], holder.lastStatus.getCurrentTextColor());
            assertEquals(View.VISIBLE, holder.time.getVisibility());
        }
        // Row 4 is P0, the only peer with a cached avatar file.
        assertTrue(row(screen, 4).avatar.getDrawable() instanceof BitmapDrawable);
        ContactHolder last = row(screen, 5);
        assertEquals("Quieto", last.name.getText().toString());
        // A contact with no chat shows its email where the last message would be, and hides the
        // status mark and the time.
        assertEquals("jcl-quiet@example.com", last.lastMessage.getText().toString());
        assertEquals(View.GONE, last.lastStatus.getVisibility());
        assertEquals(View.GONE, last.time.getVisibility());
        // Without an avatar the row falls back to the system's default app icon.
        assertEquals(android.R.drawable.sym_def_app_icon, shadowOf(last.avatar.getDrawable()).getCreatedFromResId());

        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        View title = withText(toolbar, "TXaT");
        // The logo image must be the first child of the container that holds the title.
        assertTrue(((ViewGroup) title.getParent()).getChildAt(0) instanceof ImageView);
        assertNotNull(withText(toolbar, "(beta)"));
        assertNotNull(toolbar.findViewById(R.id.txatUpdateBadge));
        assertTrue(((TextView) screen.findViewById(R.id.tvFooterVersion)).getText().length() > 0);
        FloatingActionButton fab = screen.findViewById(R.id.fabAdd);
        assertEquals(TxatUi.FAB_GREEN, fab.getBackgroundTintList().getDefaultColor());
    }

    @Test
    public void resumeSyncAppliesSnapshotAndStoresPendingMessages() throws Exception {
        TestEnv.signIn(app, "jcr-own@example.com", "Yo");
        TestEnv.Peer rita = new TestEnv.Peer(app, "jcr-peer@example.com", "Rita");
        String peerId = rita.txatId, peerKey = rita.publicKey;
        VaultClient.addContact("jcr-peer@example.com");
        rita.send(app, "jcr-own@example.com", "hola Yo");
        // Overwrites the saved own email so the assert below shows the resume sync writes it back
        // from the signed-in user.
        TxatIdentity.saveOwnEmail(app, "stale@example.com");
        // An earlier chat kept only in the archive (e.g. after the data was erased).
        ArchivedChatRestorer.archiveMessage(app, peerId, peerKey, "jcr-m0", 1000L, Base64.encodeToString(
                CryptoBox.encrypt("antes", TxatIdentity.getConversationKey(app, peerId, peerKey)), Base64.NO_WRAP),
                null, 1, 0, "READ");

        ContactsActivity screen = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        settle(screen);

        // The rest of the asserts show the sync stored the peer, its push token and its name. It
        // also restored the archived "antes", which comes first at time 1000, and kept Rita's
        // pending message as the row's preview.
        assertEquals("jcr-own@example.com", TxatIdentity.getOwnEmail(app));
        assertTrue(db.contactExists(peerId));
        assertEquals("token-" + peerId, TxatIdentity.getPeerFcmToken(app, peerId));
        assertEquals("antes", db.getMessages(peerId).get(0)[2]);
        ContactHolder holder = row(screen, 0);
        assertEquals("Rita", holder.name.getText().toString());
        assertEquals("hola Yo", holder.lastMessage.getText().toString());
    }

    @Test
    public void syncDeletesUnlistedRelinksByEmailForcesServerBlocksAndLiftsLocalOnes() throws Exception {
        // Three peers are registered on the server. The own user lists only Bloq as blocked and
        // Libre as a contact; Kept is on neither list.
        String kept = peer("jcs-kept@example.com", "Kept", null);
        String blocked = peer("jcs-blocked@example.com", "Bloq", null);
        String lifted = peer("jcs-lifted@example.com", "Libre", null);
        TestEnv.signIn(app, "jcs-own@example.com", "Yo");
        VaultClient.addBlocked("jcs-blocked@example.com");
        VaultClient.addContact("jcs-lifted@example.com");
        // Gone's email belongs to no registered user and is on no server list.
        db.addContact("txat_jcs_gone", "Gone", "jcs-gone@example.com");
        TxatIdentity.savePeerName(app, "txat_jcs_gone", "Gone");
        db.addContact(kept, "Kept", "jcs-kept@example.com");
        db.addContact(blocked, "Bloq", "jcs-blocked@example.com");
        db.addContact(lifted, "Libre", "jcs-lifted@example.com");
        // Libre is blocked only on this phone, while the server lists it as a plain contact.
        db.setBlocked(lifted, true);

        ContactsActivity screen = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        settle(screen);

        // Gone is deleted together with the name saved for it.
        assertFalse(db.contactExists("txat_jcs_gone"));
        assertNull(TxatIdentity.getPeerName(app, "txat_jcs_gone"));
        assertTrue(db.contactExists(kept));
        // Kept was never added on the server, yet after the sync it is the second server contact,
        // after Libre.
        assertEquals(kept, VaultClient.fetchMySnapshot().contacts.get(1).optString("txatId"));
        assertTrue(db.isBlocked(blocked));
        assertFalse(db.isBlocked(lifted));
        // Three rows remain, Kept, Bloq and Libre; a blocked contact is still listed.
        assertEquals(3, screen.adapter.getItemCount());
    }

    @Test
    public void contactChangedPushMigratesTheContactByItsNumericId() throws Exception {
        String oldId = peer("jcp-mig@example.com", "Mig", null);
        TestEnv.signIn(app, "jcp-own@example.com", "Yo");
        VaultClient.addContact("jcp-mig@example.com");
        ContactsActivity screen = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        settle(screen);
        assertTrue(db.contactExists(oldId));
        db.createConversation(oldId);
        // Uses the insert without a timestamp; this one message must follow the contact to its new
        // id.
        db.insertMessage(oldId, "jcp-m1", "antes", TxatDatabaseHelper.STATUS_OUTGOING, "SENT");

        // The peer comes back under a new txatId; the server pushes txat.contact_changed.
        VaultClient.registerSelf("jcp-mig@example.com", "txat_jcp_new", "tok-new", "Mig", null, "key-new");
        // Signs the own user in again, since the peer's registerSelf above switched the identity.
        TestEnv.signIn(app, "jcp-own@example.com", "Yo");
        Robolectric.setupService(TxatFirebaseMessagingService.class).onMessageReceived(
                new RemoteMessage.Builder("txat@fcm").addData("type", "txat.contact_changed").build());
        settle(screen);

        assertFalse(db.contactExists(oldId));
        assertTrue(db.contactExists("txat_jcp_new"));
        // The old id is gone, and its single message and the new push token now belong to the new
        // id.
        assertEquals(1, db.getMessages("txat_jcp_new").size());
        assertEquals("tok-new", TxatIdentity.getPeerFcmToken(app, "txat_jcp_new"));
    }

    @Test
    public void peerLookupMigratesByEmailAndRefreshesTheName() throws Exception {
        peer("jck@example.com", "Nuevo", null);
        TestEnv.signIn(app, "jck-own@example.com", "Yo");
        // Stored locally under an id and name that differ from what the server holds for the same
        // email.
        db.addContact("txat_jck_old", "Viejo", "jck@example.com");

        ContactsActivity screen = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        settle(screen);

        // The lookup matched by email, so the contact moved to the server's id and took its public
        // key and its name.
        assertFalse(db.contactExists("txat_jck_old"));
        assertTrue(db.contactExists("txat_jck_example_com"));
        assertEquals("key-jck@example.com", TxatIdentity.getPeerPublicKey(app, "txat_jck_example_com"));
        assertEquals("Nuevo", row(screen, 0).name.getText().toString());
    }

    /** FAB, then "By email" with the given address typed and Add pressed. */
    private static void addByEmail(ContactsActivity screen, String typed) {
        // In the chooser, item 1 is entry by email; item 0 is the system contacts picker.
        screen.findViewById(R.id.fabAdd).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText(typed);
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void addByEmailStoresAFoundUserAndInvitesAnUnknownOne() throws Exception {
        String found = peer("jce-found@example.com", "Encontrada", null);
        TestEnv.signIn(app, "jce-own@example.com", "Yo");
        ContactsActivity screen = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        settle(screen);

        // Surrounding spaces and capitals are typed on purpose; the lookup still finds the
        // lowercase address.
        addByEmail(screen, " JCE-Found@Example.com ");
        settle(screen);
        assertTrue(db.contactExists(found));
        assertTrue(db.hasConversation(found));
        assertEquals(screen.getString(R.string.contact_added), ShadowToast.getTextOfLatestToast());
        assertEquals("Encontrada", row(screen, 0).name.getText().toString());
        // A name kept on this phone wins over the server's when the contact is added again.
        TxatIdentity.savePeerName(app, found, "Mi amiga");
        addByEmail(screen, "jce-found@example.com");
        settle(screen);
        // Row 0 now shows the name kept on this phone, not the server's.
        assertEquals("Mi amiga", row(screen, 0).name.getText().toString());

        addByEmail(screen, "jce-nobody@example.com");
        settle(screen);
        // An address no one has registered gets an invite question instead of a new contact.
        AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.invite_question, "jce-nobody@example.com"),
                shadowOf(invite).getMessage().toString());
        invite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Accepting opens a mail intent to that address, with the @ percent-encoded.
        assertEquals("mailto:jce-nobody%40example.com", mail.getDataString());

        // With the server out of reach a registered address is no invite, but the vault error.
        String missed = peer("jce-missed@example.com", "Perdida", null);
        TestEnv.signIn(app, "jce-own@example.com", "Yo");
        // Points the client at port 1 on the loopback address, so every request to the server
        // fails.
        System.setProperty(AppHelpers.LOCAL_BASE_PROPERTY, "http://127.0.0.1:1/txat");
        addByEmail(screen, "jce-missed@example.com");
        // Captured before settling, so the identity check below shows no invite dialog opened
        // afterwards.
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        settle(screen);
        assertEquals(screen.getString(R.string.vault_error), ShadowToast.getTextOfLatestToast());
        assertTrue(input == ShadowAlertDialog.getLatestAlertDialog());
        // No contact is stored when the lookup fails.
        assertFalse(db.contactExists(missed));
    }

    @Test
    public void blankOrMalformedAddressShowsTheErrorAndLooksNothingUp() throws Exception {
        TestEnv.signIn(app, "jcb-own@example.com", "Yo");
        ContactsActivity screen = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        settle(screen);
        // Covers a blank entry and an address without an @.
        for (String typed : new String[] {"  ", "sin-arroba"}) {
            // Clears earlier toasts so the assert sees this round's toast.
            ShadowToast.reset();
            addByEmail(screen, typed);
            AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
            settle(screen);
            // Both inputs give the same toast, and the input dialog stays the latest one, so no
            // invite is offered.
            assertEquals("Error de red o email no registrado", ShadowToast.getTextOfLatestToast());
            assertTrue(input == ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    /** The system contacts' email rows, as the picker's answer reads them. */
    public static final class EmailRows extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] {"  JCC-Picked@Example.COM ", "Picked"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void pickedSystemContactIsLookedUpAndAResultWithoutDataIgnored() throws Exception {
        String picked = peer("jcc-picked@example.com", "Picked", null);
        TestEnv.signIn(app, "jcc-own@example.com", "Yo");
        // Registered under the contacts authority, so the URI in the picker's result resolves to
        // this provider.
        Robolectric.setupContentProvider(EmailRows.class, "com.android.contacts");
        ContactsActivity screen = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        settle(screen);

        screen.findViewById(R.id.fabAdd).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Item 0 of the chooser starts a pick for result.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // An OK result without a data URI adds nothing, leaving the list empty.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent());
        settle(screen);
        assertEquals(0, screen.adapter.getItemCount());

        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/emails/1")));
        settle(screen);
        assertTrue(db.contactExists(picked));
        assertEquals("jcc-picked@example.com", db.getContactEmail(picked));
    }

    @Test
    public void rowTapOpensTheChatAndLongPressBlocksClearsAndDeletes() throws Exception {
        TestEnv.signIn(app, "jco-own@example.com", "Yo");
        TestEnv.Peer olga = new TestEnv.Peer(app, "jco-peer@example.com", "Olga");
        String peerId = olga.txatId, peerKey = olga.publicKey;
        VaultClient.addContact("jco-peer@example.com");
        ActivityController<ContactsActivity> controller = Robolectric.buildActivity(ContactsActivity.class).setup();
        ContactsActivity screen = controller.get();
        settle(screen);
        // One message, stored and archived as the app does.
        String sealed = Base64.encodeToString(CryptoBox.encrypt("hola",
                TxatIdentity.getConversationKey(app, peerId, peerKey)), Base64.NO_WRAP);
        db.createConversation(peerId);
        db.insertMessage(peerId, "jco-m1", "hola", TxatDatabaseHelper.STATUS_INCOMING, "RECEIVED");
        // Archived as well as stored, so the later check shows that clearing the chat also stops
        // the archive from restoring it on resume.
        ArchivedChatRestorer.archiveMessage(app, peerId, peerKey, "jco-m1", 1000L, sealed, null, 1, 1, "RECEIVED");
        // Rebuilds the list, since the conversation was created after the first settle.
        screen.refreshContacts();

        row(screen, 0).itemView.performClick();
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat is opened for the tapped contact's id, passed in the "peer_txat_id" extra.
        assertEquals(peerId, chat.getStringExtra("peer_txat_id"));

        // Block: told to the server, so the next resume's sync keeps it.
        row(screen, 0).itemView.performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The first menu item follows the block state: "block" while unblocked and "unblock" while
        // blocked.
        assertEquals(screen.getString(R.string.contact_block), shadowOf(menu).getItems()[0].toString());
        shadowOf(menu).clickOnItem(0);
        // Pausing and resuming runs the resume sync, so the block is checked after a round trip
        // with the server.
        controller.pause().resume();
        settle(screen);
        assertTrue(db.isBlocked(peerId));
        assertEquals(peerId, VaultClient.fetchMySnapshot().blockedContacts.get(0).optString("txatId"));

        // Unblock, then clear the chat: the archive does not bring it back on resume.
        row(screen, 0).itemView.performLongClick();
        menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.contact_unblock), shadowOf(menu).getItems()[0].toString());
        shadowOf(menu).clickOnItem(0);
        row(screen, 0).itemView.performLongClick();
        // Item 1 clears the chat.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        controller.pause().resume();
        settle(screen);
        assertFalse(db.isBlocked(peerId));
        assertTrue(db.getMessages(peerId).isEmpty());
        // With its messages gone, the row shows the email again, like a contact that never
        // chatted.
        assertEquals("jco-peer@example.com", row(screen, 0).lastMessage.getText().toString());

        row(screen, 0).itemView.performLongClick();
        // Item 2 deletes, and the conversation is gone at once, without settling.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertFalse(db.hasConversation(peerId));
    }

    @Test
    public void settingsMenuOpensSettings() throws Exception {
        TestEnv.signIn(app, "jcm-own@example.com", "Yo");
        ContactsActivity screen = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        settle(screen);
        // Clicking the settings menu item must start SettingsActivity.
        shadowOf(screen).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
