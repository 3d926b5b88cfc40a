/*
 * Checks how TxatFirebaseMessagingService treats messages from senders who are not contacts. A
 * TestEnv.Peer sends through the server, and receive copies the resulting JSON into a
 * RemoteMessage for the service. Each test then reads TxatDatabaseHelper, posted notifications,
 * the latest AlertDialog or a VaultClient snapshot. inBackground reports the app's process as
 * cached, which leads to notifications, while a set-up SettingsActivity leads to a dialog instead.
 * decide presses add, ignore or block and waits for the contacts-changed listener, whose call
 * marks the end of the decision's own thread.
 */
package org.ixnolio.txat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.VaultSnapshot;

@RunWith(RobolectricTestRunner.class)
public class UnknownSenderJobsTest {
    private Application ctx;
    private TxatDatabaseHelper db;
    private TxatFirebaseMessagingService service;
    /**
     * Written by the listener on whichever thread calls it and read by the polling loop in decide,
     * so volatile makes the write visible to that loop.
     */
    private volatile boolean refreshed;

    @Before
    public void setUp() throws Exception {
        TestEnv.start();
        ctx = RuntimeEnvironment.getApplication();
        // Granted in advance because the background tests expect the service to post
        // notifications.
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        db = new TxatDatabaseHelper(ctx);
        // setupService runs onCreate, so the service is in its created state before any message is
        // delivered.
        service = Robolectric.setupService(TxatFirebaseMessagingService.class);
    }

