/*
 * Receives push data messages and routes each one by its "type" field. Chat messages are decrypted
 * with a per-peer conversation key and stored. Receipts and server confirmations move outgoing
 * messages forward through SENT, RECEIVED and READ. Update and admin notices are shown as bars, a
 * dialog or a notification, and a session_killed push starts sign-out. A sender with no local
 * contact, and no match by Vault id, becomes a pending contact until the user picks add, ignore or
 * block, either in a dialog on the last resumed activity or through notification actions.
 * processPendingMessages repeats the incoming-message path for messages fetched from the Vault,
 * and the "add" decision runs it. Static volatile fields carry the last resumed activity and two
 * UI listeners from the app's activities into these handlers.
 */
package org.ixnolio.txat;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;

import org.json.JSONObject;

import unnamed.ArchivedChatRestorer;
import unnamed.ChatUiTask;
import unnamed.ContactSyncNotifier;
import unnamed.ConversationRefresher;
import unnamed.DebugLog;
import unnamed.DialogClickListener;
import unnamed.DispatchRunnable2;
import unnamed.ForegroundActivity;
import unnamed.NotificationBuilder;
import androidx.core.app.ActivityCompat;
import unnamed.RelayResult;
import unnamed.SessionSignOutTask;
import unnamed.SessionFlags;
import unnamed.TaskRunnable;

