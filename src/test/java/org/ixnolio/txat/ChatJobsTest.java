/*
 * Ana is the application itself, and Bob is an OtherPhone wrapper that prefixes every preferences
 * and database name with "bob_", so both identities run the same code on one device. VaultClient
 * acts for one account at a time, and actAs switches it before server calls for the other side.
 * push plays the push service by polling the server's pending queue for a recipient, and deliver
 * hands a push to a fresh messaging service bound to that side. Ana's chat screen is driven
 * through Robolectric, and settle drains its executor and the main looper between steps.
 */
package org.ixnolio.txat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import unnamed.AppHelpers;
import unnamed.ContactSyncNotifier;
import unnamed.ForegroundActivity;
import unnamed.MessageViewHolder;
import unnamed.RelayResult;
import unnamed.SessionFlags;

/**
 * Chatting end to end between two identities on one device: Ana is the app itself (its screens,
 * preferences and databases), Bob is the same app code under a second identity, a context whose
 * preferences and databases are his own. The test stands in for the push service: it takes each
 * side's queued pushes from the server stand-in and hands them to that side's messaging service.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * The relay endpoint Bob's sends go to, as SendMessageTask would call it.
     */
    private static final String DISPATCH = "https://relay.example/app/dispatch.php";
    /**
     * Incremented in each setUp so every test signs in under new addresses.
     */
    private static int run;

    private Application app;
    private Context bob;
    private String ana, bobId, anaEmail, bobEmail;
    /**
     * Pushes fetched so far, per recipient txatId, so a push fetched while looking for another can
     * still be matched later.
     */
    private final Map<String, List<JSONObject>> inbox = new HashMap<>();

    /** Bob's side: the app's own storage under other names, and itself as application context. */
    static final class OtherPhone extends ContextWrapper {
        OtherPhone(Context base) { super(base); }
        /**
         * Code that asks for the application context stays on Bob's storage instead of reaching
         * Ana's.
         */
        @Override public Context getApplicationContext() { return this; }
        /**
         * Example: the preferences file "txat" becomes "bob_txat"; the same prefix applies to
         * database paths, deletes and opens below, so "txat_archive.db" becomes
         * "bob_txat_archive.db".
         */
        @Override public SharedPreferences getSharedPreferences(String name, int mode) { return super.getSharedPreferences("bob_" + name, mode); }
        @Override public File getDatabasePath(String name) { return super.getDatabasePath("bob_" + name); }
        @Override public boolean deleteDatabase(String name) { return super.deleteDatabase("bob_" + name); }
        @Override public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
            return super.openOrCreateDatabase("bob_" + name, mode, factory);
        }
    }

    @Before
    public void setUp() throws Exception {
        TestEnv.start();
        app = RuntimeEnvironment.getApplication();
        // Notifications need this permission to be posted, and several tests assert on the posted
        // notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        bob = new OtherPhone(app);
        anaEmail = "ana" + (++run) + "@jchat.test";
        bobEmail = "bob" + run + "@jchat.test";
        // Only Bob's local identity exists at first; he signs in later in befriend or in the test
        // itself.
        bobId = TxatIdentity.getOrCreateTxatId(bob);
        ana = TestEnv.signIn(app, anaEmail, "Ana");
        // These statics outlive a test, so a chat or sign-out from an earlier test could otherwise
        // change how pushes and sends behave here.
        ChatActivity.resumed = false;
        ChatActivity.activePeerTxatId = null;
        ChatActivity.current = null;
        ForegroundActivity.current = null;
        SessionFlags.signOutStarted = false;
    }

    // ---- the two sides ----

    /** Bob signs in; both list each other on the server and on their phones (Bob also keeps Ana's token and key). */
    private void befriend() throws Exception {
        // Signing Bob in makes VaultClient act for him, so the addContact below runs as Bob.
        TestEnv.signIn(bob, bobEmail, "Bob");
        // The returned entry carries Ana's public key, push token and server id, which Bob's side
        // needs to seal and address messages to her.
        JSONObject anaEntry = VaultClient.addContact(anaEmail);
        TxatIdentity.savePeerPublicKey(bob, ana, anaEntry.getString("publicKey"));
        TxatIdentity.savePeerFcmToken(bob, ana, anaEntry.getString("fcmToken"));
        TxatIdentity.savePeerId(bob, ana, anaEntry.getLong("id"));
        new TxatDatabaseHelper(bob).addContact(ana, "Ana", anaEmail);
        // Switch back so Ana's own addContact and later calls act for her.
        actAs(app);
        VaultClient.addContact(bobEmail);
        new TxatDatabaseHelper(app).addContact(bobId, "Bob", bobEmail);
    }

    /** VaultClient speaks for one account at a time. */
    private static void actAs(Context side) {
        // Re-registers the side's token from its local storage, so the server takes later
        // VaultClient calls as coming from that account.
        VaultClient.registerOwnTokenFromLocalNow(side);
    }

    /** Bob's phone sends text as SendMessageTask does: stored, sealed with the conversation key, relayed. */
    private String bobSends(String text) throws Exception {
        // The UUID is the message id on both phones, in the archive and in every receipt.
        String id = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        TxatDatabaseHelper db = new TxatDatabaseHelper(bob);
        // Stored as OUTGOING and PENDING before relaying, as a real send would be.
        db.insertMessage(ana, id, text, "OUTGOING", "PENDING", now, 1);
        // The conversation key comes from Bob's keys and Ana's public key, so only Ana's side can
        // open the sealed text.
        String cipher = Base64.encodeToString(CryptoBox.encrypt(text,
                TxatIdentity.getConversationKey(bob, ana, TxatIdentity.getPeerPublicKey(bob, ana))), Base64.NO_WRAP);
        // The timestamp is passed in seconds (now / 1000), while the local row keeps milliseconds.
        assertTrue(RelaySender.sendToRelay(DISPATCH, TxatIdentity.getPeerFcmToken(bob, ana), ana, bobId,
                TxatIdentity.getOrCreatePublicKey(bob), bobEmail, db.getFcmToken(), "Bob", null, id, cipher,
                now / 1000, TxatIdentity.getPeerId(bob, ana), 1).isSuccess());
        // Marked SENT only after the relay reported success.
        db.updateMessageStatus(id, "SENT");
        return id;
    }

    /** The push service: waits until the server queued a push of this type (and message) for txatId. */
    private JSONObject push(String txatId, String type, String messageId) throws Exception {
        List<JSONObject> got = inbox.computeIfAbsent(txatId, k -> new ArrayList<>());
        // Up to 200 rounds with a 25 ms pause between them, so about five seconds plus request
        // time before failing.
        for (int i = 0; i < 200; i++) {
            for (JSONObject p : got) {
                // A null messageId accepts the first push of the type, whatever message it
                // concerns.
                if (type.equals(p.optString("type")) && (messageId == null || messageId.equals(p.optString("messageId")))) return p;
            }
            // rewriteToLocal points the pending-queue URL at the local server.
            String body = RelaySender.postWithRetry(AppHelpers.rewriteToLocal(BuildConfig.PENDIENTES_URL),
                    new JSONObject().put("txatId", txatId)).body;
            JSONArray queued = new JSONObject(body).getJSONArray("pendientes");
            for (int j = 0; j < queued.length(); j++) got.add(queued.getJSONObject(j));
            Thread.sleep(25);
        }
        throw new AssertionError("no " + type + " for " + txatId);
    }

    /** That side's messaging service receives the push. */
    private static void deliver(Context side, JSONObject push) {
        // A new service per push, attached reflectively to the side's context because
        // attachBaseContext is protected; its storage and preferences are then that side's.
        TxatFirebaseMessagingService service = new TxatFirebaseMessagingService();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, service, "attachBaseContext",
                ClassParameter.from(Context.class, side));
        RemoteMessage.Builder message = new RemoteMessage.Builder("txat@fcm");
        for (Iterator<String> keys = push.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Every field is passed as a string through optString, as push data arrives.
            message.addData(key, push.optString(key));
        }
        service.onMessageReceived(message.build());
    }

    // ---- Ana's screen ----

    private ActivityController<ChatActivity> openChat(String peer) throws Exception {
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("peer_txat_id", peer)).setup();
        // Lets the first load and any sends or receipts it triggers finish before the test looks
        // at the screen.
        settle(chat.get());
        return chat;
    }

    /** Lets the chat's executor run what was queued and the main thread what was posted. */
    private static void settle(ChatActivity chat) throws Exception {
        // Three rounds, since executor work posts to the main thread and main-thread work can
        // queue more executor work.
        for (int i = 0; i < 3; i++) {
            chat.executor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String send(ChatActivity chat, String text) throws Exception {
        chat.inputField.setText(text);
        chat.findViewById(R.id.btnSend).performClick();
        // The click adds the row at once as PENDING, before the executor runs; row[0] is the
        // message id and row[3] the status.
        String[] row = (String[]) chat.adapter.messages.get(chat.adapter.messages.size() - 1);
        assertEquals("PENDING", row[3]);
        settle(chat);
        return row[0];
    }

    private static MessageViewHolder bubble(ChatActivity chat, int position) {
        // View type 0 is the message bubble; binding by hand reads what the adapter would show at
        // that position without a layout pass.
        MessageViewHolder holder = (MessageViewHolder) chat.adapter.createViewHolder(chat.messagesView, 0);
        chat.adapter.bindViewHolder(holder, position);
        return holder;
    }

    private static String status(Context side, String messageId) {
        return new TxatDatabaseHelper(side).getMessageStatus(messageId);
    }

    /** [ciphertext, direction, status] of the archived copy. */
    private static String[] archived(Context side, String messageId) {
        // For Bob the prefixing in OtherPhone opens his own archive.
        SQLiteDatabase db = side.openOrCreateDatabase("txat_archive.db", 0, null);
        try (Cursor c = db.rawQuery("SELECT ciphertext, direction, status FROM archived_message WHERE message_id=?",
                new String[] {messageId})) {
            // Null when nothing was archived under that message id.
            return c.moveToFirst() ? new String[] {c.getString(0), c.getString(1), c.getString(2)} : null;
        } finally {
            db.close();
        }
    }

    // ---- jobs ----

    @Test
    public void sendStoresPendingShowsItAndRelaysItEncryptedUntilSent() throws Exception {
        befriend();
        ChatActivity chat = openChat(bobId).get();
        // Whitespace-only input is not sent and adds no row.
        chat.inputField.setText("   ");
        chat.findViewById(R.id.btnSend).performClick();
        assertEquals(0, chat.adapter.getItemCount());

        String id = send(chat, "hola Bob");
        // A successful send clears the input field.
        assertEquals("", chat.inputField.getText().toString());
        assertEquals("SENT", status(app, id));
        // " ✓" is the tick for SENT.
        assertEquals(" ✓", bubble(chat, 0).tickView.getText().toString());
        String[] copy = archived(app, id);
        // In the archive, direction "0" marks an outgoing copy.
        assertEquals("0", copy[1]);
        assertEquals("SENT", copy[2]);
        // The dispatch taught Ana's side Bob's server id.
        assertTrue(TxatIdentity.getPeerId(app, bobId) > 0);

        // Only Bob's key opens what the relay carried.
        actAs(bob);
        // Bob's account must be the current one to read his queue.
        JSONObject relayed = push(bobId, "txat.message", id);
        // The archive keeps exactly the ciphertext that was relayed, not the plain text.
        assertEquals(copy[0], relayed.getString("ciphertext"));
        deliver(bob, relayed);
        // Column 2 of a message row is the decrypted text.
        assertEquals("hola Bob", new TxatDatabaseHelper(bob).getMessages(ana).get(0)[2]);
    }

    @Test
    public void refusedSendsAreFailedWithTheirNotice() throws Exception {
        // Ana lists Bob only on her phone: the server answers 403 NOT_CONTACT.
        TestEnv.signIn(bob, bobEmail, "Bob");
        // Bob exists on the server, but only Ana's phone lists him, so the server answers 403
        // NOT_CONTACT and the app shows a toast.
        actAs(app);
        new TxatDatabaseHelper(app).addContact(bobId, "Bob", bobEmail);
        ChatActivity chat = openChat(bobId).get();
        assertEquals("FAILED", status(app, send(chat, "uno")));
        assertEquals(app.getString(R.string.not_contact_send), ShadowToast.getTextOfLatestToast());

        // Bob blocked Ana: USER_BLOCKED tells her in a notice, not a toast.
        actAs(bob);
        // Bob blocks Ana, and Ana adds Bob on the server, so NOT_CONTACT no longer applies and the
        // answer becomes USER_BLOCKED.
        VaultClient.addBlocked(anaEmail);
        actAs(app);
        VaultClient.addContact(bobEmail);
        // Reset so the count below only sees toasts from this send.
        ShadowToast.reset();
        assertEquals("FAILED", status(app, send(chat, "dos")));
        assertEquals(0, ShadowToast.shownToastCount());
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.account_blocked_send), shadowOf(notice).getMessage().toString());

        // An old build: the update state turns to required.
        chat.handleDispatchResult(new RelayResult(403, "{\"code\":\"UPDATE_REQUIRED\",\"latestBuild\":\"9\"}"), "x");
        // The UPDATE_REQUIRED result is fed to handleDispatchResult directly; the handling it
        // posts must run before the update state reads 2 and the toast ends with the download
        // text.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ContactSyncNotifier.getUpdateState(app));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.download_web_apk)));

        // A peer the server does not know: 404.
        TxatIdentity.savePeerFcmToken(app, "txat_ghost", "token-ghost");
        TxatIdentity.savePeerPublicKey(app, "txat_ghost", TxatIdentity.getOrCreatePublicKey(bob));
        ChatActivity ghost = openChat("txat_ghost").get();
        assertEquals("FAILED", status(app, send(ghost, "tres")));

        // Ana's account moved to another device: 409 signs her out here; the message waits.
        VaultClient.registerSelf(anaEmail, "txat_elsewhere", "token-x", "Ana", null, "key-x");
        // The send returns the message id with the message still pending.
        String stale = send(chat, "cuatro");
        String closed = app.getString(R.string.session_closed_elsewhere);
        // The sign-out does not finish on the main thread, so the test polls up to 200 times, 20
        // ms apart, idling the looper until the toast appears.
        for (int i = 0; i < 200 && !closed.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(closed, ShadowToast.getTextOfLatestToast());
        // The message is not failed, and the Google user is gone from the database.
        assertEquals("PENDING", status(app, stale));
        assertFalse(new TxatDatabaseHelper(app).hasGoogleUser());
    }

    @Test
    public void recipientBlockedIsFailedSilently() throws Exception {
        befriend();
        // Ana blocks Bob on the server after befriend, so her send is refused.
        VaultClient.addBlocked(bobEmail);
        ChatActivity chat = openChat(bobId).get();
        ShadowToast.reset();
        ShadowAlertDialog.reset();
        // That refusal fails the message with no toast and no dialog, and the bubble shows " ✗".
        assertEquals("FAILED", status(app, send(chat, "hola")));
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(" ✗", bubble(chat, 0).tickView.getText().toString());
    }

    @Test
    public void pendingMessageIsSentAgainOnResume() throws Exception {
        // Bob's account has no push token yet, so the message waits.
        VaultClient.registerSelf(bobEmail, bobId, null, "Bob", null, TxatIdentity.getOrCreatePublicKey(bob));
        // Bob was registered just before with a null push token, so Ana's dispatch cannot go out
        // and the message stays PENDING.
        actAs(app);
        new TxatDatabaseHelper(app).addContact(bobId, "Bob", bobEmail);
        ActivityController<ChatActivity> controller = openChat(bobId);
        String id = send(controller.get(), "hola");
        assertEquals("PENDING", status(app, id));

        // befriend gives Bob a token, and pausing then resuming the chat retries pending messages.
        befriend();
        controller.pause().resume();
        settle(controller.get());
        assertEquals("SENT", status(app, id));
        assertEquals(" ✓", bubble(controller.get(), 0).tickView.getText().toString());
    }

    @Test
    public void pushedMessageIsStoredArchivedAcknowledgedAndNotified() throws Exception {
        befriend();
        String id = bobSends("hola Ana");
        JSONObject message = push(ana, "txat.message", id);
        deliver(app, message);

        // Direction "0" in the message table is incoming, while the archive marks this copy "1";
        // the two tables code direction the other way round.
        String[] row = new TxatDatabaseHelper(app).getMessages(bobId).get(0);
        assertEquals("hola Ana", row[2]);
        assertEquals("0", row[1]);
        assertEquals("RECEIVED", row[3]);
        assertEquals("hola Ana", new TxatDatabaseHelper(app).getContactsWithPreviews().get(0)[3]);
        assertEquals("1", archived(app, id)[1]);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // One notification per sender, looked up by the id derived from Bob's txatId.
        assertNotNull(shadowOf(notifications).getNotification(TxatFirebaseMessagingService.notificationIdFor(bobId)));
        // A second sender's notice leaves Bob's opening Bob's chat.
        ReflectionHelpers.callInstanceMethod(Robolectric.setupService(TxatFirebaseMessagingService.class), "showNotification",
                ClassParameter.from(String.class, "txat_carol"), ClassParameter.from(String.class, "hola"));
        // After a notice for another sender is shown directly, the second saved intent of Bob's
        // notification still names Bob's chat.
        Intent[] opens = shadowOf(shadowOf(notifications).getNotification(
                TxatFirebaseMessagingService.notificationIdFor(bobId)).contentIntent).getSavedIntents();
        assertEquals(bobId, opens[1].getStringExtra("peer_txat_id"));
        // The delivered receipt goes back to Bob and the server hears of the delivery.
        assertEquals(id, push(bobId, "txat.delivered", id).getString("messageId"));
        // Besides the delivered receipt to Bob, the server queues a delivery_confirmed push for
        // him.
        assertNotNull(push(bobId, "txat.delivery_confirmed", id));

        // A repeat and, once Bob is blocked, his messages are ignored.
        deliver(app, message);
        // The repeated push added nothing. Bob is now blocked locally, and his next message is
        // dropped too, so one row remains.
        new TxatDatabaseHelper(app).setBlocked(bobId, true);
        deliver(app, push(ana, "txat.message", bobSends("otra")));
        assertEquals(1, new TxatDatabaseHelper(app).getMessages(bobId).size());
    }

    @Test
    public void pushForTheChatInFrontReloadsItInsteadOfNotifying() throws Exception {
        befriend();
        ChatActivity chat = openChat(bobId).get();
        deliver(app, push(ana, "txat.message", bobSends("estás?")));
        // The chat showing Bob reloads from the push instead of posting a notification.
        settle(chat);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("estás?", bubble(chat, 0).messageView.getText().toString());
    }

    @Test
    public void tamperedCiphertextIsNotStored() throws Exception {
        befriend();
        JSONObject message = push(ana, "txat.message", bobSends("secreto"));
        byte[] sealed = Base64.decode(message.getString("ciphertext"), Base64.NO_WRAP);
        // Flipping the lowest bit of the last byte breaks the sealed data, so decryption fails and
        // nothing is stored.
        sealed[sealed.length - 1] ^= 1;
        deliver(app, message.put("ciphertext", Base64.encodeToString(sealed, Base64.NO_WRAP)));
        assertTrue(new TxatDatabaseHelper(app).getMessages(bobId).isEmpty());
    }

    @Test
    public void polledMessagesAreStoredOnce() throws Exception {
        befriend();
        String id = bobSends("por sondeo");
        // The first poll stores the one pending message; the second finds it again or nothing new
        // and returns 0.
        assertEquals(1, TxatFirebaseMessagingService.processPendingMessages(app));
        assertEquals("RECEIVED", status(app, id));
        assertEquals("1", archived(app, id)[1]);
        assertEquals(0, TxatFirebaseMessagingService.processPendingMessages(app));
        assertNotNull(push(bobId, "txat.delivered", id));
    }

    @Test
    public void deliveryReceiptsAdvanceTheSentMessage() throws Exception {
        befriend();
        ChatActivity chat = openChat(bobId).get();
        String id = send(chat, "llegó?");
        actAs(bob);
        // Ana's own message, fetched from Bob's queue and given to his phone.
        deliver(bob, push(bobId, "txat.message", id));
        // Bob's phone confirms on its own thread while VaultClient speaks for him.
        JSONObject confirmed = push(ana, "txat.delivery_confirmed", id);
        // The confirmation was fetched while acting as Bob; switch back before Ana's side handles
        // it.
        actAs(app);

        // A dispatch whose answer got lost leaves the message PENDING; the server's confirmation moves it on.
        new TxatDatabaseHelper(app).updateMessageStatus(id, "PENDING");
        // Setting the status back to PENDING mimics a dispatch whose answer was lost; the
        // confirmation then lifts it to SENT.
        deliver(app, confirmed);
        assertEquals("SENT", status(app, id));
        // The delivered receipt moves it to RECEIVED in both the message table and the archive,
        // and the bubble shows " ✓✓".
        deliver(app, push(ana, "txat.delivered", id));
        assertEquals("RECEIVED", status(app, id));
        assertEquals("RECEIVED", archived(app, id)[2]);
        settle(chat);
        assertEquals(" ✓✓", bubble(chat, 0).tickView.getText().toString());
    }

    @Test
    public void openingTheChatSendsReadReceiptsAndReadNeverGoesBack() throws Exception {
        befriend();
        String id = bobSends("léelo");
        deliver(app, push(ana, "txat.message", id));
        // Opening the chat marks the received message READ and queues a read receipt for Bob.
        openChat(bobId);
        assertEquals("READ", status(app, id));

        JSONObject read = push(bobId, "txat.read", id);
        JSONObject delivered = push(bobId, "txat.delivered", id);
        // Bob gets read before delivered; the later delivered receipt must not lower READ.
        deliver(bob, read);
        assertEquals("READ", status(bob, id));
        deliver(bob, delivered);
        assertEquals("READ", status(bob, id));
    }

    @Test
    public void chatScreenShowsThePeerAndSwitchesToAnotherOne() throws Exception {
        befriend();
        // A peer with no contact row is titled by its raw id.
        ChatActivity chat = openChat("txat_stranger").get();
        TextView title = chat.findViewById(R.id.tvChatPeer);
        assertEquals("txat_stranger", title.getText().toString());
        deliver(app, push(ana, "txat.message", bobSends("hola")));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Bob's message was notified because the chat in front shows another peer.
        assertEquals(1, shadowOf(notifications).size());

        // Switching to Bob through a new intent retitles the chat from his contact row, clears his
        // notification and shows the default icon as avatar.
        chat.onNewIntent(new Intent(app, ChatActivity.class).putExtra("peer_txat_id", bobId));
        assertEquals("Bob", title.getText().toString());
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(android.R.drawable.sym_def_app_icon,
                shadowOf(((ImageView) chat.findViewById(R.id.ivChatAvatar)).getDrawable()).getCreatedFromResId());
        String mine = send(chat, "qué tal");
        MessageViewHolder incoming = bubble(chat, 0);
        MessageViewHolder outgoing = bubble(chat, 1);
        // Masking the layout gravity checks only the horizontal side: incoming rows lean to START,
        // outgoing to END.
        assertEquals(Gravity.START, ((LinearLayout) incoming.itemView).getGravity() & Gravity.START);
        assertEquals(Gravity.END, ((LinearLayout) outgoing.itemView).getGravity() & Gravity.END);
        assertEquals(TxatUi.INCOMING, ((GradientDrawable) incoming.messageView.getBackground()).getColor().getDefaultColor());
        assertEquals(TxatUi.OUTGOING, ((GradientDrawable) outgoing.messageView.getBackground()).getColor().getDefaultColor());
        assertEquals(" ✓", outgoing.tickView.getText().toString());
        assertEquals(View.VISIBLE, outgoing.timeView.getVisibility());
        assertEquals(mine, ((String[]) chat.adapter.messages.get(1))[0]);

        // The periodic refresh fetches what no push brought.
        String later = bobSends("sin push");
        // Five seconds of main-thread time fire the periodic refresh, which fetches Bob's message
        // that no push delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle(chat);
        assertEquals(3, chat.adapter.getItemCount());
        // Fetched while Bob's chat is in front, it is marked READ at once.
        assertEquals("READ", status(app, later));
    }

    @Test
    public void emojiPickerInsertsOrSendsAnIcon() throws Exception {
        befriend();
        ChatActivity chat = openChat(bobId).get();
        chat.findViewById(R.id.btnEmoji).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(picker.isShowing());
        LinearLayout body = (LinearLayout) shadowOf(picker).getView();
        RecyclerView icons = (RecyclerView) body.getChildAt(0);
        RecyclerView grid = (RecyclerView) body.getChildAt(1);
        // The first grid item has view type 0 and the second type 1, the type of an emoji cell.
        assertEquals(0, grid.getAdapter().getItemViewType(0));
        assertEquals(1, grid.getAdapter().getItemViewType(1));

        RecyclerView.ViewHolder emoji = grid.getAdapter().createViewHolder(grid, 1);
        grid.getAdapter().bindViewHolder(emoji, 1);
        chat.inputField.setText("hola ");
        // With the cursor at 5, the end of "hola ", the emoji is inserted there.
        chat.inputField.setSelection(5);
        emoji.itemView.findViewById(R.id.tvEmoji).performClick();
        assertEquals("hola 😀", chat.inputField.getText().toString());

        RecyclerView.ViewHolder icon = icons.getAdapter().createViewHolder(icons, 0);
        icons.getAdapter().bindViewHolder(icon, 0);
        // A tap in the icons row sends the icon as its own message instead of editing the input.
        icon.itemView.findViewById(R.id.tvEmoji).performClick();
        settle(chat);
        String[] row = (String[]) chat.adapter.messages.get(0);
        assertEquals("👍", row[2]);
        // The icon message carries "2" in column 5, is SENT after settling, and is drawn centered.
        assertEquals("2", row[5]);
        assertEquals("SENT", row[3]);
        TextView shown = bubble(chat, 0).messageView;
        assertEquals(Gravity.CENTER, shown.getGravity());
        // 32 sp converted with scaledDensity, with a 0.5 px tolerance for rounding.
        assertEquals(32f * app.getResources().getDisplayMetrics().scaledDensity, shown.getTextSize(), 0.5f);
    }
}
