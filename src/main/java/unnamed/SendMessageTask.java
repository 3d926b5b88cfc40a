package unnamed;

import android.util.Base64;
import android.util.Log;

import javax.crypto.SecretKey;

import org.ixnolio.txat.ChatActivity;
import org.ixnolio.txat.CryptoBox;
import org.ixnolio.txat.RelaySender;
import org.ixnolio.txat.TxatIdentity;

/**
 * Sends one message sendMessage stored as PENDING: encrypts it with the conversation key, archives
 * the encrypted copy and relays it to dispatch; handleDispatchResult sets the outcome. Runs on the
 * chat's executor.
 */
public final class SendMessageTask implements Runnable {
    public final ChatActivity activity;
    public final String messageText;
    public final String messageId;
    public final long timestamp;
    public final int msgType;
    public final String ownTxatId;

    public SendMessageTask(ChatActivity activity, String messageText, String messageId, long timestamp, int msgType, String ownTxatId) {
        this.activity = activity;
        this.messageText = messageText;
        this.messageId = messageId;
        this.timestamp = timestamp;
        this.msgType = msgType;
        this.ownTxatId = ownTxatId;
    }

    @Override
    public final void run() {
        ChatActivity activity = this.activity;
        try {
            // Looks the peer up only when its token or key is not stored yet.
            activity.refreshPeerFromVault(false);
        } catch (Exception ignored) {
        }
        String peerTxatId = activity.peerTxatId;
        String peerFcmToken = TxatIdentity.getPeerFcmToken(activity, peerTxatId);
        String peerPublicKey = TxatIdentity.getPeerPublicKey(activity, peerTxatId);
        // Without the peer's token or key the message stays PENDING for the retry on resume.
        if (peerFcmToken != null && !peerFcmToken.isEmpty() && peerPublicKey != null && !peerPublicKey.isEmpty()) {
            try {
                SecretKey conversationKey = TxatIdentity.getConversationKey(activity, peerTxatId, peerPublicKey);
                String cipherText = Base64.encodeToString(CryptoBox.encrypt(messageText, conversationKey), Base64.NO_WRAP);
                try {
                    ArchivedChatRestorer.archiveMessage(activity, peerTxatId, peerPublicKey, messageId, timestamp, cipherText, conversationKey, msgType, 0, "PENDING");
                } catch (Exception ignored) {
                }
                RelayResult result = RelaySender.sendToRelay("https://relay.example/app/dispatch.php", peerFcmToken, peerTxatId,
                        ownTxatId, TxatIdentity.getOrCreatePublicKey(activity), activity.resolveOwnEmail(),
                        activity.database.getFcmToken(), activity.database.getGoogleUserDisplayName(),
                        activity.database.getGoogleUserAvatar(), messageId, cipherText, timestamp / 1000L,
                        TxatIdentity.getPeerId(activity, peerTxatId), msgType);
                activity.handleDispatchResult(result, messageId);
            } catch (Exception e) {
                Log.e("ChatActivity", "send failed for " + messageId, e);
            }
        }
        // Shows the status the send left.
        activity.handler.post(new ChatUiTask(activity, (byte) 3));
    }
}
