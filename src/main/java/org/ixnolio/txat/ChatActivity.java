/*
 * Shows a single conversation with the peer named by the "peer_txat_id" extra, loading its
 * messages from the local database and sending new ones through one background worker. Lifecycle
 * callbacks publish the visible peer and instance in static volatile fields, so other threads can
 * ask isActivePeer, and they cancel that peer's notification. Sending stores a PENDING row first
 * and queues a SendMessageTask; handleDispatchResult later turns the relay reply into SENT or
 * FAILED, signs out on 409, or refreshes peer data. When the server or vault reports a different
 * txatId, the data moves to the new key and peerTxatId is replaced for the rest of the session.
 */
package org.ixnolio.txat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import unnamed.AvatarDownloadTask;
import unnamed.BaseActivity;
import unnamed.ArchivedChatRestorer;
import unnamed.ChatUiTask;
import unnamed.ClickListener;
import unnamed.ContactSyncNotifier;
import unnamed.ForegroundActivity;
import unnamed.LocaleHelper;
import unnamed.MessageAdapter;
import unnamed.RefreshRunnable;
import unnamed.RelayResult;
import unnamed.SendMessageTask;
import unnamed.SessionSignOutTask;
import unnamed.SessionFlags;
import unnamed.ToastRunnable;

public class ChatActivity extends BaseActivity {

    // Volatile para que los cambios se vean al instante desde otros hilos.
    public static volatile boolean resumed = false;
    /** txatId del interlocutor de esta conversación. */
    public String peerTxatId;
    /**
     * Stays null when onCreate finishes early because the extra is missing, which is why
     * onNewIntent and onResume check it before use.
     */
    public TxatDatabaseHelper database;
    public RecyclerView messagesView;
    /**
     * Created on the first reloadMessages; after that only its list is replaced.
     */
    public MessageAdapter adapter;
    public EditText inputField;
    /**
     * Single worker thread, so queued tasks run one at a time in the order they were submitted,
     * never overlapping each other.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler, used for the delayed refresh and to bring UI work back from other
     * threads.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * peerTxatId de la conversación actualmente visible (null si el chat no está en
     * primer plano). Volatile porque se lee desde otros hilos.
     */
    public static volatile String activePeerTxatId = null;
    /**
     * Instancia del chat actualmente en primer plano (null si no hay ninguno).
     * Volatile por la misma razón que activePeerTxatId.
     */
    public static volatile ChatActivity current = null;

    /**
     * Returns true only while a chat is resumed and showing this exact peer; a null argument
     * always gives false.
     */
    public static boolean isActivePeer(String peerTxatId) {
        return resumed && peerTxatId != null && peerTxatId.equals(activePeerTxatId);
    }

    public boolean loaded = false;
    /**
     * Posted 5 seconds after each onResume and removed in onPause, so it cannot start while the
     * chat is paused.
     */
    public final RefreshRunnable refreshRunnable = new RefreshRunnable(this, (byte) 2);

    @Override
    public final void attachBaseContext(Context base) {
        // The locale wrapper is applied before super so the activity's resources are resolved
        // through the wrapped context.
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Impide capturas de pantalla del chat.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_chat);
        // Runs after setContentView because styling needs the inflated views.
        TxatUi.applyDark(this);

        peerTxatId = getIntent().getStringExtra("peer_txat_id");
        // Returning before the database and views are set up leaves those fields null for the
        // remaining lifecycle calls.
        if (peerTxatId == null) {
            finish();
            return;
        }

        database = new TxatDatabaseHelper(this);
        String peerName = database.getContactName(peerTxatId);

        TextView tvPeer = findViewById(R.id.tvChatPeer);
        // Falls back to the raw txatId when the contact has no stored name.
        tvPeer.setText(peerName != null ? peerName : peerTxatId);
        styleHeader(tvPeer);
        loadPeerAvatar();

        messagesView = findViewById(R.id.rvMessages);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        // A short list stays pinned to the bottom of the screen, where the newest message is.
        llm.setStackFromEnd(true);
        messagesView.setLayoutManager(llm);

