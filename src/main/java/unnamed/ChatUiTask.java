package unnamed;

import android.util.Base64;
import android.util.Log;

import java.util.List;

import javax.crypto.SecretKey;

import org.json.JSONObject;
import org.ixnolio.txat.ChatActivity;
import org.ixnolio.txat.CryptoBox;
import org.ixnolio.txat.R;
import org.ixnolio.txat.RelaySender;
import org.ixnolio.txat.TxatFirebaseMessagingService;
import org.ixnolio.txat.TxatIdentity;

/**
 * Every chat-screen step, picked by kind, as ContactsSyncTask does for the contacts screen. Kinds 0
 * and 2 run on the activity's executor, 1 and 3 on the main thread: 0 fetches pending messages, 1
 * tells the user the peer blocked them, 2 brings the open chat up to date (read receipts, retry of
 * pending outgoing messages, then 3), and 3 reloads the message list.
 */
public final class ChatUiTask implements Runnable {
    public final byte kind;
    public final ChatActivity activity;

    public ChatUiTask(ChatActivity activity, byte kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        ChatActivity activity = this.activity;
        switch (this.kind) {
            case 0: {
                try {
                    // Messages the push did not bring; the open chat is brought up to date only
                    // when some arrived and the chat has a conversation.
                    int stored = TxatFirebaseMessagingService.processPendingMessages(activity);
                    if (stored > 0 && activity.database != null && activity.peerTxatId != null) {
                        new ChatUiTask(activity, (byte) 2).run();
                    }
                } catch (Exception e) {
                    Log.e("ChatActivity", "fetchPendientes failed", e);
                }
                return;
            }
            case 1: {
                DialogBuilder builder = new DialogBuilder(activity);
                builder.setTitle(R.string.admin_notice_title);
                DialogParams params = builder.params;
                params.message = activity.getString(R.string.account_blocked_send);
                builder.setNegativeButton(R.string.close);
                builder.show();
                return;
            }
            case 2: {
                String peerTxatId = activity.peerTxatId;
                List<String> unread = activity.database.getUnreadIncomingMessageIds(peerTxatId);
                String peerFcmToken = TxatIdentity.getPeerFcmToken(activity, peerTxatId);
                String peerPublicKey = TxatIdentity.getPeerPublicKey(activity, peerTxatId);
                // The chat is on screen, so what arrived is read. Without the peer's token or key
                // the messages stay unread and the receipts go on a later run.
                if (!unread.isEmpty() && peerFcmToken != null && !peerFcmToken.isEmpty()
                        && peerPublicKey != null && !peerPublicKey.isEmpty()) {
                    try {
                        SecretKey conversationKey = TxatIdentity.getConversationKey(activity, peerTxatId, peerPublicKey);
                        String ownTxatId = TxatIdentity.getOrCreateTxatId(activity);
                        String ownPublicKey = TxatIdentity.getOrCreatePublicKey(activity);
                        long peerId = TxatIdentity.getPeerId(activity, peerTxatId);
                        for (String messageId : unread) {
                            JSONObject receipt = new JSONObject();
                            receipt.put("type", "read");
                            receipt.put("messageId", messageId);
                            String ciphertext = Base64.encodeToString(CryptoBox.encrypt(receipt.toString(), conversationKey), Base64.NO_WRAP);
                            RelayResult rr = RelaySender.sendReadReceipt("https://relay.example/app/dispatch.php",
                                    peerFcmToken, ownTxatId, ownPublicKey, messageId, ciphertext, peerId);
                            // Only a receipt the relay took marks the message READ here.
                            if (rr.isSuccess()) {
                                activity.database.updateMessageStatus(messageId, "READ");
                                try { ArchivedChatRestorer.updateArchivedStatus(activity, peerTxatId, messageId, "READ"); } catch (Exception ignored) {}
                            }
                        }
                    } catch (Exception e) {
                        Log.w("ChatActivity", "read receipts failed", e);
                    }
                }
                // Resends the pending outgoing messages and posts kind 3.
                new TaskRunnable(activity, TxatIdentity.getOrCreateTxatId(activity), (byte) 1).run();
                return;
            }
            default: {
                activity.reloadMessages();
                return;
            }
        }
    }
}
