package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import javax.crypto.SecretKey;

import org.ixnolio.txat.CryptoBox;
import org.ixnolio.txat.TxatDatabaseHelper;
import org.ixnolio.txat.TxatIdentity;

/**
 * Encrypted archive of every chat message, in a private database of its own (txat_archive.db) so
 * that it outlives clearing the chats. Each row keeps the message's ciphertext exactly as it
 * travelled (Base64) and the peer public key it was sealed with; the text and the conversation key
 * are never stored, restore derives the key again from that key material.
 */
public final class ArchivedChatRestorer {

    public static void requireNonNull(Object value, String message) {
        if (value == null) throw new NullPointerException(message);
    }

    private static SQLiteDatabase open(Context context) {
        SQLiteDatabase db = context.openOrCreateDatabase("txat_archive.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS archived_message (message_id TEXT PRIMARY KEY,peer_txat_id TEXT NOT NULL,key_material TEXT NOT NULL DEFAULT '',sent_at_epoch_millis INTEGER NOT NULL,ciphertext TEXT NOT NULL,msg_type INTEGER NOT NULL DEFAULT 1,direction INTEGER NOT NULL,status TEXT NOT NULL)");
        return db;
    }

    /**
     * direction is 1 for incoming and 0 for outgoing. Without key material the peer's stored
     * public key is kept, the one conversationKey was derived from. A message already archived
     * keeps its first copy; its status follows through updateArchivedStatus.
     */
    public static synchronized void archiveMessage(Context context, String peerTxatId, String keyMaterial, String messageId,
            long timeMillis, String ciphertext, SecretKey conversationKey, int msgType, int direction, String status) {
        if (keyMaterial == null || keyMaterial.isEmpty()) keyMaterial = TxatIdentity.getPeerPublicKey(context, peerTxatId);
        ContentValues v = new ContentValues();
        v.put("message_id", messageId);
        v.put("peer_txat_id", peerTxatId);
        v.put("key_material", keyMaterial != null ? keyMaterial : "");
        v.put("sent_at_epoch_millis", timeMillis);
        v.put("ciphertext", ciphertext);
        v.put("msg_type", msgType);
        v.put("direction", direction);
        v.put("status", status);
        SQLiteDatabase db = open(context);
        try {
            db.insertWithOnConflict("archived_message", null, v, SQLiteDatabase.CONFLICT_IGNORE);
        } finally {
            db.close();
        }
    }

    /** Message ids are unique, so the peer (which may have migrated since) is not matched. */
    public static synchronized void updateArchivedStatus(Context context, String peerTxatId, String messageId, String status) {
        ContentValues v = new ContentValues();
        v.put("status", status);
        SQLiteDatabase db = open(context);
        try {
            db.update("archived_message", v, "message_id=?", new String[] {messageId});
        } finally {
            db.close();
        }
    }

    /** Drops the archived copies of one chat, so a chat the user cleared is not restored. */
    public static synchronized void forgetChat(Context context, String peerTxatId) {
        SQLiteDatabase db = open(context);
        try {
            db.delete("archived_message", "peer_txat_id=?", new String[] {peerTxatId});
        } finally {
            db.close();
        }
    }

    /**
     * Puts archived messages the database lacks back into the chats of existing contacts, with
     * their direction, status, time and type, then sets the previews from the last messages
     * (ConversationRefresher.refresh). A copy that no longer decrypts stays archived. Returns how
     * many were restored.
     */
    public static synchronized int restore(Context context, TxatDatabaseHelper database) {
        int restored = 0;
        SQLiteDatabase db = open(context);
        try {
            Cursor c = db.rawQuery("SELECT message_id, peer_txat_id, key_material, sent_at_epoch_millis, ciphertext, msg_type, direction, status FROM archived_message ORDER BY sent_at_epoch_millis ASC", null);
            try {
                while (c.moveToNext()) {
                    String messageId = c.getString(0);
                    String peerTxatId = c.getString(1);
                    if (database.hasMessageByRelayId(messageId) || !database.contactExists(peerTxatId)) continue;
                    String keyMaterial = c.getString(2);
                    if (keyMaterial.isEmpty()) keyMaterial = TxatIdentity.getPeerPublicKey(context, peerTxatId);
                    try {
                        SecretKey key = TxatIdentity.getConversationKey(context, peerTxatId, keyMaterial);
                        String text = CryptoBox.decrypt(Base64.decode(c.getString(4), Base64.NO_WRAP), key);
                        database.createConversation(peerTxatId);
                        database.insertMessage(peerTxatId, messageId, text,
                                c.getInt(6) == 1 ? TxatDatabaseHelper.STATUS_INCOMING : TxatDatabaseHelper.STATUS_OUTGOING,
                                c.getString(7), c.getLong(3), c.getInt(5));
                        restored++;
                    } catch (Exception e) {
                        Log.w("ArchivedChatRestorer", "archived message " + messageId + " not restored", e);
                    }
                }
            } finally {
                c.close();
            }
        } finally {
            db.close();
        }
        if (restored > 0) ConversationRefresher.refresh(context);
        return restored;
    }
}