public class TxatFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "TxatFCMService";
    /**
     * Every notification posted from this class uses this single channel.
     * createNotificationChannel runs before each post; on Android, creating a channel whose id
     * already exists leaves its importance as it is.
     */
    private static final String CHANNEL_ID = "txat_messages_v2";
    /**
     * Extra keys that decisionPi puts on the broadcast intent, so whoever receives a notification
     * action can read the chosen action and the peer's txatId.
     */
    public static final String EXTRA_UNKNOWN_ACTION = "unknown_action";
    public static final String EXTRA_UNKNOWN_TXAT_ID = "unknown_txat_id";

    /**
     * Set through setContactSyncListener. requestContactSync runs it on the calling thread, which
     * for a contact_changed push is the thread running onMessageReceived; it is not posted to the
     * main looper.
     */
    private static volatile Runnable sContactSyncListener;
    // Held weakly, so a destroyed activity is not kept reachable.
    private static volatile WeakReference<Activity> sServiceLastResumed = new WeakReference<>(null);
    /**
     * Set through setContactsChangedListener. After a receipt or an unknown-sender decision, the
     * handlers copy it into a local and post it to the main looper, so a listener cleared in
     * between is never run while null.
     */
    private static volatile Runnable sContactsChangedListener;

    /**
     * Runs on the background thread started by onNewToken. The token is marked as registered only
     * after registerSelf returns, so if registerSelf throws, the thread ends before
     * markOwnTokenRegisteredInVault runs.
     */
    private void registerTokenInVaultBody(TxatDatabaseHelper db, String token) {
        String googleEmail = db.getGoogleUserEmail();
        String txatId = TxatIdentity.getOrCreateTxatId(this);
        String pubKey = TxatIdentity.getOrCreatePublicKey(this);
        VaultClient.registerSelf(googleEmail, txatId, token, null, null, pubKey);
        TxatIdentity.markOwnTokenRegisteredInVault(this, token, pubKey);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A push that carries only a notification payload and no data map gives an empty map, and
        // nothing is done with it.
        if (remoteMessage.getData().isEmpty()) {
            return;
        }
        try {
            // FCM data values are strings. org.json's optLong and optInt convert numeric strings,
            // so later reads such as optLong("sentAtEpochSeconds") still get numbers; a value that
            // is not numeric falls back to the default given.
            JSONObject data = new JSONObject(remoteMessage.getData());
            String type = data.optString("type", "");
            // Each control type goes to its handler and returns at once, so only "txat.message"
            // reaches the decryption path below. contact_changed carries nothing the handler needs
            // and only triggers the sync listener.
            if ("txat.read".equals(type)) { handleReadReceipt(data); return; }
            if ("txat.delivered".equals(type)) { handleDeliveredReceipt(data); return; }
            if ("txat.session_killed".equals(type)) { handleSessionKilled(data); return; }
            if ("txat.update_available".equals(type)) { handleUpdateAvailable(data); return; }
            if ("txat.update_required".equals(type)) { handleUpdateRequired(data); return; }
            if ("txat.update_test".equals(type)) { handleUpdateTest(data); return; }
            if ("txat.update_none".equals(type)) { handleUpdateNone(data); return; }
            if ("txat.admin_message".equals(type)) { handleAdminMessage(data); return; }
            if ("txat.contact_changed".equals(type)) { requestContactSync(); return; }
            if ("txat.delivery_confirmed".equals(type)) { handleDeliveryConfirmed(data); return; }
            if ("txat.unknown_pending".equals(type)) { handleUnknownPending(data); return; }
            if (!"txat.message".equals(type)) {
                // Tipo desconocido: no se procesa
                return;
            }
            // getString throws JSONException when ciphertext or messageId is absent. The outer
            // catch logs it and the message is dropped without any receipt.
            String encryptedPayload = data.getString("ciphertext");
            String messageId        = data.getString("messageId");
            // optString with a null fallback returns null when the key is absent, which is why
            // each field is null-checked before use.
            String senderTxatId     = data.optString("senderTxatId", null);
            String senderPublicKey  = data.optString("senderPublicKey", null);
            String senderEmail      = data.optString("senderEmail", null);
            String senderFcmToken   = data.optString("senderFcmToken", null);
            String senderName       = data.optString("senderName", null);
            String senderAvatarUrl  = data.optString("senderAvatarUrl", null);
            if (senderTxatId == null) {
                Log.e(TAG, "Missing senderTxatId in FCM payload");
                return;
            }
            // Sanitize untrusted fields before use (defense in depth)
            if (senderName != null && senderName.length() > 100) senderName = senderName.substring(0, 100);
            if (senderEmail != null && senderEmail.length() > 254) senderEmail = senderEmail.substring(0, 254);
            if (senderAvatarUrl != null) {
                if (senderAvatarUrl.length() > 2048) senderAvatarUrl = senderAvatarUrl.substring(0, 2048);
                if (!senderAvatarUrl.startsWith("https://")) senderAvatarUrl = null;
            }
            // Timestamp real del mensaje (epoch s → ms); ausente → 0.
            long sentAtEpochSeconds = data.optLong("sentAtEpochSeconds", 0);
            // Seconds are turned into milliseconds; for example 1000 gives 1000000. A missing,
            // zero or negative value gives 0, and that 0 is stored as the message time and the
            // preview time.
            long relayReceivedMillis = sentAtEpochSeconds > 0 ? sentAtEpochSeconds * 1000L : 0;

            int msgType = data.optInt("msgType", TxatDatabaseHelper.MSG_TYPE_TEXT);
            // msgType outside the range from MSG_TYPE_CONTROL to MSG_TYPE_ICON is stored as plain
            // text, so an unexpected number from the sender cannot reach the database as an
            // unknown type.
            if (msgType < TxatDatabaseHelper.MSG_TYPE_CONTROL || msgType > TxatDatabaseHelper.MSG_TYPE_ICON) msgType = TxatDatabaseHelper.MSG_TYPE_TEXT;

            // A new helper is created for each push. The handlers in this class do not share a
            // helper instance between calls.
            TxatDatabaseHelper db = new TxatDatabaseHelper(this);

            // Sender blocked — silently ignore
            if (db.isBlocked(senderTxatId)) {
                // Blocking is checked before the duplicate check and before decryption. A blocked
                // sender's message is therefore never decrypted, archived or stored, and no
                // receipt or delivery confirmation is sent for it.
                Log.d(TAG, "Ignoring message from blocked contact: " + senderTxatId);
                return;
            }

            // Prevent duplicate processing
            if (db.hasMessageByRelayId(messageId)) {
                // Dedupe by relay messageId. The same id can arrive both by push and through
                // processPendingMessages; whichever path stores it first wins, and the other stops
                // at this check.
                Log.d(TAG, "Duplicate message, skipping: " + messageId);
                return;
            }

            // The conversation key is derived from the sender's public key, so without it the
            // ciphertext cannot be opened and the message is dropped.
            if (senderPublicKey == null || senderPublicKey.isEmpty()) {
                Log.e(TAG, "Missing senderPublicKey in FCM payload");
                return;
            }
            // Store sender's public key before deriving the key
            TxatIdentity.savePeerPublicKey(this, senderTxatId, senderPublicKey);

            // The public key is saved before decryption, so a decrypt that throws still leaves the
            // received key stored for this txatId. A decrypt failure goes to the outer catch:
            // nothing is stored and no receipt is sent.
            SecretKey conversationKey = TxatIdentity.getConversationKey(this, senderTxatId, senderPublicKey);
            byte[] ciphertext = Base64.decode(encryptedPayload, Base64.NO_WRAP);
            String plaintext = CryptoBox.decrypt(ciphertext, conversationKey);

            // Falls back to the txatId when the name is missing or blank. It is only read in the
            // branch that creates a contact.
            String displayName = (senderName == null || senderName.trim().isEmpty()) ? senderTxatId : senderName;
            // Email del remitente o, si falta, el derivado de su txatId; se guarda localmente.
            String effectiveEmail = (senderEmail != null && !senderEmail.trim().isEmpty())
                ? senderEmail.trim().toLowerCase() : TxatIdentity.getDerivedEmailFor(senderTxatId);
            TxatIdentity.savePeerEmail(this, senderTxatId, effectiveEmail);

            // A contact already stored under this txatId takes the normal path below. Otherwise
            // the Vault-id migration gets a chance to turn it into a known contact.
            boolean isNewContact = !db.contactExists(senderTxatId);

            if (isNewContact) {
                // Un txatId desconocido podría ser un contacto ya guardado bajo
                // otro txatId. Antes de tratarlo como desconocido se busca por
                // el id del Vault: si ya es un contacto local, se migra y el
                // mensaje se procesa sin volver a ofrecer la decisión.
                long senderVaultId = data.optLong("senderId", 0);
                // senderId is the sender's Vault id. It is used only when it is above 0, and
                // migration succeeds only when a local contact under another txatId has that same
                // stored id. After a successful migration the message is handled as coming from a
                // known contact.
                if (senderVaultId > 0 && migratePeerIfKnownByVaultId(this, db, senderVaultId,
                        senderTxatId, senderPublicKey, senderFcmToken, effectiveEmail)) {
                    Log.i(TAG, "Emisor desconocido era contacto local (id " + senderVaultId
                        + "); migrado a " + senderTxatId);
                    isNewContact = false;
                }
            }

            // Unknown sender: the message is kept only in the pending-contact row, never in the
            // chat tables. No delivered receipt and no server delivery confirmation are sent on
            // this path.
            if (isNewContact) {
                // Desconocido: el mensaje queda con el contacto pendiente;
                // nada entra al chat hasta que el usuario decida.
                boolean pending = db.getPendingContact(senderTxatId) != null;
                // A sender with no pending row who is already on the unknown list has been decided
                // before. The message is dropped without asking the user again.
                if (!pending && db.isUnknownContact(senderTxatId)) {
                    // Ya decidido como desconocido: no se re-encola ni se vuelve a preguntar.
                    Log.d(TAG, "Mensaje de desconocido ya decidido; ignorado: " + senderTxatId);
                    return;
                }
                // Only the first message creates the pending row. While a row exists, later
                // messages from the same sender do not replace its stored message; they only
                // refresh the unknown record and show the prompt again.
                if (!pending) {
                    db.insertPendingContact(senderTxatId, senderName, effectiveEmail,
                        senderAvatarUrl, senderFcmToken, senderPublicKey,
                        messageId, plaintext, relayReceivedMillis, msgType);
                }
                // Registro del desconocido con sus datos.
                db.upsertUnknownContact(senderTxatId, senderName, effectiveEmail,
                    senderAvatarUrl, senderFcmToken, senderPublicKey);
                // Shows the add, ignore or block choice as a dialog or a notification, depending
                // on whether the app is in the foreground.
                showUnknownDecision(this, senderTxatId);
                return;
            }

            // Contacto conocido: flujo normal sin diálogo.
            if (isNewContact) {
                db.addContact(senderTxatId, displayName, effectiveEmail,
                    senderAvatarUrl, senderFcmToken, senderPublicKey);
                addContactToVault(effectiveEmail);
            } else {
                // A blank name is passed as null so that it does not overwrite the stored name.
                // The email is then written again through updateContactEmail.
                db.updateContactPeerInfo(senderTxatId,
                    (senderName != null && !senderName.trim().isEmpty()) ? senderName : null,
                    effectiveEmail, senderAvatarUrl, senderFcmToken, senderPublicKey);
                db.updateContactEmail(senderTxatId, effectiveEmail);
            }

            // Actualizar token FCM del peer
            if (senderFcmToken != null && !senderFcmToken.trim().isEmpty()) {
                // The token is trimmed before saving. The same trimmed form is used below when
                // addressing the delivered receipt.
                TxatIdentity.savePeerFcmToken(this, senderTxatId, senderFcmToken.trim());
            }
            // Update contact name automatically if it changed (skip empty/null names)
            if (senderName != null && !senderName.trim().isEmpty()) {
                // The contact is renamed only when the incoming name differs, which avoids a
                // database write for every message.
                String currentContactName = db.getContactName(senderTxatId);
                if (!senderName.equals(currentContactName)) {
                    db.updateContactName(senderTxatId, senderName);
                }
            }
            // Makes sure a conversation exists before the message and the preview are written into
            // it.
            db.createConversation(senderTxatId);
            // Persist the sender's name so the conversation list can display it
            if (senderName != null && !senderName.trim().isEmpty()) {
                TxatIdentity.savePeerName(this, senderTxatId, senderName);
            }
            // Guardar avatar del peer para mostrarlo en la lista de conversaciones
            if (senderAvatarUrl != null && !senderAvatarUrl.trim().isEmpty()) {
                TxatIdentity.savePeerAvatar(this, senderTxatId, senderAvatarUrl);
            }
            // Copia cifrada del mensaje en el archivo del chat
            ArchivedChatRestorer.archiveMessage(this, senderTxatId, senderPublicKey,
                messageId, relayReceivedMillis, encryptedPayload, conversationKey, msgType, 1, "RECEIVED");
            // The archive receives the still-encrypted payload together with the key, while the
            // local row holds plaintext. Both start as RECEIVED, and the preview uses the same
            // timestamp, which may be 0.
            db.insertMessage(senderTxatId, messageId, plaintext, "INCOMING", "RECEIVED", relayReceivedMillis, msgType); // RECEIVED = “gris” (llegó)
            db.updateConversationPreview(senderTxatId, plaintext, relayReceivedMillis);
            // Acuse de recibo al emisor
            String peerFcm = senderFcmToken != null ? senderFcmToken.trim() : "";
            if (peerFcm.isEmpty()) {
                String stored = TxatIdentity.getPeerFcmToken(this, senderTxatId);
                if (stored != null) peerFcm = stored;
            }
            if (!peerFcm.isEmpty()) {
                final String finalPeerFcm = peerFcm;
                // The receipt and the server confirmation each run on their own thread, so network
                // calls do not hold up this handler. The lambdas capture the conversation key
                // already derived above.
                new Thread(() -> sendDeliveredReceipt(this, finalPeerFcm, conversationKey, messageId, senderTxatId)).start();
            }
            // Confirmar al servidor la entrega
            new Thread(() -> confirmDeliveryReceived(messageId)).start();
            // Mostrar aviso salvo que el chat de ESE emisor esté en primer plano
            if (!isAppInForeground() || !ChatActivity.isActivePeer(senderTxatId)) {
                // A notification is shown unless the app is in the foreground and the open chat is
                // this sender's. A chat open with a different peer still gets a notification.
                showNotification(senderTxatId, plaintext);
            } else {
                // Chat visible: no mostrar push, pero sí actualizar la vista.
                Log.d(TAG, "Mensaje en chat visible; no se muestra notificación");
                ChatActivity active = ChatActivity.current;
                // current and the active peer can change between checks, so both are read again
                // and the chat's database and peer fields are checked before a refresh task is
                // queued on the chat's own executor.
                if (active != null && ChatActivity.isActivePeer(senderTxatId)
                        && active.database != null && active.peerTxatId != null) {
                    active.executor.execute(new ChatUiTask(active, (byte) 2));
                }
            }

        } catch (Exception e) {
            // Any parse, decrypt or database failure ends up here. The message is only logged and
            // is not retried from this method.
            Log.e(TAG, "Error processing FCM message", e);
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "FCM token refreshed");
        // The new token is saved locally on the calling thread. Vault registration, which goes
        // over the network, happens on a separate thread.
        TxatDatabaseHelper db = new TxatDatabaseHelper(this);
        db.saveFcmToken(token);
        // Register the new token with the vault
        new Thread(() -> registerTokenInVaultBody(db, token)).start();
    }

    /**
     * Marks an outgoing message READ when the peer's encrypted read receipt checks out. All four
     * fields must be present, and only a messageId already stored locally is acted on.
     */
    private void handleReadReceipt(JSONObject data) {
        try {
            String messageId = data.optString("messageId", null);
            String readerTxatId = data.optString("readerTxatId", null);
            String readerPublicKey = data.optString("readerPublicKey", null);
            String ciphertext = data.optString("ciphertext", null);
            if (messageId == null || readerTxatId == null || readerPublicKey == null || ciphertext == null) {
                Log.w(TAG, "Acuse de lectura incompleto");
                return;
            }
            TxatDatabaseHelper db = new TxatDatabaseHelper(this);
            if (db.hasMessageByRelayId(messageId)) {
                SecretKey conversationKey = TxatIdentity.getConversationKey(this, readerTxatId, readerPublicKey);
                // Decrypts with the key for the reader's txatId and public key taken from the
                // push. Bad base64, a wrong key or a body that is not JSON throws, and the catch
                // below treats it as an invalid receipt.
                String plaintext = CryptoBox.decrypt(Base64.decode(ciphertext, Base64.NO_WRAP), conversationKey);
                JSONObject receipt = new JSONObject(plaintext);
                // El acuse descifrado debe referirse al mismo mensaje
                if ("read".equals(receipt.optString("type", ""))
                        && messageId.equals(receipt.optString("messageId", ""))) {
                    // READ is written whatever the current status is, so a read receipt that
                    // arrives before the delivered one still ends at READ. A failure while
                    // updating the archive is swallowed, so the local status stays READ.
                    db.updateMessageStatus(messageId, "READ");
                    try {
                        ArchivedChatRestorer.updateArchivedStatus(this, readerTxatId, messageId, "READ");
                    } catch (Exception ignored) {
                    }
                    Log.d(TAG, "Mensaje marcado como leído: " + messageId);
                    notifyReceiptUi(readerTxatId);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Acuse de lectura inválido", e);
        }
    }

    /**
     * Like the read receipt, but sets RECEIVED. A null status means the messageId is not stored
     * locally, and nothing is done.
     */
    private void handleDeliveredReceipt(JSONObject data) {
        try {
            String messageId = data.optString("messageId", null);
            String readerTxatId = data.optString("readerTxatId", null);
            String readerPublicKey = data.optString("readerPublicKey", null);
            String ciphertext = data.optString("ciphertext", null);
            if (messageId == null || readerTxatId == null || readerPublicKey == null || ciphertext == null) {
                Log.w(TAG, "Acuse de recibo incompleto");
                return;
            }
            TxatDatabaseHelper db = new TxatDatabaseHelper(this);
            String status = db.getMessageStatus(messageId);
            // Un mensaje ya leído no retrocede a recibido
            if (status != null && !"READ".equals(status)) {
                SecretKey conversationKey = TxatIdentity.getConversationKey(this, readerTxatId, readerPublicKey);
                String plaintext = CryptoBox.decrypt(Base64.decode(ciphertext, Base64.NO_WRAP), conversationKey);
                JSONObject receipt = new JSONObject(plaintext);
                if ("delivered".equals(receipt.optString("type", ""))
                        && messageId.equals(receipt.optString("messageId", ""))) {
                    db.updateMessageStatus(messageId, "RECEIVED");
                    try {
                        ArchivedChatRestorer.updateArchivedStatus(this, readerTxatId, messageId, "RECEIVED");
                    } catch (Exception ignored) {
                    }
                    Log.d(TAG, "Mensaje marcado como recibido: " + messageId);
                    notifyReceiptUi(readerTxatId);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Acuse de recibo inválido", e);
        }
    }

    /**
     * The server's confirmation that one of this device's own messages was delivered. It is
     * accepted only when senderTxatId equals this device's txatId.
     */
    private void handleDeliveryConfirmed(JSONObject data) {
        try {
            String senderTxatId = data.optString("senderTxatId", null);
            String myTxatId = TxatIdentity.getOrCreateTxatId(this);
            if (senderTxatId == null || !senderTxatId.equals(myTxatId)) {
                Log.w(TAG, "delivery_confirmed de txatId ajeno; ignorado: " + senderTxatId);
                return;
            }
            long sentAtEpochSeconds = data.optLong("sentAtEpochSeconds", 0);
            if (sentAtEpochSeconds > 0) {
                TxatDatabaseHelper db = new TxatDatabaseHelper(this);
                // The outgoing message is found by send time in milliseconds, built from whole
                // seconds; for example 1234 s is matched as 1234000 ms. The returned array holds
                // the peer txatId, the messageId and the current status, in that order.
                String[] outgoing = db.getOutgoingMessageBySentAt(sentAtEpochSeconds * 1000L);
                if (outgoing != null) {
                    String peerTxatId = outgoing[0];
                    String messageId = outgoing[1];
                    String status = outgoing[2];
                    // Solo avanza mensajes que aún no tienen un estado posterior
                    if (status != null && !"RECEIVED".equals(status) && !"READ".equals(status)
                            && !"FAILED".equals(status)) {
                        db.updateMessageStatus(messageId, "SENT");
                        try {
                            ArchivedChatRestorer.updateArchivedStatus(this, peerTxatId, messageId, "SENT");
                        } catch (Exception ignored) {
                        }
                        Log.d(TAG, "Servidor confirmó entrega; SENT: " + messageId);
                        // Only the open chat is refreshed here. Unlike the receipt handlers, the
                        // contacts listener is not posted.
                        if (ChatActivity.isActivePeer(peerTxatId)) {
                            ChatActivity active = ChatActivity.current;
                            if (active != null && ChatActivity.isActivePeer(peerTxatId)
                                    && active.database != null && active.peerTxatId != null) {
                                active.executor.execute(new ChatUiTask(active, (byte) 2));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "delivery_confirmed inválido", e);
        }
    }

    /**
     * Queues a refresh of the open chat when it shows this peer, then posts the contacts listener
     * to the main thread. The listener is posted even if the chat refresh throws, because that
     * exception is caught first.
     */
    private void notifyReceiptUi(String peerTxatId) {
        try {
            if (ChatActivity.isActivePeer(peerTxatId)) {
                ChatActivity active = ChatActivity.current;
                if (active != null && ChatActivity.isActivePeer(peerTxatId)
                        && active.database != null && active.peerTxatId != null) {
                    active.executor.execute(new ChatUiTask(active, (byte) 2));
                }
            }
        } catch (Exception ignored) {
        }
        Runnable listener = sContactsChangedListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener);
        }
    }

    private void handleSessionKilled(JSONObject data) {
        // Se añade el nombre de la nueva sesión al mensaje para el usuario.
        String newName = data.optString("newName", null);
        // The message shown to the user names the new session when the push provides newName, and
        // falls back to a generic text otherwise.
        String msg = (newName != null && !newName.isEmpty())
            ? getString(R.string.session_used_elsewhere, newName)
            : getString(R.string.session_closed_elsewhere);
        // Ignorar si el newTxatId coincide con el txatId local (re-login de este dispositivo).
        String newTxatId = data.optString("newTxatId", null);
        // When newTxatId equals this device's own txatId, the push comes from this same device
        // signing in again, and the session is kept.
        if (newTxatId != null && !newTxatId.isEmpty()) {
            String myTxatId = TxatIdentity.getOrCreateTxatId(this);
            if (newTxatId.equals(myTxatId)) {
                Log.i(TAG, "session_killed ignorado: re-login del mismo dispositivo (mismo txatId)");
                return;
            }
        }
        String email = data.optString("email", null);
        Log.i(TAG, "session_killed" + (email != null ? " para " + email : "")
            + "; " + msg);
        // Flag global: el cierre de sesión se lanza una sola vez
        if (SessionFlags.signOutStarted) return;
        // The flag is set before the sign-out thread starts, so any later session_killed handled
        // while it stays set returns at the check above.
        SessionFlags.signOutStarted = true;
        new Thread(new SessionSignOutTask(this, msg, (byte) 0)).start();
    }

    /**
     * Aviso de versión:
     *   - update_available → barras naranja.
     *   - update_required  → barras rojas.
     *   - update_test      → barras azules.
     *   - update_none      → oculta las barras.
     * Cada aviso pinta sus propias barras (ForegroundActivity.clearUpdateBars las limpia antes).
     */
    private void handleUpdateAvailable(JSONObject data) {
        String latestBuild = data.optString("latestBuild", null);
        // State code 1 is saved for "available", in the same way as 2 for required, 3 for test and
        // 0 for none in the handlers below, together with the announced build.
        ContactSyncNotifier.saveUpdateState(this, 1, latestBuild);
        Log.i(TAG, "update_available (build " + latestBuild + "): barras naranja y aviso en el título");
        // manual "1" always reaches the user through notifyAdminNotice, as a dialog in the
        // foreground or a notification otherwise. Without it, "available" is shown only while the
        // app is in the foreground; in the background only the saved state changes.
        if ("1".equals(data.optString("manual", null))) {
            // La acción manual siempre avisa.
            notifyAdminNotice(getString(R.string.update_notice_short),
                getString(R.string.update_notification_available));
            return;
        }
        if (isAppInForeground()) {
            // Clearing first means only the latest notice's bars remain, for example red replacing
            // orange.
            ForegroundActivity.clearUpdateBars();
            ForegroundActivity.showUpdateNotice(getString(R.string.update_notice_short));
        }
    }

    private void handleUpdateRequired(JSONObject data) {
        String latestBuild = data.optString("latestBuild", null);
        ContactSyncNotifier.saveUpdateState(this, 2, latestBuild);
        Log.i(TAG, "update_required (build " + latestBuild + "): barras rojas");
        if ("1".equals(data.optString("manual", null))) {
            notifyAdminNotice(getString(R.string.update_notice_required_short),
                getString(R.string.update_notification_required));
            return;
        }
        // Unlike "available" and "test", "required" is never silent: in the background it falls
        // through to a control notification.
        if (isAppInForeground()) {
            // Primer plano: barras rojas + motivo en el título.
            ForegroundActivity.clearUpdateBars();
            ForegroundActivity.showUpdateNotice(getString(R.string.update_notice_required_short));
            return;
        }
        // App en segundo plano: notificación de aviso.
        showControlNotification(getString(R.string.update_notice_required_short),
            getString(R.string.update_notification_required));
    }

    private void handleUpdateTest(JSONObject data) {
        String testBuild = data.optString("testBuild", null);
        ContactSyncNotifier.saveUpdateState(this, 3, testBuild);
        Log.i(TAG, "update_test (build " + testBuild + "): barras azules y aviso en el título");
        if ("1".equals(data.optString("manual", null))) {
            // Mismo trato que "Nueva versión": la acción manual siempre avisa.
            notifyAdminNotice(getString(R.string.update_notice_test),
                getString(R.string.update_notification_test));
            return;
        }
        if (isAppInForeground()) {
            ForegroundActivity.clearUpdateBars();
            ForegroundActivity.showUpdateNotice(getString(R.string.update_notice_test));
        }
    }

    private void handleUpdateNone(JSONObject data) {
        // Sin actualización pendiente: retirar las barras si aún están visibles.
        ContactSyncNotifier.saveUpdateState(this, 0, null);
        // The saved state is reset even when the app is in the background. Bars are cleared only
        // when the app is in the foreground.
        if (isAppInForeground()) ForegroundActivity.clearUpdateBars();
    }

    /**
     * Aviso administrativo arbitrario: si la app está en primer plano se
     * muestra sobre la actividad visible; si no, como notificación que abre la app.
     */
    private void handleAdminMessage(JSONObject data) {
        // A missing title falls back to the localized default, and missing text becomes an empty
        // string.
        String title = data.optString("title", getString(R.string.admin_notice_title));
        String text = data.optString("text", "");
        Log.i(TAG, "admin_message: " + title);
        notifyAdminNotice(title, text);
    }

    /**
     * The notice is written to the "txat_admin_notice" preferences, replacing the previous one. A
     * foreground app with a live activity shows it there. A foreground app with no such activity,
     * or an app in the background, gets a notification.
     */
    private void notifyAdminNotice(String title, String text) {
        // Persistir el último aviso.
        getSharedPreferences("txat_admin_notice", MODE_PRIVATE).edit()
            .putString("title", title).putString("text", text).apply();
        if (isAppInForeground()) {
            android.app.Activity top = topActivity();
            if (top != null) {
                ConversationRefresher.showAdminNotice(top);
                return;
            }
        }
        showAdminNoticeNotification(title, text);
    }

    private void showAdminNoticeNotification(String title, String text) {
        // From Android 13 on, posting needs the POST_NOTIFICATIONS runtime permission. Without it
        // the notice is only logged; it is still kept in preferences by the caller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Notificaciones bloqueadas: POST_NOTIFICATIONS no concedido");
            return;
        }
        createNotificationChannel();

        PendingIntent pendingIntent = adminNoticeOpenPi();
        // Cabecera propia (TxatUi.HEADER); sin acciones.
        NotificationBuilder builder = new NotificationBuilder(this, CHANNEL_ID);
        builder.notification.icon = R.drawable.ic_notification;
        builder.contentTitle = NotificationBuilder.limitLength(title);
        builder.contentText = NotificationBuilder.limitLength(text);
        // Texto expandido: el aviso entero
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(NotificationBuilder.limitLength(text));
        builder.setStyle(style);
        builder.setAutoCancel(true);
        builder.priority = NotificationCompat.PRIORITY_HIGH;
        builder.category = NotificationCompat.CATEGORY_MESSAGE;
        builder.contentIntent = pendingIntent;
        builder.color = TxatUi.HEADER;

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 10001 means a new admin notice replaces the previous one in the shade
        // rather than stacking.
        if (manager != null) manager.notify(10001, builder.build());
    }

    private void showControlNotification(String title, String text) {
        // Notificación de control con la app en segundo plano: cabecera
        // propia, sin acciones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Notificaciones bloqueadas: POST_NOTIFICATIONS no concedido");
            return;
        }
        createNotificationChannel();
        PendingIntent pendingIntent = adminNoticeOpenPi();
        NotificationBuilder builder = new NotificationBuilder(this, CHANNEL_ID);
        builder.notification.icon = R.drawable.ic_notification;
        builder.contentTitle = NotificationBuilder.limitLength(title);
        builder.contentText = NotificationBuilder.limitLength(text);
        builder.setAutoCancel(true);
        builder.priority = NotificationCompat.PRIORITY_DEFAULT;
        builder.contentIntent = pendingIntent;
        builder.color = TxatUi.HEADER;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 9999 is separate from the admin notice's 10001, so an update-required notice and an
        // admin notice can both be shown. Default priority and no expanded text.
        if (manager != null) manager.notify(9999, builder.build());
    }

    /**
     * Both the admin and the control notifications open ContactsActivity as the root of a new,
     * cleared task. Request code 10001 with FLAG_UPDATE_CURRENT makes both reuse and update one
     * PendingIntent.
     */
    private PendingIntent adminNoticeOpenPi() {
        // Mismo patrón que showNotification: pila de tareas con raíz ContactsActivity.
        ArrayList<Intent> intents = new ArrayList<>();
        intents.add(new Intent(this, ContactsActivity.class));
        if (intents.isEmpty()) {
            DebugLog.error("No intents added to TaskStackBuilder; cannot getPendingIntent");
            return null;
        }
        Intent[] array = intents.toArray(new Intent[0]);
        // The flags go only on the first intent of the stack. getActivities needs NEW_TASK on it
        // because a service has no task of its own, and CLEAR_TASK drops whatever task the app
        // already had.
        array[0] = new Intent(array[0])
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        int piFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getActivities(this, 10001, array, piFlags, null);
    }

    /**
     * Shows one notification per peer. The id from notificationIdFor is used as both the
     * notification id and the PendingIntent request code, so a new message from the same peer
     * replaces that peer's notification and intent. Peers with different hash codes get separate
     * notifications, each opening its own chat.
     */
    private void showNotification(String peerTxatId, String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Notificaciones bloqueadas: POST_NOTIFICATIONS no concedido");
            return;
        }
        createNotificationChannel();
        String contactName = new TxatDatabaseHelper(this).getContactName(peerTxatId);
        Intent chatIntent = new Intent(this, ChatActivity.class);
        chatIntent.putExtra("peer_txat_id", peerTxatId);
        chatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Pila de tareas: ContactsActivity debajo del chat
        ArrayList<Intent> intents = new ArrayList<>();
        intents.add(new Intent(this, ContactsActivity.class));
        intents.add(chatIntent);
        if (intents.isEmpty()) {
            DebugLog.error("No intents added to TaskStackBuilder; cannot getPendingIntent");
            return;
        }
        Intent[] array = intents.toArray(new Intent[0]);
        // ContactsActivity becomes the task root with the chat on top of it, so Back from a chat
        // opened through the notification lands on the contact list.
        array[0] = new Intent(array[0])
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivities(this, notificationIdFor(peerTxatId), array,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT, null);
        NotificationBuilder builder = new NotificationBuilder(this, CHANNEL_ID);
        builder.notification.icon = R.drawable.ic_notification;
        // The title is the stored contact name, or the txatId when there is none.
        builder.contentTitle = NotificationBuilder.limitLength(contactName == null ? peerTxatId : contactName);
        builder.contentText = NotificationBuilder.limitLength(text);
        builder.setAutoCancel(true);
        builder.contentIntent = pendingIntent;
        builder.priority = NotificationCompat.PRIORITY_HIGH;
        builder.category = NotificationCompat.CATEGORY_MESSAGE;
        builder.color = TxatUi.HEADER;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(notificationIdFor(peerTxatId), builder.build());
    }

    private void openChat(String peerTxatId) {
        try {
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("peer_txat_id", peerTxatId);
            // A service is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK. CLEAR_TOP with SINGLE_TOP reuses an existing chat instance
            // rather than stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "No se pudo abrir el chat automáticamente", e);
        }
    }

    /**
     * A notice that an unknown sender is waiting, with no message body. It goes through the same
     * steps as the message path but in a different order: migration, existing contact, blocked,
     * already decided, and only then the pending insert.
     */
    private void handleUnknownPending(JSONObject data) {
        String senderTxatId = data.optString("senderTxatId", null);
        String senderName       = data.optString("senderName", null);
        String senderEmail      = data.optString("senderEmail", null);
        String senderAvatarUrl  = data.optString("senderAvatarUrl", null);
        String senderFcmToken   = data.optString("senderFcmToken", null);
        String senderPublicKey  = data.optString("senderPublicKey", null);
        if (senderTxatId == null || senderTxatId.isEmpty()) {
            Log.w(TAG, "unknown_pending sin senderTxatId");
            return;
        }
        if (senderName != null && senderName.length() > 100) senderName = senderName.substring(0, 100);
        if (senderEmail != null && senderEmail.length() > 254) senderEmail = senderEmail.substring(0, 254);
        if (senderAvatarUrl != null) {
            if (senderAvatarUrl.length() > 2048) senderAvatarUrl = senderAvatarUrl.substring(0, 2048);
            if (!senderAvatarUrl.startsWith("https://")) senderAvatarUrl = null;
        }
        TxatDatabaseHelper db = new TxatDatabaseHelper(this);
        String effectiveEmail = (senderEmail != null && !senderEmail.trim().isEmpty())
            ? senderEmail.trim().toLowerCase() : TxatIdentity.getDerivedEmailFor(senderTxatId);
        // Un txatId desconocido puede ser un CONTACTO cuya identidad cambió.
        // Antes de tratarlo como desconocido se busca por el id del Vault:
        // si ya es contacto, se migra y se ignora el aviso.
        long senderVaultId = data.optLong("senderId", 0);
        // Migration is tried only when the txatId is not a contact yet and a positive Vault id is
        // given. After a successful migration the notice is pointless and is dropped.
        if (!db.contactExists(senderTxatId) && senderVaultId > 0
            && migratePeerIfKnownByVaultId(this, db, senderVaultId,
                senderTxatId, senderPublicKey, senderFcmToken, effectiveEmail)) {
            Log.i(TAG, "unknown_pending de contacto local migrado; aviso ignorado: "
                + senderTxatId);
            return;
        }
        if (db.contactExists(senderTxatId)) {
            // Ya es contacto: el aviso es residual; ignorar.
            Log.d(TAG, "unknown_pending de un contacto; ignorado: " + senderTxatId);
            return;
        }
        // Bloqueados: silencio total, ni registro en contactos.
        if (db.isBlocked(senderTxatId)) {
            Log.d(TAG, "unknown_pending de bloqueado; silencio: " + senderTxatId);
            return;
        }
        boolean pending = db.getPendingContact(senderTxatId) != null;
        if (!pending && db.isUnknownContact(senderTxatId)) {
            // Ya decidido como desconocido: no re-encolar ni avisar.
            Log.d(TAG, "unknown_pending de desconocido decidido; silencio: " + senderTxatId);
            return;
        }
        if (!pending) {
            // Contacto pendiente sin mensaje.
            db.insertPendingContact(senderTxatId, senderName, effectiveEmail,
                senderAvatarUrl, senderFcmToken, senderPublicKey, "", "", 0);
        }
        db.upsertUnknownContact(senderTxatId, senderName, effectiveEmail,
            senderAvatarUrl, senderFcmToken, senderPublicKey);
        showUnknownDecision(this, senderTxatId);
    }

    /** Cancela el push del aviso de desconocido (decisión tomada). */
    private static void cancelUnknownNotification(Context context, String peerTxatId) {
        NotificationManager nm = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(unknownNotificationIdFor(peerTxatId));
    }

    private static int unknownNotificationIdFor(String peerTxatId) {
        // Clearing the sign bit and taking the remainder keeps ids between 20000 and 24999. For
        // example, hashCode -1 gives 2147483647, then 3647, then 23647. Two peers whose remainders
        // match share one id.
        return (peerTxatId.hashCode() & 0x7fffffff) % 5000 + 20000;
    }

    private static PendingIntent decisionPi(Context context, String peerTxatId, String action) {
        Intent intent = new Intent(context, UnknownDecisionReceiver.class);
        intent.putExtra(EXTRA_UNKNOWN_ACTION, action);
        intent.putExtra(EXTRA_UNKNOWN_TXAT_ID, peerTxatId);
        // PendingIntents that differ only in extras are treated as the same one, so a separate
        // request code per action and peer keeps the three buttons from collapsing into one
        // intent. The sum may overflow int, and the mask makes the result non-negative.
        int requestCode = (action.hashCode() + peerTxatId.hashCode()) & 0x7fffffff;
        int piFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(context, requestCode, intent, piFlags);
    }

    /**
     * Decisión del usuario sobre un peer desconocido, tomada localmente
     * (diálogo en la app o botones del push): aplica add/ignore/block en el
     * teléfono y reporta al vault en hilo de fondo (best-effort).
     */
    public static void applyUnknownDecision(Context context, String peerTxatId,
                                            String action, String email) {
        // Normalizar el email antes del hilo.
        final String senderEmail = (email != null && !email.trim().isEmpty())
            ? email.trim().toLowerCase() : null;
        new Thread(new DispatchRunnable2(context, peerTxatId, senderEmail, action, (byte) 1)).start();
    }

    /**
     * Catches Throwable around the whole body, so a database or network failure is only logged and
     * the worker thread ends normally.
     */
    public static void applyDecisionInBackground(Context context, String peerTxatId,
                                                  String senderEmail, String action) {
        try {
            Context appContext = context.getApplicationContext();
            TxatDatabaseHelper db = new TxatDatabaseHelper(appContext);
            // Desde la notificación (email null) se usa el email guardado en
            // la fila pendiente.
            String[] pending = db.getPendingContact(peerTxatId);
            if (senderEmail == null && pending != null) {
                if (pending[1] != null && !pending[1].trim().isEmpty()) {
                    senderEmail = pending[1];
                }
            }
            db.handleUnknownDecision(action, peerTxatId, senderEmail);
            if ("add".equals(action)) {
                // Reportar la decisión al Vault — best-effort.
                if (senderEmail != null && !senderEmail.trim().isEmpty()) {
                    try {
                        // The Vault reply can fill in the peer's id, token and key. Empty values
                        // and the literal "null" that org.json produces for a JSON null are
                        // skipped, so they cannot overwrite stored data.
                        JSONObject contact = VaultClient.addContact(senderEmail);
                        if (contact != null) {
                            // Memoriza id, token y clave devueltos por el Vault.
                            long vaultId = contact.optLong("id", 0);
                            if (vaultId > 0) {
                                TxatIdentity.savePeerId(appContext, peerTxatId, vaultId);
                            }
                            String token = contact.optString("fcmToken", "");
                            if (!token.isEmpty() && !"null".equals(token)) {
                                TxatIdentity.savePeerFcmToken(appContext, peerTxatId, token);
                            }
                            String pubKey = contact.optString("publicKey", "");
                            if (!pubKey.isEmpty() && !"null".equals(pubKey)) {
                                TxatIdentity.savePeerPublicKey(appContext, peerTxatId, pubKey);
                            }
                        }
                    } catch (Throwable e) {
                        Log.w(TAG, "addContact Vault falló", e);
                    }
                }
                // After "add", the Vault's pending messages are fetched and processed, so any
                // messages queued there from the new contact are stored as normal messages. This
                // runs even when no email was available to report.
                processPendingMessages(appContext);
            } else if ("block".equals(action)) {
                // Reportar el bloqueo al Vault — best-effort.
                try {
                    if (senderEmail != null && !senderEmail.trim().isEmpty()) {
                        VaultClient.addBlocked(senderEmail);
                    }
                } catch (Throwable e) {
                    Log.w(TAG, "addBlocked Vault falló", e);
                }
            }
            // "ignore" no reporta: queda solo local.
            // Decisión tomada: retirar el push del desconocido.
            cancelUnknownNotification(appContext, peerTxatId);
            // Refresca la lista de contactos aunque se haya decidido desde la notificación.
            Runnable listener = sContactsChangedListener;
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(listener);
            }
        } catch (Throwable e) {
            Log.w(TAG, "applyDecision falló", e);
        }
    }

    /**
     * Avisa al usuario de un desconocido pendiente:
     *  - Si la app está visible (resumed) → muestra un AlertDialog
     *    en la última Activity resumed con 3 botones (Añadir/Ignorar/Bloquear).
     *  - Si no → notificación con acciones que disparan UnknownDecisionReceiver.
     */
    public static void showUnknownDecision(Context context, String peerTxatId) {
        TxatDatabaseHelper db = new TxatDatabaseHelper(context);
        String[] pending = db.getPendingContact(peerTxatId);
        if (pending == null) return;
        String currentName = pending[0] != null ? pending[0] : peerTxatId;
        String email       = pending[1];
        String avatarUrl   = pending[2];

        if (isAppInForeground(context)) {
            // A dialog needs a live activity. A finishing or destroyed one, or a cleared
            // reference, falls through to the notification. runOnUiThread is needed because
            // callers run on service or worker threads.
            Activity activity = sServiceLastResumed.get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                activity.runOnUiThread(() -> showUnknownDecisionOnUi(activity, peerTxatId, currentName, email, avatarUrl));
                return;
            }
        }
        showUnknownNotification(context, peerTxatId, currentName, email, avatarUrl);
    }

    private static void showUnknownDecisionOnUi(Activity activity, String peerTxatId,
                                                String currentName, String email,
                                                String avatarUrl) {
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        // Sizes scale with screen density: at density 2.0 the padding is 32 px and the avatar row
        // is 192 px tall.
        int pad = (int) (activity.getResources().getDisplayMetrics().density * 16);
        body.setPadding(pad, pad, pad, pad);

        // Logo del remitente como avatar; por defecto el icono de la app.
        ImageView avatar = new ImageView(activity);
        LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (int) (activity.getResources().getDisplayMetrics().density * 96));
        avatar.setLayoutParams(avatarLp);
        avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The app icon stays in place until the avatar download finishes, and stays for good if
        // the download fails.
        avatar.setImageResource(R.drawable.ic_notification);
        body.addView(avatar);

        body.addView(noteText(activity, currentName, true));
        body.addView(noteText(activity, email != null ? email : "", false));

        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            loadAvatarAsync(activity, avatar, avatarUrl);
        }

        Context appContext = activity.getApplicationContext();
        // The positive, neutral and negative buttons each get a DialogClickListener with kind 0, 1
        // or 2, together with the application context, the peer and the email.
        new AlertDialog.Builder(activity)
            .setTitle(R.string.unknown_contact_title)
            .setView(body)
            .setPositiveButton(R.string.unknown_add,
                new DialogClickListener(appContext, peerTxatId, email, (byte) 0))
            .setNeutralButton(R.string.unknown_ignore,
                new DialogClickListener(appContext, peerTxatId, email, (byte) 1))
            .setNegativeButton(R.string.unknown_block,
                new DialogClickListener(appContext, peerTxatId, email, (byte) 2))
            .show();
    }

    /** Botones del diálogo de desconocido (DialogClickListener kinds 0-2). */
    public static void onUnknownAddClicked(Context appContext, String peerTxatId, String email,
                                           DialogInterface dialog, int which) {
        // The dialog and button index are not used; the handler only passes on the fixed action
        // name with the peer and the email.
        applyUnknownDecision(appContext, peerTxatId, "add", email);
    }

    public static void onUnknownIgnoreClicked(Context appContext, String peerTxatId, String email,
                                              DialogInterface dialog, int which) {
        applyUnknownDecision(appContext, peerTxatId, "ignore", email);
    }

    public static void onUnknownBlockClicked(Context appContext, String peerTxatId, String email,
                                             DialogInterface dialog, int which) {
        applyUnknownDecision(appContext, peerTxatId, "block", email);
    }

    private static void showUnknownNotification(Context context, String peerTxatId,
                                                String currentName, String email,
                                                String avatarUrl) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Notificaciones bloqueadas: POST_NOTIFICATIONS no concedido");
            return;
        }
        // No content text beyond name and email is available, so the body is the name followed by
        // " · email" when an email exists.
        createNotificationChannel(context);
        String title = context.getString(R.string.unknown_contact_title);
        String body  = currentName + (email != null && !email.isEmpty() ? " · " + email : "");

        Intent openContacts = new Intent(context, ContactsActivity.class);
        openContacts.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int piFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // Request code 0 is shared by every unknown-sender notification; they all open the same
        // ContactsActivity intent.
        PendingIntent openPi = PendingIntent.getActivity(context, 0, openContacts, piFlags);

        // Cabecera propia; 3 acciones.
        NotificationBuilder builder = new NotificationBuilder(context, CHANNEL_ID);
        builder.notification.icon = R.drawable.ic_notification;
        builder.contentTitle = NotificationBuilder.limitLength(title);
        builder.contentText = NotificationBuilder.limitLength(body);
        // Texto expandido para que el aviso se vea entero.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(NotificationBuilder.limitLength(body));
        builder.setStyle(style);
        builder.setAutoCancel(true);
        builder.contentIntent = openPi;
        builder.priority = NotificationCompat.PRIORITY_HIGH;
        builder.category = NotificationCompat.CATEGORY_MESSAGE;
        builder.color = TxatUi.HEADER;
        // The action buttons are added in the order add, block, ignore. Each has its own broadcast
        // PendingIntent from decisionPi.
        builder.actions.add(new NotificationCompat.Action(0,
            context.getString(R.string.unknown_add),
            decisionPi(context, peerTxatId, "add")));
        builder.actions.add(new NotificationCompat.Action(0,
            context.getString(R.string.unknown_block),
            decisionPi(context, peerTxatId, "block")));
        builder.actions.add(new NotificationCompat.Action(0,
            context.getString(R.string.unknown_ignore),
            decisionPi(context, peerTxatId, "ignore")));

        NotificationManager manager = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // The notice is posted first without the avatar. The avatar thread below posts it
            // again under the same id, so it is updated in place.
            manager.notify(unknownNotificationIdFor(peerTxatId), builder.build());
        }

        // Logo del remitente como icono grande (best-effort, hilo de fondo), una vez publicado el
        // aviso: solo ese hilo toca ya el builder.
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            try {
                new Thread(new DispatchRunnable2(avatarUrl, builder, context, peerTxatId)).start();
            } catch (Throwable e) {
                Log.w(TAG, "avatar notificación desconocido (start)", e);
            }
        }
    }

    /**
     * Runs on the thread started by showUnknownNotification and reuses that builder. Timeouts of 5
     * s cap how long a slow avatar host can hold the thread.
     */
    public static void notifyUnknownWithAvatar(String avatarUrl, NotificationBuilder builder,
                                                 Context context, String peerTxatId) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(avatarUrl).openConnection();
            try {
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                InputStream in = conn.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                // Once decided, the pending row is gone and the notice stays cancelled.
                if (bitmap != null && new TxatDatabaseHelper(context).getPendingContact(peerTxatId) != null) {
                    builder.setLargeIcon(bitmap);
                    NotificationManager nm = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nm != null) {
                        nm.notify(unknownNotificationIdFor(peerTxatId), builder.build());
                    }
                }
            } finally {
                conn.disconnect();
            }
        } catch (Throwable e) {
            Log.w(TAG, "avatar notificación desconocido", e);
        }
    }

    /**
     * Text size 17 is in sp. The vertical padding of 4 is in raw pixels and does not scale with
     * density.
     */
    private static TextView noteText(Activity activity, String text, boolean bold) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextSize(17);
        tv.setTextColor(0xFF111111); // casi negro, de alto contraste
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setPadding(0, 4, 0, 4);
        return tv;
    }

    private static void loadAvatarAsync(Activity activity, ImageView target, String url) {
        // The download runs off the main thread, since Android forbids network access on it.
        new Thread(() -> fetchAvatarInto(url, activity, target)).start();
    }

    // Descarga un avatar y, si sale bien, lo vuelca en el ImageView (en el hilo
    // de la UI). Pensado para HILO SECUNDARIO: no toca la red en el hilo
    // principal. Cualquier fallo se ignora (avatar por defecto).
    public static void fetchAvatarInto(String avatarUrl, Activity activity, ImageView target) {
        try {
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(avatarUrl).openConnection();
            try {
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                java.io.InputStream in = conn.getInputStream();
                android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeStream(in);
                in.close();
                // decodeStream returns null for data it cannot decode, and the default icon is
                // then kept. The bitmap is set on the UI thread because views may only be changed
                // there.
                if (bitmap != null) {
                    activity.runOnUiThread(() -> target.setImageBitmap(bitmap));
                }
            } finally {
                conn.disconnect();
            }
        } catch (Throwable e) {
            Log.w(TAG, "avatar desconocido no cargado", e);
        }
    }

    /** Añade el contacto en el Vault en segundo plano (best-effort). */
    private void addContactToVault(String email) {
        // A contact cannot be added without an email, so a null or blank email skips the Vault
        // call.
        if (email == null || email.trim().isEmpty()) return;
        new Thread(new TaskRunnable(this, email, (byte) 12)).start();
    }

    /** Cuerpo del hilo de addContactToVault (TaskRunnable kind 12). */
    public static void addContactInBackground(TxatFirebaseMessagingService service, String email) {
        service.addContactToVaultBody(email);
    }

    private void addContactToVaultBody(String email) {
        Log.d(TAG, "addContactToVault: " + email);
        JSONObject response = VaultClient.addContact(email);
        if (response == null) return;
        // Persist vault id
        String txatId = response.optString("txatId", "");
        long vaultId  = response.optLong("id", 0);
        // The Vault id is saved under the txatId returned by the Vault, not under a txatId taken
        // from the caller. Both the txatId and an id above 0 are required.
        if (!txatId.isEmpty() && vaultId > 0) {
            TxatIdentity.savePeerId(this, txatId, vaultId);
        }
    }

    /**
     * Confirma al servidor que el mensaje llegó al dispositivo.
     */
    private static void confirmDeliveryReceived(String messageId) {
        VaultClient.confirmDelivery(messageId);
    }

    /**
     * Descarga los mensajes pendientes del Vault, los descifra y guarda los
     * de contactos conocidos; los de desconocidos quedan pendientes de
     * decisión. Devuelve cuántos mensajes se guardaron.
     */
    public static int processPendingMessages(Context context) {
        // Returns 0 when the fetch gives nothing. Each item is handled on its own, and an
        // exception skips only that item. For example, three items of which one is unknown, one is
        // a duplicate and one is from a known contact give 1.
        List<JSONObject> pendientes = VaultClient.fetchPendientes();
        if (pendientes == null || pendientes.isEmpty()) return 0;
        int stored = 0;
        Context appCtx = context.getApplicationContext();
        TxatDatabaseHelper db = new TxatDatabaseHelper(appCtx);
        for (JSONObject item : pendientes) {
            try {
                String type = item.optString("type", "");
                if (!"txat.message".equals(type)) {
                    // Solo se procesan mensajes
                    continue;
                }
                String encryptedPayload = item.optString("ciphertext", null);
                String messageId       = item.optString("messageId", null);
                String senderTxatId    = item.optString("senderTxatId", null);
                String senderPublicKey = item.optString("senderPublicKey", null);
                String senderEmail     = item.optString("senderEmail", null);
                String senderFcmToken  = item.optString("senderFcmToken", null);
                String senderName      = item.optString("senderName", null);
                String senderAvatarUrl = item.optString("senderAvatarUrl", null);
                // Unlike the push path, missing fields skip the item instead of throwing, and a
                // missing public key is checked after the duplicate test.
                if (messageId == null || senderTxatId == null || encryptedPayload == null) continue;
                if (senderName     != null && senderName.length()     > 100)  senderName     = senderName.substring(0, 100);
                if (senderEmail    != null && senderEmail.length()    > 254)  senderEmail    = senderEmail.substring(0, 254);
                if (senderAvatarUrl != null) {
                    if (senderAvatarUrl.length() > 2048) senderAvatarUrl = senderAvatarUrl.substring(0, 2048);
                    if (!senderAvatarUrl.startsWith("https://")) senderAvatarUrl = null;
                }

                long sentAtEpochSeconds = item.optLong("sentAtEpochSeconds", 0);
                long relayReceivedMillis = sentAtEpochSeconds > 0 ? sentAtEpochSeconds * 1000L : 0;

                int pendingMsgType = item.optInt("msgType", TxatDatabaseHelper.MSG_TYPE_TEXT);
                if (pendingMsgType < TxatDatabaseHelper.MSG_TYPE_CONTROL || pendingMsgType > TxatDatabaseHelper.MSG_TYPE_ICON) pendingMsgType = TxatDatabaseHelper.MSG_TYPE_TEXT;
                // The same order as the push path: a blocked sender is dropped before the
                // duplicate test and before decryption.
                if (db.isBlocked(senderTxatId)) continue;
                if (db.hasMessageByRelayId(messageId)) continue;
                if (senderPublicKey == null || senderPublicKey.isEmpty()) continue;

                TxatIdentity.savePeerPublicKey(appCtx, senderTxatId, senderPublicKey);
                SecretKey conversationKey = TxatIdentity.getConversationKey(appCtx, senderTxatId, senderPublicKey);
                byte[] ciphertextBytes = Base64.decode(encryptedPayload, Base64.NO_WRAP);
                String plaintext = CryptoBox.decrypt(ciphertextBytes, conversationKey);

                // Email del remitente o, si falta, el derivado de su txatId.
                String effectiveEmail = (senderEmail != null && !senderEmail.trim().isEmpty())
                    ? senderEmail.trim().toLowerCase()
                    : TxatIdentity.getDerivedEmailFor(senderTxatId);

                TxatIdentity.savePeerEmail(appCtx, senderTxatId, effectiveEmail);

                // The same Vault-id migration as in the push path; only its log text differs.
                boolean isNewContact = !db.contactExists(senderTxatId);
                if (isNewContact) {
                    // Igual que en el push: antes de tratarlo como desconocido,
                    // migrar si ya era contacto por el id del Vault.
                    long senderVaultId = item.optLong("senderId", 0);
                    if (senderVaultId > 0 && migratePeerIfKnownByVaultId(appCtx, db, senderVaultId,
                            senderTxatId, senderPublicKey, senderFcmToken, effectiveEmail)) {
                        Log.i(TAG, "Pendiente de contacto migrado; procesando: " + senderTxatId);
                        isNewContact = false;
                    }
                }
                if (isNewContact) {
                    // Desconocido: queda pendiente de la decisión del usuario
                    boolean pending = db.getPendingContact(senderTxatId) != null;
                    // A sender already decided as unknown is skipped, and their pending messages
                    // are not stored.
                    if (!pending && db.isUnknownContact(senderTxatId)) {
                        // Ya decidido como desconocido: no re-encolar ni mostrar diálogo.
                        continue;
                    }
                    if (!pending) {
                        db.insertPendingContact(senderTxatId, senderName, effectiveEmail,
                            senderAvatarUrl, senderFcmToken, senderPublicKey,
                            messageId, plaintext, relayReceivedMillis, pendingMsgType);
                    }
                    db.upsertUnknownContact(senderTxatId, senderName, effectiveEmail,
                        senderAvatarUrl, senderFcmToken, senderPublicKey);
                    // A prompt may be shown for each unknown item, but a sender who already has a
                    // pending row keeps the message stored first.
                    showUnknownDecision(appCtx, senderTxatId);
                    continue;
                }

                // Contacto existente: sincroniza datos Y persiste el mensaje
                db.updateContactPeerInfo(senderTxatId,
                    (senderName != null && !senderName.trim().isEmpty()) ? senderName : null,
                    effectiveEmail, senderAvatarUrl, senderFcmToken, senderPublicKey);
                db.updateContactEmail(senderTxatId, effectiveEmail);
                if (senderFcmToken != null && !senderFcmToken.trim().isEmpty()) {
                    TxatIdentity.savePeerFcmToken(appCtx, senderTxatId, senderFcmToken.trim());
                }
                if (senderName != null && !senderName.trim().isEmpty()) {
                    String currentContactName = db.getContactName(senderTxatId);
                    if (!senderName.equals(currentContactName)) {
                        db.updateContactName(senderTxatId, senderName);
                    }
                }
                db.createConversation(senderTxatId);
                if (senderName != null && !senderName.trim().isEmpty()) {
                    TxatIdentity.savePeerName(appCtx, senderTxatId, senderName);
                }
                if (senderAvatarUrl != null && !senderAvatarUrl.trim().isEmpty()) {
                    TxatIdentity.savePeerAvatar(appCtx, senderTxatId, senderAvatarUrl);
                }
                // Copia cifrada del mensaje en el archivo del chat
                ArchivedChatRestorer.archiveMessage(appCtx, senderTxatId, senderPublicKey,
                    messageId, relayReceivedMillis, encryptedPayload, conversationKey, pendingMsgType, 1, "RECEIVED");
                // Mensaje entrante guardado como recibido = “gris”.
                db.insertMessage(senderTxatId, messageId, plaintext, "INCOMING", "RECEIVED", relayReceivedMillis, pendingMsgType);
                db.updateConversationPreview(senderTxatId, plaintext, relayReceivedMillis);
                // Only messages stored for known contacts are counted; unknown senders' items are
                // not. No notification is shown for these stored messages.
                stored++;
                // The receipt goes only to the token given in the item; unlike the push path, no
                // stored token is used as a fallback.
                if (senderFcmToken != null && !senderFcmToken.trim().isEmpty()) {
                    final String finalPeerFcm = senderFcmToken.trim();
                    new Thread(() -> sendDeliveredReceipt(appCtx, finalPeerFcm, conversationKey, messageId, senderTxatId)).start();
                }
                new Thread(() -> confirmDeliveryReceived(messageId)).start();
            } catch (Exception e) {
                Log.w(TAG, "Error procesando pendiente", e);
            }
        }
        return stored;
    }

    public static boolean isAnyVisiblePendingOrUnknown(Context context, String peerTxatId) {
        TxatDatabaseHelper db = new TxatDatabaseHelper(context);
        // True while a decision is still open or after the peer was put on the unknown list.
        return db.getPendingContact(peerTxatId) != null || db.isUnknownContact(peerTxatId);
    }

    /**
     * The raw hashCode may be negative. showNotification uses it as both notification id and
     * PendingIntent request code, so different peers with equal hash codes share one notification.
     */
    public static int notificationIdFor(String peerTxatId) {
        return peerTxatId.hashCode();
    }

    public static void onActivityResumed(Activity activity) {
        // Each resume replaces the reference. The weak reference lets the activity be collected
        // after it is destroyed, and readers then see null.
        sServiceLastResumed = new WeakReference<>(activity);
    }

    public static void setContactsChangedListener(Runnable listener) {
        sContactsChangedListener = listener;
    }

    public static void setContactSyncListener(Runnable listener) {
        sContactSyncListener = listener;
    }

    /**
     * Runs the listener on the calling thread. Its exceptions are logged so that a failing
     * listener does not end the push handler.
     */
    public static void requestContactSync() {
        Runnable listener = sContactSyncListener;
        if (listener != null) {
            try {
                listener.run();
            } catch (Exception e) {
                Log.w(TAG, "contact sync listener error", e);
            }
        }
    }

    /**
     * Looks only at the process named after the package and reports true only at
     * IMPORTANCE_FOREGROUND. A missing service, a null process list or no matching entry gives
     * false.
     */
    private static boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) return false;
        String pkg = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo p : processes) {
            if (p.processName.equals(pkg)) {
                return p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    private boolean isAppInForeground() { return isAppInForeground(this); }

    /**
     * Checks only isDestroyed. Unlike showUnknownDecision, it does not check isFinishing.
     */
    private Activity topActivity() {
        Activity activity = sServiceLastResumed.get();
        return activity != null && !activity.isDestroyed() ? activity : null;
    }

    private void createNotificationChannel() {
        createNotificationChannel(this);
    }

    /**
     * Creating a channel with an existing id only updates its name and description. Importance is
     * fixed once the channel exists, and the user may have changed it.
     */
    private static void createNotificationChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Mensajes TXaT",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Notificaciones de mensajes TXaT");

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * ACUSE DE RECIBO: avisa al peer de que su mensaje llegó a este
     * dispositivo. Cifrado con la clave de conversación y enviado por el relay.
     */
    private static void sendDeliveredReceipt(Context context, String peerFcmToken,
                                             SecretKey conversationKey, String messageId,
                                             String peerTxatId) {
        try {
            // The body {"type":"delivered","messageId":…} is what handleDeliveredReceipt expects
            // after decryption: the same type and the same messageId as the outer field.
            JSONObject receipt = new JSONObject();
            receipt.put("type", "delivered");
            receipt.put("messageId", messageId);
            byte[] encrypted = CryptoBox.encrypt(receipt.toString(), conversationKey);
            String ciphertext = Base64.encodeToString(encrypted, Base64.NO_WRAP);
            long peerVaultId = TxatIdentity.getPeerId(context, peerTxatId);
            RelayResult result = RelaySender.sendDeliveredReceipt(
                "https://relay.example/app/dispatch.php", peerFcmToken,
                TxatIdentity.getOrCreateTxatId(context),
                TxatIdentity.getOrCreatePublicKey(context),
                messageId, ciphertext, peerVaultId);
            // A send that fails is only logged. The receipt is not queued again, and the sender's
            // message stays at its earlier status until a read receipt comes.
            if (!result.isSuccess()) {
                Log.w(TAG, "Acuse de recibo no entregado (FCM): HTTP " + result.code
                    + " - el emisor no verá el doble check hasta la lectura");
            }
        } catch (Exception e) {
            Log.w(TAG, "No se pudo enviar el acuse de recibo", e);
        }
    }


    /**
     * Migración por id del Vault: se compara por el identificador estable del
     * Vault, no por el txatId. Si ese id ya identifica a un contacto local
     * bajo otro txatId, se migra el contacto al txatId entrante y se devuelve
     * true; si no casa con ninguno, devuelve false.
     */
    public static boolean migratePeerIfKnownByVaultId(Context context, TxatDatabaseHelper db,
                                                      long peerVaultId, String incomingTxatId,
                                                      String incomingPublicKey,
                                                      String incomingFcmToken,
                                                      String derivedEmail) {
        // A non-positive Vault id or an empty incoming txatId can match nothing, so the method
        // returns false without reading the contact list.
        if (peerVaultId <= 0 || incomingTxatId == null || incomingTxatId.isEmpty()) return false;
        try {
            for (String[] contact : db.getContacts()) {
                String knownTxatId = contact[0];
                // A contact already stored under the incoming txatId is not a migration case and
                // is passed over.
                if (knownTxatId == null || knownTxatId.equals(incomingTxatId)) continue;
                if (TxatIdentity.getPeerId(context, knownTxatId) != peerVaultId) continue;
                // migrateContactTxatId returns the txatId in effect afterwards. Getting the old id
                // back means the rename did not happen, and the loop goes on to the next contact
                // that might match.
                String effectiveTxatId = db.migrateContactTxatId(knownTxatId, incomingTxatId);
                if (knownTxatId.equals(effectiveTxatId)) continue; // colisión: no se fusionó
                // For example, a contact stored under "A" with Vault id 42 and a message from "B"
                // with senderId 42: the contact becomes "B", and the incoming key, token and email
                // replace the stored ones when they are present. The method stops at the first
                // successful migration.
                TxatIdentity.migratePeer(context, knownTxatId, effectiveTxatId);
                if (incomingPublicKey != null && !incomingPublicKey.isEmpty()) {
                    TxatIdentity.savePeerPublicKey(context, effectiveTxatId, incomingPublicKey);
                }
                if (incomingFcmToken != null && !incomingFcmToken.isEmpty()) {
                    TxatIdentity.savePeerFcmToken(context, effectiveTxatId, incomingFcmToken);
                }
                if (derivedEmail != null && !derivedEmail.isEmpty()) {
                    TxatIdentity.savePeerEmail(context, effectiveTxatId, derivedEmail);
                }
                // Reasociar el id del Vault al txatId vigente.
                TxatIdentity.savePeerId(context, effectiveTxatId, peerVaultId);
                return true;
            }
        } catch (Exception e) {
            // Any exception during migration is logged and reported as no match, so the caller
            // handles the sender as unknown.
            Log.w(TAG, "migratePeerIfKnownByVaultId error", e);
        }
        return false;
    }
}