    /**
     * Every value goes in through optString because RemoteMessage data holds only strings; a
     * number or nested object arrives as its string form.
     */
    private void receive(JSONObject push) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("txat");
        for (Iterator<String> keys = push.keys(); keys.hasNext(); ) {
            String key = keys.next();
            message.addData(key, push.optString(key));
        }
        service.onMessageReceived(message.build());
    }

    private void inBackground() {
        // The application's package is the only process in the list, and its importance is
        // IMPORTANCE_CACHED, so whoever reads the running processes sees the app as not in front.
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo(ctx.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(ctx.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    private List<Notification> notifications() {
        return shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** Decides through the given entry point; the decision runs on its own thread and ends by refreshing the contacts list. */
    private void decide(Runnable entryPoint) throws InterruptedException {
        // The flag and listener are reset before the entry point runs, so a refresh left over from
        // an earlier decision cannot end the wait early.
        refreshed = false;
        TxatFirebaseMessagingService.setContactsChangedListener(() -> refreshed = true);
        entryPoint.run();
        // Polls for up to 200 turns of 50 ms, about ten seconds, and idles the main looper on each
        // turn so that any listener call posted there can run. assertTrue then fails if no refresh
        // came.
        for (int i = 0; i < 200 && !refreshed; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(refreshed);
    }

    /**
     * The PendingIntent shadow keeps the Intent it was created from; index follows the order of
     * the notification's action buttons.
     */
    private static Intent actionIntent(Notification n, int index) {
        return shadowOf(n.actions[index].actionIntent).getSavedIntent();
    }

    @Test
    public void unknownSenderIsKeptPendingAndNotShown() throws Exception {
        // In the background the message is held only in the pending row and not in the messages
        // table. The row is read by index: 0 name, 1 email, 3 token, 4 public key, 5 message id, 6
        // text. Index 2 is not checked.
        TestEnv.signIn(ctx, "me@unk1.test", "Me");
        TestEnv.Peer peer = new TestEnv.Peer(ctx, "peer@unk1.test", "Pia");
        inBackground();
        JSONObject push = peer.send(ctx, "me@unk1.test", "hola, soy Pia");
        receive(push);

        String[] pending = db.getPendingContact(peer.txatId);
        assertEquals("Pia", pending[0]);
        assertEquals("peer@unk1.test", pending[1]);
        assertEquals("token-" + peer.txatId, pending[3]);
        assertEquals(peer.publicKey, pending[4]);
        assertEquals(push.getString("messageId"), pending[5]);
        assertEquals("hola, soy Pia", pending[6]);
        assertTrue(db.isUnknownContact(peer.txatId));
        assertFalse(db.contactExists(peer.txatId));
        assertTrue(db.getMessages(peer.txatId).isEmpty());

        // The server's notice of a stranger without a message is kept the same way.
        receive(new JSONObject().put("type", "txat.unknown_pending").put("senderTxatId", "txat_stranger_unk1")
                .put("senderName", "Sol").put("senderEmail", "sol@unk1.test"));
        // This push carries no message id or text, yet the sender still gets a pending row with
        // the email filled in and the unknown mark.
        assertEquals("sol@unk1.test", db.getPendingContact("txat_stranger_unk1")[1]);
        assertTrue(db.isUnknownContact("txat_stranger_unk1"));
    }

    @Test
    public void contactUnderOldTxatIdIsMigratedAndItsMessageShown() throws Exception {
        TestEnv.signIn(ctx, "me@unk2.test", "Me");
        TestEnv.Peer peer = new TestEnv.Peer(ctx, "peer@unk2.test", "Pau");
        String oldTxatId = peer.txatId;
        db.addContact(oldTxatId, "Pau", "peer@unk2.test", null, "token-" + oldTxatId, peer.publicKey);
        TxatIdentity.savePeerId(ctx, oldTxatId, peer.id);
        peer.txatId = "txat_pau_new";
        peer.register();
        inBackground();
        receive(peer.send(ctx, "me@unk2.test", "nuevo móvil"));

        assertFalse(db.contactExists(oldTxatId));
        assertTrue(db.contactExists("txat_pau_new"));
        assertNull(db.getPendingContact("txat_pau_new"));
        assertEquals("nuevo móvil", db.getMessages("txat_pau_new").get(0)[2]);
    }

    @Test
    public void decisionIsAskedByDialogInFrontAndByNotificationBehind() throws Exception {
        TestEnv.signIn(ctx, "me@unk3.test", "Me");
        TestEnv.Peer front = new TestEnv.Peer(ctx, "front@unk3.test", "Fran");
        TestEnv.Peer behind = new TestEnv.Peer(ctx, "behind@unk3.test", "Bea");
        // Keeping SettingsActivity set up puts an activity in front, so the first message is
        // expected to raise a dialog rather than a notification.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        receive(front.send(ctx, "me@unk3.test", "hola"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog body is read by position: an image at 0, the name at 1 and the email at 2.
        ViewGroup body = (ViewGroup) shadowOf(dialog).getView();
        assertTrue(body.getChildAt(0) instanceof ImageView);
        assertEquals("Fran", ((TextView) body.getChildAt(1)).getText().toString());
        assertEquals("front@unk3.test", ((TextView) body.getChildAt(2)).getText().toString());
        // Dialog buttons map positive to add, neutral to ignore and negative to block, while the
        // notification's actions come in the order add, block, ignore.
        assertEquals(ctx.getString(R.string.unknown_add), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(ctx.getString(R.string.unknown_ignore), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals(ctx.getString(R.string.unknown_block), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertTrue(notifications().isEmpty());

        // Pausing and stopping the screen and marking the process cached switches the second
        // sender onto the notification path.
        settings.pause().stop();
        inBackground();
        receive(behind.send(ctx, "me@unk3.test", "hola"));
        Notification n = notifications().get(0);
        assertEquals(3, n.actions.length);
        assertEquals("add", actionIntent(n, 0).getStringExtra(TxatFirebaseMessagingService.EXTRA_UNKNOWN_ACTION));
        assertEquals("block", actionIntent(n, 1).getStringExtra(TxatFirebaseMessagingService.EXTRA_UNKNOWN_ACTION));
        assertEquals("ignore", actionIntent(n, 2).getStringExtra(TxatFirebaseMessagingService.EXTRA_UNKNOWN_ACTION));
        // The txat id extra tells the receiver which pending sender the action applies to; it is
        // checked here on the ignore action.
        assertEquals(behind.txatId, actionIntent(n, 2).getStringExtra(TxatFirebaseMessagingService.EXTRA_UNKNOWN_TXAT_ID));
        assertEquals(UnknownDecisionReceiver.class.getName(), actionIntent(n, 0).getComponent().getClassName());
    }

    @Test
    public void addFromNotificationMakesContactAndFetchesItsMessages() throws Exception {
        TestEnv.signIn(ctx, "me@unk4.test", "Me");
        TestEnv.Peer peer = new TestEnv.Peer(ctx, "peer@unk4.test", "Ana");
        inBackground();
        receive(peer.send(ctx, "me@unk4.test", "uno"));
        peer.send(ctx, "me@unk4.test", "dos"); // still queued on the server

        Intent add = actionIntent(notifications().get(0), 0);
        // The receiver is called directly with the saved intent rather than through a broadcast,
        // so only its own work is exercised.
        decide(() -> new UnknownDecisionReceiver().onReceive(ctx, add));

        assertTrue(db.contactExists(peer.txatId));
        assertEquals("Ana", db.getContactName(peer.txatId));
        List<String[]> messages = db.getMessages(peer.txatId);
        assertEquals(2, messages.size());
        assertEquals("uno", messages.get(0)[2]);
        assertEquals("dos", messages.get(1)[2]);
        assertNull(db.getPendingContact(peer.txatId));
        assertFalse(db.isUnknownContact(peer.txatId));
        // After the add, the peer id, FCM token and public key kept in the pending row are all
        // readable through TxatIdentity under the sender's txatId.
        assertEquals(peer.id, TxatIdentity.getPeerId(ctx, peer.txatId));
        assertEquals("token-" + peer.txatId, TxatIdentity.getPeerFcmToken(ctx, peer.txatId));
        assertEquals(peer.publicKey, TxatIdentity.getPeerPublicKey(ctx, peer.txatId));
        assertEquals("peer@unk4.test", VaultClient.fetchMySnapshot().contacts.get(0).optString("email"));
        // The notification that offered the choice is gone once the decision is made.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void ignoreFromDialogDropsPendingAndReportsNothing() throws Exception {
        TestEnv.signIn(ctx, "me@unk5.test", "Me");
        TestEnv.Peer peer = new TestEnv.Peer(ctx, "peer@unk5.test", "Iker");
        Robolectric.buildActivity(SettingsActivity.class).setup();
        receive(peer.send(ctx, "me@unk5.test", "hola"));

        decide(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick());

        assertNull(db.getPendingContact(peer.txatId));
        assertFalse(db.isUnknownContact(peer.txatId));
        assertFalse(db.contactExists(peer.txatId));
        VaultSnapshot snapshot = VaultClient.fetchMySnapshot();
        assertTrue(snapshot.contacts.isEmpty());
        assertTrue(snapshot.blockedContacts.isEmpty());
    }

    @Test
    public void blockFromDialogKeepsBlockedUnknownAndSilencesLaterMessages() throws Exception {
        TestEnv.signIn(ctx, "me@unk6.test", "Me");
        TestEnv.Peer peer = new TestEnv.Peer(ctx, "peer@unk6.test", "Blas");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        receive(peer.send(ctx, "me@unk6.test", "uno"));
        JSONObject later = peer.send(ctx, "me@unk6.test", "dos");

        decide(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick());

        assertEquals("peer@unk6.test", VaultClient.fetchMySnapshot().blockedContacts.get(0).optString("email"));
        settings.findViewById(R.id.btnBlocked).performClick();
        assertEquals("Blas (peer@unk6.test)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());

        inBackground();
        receive(later);
        assertNull(db.getPendingContact(peer.txatId));
        assertTrue(db.getMessages(peer.txatId).isEmpty());
        assertTrue(notifications().isEmpty());
    }
}