        inputField = findViewById(R.id.etMessage);
        // Material 3: el campo de texto como superficie tonal.
        android.graphics.drawable.GradientDrawable m3Surface = new android.graphics.drawable.GradientDrawable();
        m3Surface.setColor(TxatUi.SURFACE);
        // Density converts 10 dp to pixels; at density 3 the corner radius is 30 px.
        m3Surface.setCornerRadius(10 * getResources().getDisplayMetrics().density);
        inputField.setBackground(m3Surface);
        View btnSend = findViewById(R.id.btnSend);
        // Only a Button gets the tonal styling; any other view type keeps its layout background
        // but still receives the click listener.
        if (btnSend instanceof android.widget.Button) {
            android.widget.Button fab = (android.widget.Button) btnSend;
            fab.setTextColor(android.graphics.Color.WHITE);
            android.graphics.drawable.GradientDrawable m3Fab =
                    new android.graphics.drawable.GradientDrawable();
            m3Fab.setColor(TxatUi.BUTTON_PRIMARY);
            m3Fab.setCornerRadius(14 * getResources().getDisplayMetrics().density);
            fab.setBackground(m3Fab);
        }
        btnSend.setOnClickListener(new ClickListener(this, (byte) 0));
        View btnEmoji = findViewById(R.id.btnEmoji);
        // The emoji button is optional in the layout and gets a listener only when it exists.
        if (btnEmoji != null) {
            btnEmoji.setOnClickListener(new ClickListener(this, (byte) 1));
        }
        TxatUi.tintBars(this);
        reloadMessages();
    }

    // Cuando el chat ya estaba abierto y llega un nuevo Intent desde la notificación:
    // actualizar peerTxatId y recargar mensajes.
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see the new extras rather than the ones
        // from launch.
        setIntent(intent);
        String newPeerTxatId = intent.getStringExtra("peer_txat_id");

        // Actualizamos también la variable estática del peer visible.
        if (newPeerTxatId != null && !newPeerTxatId.isEmpty()) {
            this.peerTxatId = newPeerTxatId;
            // Published immediately so isActivePeer reports the new peer without waiting for
            // another onResume.
            activePeerTxatId = newPeerTxatId;

            // Quitar la notificación de ESTE contacto, dejando las demás.
            if (peerTxatId != null) {
                android.app.NotificationManager nm = (android.app.NotificationManager)
                        getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.cancel(TxatFirebaseMessagingService.notificationIdFor(peerTxatId));
                }
            }

            // Recargar cabecera y mensajes en la vista.
            if (database != null) {
                String peerName = database.getContactName(peerTxatId);
                TextView tvPeer = findViewById(R.id.tvChatPeer);
                if (tvPeer != null) {
                    tvPeer.setText(peerName != null ? peerName : peerTxatId);
                    styleHeader(tvPeer);
                    loadPeerAvatar();
                }
                // Messages reload even when the header view is missing.
                reloadMessages();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        TxatFirebaseMessagingService.onActivityResumed(this);
        ForegroundActivity.current = this;
        TxatUi.tintBars(this);
        styleHeader((TextView) findViewById(R.id.tvChatPeer));
        // Together these three statics make isActivePeer and current report this chat until
        // onPause clears them.
        resumed = true;
        activePeerTxatId = peerTxatId;
        current = this;

        if (peerTxatId != null) {
            android.app.NotificationManager nm = (android.app.NotificationManager)
                    getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // Borramos la notificación de ESTE contacto para dejar las demás intactas.
                nm.cancel(TxatFirebaseMessagingService.notificationIdFor(peerTxatId));
            }
        }

        if (database != null && peerTxatId != null) {
            // Queued only when a peer and a database exist, and always ahead of the task below, so
            // on the single worker it runs first.
            executor.execute(new ChatUiTask(this, (byte) 2));
        }

        VaultClient.registerOwnTokenFromLocal(this);
        executor.execute(new ChatUiTask(this, (byte) 0));

        // The first refresh happens 5 seconds after resume, not immediately.
        handler.postDelayed(refreshRunnable, 5_000L);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Cleared only if it still points here, so a screen that has already registered itself is
        // not wiped out.
        if (ForegroundActivity.current == this) ForegroundActivity.current = null;
        resumed = false;
        activePeerTxatId = null; // el chat deja de estar en primer plano
        if (current == this) current = null;
        // Stops a pending refresh from running while the chat is not in the foreground.
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Tasks already queued still run; then the worker thread ends.
        executor.shutdown();
    }

    /**
     * Applies peer data from a dispatch reply. In each check the literal string "null" counts as
     * missing, because a JSON null can arrive as that text.
     */
    public final void applyDispatchPeerInfo(JSONObject body) {
        // El servidor puede devolver el txatId real del peer en recipientTxatId.
        // Si difiere del guardado, migramos los datos a la clave real.
        String realPeerTxatId = body.optString("recipientTxatId", null);
        if (realPeerTxatId != null && !realPeerTxatId.isEmpty() && !"null".equals(realPeerTxatId)
                && !realPeerTxatId.equals(peerTxatId)) {
            String oldKey = peerTxatId;
            // The database returns the key actually in use. If it returns the old key, nothing
            // else moves and peerTxatId stays; for example, old "a" and real "b" become "b" only
            // when the database returns "b".
            String migratedKey = database.migrateContactTxatId(oldKey, realPeerTxatId);
            if (!oldKey.equals(migratedKey)) {
                TxatIdentity.migratePeer(this, oldKey, migratedKey);
                peerTxatId = migratedKey;
                android.util.Log.i("ChatActivity", "Dispatch: peer migrado a txatId real " + peerTxatId);
            }
        }
        // El servidor también puede devolver el recipientId real del peer: guardarlo.
        long realRecipientId = body.optLong("recipientId", 0);
        // A missing or zero id stores nothing. The id is saved under peerTxatId after any
        // migration, so it lands on the new key.
        if (realRecipientId > 0) {
            TxatIdentity.savePeerId(this, peerTxatId, realRecipientId);
        }
        // Y el fcmToken del peer, si viene.
        String fcmToken = body.optString("fcmToken", null);
        if (fcmToken != null && !fcmToken.isEmpty() && !"null".equals(fcmToken)) {
            TxatIdentity.savePeerFcmToken(this, peerTxatId, fcmToken);
        }
    }

    /**
     * Email propio en minúsculas: primero la caché local, luego la BD, luego la última
     * cuenta de Google; si no hay ninguno, el email derivado.
     */
    public final String resolveOwnEmail() {
        String cached = TxatIdentity.getOwnEmail(this);
        if (cached != null && !cached.trim().isEmpty()) return cached.trim().toLowerCase();

        String dbEmail = database.getGoogleUserEmail();
        if (dbEmail != null && !dbEmail.trim().isEmpty()) {
            // The raw database value is cached, but the returned value is trimmed and lowercased.
            TxatIdentity.saveOwnEmail(this, dbEmail);
            return dbEmail.trim().toLowerCase();
        }

        try {
            com.google.android.gms.auth.api.signin.GoogleSignInAccount account =
                    com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(this);
            if (account != null && account.getEmail() != null && !account.getEmail().trim().isEmpty()) {
                String email = account.getEmail().trim().toLowerCase();
                String googleSub = account.getId();
                // Without a Google account id, the email itself is used as the stored subject.
                if (googleSub == null || googleSub.isEmpty()) googleSub = email;
                database.saveGoogleUser(
                        googleSub,
                        email,
                        account.getDisplayName(),
                        account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : null
                );
                // Caching here means the next call returns from the first branch without touching
                // the database or the sign-in client.
                TxatIdentity.saveOwnEmail(this, email);
                return email;
            }
        } catch (Exception e) {
            android.util.Log.w("ChatActivity", "No se pudo obtener email de Google para el mensaje", e);
        }

        // Last resort; unlike the branches above, it is returned without trimming or lowercasing.
        return TxatIdentity.getDerivedEmail(this);
    }

    /**
     * Decision order: success marks SENT; 409 starts one sign-out; otherwise peer info is applied,
     * 404 marks FAILED, every other code forces a vault refresh, and 403 marks FAILED with a
     * message chosen by "code". Any other code, such as 500, leaves the message PENDING after the
     * refresh.
     */
    public final void handleDispatchResult(RelayResult result, String messageId) {
        // A null result leaves the message status untouched.
        if (result == null) return;
        int statusCode = result.code;
        String responseBody = result.body;

        // Éxito: marcar SENT.
        if (result.isSuccess()) {
            // La respuesta también puede traer datos reales del destinatario. Aplicarlos.
            try {
                if (responseBody != null && !responseBody.isEmpty()) {
                    applyDispatchPeerInfo(new JSONObject(responseBody));
                }
            } catch (Exception ignored) {}
            database.updateMessageStatus(messageId, "SENT");
            // The archived copy is kept in step with the database, and failures there do not stop
            // the update above.
            try { ArchivedChatRestorer.updateArchivedStatus(this, peerTxatId, messageId, "SENT"); } catch (Exception ignored) {}
            return;
        }

        // 409 SESSION_STALE — la sesión ya no está activa en este dispositivo: cerrar sesión.
        if (statusCode == 409) {
            android.util.Log.w("ChatActivity", "dispatch 409 (SESSION_STALE): sesión ya no activa en este dispositivo");
            String message = getString(R.string.session_closed_elsewhere);
            // The flag is set before the thread starts, so any 409 handled after this point skips
            // starting a second sign-out.
            if (!SessionFlags.signOutStarted) {
                SessionFlags.signOutStarted = true;
                new Thread(new SessionSignOutTask(this, message, (byte) 0)).start();
            }
            return;
        }

        // Mantenemos el peer fresco con los datos que traiga la respuesta.
        try {
            if (responseBody != null && !responseBody.isEmpty()) {
                JSONObject body = new JSONObject(responseBody);
                // Unlike the success path, error replies are applied only when they carry one of
                // the recipient fields.
                if (body.has("recipientTxatId") || body.has("recipientId")) {
                    applyDispatchPeerInfo(body);
                }
            }
        } catch (Exception ignored) {}

        // 404 — el destinatario no existe. Marcar FAILED.
        if (statusCode == 404) {
            android.util.Log.w("ChatActivity", "dispatch 404 (RECIPIENT_NOT_FOUND): destinatario inexistente; FAILED");
            database.updateMessageStatus(messageId, "FAILED");
            try { ArchivedChatRestorer.updateArchivedStatus(this, peerTxatId, messageId, "FAILED"); } catch (Exception ignored) {}
            return;
        }

        // Forced refresh runs on the calling thread for every error code except 404 and 409,
        // including 403.
        try { refreshPeerFromVault(true); } catch (Exception ignored) {}

        // 403 — el remitente no puede enviar. Distinguir código.
        if (statusCode == 403) {
            // This default is shown when the body is not JSON or its code is not recognised.
            String toastMsg = getString(R.string.update_required_block);
            boolean showToast = true;
            try {
                JSONObject body = new JSONObject(responseBody);
                String recipientCode = body.optString("code", null);
                if ("UPDATE_REQUIRED".equals(recipientCode)) {
                    ContactSyncNotifier.saveUpdateState(this, 2, body.optString("latestBuild", null));
                    ForegroundActivity.onUpdateRequired();
                    // A present "message" is prefixed with a space before the download hint, so
                    // "Old build" becomes "Old build " plus that string; without it, only the hint
                    // is shown.
                    toastMsg = (body.optString("message", null) != null ? body.optString("message") + " " : "")
                            + getString(R.string.download_web_apk);
                } else if ("USER_BLOCKED".equals(recipientCode)) {
                    toastMsg = getString(R.string.account_blocked_send);
                    // A blocked sender gets UI task 1 on the main thread instead of a toast.
                    try { handler.post(new ChatUiTask(this, (byte) 1)); } catch (Exception ignored) {}
                    showToast = false;
                } else if ("RECIPIENT_BLOCKED".equals(recipientCode)) {
                    // Feedback silencioso, marcar FAILED.
                    toastMsg = "";
                    showToast = false;
                } else if ("NOT_CONTACT".equals(recipientCode)) {
                    toastMsg = getString(R.string.not_contact_send);
                }
            } catch (Exception ignored) {}
            // An empty toast text can only come from the RECIPIENT_BLOCKED branch, and the log
            // labels it as such.
            android.util.Log.w("ChatActivity", "dispatch 403: " +
                    (toastMsg.isEmpty() ? "RECIPIENT_BLOCKED (silencioso)" : toastMsg));
            database.updateMessageStatus(messageId, "FAILED");
            try { ArchivedChatRestorer.updateArchivedStatus(this, peerTxatId, messageId, "FAILED"); } catch (Exception ignored) {}
            // Posted through the main-looper handler so the toast runs on the UI thread whichever
            // thread called this method.
            if (showToast) handler.post(new ToastRunnable(toastMsg, (byte) 0));
        }
    }

    public final void loadPeerAvatar() {
        ImageView iv = findViewById(R.id.ivChatAvatar);
        if (iv == null || peerTxatId == null) return;

        String uri = TxatIdentity.getPeerAvatar(this, peerTxatId);
        // Only https URLs are fetched; anything else shows the default icon.
        if (uri == null || uri.isEmpty() || !uri.startsWith("https://")) {
            iv.setImageResource(android.R.drawable.sym_def_app_icon);
            return;
        }

        // The cache file name comes from the URL's String hashCode in hex; a hash of 255 gives
        // "avatar_ff.jpg".
        String urlHash = Integer.toHexString(uri.hashCode());
        java.io.File cached = new java.io.File(getCacheDir(), "avatar_" + urlHash + ".jpg");
        // An empty or undecodable cached file falls through to a fresh download.
        if (cached.exists() && cached.length() > 0) {
            android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeFile(cached.getAbsolutePath());
            if (bmp != null) { iv.setImageBitmap(bmp); iv.setScaleType(ImageView.ScaleType.CENTER_CROP); return; }
        }

        // The download runs on the single worker, so it waits behind any tasks already queued
        // there.
        executor.execute(new AvatarDownloadTask(this, uri, cached, peerTxatId, iv, (byte) 0));
    }

    public final void reloadMessages() {
        // Runs before the messages are read, on every reload.
        database.createConversation(peerTxatId);
        List messages = database.getMessages(peerTxatId);
        if (adapter == null) {
            adapter = new MessageAdapter();
            adapter.messages = messages;
            messagesView.setAdapter(adapter);
        } else {
            adapter.messages = messages;
            adapter.notifyDataSetChanged();
        }
        // An empty list is skipped because scrolling to position -1 is invalid.
        if (!messages.isEmpty()) {
            messagesView.scrollToPosition(messages.size() - 1);
        }
    }

    public final void refreshPeerFromVault(boolean force) {
        // An unforced call returns early once both the FCM token and the public key are stored; a
        // forced call always looks the peer up.
        if (!force) {
            String storedToken = TxatIdentity.getPeerFcmToken(this, peerTxatId);
            String storedPublicKey = TxatIdentity.getPeerPublicKey(this, peerTxatId);
            if (storedToken != null && !storedToken.isEmpty() && storedPublicKey != null && !storedPublicKey.isEmpty()) return;
        }

        // The email search order is stored identity, then contact email, then a contact name that
        // contains "@" and does not start with "txat_"; each value found is saved for next time.
        String peerEmail = TxatIdentity.getPeerEmail(this, peerTxatId);
        if (peerEmail == null) {
            peerEmail = database.getContactEmail(peerTxatId);
            if (peerEmail != null) {
                TxatIdentity.savePeerEmail(this, peerTxatId, peerEmail);
            }
        }
        if (peerEmail == null) {
            String contactName = database.getContactName(peerTxatId);
            if (contactName != null && contactName.contains("@") && !contactName.startsWith("txat_")) {
                peerEmail = contactName.trim();
                TxatIdentity.savePeerEmail(this, peerTxatId, peerEmail);
            }
        }
        // Without any email the vault cannot be queried, so nothing changes.
        if (peerEmail == null || peerEmail.isEmpty()) return;

        try {
            // A forced call discards any earlier lookup result for this email before looking it up
            // again.
            if (force) VaultClient.invalidateLookup(peerEmail);
            JSONObject jsonResponse = VaultClient.lookup(peerEmail);
            if (jsonResponse != null) {
                // ── Migración de peerTxatId: si el vault devolvió una clave diferente,
                // actualizar contacts/BD y mover TODOS los datos.
                String vaultTxatId = jsonResponse.optString("txatId");
                if (vaultTxatId != null && !vaultTxatId.isEmpty() && !"null".equals(vaultTxatId)
                        && !peerTxatId.equals(vaultTxatId)) {
                    String oldKey = peerTxatId;
                    String migratedKey = database.migrateContactTxatId(oldKey, vaultTxatId);
                    if (!oldKey.equals(migratedKey)) {
                        TxatIdentity.migratePeer(this, oldKey, migratedKey);
                        peerTxatId = migratedKey;  // actualizar la variable local para toda la sesión
                        android.util.Log.i("ChatActivity", "peer txatId actualizado automáticamente: " + peerTxatId);
                    }
                }
                // Read after the migration, so every save below goes to the new key.
                String storageKey = peerTxatId;
                long vaultId     = jsonResponse.optLong("id", 0);
                if (vaultId > 0) TxatIdentity.savePeerId(this, storageKey, vaultId);
                String vaultToken     = jsonResponse.optString("fcmToken", null);
                String vaultPublicKey = jsonResponse.optString("publicKey", null);
                // The public key is saved on its own, while name and avatar are saved only when a
                // token is also present.
                if (vaultPublicKey != null && !vaultPublicKey.isEmpty() && !"null".equals(vaultPublicKey)) {
                    TxatIdentity.savePeerPublicKey(this, storageKey, vaultPublicKey);
                }
                if (vaultToken != null && !vaultToken.isEmpty() && !"null".equals(vaultToken)) {
                    TxatIdentity.savePeerFcmToken(this, storageKey, vaultToken);
                    String vaultName = jsonResponse.optString("name", null);
                    if (vaultName != null && !vaultName.isEmpty() && !"null".equals(vaultName)) {
                        TxatIdentity.savePeerName(this, storageKey, vaultName);
                        database.updateContactName(storageKey, vaultName);
                    }
                    String vaultAvatar = jsonResponse.optString("avatarUrl", null);
                    if (vaultAvatar != null && !vaultAvatar.isEmpty() && !"null".equals(vaultAvatar)) {
                        TxatIdentity.savePeerAvatar(this, storageKey, vaultAvatar);
                    }
                    // After a successful migration storageKey equals vaultTxatId, so this warning
                    // fires only when the database kept the old key.
                    if (!storageKey.equals(vaultTxatId) && !vaultTxatId.isEmpty() && !"null".equals(vaultTxatId)) {
                        android.util.Log.w("ChatActivity", "peer txatId cambió: " + vaultTxatId);
                    }
                }
            }
        } catch (Exception e) {
            // Anything saved before the exception stays saved.
            android.util.Log.e("ChatActivity", "refreshPeerTokenFromVault failed", e);
        }
    }

    public final void sendMessage(int msgType, String messageText) {
        // Empty text is ignored and the input field is left as it was.
        if (messageText.isEmpty()) return;
        inputField.setText("");

        String ownId   = TxatIdentity.getOrCreateTxatId(this);
        String msgId   = UUID.randomUUID().toString();
        // Whole seconds, as the relay knows the send, so its delivery confirmation finds the message.
        long timestamp = System.currentTimeMillis() / 1000L * 1000L;

        // Stored as PENDING and shown before the send starts; handleDispatchResult later finds the
        // row by msgId.
        database.insertMessage(peerTxatId, msgId, messageText, "OUTGOING", "PENDING", timestamp, msgType);
        database.updateConversationPreview(peerTxatId, messageText);
        reloadMessages();

        // The task gets the same msgId and rounded timestamp that were stored locally.
        executor.execute(new SendMessageTask(this, messageText, msgId, timestamp, msgType, ownId));
    }

    /** Cabecera: texto blanco en negrita sobre el color de cabecera. */
    public final void styleHeader(TextView tv) {
        if (tv == null) return;
        tv.setTextColor(android.graphics.Color.WHITE);
        tv.setTypeface(null, android.graphics.Typeface.BOLD);
        View header = findViewById(R.id.llChatHeader);
        // The header background is set only when that view exists; a null text view skips all
        // styling.
        if (header != null) header.setBackgroundColor(TxatUi.HEADER);
    }


}
