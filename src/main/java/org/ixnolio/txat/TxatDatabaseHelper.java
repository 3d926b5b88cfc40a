/*
 * Keeps the app's local SQLite store on top of SQLiteOpenHelper: the signed-in account, contacts,
 * conversations, messages, a key-value table, and senders not yet accepted. onCreate builds schema
 * version 6, and onUpgrade reaches it step by step; ensureSchemaCompatibleOnStartup forces that
 * open whenever the version recorded in shared preferences differs. Message text, previews,
 * contact emails and push tokens go through FieldCipher.encrypt on write and FieldCipher.decrypt
 * on read, while ids, names, avatar URLs and public keys are stored without it. The same peer id
 * links txat_contact.txat_id, conversation.peer_txat_id and message.conversation_id, so renames
 * and deletes touch all three. Incoming senders wait in pending and unknown_contact until
 * handleUnknownDecision turns them into a contact, a blocked entry or nothing.
 */
package org.ixnolio.txat;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import unnamed.FieldCipher;

public class TxatDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * STATUS_OUTGOING and STATUS_INCOMING are passed as the direction argument of insertMessage,
	 * where only STATUS_OUTGOING sets is_outgoing; the remaining STATUS_ values are written to the
	 * status column.
	 */
	public static final String STATUS_OUTGOING = "OUTGOING";
	public static final String STATUS_INCOMING = "INCOMING";
	public static final String STATUS_SENDING = "SENDING";
	public static final String STATUS_SENT = "SENT";
	public static final String STATUS_FAILED = "FAILED";
	/**
	 * getUnreadIncomingMessageIds treats an incoming row still in this status as unread, and
	 * handleUnknownDecision stores accepted pending messages with it.
	 */
	public static final String STATUS_RECEIVED = "RECEIVED";
	public static final String STATUS_PENDING = "PENDING";
	public static final String STATUS_READ = "READ";

	/**
	 * Values for message.msg_type and pending.message_type; MSG_TYPE_TEXT equals the column
	 * default of 1, so rows written without a type read back as text.
	 */
	public static final int MSG_TYPE_CONTROL = 0;
	public static final int MSG_TYPE_TEXT = 1;
	public static final int MSG_TYPE_ICON = 2;

	/**
	 * Application context, kept for the database path, shared preferences and deleteDatabase, so
	 * the helper holds no reference to a shorter-lived Activity.
	 */
	public final Context context;

	/**
	 * Opens nothing yet; SQLiteOpenHelper opens "txat.db" lazily at schema version 6, and that
	 * number must match the one written by ensureSchemaCompatibleOnStartup.
	 */
	public TxatDatabaseHelper(Context context) {
		super(context.getApplicationContext(), "txat.db", null, 6);
		this.context = context.getApplicationContext();
		// Borrar la BD cifrada, sin conservar datos.
		this.context.deleteDatabase("txat_encrypted.db");
	}

	/**
	 * Removes the database file and its "-wal", "-shm" and "-journal" companions from the
	 * directory that getDatabasePath reports. The results of delete() are not checked, and any
	 * exception is only logged. The helper should already be closed, as eraseAllData does before
	 * it calls this.
	 */
	public final void deleteDatabaseFiles(String name) {
		try {
			File dbFile = context.getDatabasePath(name);
			File dbDir = dbFile.getParentFile();
			// Without a parent directory there is nowhere to look for the companion files.
			if (dbDir == null) return;
			String[] extras = new String[] {"", "-wal", "-shm", "-journal"};
			for (String suffix : extras) {
				File f = new File(dbDir, name + suffix);
				if (f.exists()) f.delete();
			}
		} catch (Exception e) {
			Log.e("TxatDB", "No se pudo borrar archivo de BBDD: " + name, e);
		}
	}

	/**
	 * Runs only when the database file has no schema yet, and also from onUpgrade for versions
	 * below 3. Each table uses its peer id as primary key, except message, which has an
	 * autoincrement id plus a UNIQUE relay_message_id.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE txat_contact (txat_id TEXT PRIMARY KEY,display_name TEXT,peer_email TEXT,peer_avatar_url TEXT NOT NULL DEFAULT '',peer_fcm_token TEXT NOT NULL DEFAULT '',peer_public_key TEXT NOT NULL DEFAULT '',added_at_epoch_millis INTEGER NOT NULL,blocked_at_epoch_millis INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE conversation (peer_txat_id TEXT PRIMARY KEY,peer_mailbox_id TEXT NOT NULL DEFAULT '',peer_delivery_token TEXT NOT NULL DEFAULT '',peer_fcm_token TEXT NOT NULL DEFAULT '',created_at_epoch_millis INTEGER NOT NULL,last_message_at_epoch_millis INTEGER NOT NULL DEFAULT 0,last_message_preview TEXT NOT NULL DEFAULT '')");
		// UNIQUE(relay_message_id) stops the same relayed message from being stored twice, while
		// SQLite still allows any number of rows with a NULL relay id.
		db.execSQL("CREATE TABLE message (id INTEGER PRIMARY KEY AUTOINCREMENT,conversation_id TEXT NOT NULL,is_outgoing INTEGER NOT NULL,text TEXT NOT NULL,sent_at_epoch_millis INTEGER NOT NULL,status TEXT NOT NULL,relay_message_id TEXT,attempts INTEGER NOT NULL DEFAULT 0,next_attempt_at_epoch_millis INTEGER NOT NULL DEFAULT 0,msg_type INTEGER NOT NULL DEFAULT 1,UNIQUE(relay_message_id))");
		db.execSQL("CREATE INDEX idx_message_conversation ON message(conversation_id)");
		db.execSQL("CREATE TABLE google_user (subject TEXT PRIMARY KEY,email TEXT,display_name TEXT,avatar_uri TEXT,id_token TEXT,authenticated_at_epoch_millis INTEGER NOT NULL)");
		db.execSQL("CREATE TABLE kv (key TEXT PRIMARY KEY, value TEXT)");
		db.execSQL("CREATE TABLE pending (peer_txat_id TEXT PRIMARY KEY,peer_name TEXT NOT NULL DEFAULT '',peer_email TEXT NOT NULL DEFAULT '',peer_avatar_url TEXT NOT NULL DEFAULT '',peer_fcm_token TEXT NOT NULL DEFAULT '',peer_public_key TEXT NOT NULL DEFAULT '',created_at_epoch_millis INTEGER NOT NULL,message_id TEXT NOT NULL DEFAULT '',message_text TEXT NOT NULL DEFAULT '',message_ts_millis INTEGER NOT NULL DEFAULT 0,message_type INTEGER NOT NULL DEFAULT 1)");
		db.execSQL("CREATE TABLE unknown_contact (peer_txat_id TEXT PRIMARY KEY,peer_name TEXT NOT NULL DEFAULT '',peer_email TEXT NOT NULL DEFAULT '',peer_avatar_url TEXT NOT NULL DEFAULT '',peer_fcm_token TEXT NOT NULL DEFAULT '',peer_public_key TEXT NOT NULL DEFAULT '',created_at_epoch_millis INTEGER NOT NULL,is_blocked INTEGER NOT NULL DEFAULT 0,ignored_at_epoch_millis INTEGER NOT NULL DEFAULT 0,blocked_at_epoch_millis INTEGER NOT NULL DEFAULT 0)");
	}

	/**
	 * Each version check runs independently in the order written, so an old version can pass
	 * several blocks. For oldVersion 1 or 2, the column additions of the "< 4" block run first,
	 * and then the "< 3" block drops the tables and rebuilds the full version-6 schema through
	 * onCreate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 2) db.execSQL("ALTER TABLE txat_contact ADD COLUMN peer_email TEXT");
		if (oldVersion < 4) {
			db.execSQL("ALTER TABLE txat_contact ADD COLUMN peer_avatar_url TEXT NOT NULL DEFAULT ''");
			db.execSQL("ALTER TABLE txat_contact ADD COLUMN peer_fcm_token TEXT NOT NULL DEFAULT ''");
			db.execSQL("ALTER TABLE txat_contact ADD COLUMN peer_public_key TEXT NOT NULL DEFAULT ''");
		}
		if (oldVersion < 3) {
			db.execSQL("DROP TABLE IF EXISTS message");
			db.execSQL("DROP TABLE IF EXISTS conversation");
			db.execSQL("DROP TABLE IF EXISTS txat_contact");
			db.execSQL("DROP TABLE IF EXISTS google_user");
			db.execSQL("DROP TABLE IF EXISTS kv");
			onCreate(db);
		}
		// IF NOT EXISTS is needed because the "< 3" rebuild already created both tables through
		// onCreate.
		if (oldVersion < 5) {
				db.execSQL("CREATE TABLE IF NOT EXISTS pending (peer_txat_id TEXT PRIMARY KEY,peer_name TEXT NOT NULL DEFAULT '',peer_email TEXT NOT NULL DEFAULT '',peer_avatar_url TEXT NOT NULL DEFAULT '',peer_fcm_token TEXT NOT NULL DEFAULT '',peer_public_key TEXT NOT NULL DEFAULT '',created_at_epoch_millis INTEGER NOT NULL,message_id TEXT NOT NULL DEFAULT '',message_text TEXT NOT NULL DEFAULT '',message_ts_millis INTEGER NOT NULL DEFAULT 0,message_type INTEGER NOT NULL DEFAULT 1)");
				db.execSQL("CREATE TABLE IF NOT EXISTS unknown_contact (peer_txat_id TEXT PRIMARY KEY,peer_name TEXT NOT NULL DEFAULT '',peer_email TEXT NOT NULL DEFAULT '',peer_avatar_url TEXT NOT NULL DEFAULT '',peer_fcm_token TEXT NOT NULL DEFAULT '',peer_public_key TEXT NOT NULL DEFAULT '',created_at_epoch_millis INTEGER NOT NULL,is_blocked INTEGER NOT NULL DEFAULT 0,ignored_at_epoch_millis INTEGER NOT NULL DEFAULT 0,blocked_at_epoch_millis INTEGER NOT NULL DEFAULT 0)");
			}
		if (oldVersion < 6) {
			// Rows already stored take type 1, MSG_TYPE_TEXT. Tables that the steps above built
			// already have the column.
			if (oldVersion >= 3) db.execSQL("ALTER TABLE message ADD COLUMN msg_type INTEGER NOT NULL DEFAULT 1");
			// Guarded by "oldVersion >= 5" because, for lower versions, the pending table was just
			// created in the "< 5" block with message_type already present.
			if (oldVersion >= 5) db.execSQL("ALTER TABLE pending ADD COLUMN message_type INTEGER NOT NULL DEFAULT 1");
		}
	}

	/**
	 * Opening the writable database makes SQLiteOpenHelper run onCreate or onUpgrade, so startup
	 * pays that cost at once rather than on first use. The version is recorded only after a
	 * successful open; if the open throws, the stored value stays old and the check repeats on the
	 * next start. Example: a stored 0 on a first run logs "0 -> 6".
	 */
	public void ensureSchemaCompatibleOnStartup() {
		try {
			SharedPreferences p = context.getSharedPreferences("txat_schema", Context.MODE_PRIVATE);
			int expected = 6;
			int last = p.getInt("last_db_version", 0);
			if (last != expected) {
				SQLiteDatabase db = getWritableDatabase();
				// Closing here releases the helper's cached connection; later getReadableDatabase
				// or getWritableDatabase calls reopen it at the already-upgraded version.
				if (db.isOpen()) db.close();
				p.edit().putInt("last_db_version", expected).apply();
				Log.i("TxatDB", "BD local verificada: " + last + " -> " + expected);
			}
		} catch (Exception e) {
			Log.e("TxatDB", "ensureSchemaCompatibleOnStartup failed", e);
		}
	}

	/**
	 * Closes the helper before deleting files so no open connection keeps using them. The
	 * AndroidKeyStore entry "txat_db_field_v1" is then removed, with any failure ignored, and
	 * finally both database names are deleted. The next database access recreates an empty txat.db
	 * through onCreate.
	 */
	public void eraseAllData() {
		try { close(); } catch (Exception ignored) {}
		try {
			KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
			ks.load(null);
			if (ks.containsAlias("txat_db_field_v1")) {
				ks.deleteEntry("txat_db_field_v1");
			}
		} catch (Exception ignored) {}
		deleteDatabaseFiles("txat.db");
		deleteDatabaseFiles("txat_encrypted.db");
	}

	/**
	 * Both overrides lock on this helper instance, so opens from different threads never run at
	 * the same time.
	 */
	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		return super.getReadableDatabase();
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		return super.getWritableDatabase();
	}

	public boolean hasGoogleUser() {
		// Checks that at least one row exists, whatever its contents.
		Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM google_user LIMIT 1", null);
		boolean has = c.moveToFirst();
		c.close();
		return has;
	}

	/**
	 * Same as the four-argument form with a null avatar.
	 */
	public void saveGoogleUser(String subject, String email, String displayName) {
		saveGoogleUser(subject, email, displayName, null);
	}

	/**
	 * Replaces any row that has the same stored subject value, and stamps the authentication time
	 * with the current clock. Every text column passes through FieldCipher.encrypt, including null
	 * inputs.
	 */
	public void saveGoogleUser(String subject, String email, String displayName, String avatarUri) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("subject", FieldCipher.encrypt(subject));
		v.put("email", FieldCipher.encrypt(email));
		v.put("display_name", FieldCipher.encrypt(displayName));
		v.put("avatar_uri", FieldCipher.encrypt(avatarUri));
		v.put("authenticated_at_epoch_millis", System.currentTimeMillis());
		db.insertWithOnConflict("google_user", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Reads the first row that SQLite returns; with several google_user rows, which one is read is
	 * not defined. Returns null when the table is empty.
	 */
	public String getGoogleUserEmail() {
		Cursor c = getReadableDatabase().rawQuery("SELECT email FROM google_user LIMIT 1", null);
		String email = null;
		if (c.moveToFirst()) email = FieldCipher.decrypt(c.getString(0));
		c.close();
		return email;
	}

	public String getGoogleUserDisplayName() {
		Cursor c = getReadableDatabase().rawQuery("SELECT display_name FROM google_user LIMIT 1", null);
		String name = null;
		if (c.moveToFirst()) name = FieldCipher.decrypt(c.getString(0));
		c.close();
		return name;
	}

	/**
	 * Returns null when no user row exists; otherwise it returns whatever FieldCipher.decrypt
	 * gives for the stored avatar_uri.
	 */
	public String getGoogleUserAvatar() {
		Cursor c = getReadableDatabase().rawQuery("SELECT avatar_uri FROM google_user LIMIT 1", null);
		String avatar = null;
		if (c.moveToFirst()) avatar = FieldCipher.decrypt(c.getString(0));
		c.close();
		return avatar;
	}

	public void clearGoogleUser() {
		// Deletes every row, so hasGoogleUser returns false afterwards.
		getWritableDatabase().delete("google_user", null, null);
	}

	public boolean contactExists(String txatId) {
		Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM txat_contact WHERE txat_id=?", new String[] {txatId});
		boolean exists = c.moveToFirst();
		c.close();
		return exists;
	}

	/**
	 * Convenience form that leaves avatar, push token and public key unset, so those columns take
	 * their '' defaults.
	 */
	public void addContact(String txatId, String displayName, String peerEmail) {
		addContact(txatId, displayName, peerEmail, null, null, null);
	}

	/**
	 * Blank or null optional values are left out of the row, so their column defaults apply (''
	 * for avatar, token and key; NULL for peer_email). The email is trimmed and lowercased before
	 * encryption; the avatar URL and public key are only trimmed. Because CONFLICT_REPLACE deletes
	 * and reinserts an existing row, re-adding a contact resets blocked_at_epoch_millis to 0,
	 * refreshes added_at_epoch_millis and wipes any optional field not passed again.
	 */
	public void addContact(String txatId, String displayName, String peerEmail, String peerAvatarUrl, String peerFcmToken, String peerPublicKey) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("txat_id", txatId);
		v.put("display_name", displayName);
		if (peerEmail != null && !peerEmail.trim().isEmpty()) v.put("peer_email", FieldCipher.encrypt(peerEmail.trim().toLowerCase()));
		if (peerAvatarUrl != null && !peerAvatarUrl.trim().isEmpty()) v.put("peer_avatar_url", peerAvatarUrl.trim());
		if (peerFcmToken != null && !peerFcmToken.trim().isEmpty()) v.put("peer_fcm_token", FieldCipher.encrypt(peerFcmToken.trim()));
		if (peerPublicKey != null && !peerPublicKey.trim().isEmpty()) v.put("peer_public_key", peerPublicKey.trim());
		v.put("added_at_epoch_millis", System.currentTimeMillis());
		v.put("blocked_at_epoch_millis", 0);
		db.insertWithOnConflict("txat_contact", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Affects no rows when txatId is not a contact.
	 */
	public void updateContactName(String txatId, String displayName) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("display_name", displayName);
		db.update("txat_contact", v, "txat_id=?", new String[] {txatId});
	}

	/**
	 * Returns oldTxatId unchanged when either id is null or both are equal; otherwise it returns
	 * newTxatId. If newTxatId is already a contact, the old contact's messages, conversation and
	 * contact row are deleted and the existing new contact is kept as it is. If not, the key is
	 * rewritten in txat_contact, conversation and message. The transaction makes all steps apply
	 * together or not at all. A conversation row already keyed by newTxatId without a matching
	 * contact makes the primary-key update throw, and endTransaction then rolls everything back.
	 */
	public String migrateContactTxatId(String oldTxatId, String newTxatId) {
		if (oldTxatId == null || newTxatId == null || oldTxatId.equals(newTxatId)) return oldTxatId;
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			Cursor c = db.rawQuery("SELECT 1 FROM txat_contact WHERE txat_id=?", new String[] {newTxatId});
			boolean exists = c.moveToFirst();
			c.close();
			if (exists) {
				db.delete("message", "conversation_id=?", new String[] {oldTxatId});
				db.delete("conversation", "peer_txat_id=?", new String[] {oldTxatId});
				db.delete("txat_contact", "txat_id=?", new String[] {oldTxatId});
			} else {
				ContentValues contactValues = new ContentValues();
				contactValues.put("txat_id", newTxatId);
				db.update("txat_contact", contactValues, "txat_id=?", new String[] {oldTxatId});

				ContentValues conversationValues = new ContentValues();
				conversationValues.put("peer_txat_id", newTxatId);
				db.update("conversation", conversationValues, "peer_txat_id=?", new String[] {oldTxatId});

				ContentValues messageValues = new ContentValues();
				messageValues.put("conversation_id", newTxatId);
				db.update("message", messageValues, "conversation_id=?", new String[] {oldTxatId});
			}
			// Only reached when every statement succeeded; endTransaction in the finally block
			// commits if this was set and rolls back otherwise.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return newTxatId;
	}

	/**
	 * Returns null when there is no contact, when no email was stored, or when the decrypted text
	 * is blank. Otherwise it returns the decrypted email trimmed, which is already lowercase if it
	 * was saved by addContact or updateContactEmail.
	 */
	public String getContactEmail(String txatId) {
		Cursor c = getReadableDatabase().rawQuery("SELECT peer_email FROM txat_contact WHERE txat_id=?", new String[] {txatId});
		String email = null;
		if (c.moveToFirst()) {
			String decrypted = FieldCipher.decrypt(c.getString(0));
			if (decrypted != null && !decrypted.trim().isEmpty()) email = decrypted.trim();
		}
		c.close();
		return email;
	}

	/**
	 * A null or blank email is ignored, so an existing address can't be cleared through this
	 * method.
	 */
	public void updateContactEmail(String txatId, String email) {
		if (email != null && !email.trim().isEmpty()) {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues v = new ContentValues();
			v.put("peer_email", FieldCipher.encrypt(email.trim().toLowerCase()));
			db.update("txat_contact", v, "txat_id=?", new String[] {txatId});
		}
	}

	/**
	 * Each entry is [txatId, displayName, blockedAtMillis as a string], sorted by display name; a
	 * "0" in the third slot means not blocked.
	 */
	public List<String[]> getContacts() {
		List<String[]> contacts = new ArrayList<>();
		Cursor c = getReadableDatabase().rawQuery("SELECT txat_id, display_name, blocked_at_epoch_millis FROM txat_contact ORDER BY display_name", null);
		while (c.moveToNext()) {
			contacts.add(new String[] {c.getString(0), c.getString(1), String.valueOf(c.getLong(2))});
		}
		c.close();
		return contacts;
	}

	/**
	 * Returns contacts with their last message preview and status, for display in the contacts list.
	 * Each entry: [txatId, displayName, blockedMillis, lastMessagePreview, lastMessageStatus, lastMessageTimeMillis]
	 */
	public List<String[]> getContactsWithPreviews() {
		// The LEFT JOIN keeps contacts that have no conversation row. Their preview becomes ''
		// through COALESCE, and their NULL time sorts after every real timestamp because SQLite
		// orders NULL last in DESC. The status subquery considers only outgoing messages and takes
		// the one with the newest sent_at_epoch_millis.
		List<String[]> contacts = new ArrayList<>();
		String sql = "SELECT c.txat_id, c.display_name, c.blocked_at_epoch_millis, " +
				"COALESCE(conv.last_message_preview, '') AS last_preview, " +
				"(SELECT m.status FROM message m " +
				" WHERE m.conversation_id = c.txat_id AND m.is_outgoing = 1 " +
				" ORDER BY m.sent_at_epoch_millis DESC LIMIT 1) AS last_status, " +
				"conv.last_message_at_epoch_millis AS last_time " +
				"FROM txat_contact c " +
				"LEFT JOIN conversation conv ON c.txat_id = conv.peer_txat_id " +
				"ORDER BY conv.last_message_at_epoch_millis DESC, c.display_name";
		Cursor c = getReadableDatabase().rawQuery(sql, null);
		while (c.moveToNext()) {
			// Decrypts after COALESCE, so a contact without a conversation passes '' to
			// FieldCipher.decrypt.
			String preview = FieldCipher.decrypt(c.getString(3));
			contacts.add(new String[] {
				c.getString(0),   // txatId
				c.getString(1),   // displayName
				String.valueOf(c.getLong(2)),  // blockedMillis
				preview,  // lastPreview (descifrado)
				c.getString(4),   // lastStatus (puede ser null si no hay mensajes)
				String.valueOf(c.getLong(5)),  // lastTime
			});
		}
		c.close();
		return contacts;
	}

	/**
	 * Falls back to the id itself when the contact is missing or its stored name is null or empty.
	 * Example: an unknown "abc" is returned as "abc".
	 */
	public String getContactName(String txatId) {
		Cursor c = getReadableDatabase().rawQuery("SELECT display_name FROM txat_contact WHERE txat_id=?", new String[] {txatId});
		String name = txatId;
		if (c.moveToNext()) {
			String stored = c.getString(0);
			if (stored != null && !stored.isEmpty()) name = stored;
		}
		c.close();
		return name;
	}

	/**
	 * A nonzero block timestamp means blocked; an id missing from txat_contact reports false, even
	 * when unknown_contact holds a blocked entry for it.
	 */
	public boolean isBlocked(String txatId) {
		Cursor c = getReadableDatabase().rawQuery("SELECT blocked_at_epoch_millis FROM txat_contact WHERE txat_id=?", new String[] {txatId});
		boolean blocked = false;
		if (c.moveToFirst()) blocked = c.getLong(0) != 0;
		c.close();
		return blocked;
	}

	/**
	 * Does nothing for ids that are not contacts. Blocking stores the current time and unblocking
	 * stores 0, so isBlocked only tests for nonzero.
	 */
	public void setBlocked(String txatId, boolean shouldBlock) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor existing = db.rawQuery("SELECT 1 FROM txat_contact WHERE txat_id=?", new String[] {txatId});
		boolean exists = existing.moveToFirst();
		existing.close();
		if (!exists) return;
		ContentValues v = new ContentValues();
		v.put("blocked_at_epoch_millis", shouldBlock ? System.currentTimeMillis() : 0L);
		db.update("txat_contact", v, "txat_id=?", new String[] {txatId});
	}

	/**
	 * Flips the state read in the same call: a stored 0 becomes the current time, and any nonzero
	 * value becomes 0. Missing contacts are left alone.
	 */
	public void toggleBlock(String txatId) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor c = db.rawQuery("SELECT blocked_at_epoch_millis FROM txat_contact WHERE txat_id=?", new String[] {txatId});
		if (c.moveToFirst()) {
			long blockedAt = c.getLong(0);
			ContentValues v = new ContentValues();
			v.put("blocked_at_epoch_millis", blockedAt == 0 ? System.currentTimeMillis() : 0);
			db.update("txat_contact", v, "txat_id=?", new String[] {txatId});
		}
		c.close();
	}

	/**
	 * Removes messages first and then the conversation row, leaving the contact in place. The two
	 * deletes run without a shared transaction.
	 */
	public void deleteConversation(String conversationId) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("message", "conversation_id=?", new String[] {conversationId});
		db.delete("conversation", "peer_txat_id=?", new String[] {conversationId});
	}

	/**
	 * Keeps the conversation row, so its stored preview and last-message time remain.
	 */
	public void clearMessages(String conversationId) {
		getWritableDatabase().delete("message", "conversation_id=?", new String[] {conversationId});
	}

	/**
	 * Deletes in message, conversation, contact order by the shared peer id, outside any
	 * transaction.
	 */
	public void deleteContact(String txatId) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("message", "conversation_id=?", new String[] {txatId});
		db.delete("conversation", "peer_txat_id=?", new String[] {txatId});
		db.delete("txat_contact", "txat_id=?", new String[] {txatId});
	}

	/**
	 * Clears every conversation and message, but keeps contacts, pending and unknown senders.
	 */
	public void clearAllChats() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("message", null, null);
		db.delete("conversation", null, null);
	}

	/**
	 * Known contacts with a nonzero block time come first, sorted by name, followed by unknown
	 * senders flagged is_blocked = 1, sorted by their own name. Every entry is [id, name,
	 * FieldCipher.decrypt(email)].
	 */
	public List<String[]> getBlockedUsers() {
		List<String[]> result = new ArrayList<>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("SELECT txat_id, display_name, peer_email FROM txat_contact WHERE blocked_at_epoch_millis != 0 ORDER BY display_name", null);
		while (c.moveToNext()) {
			result.add(new String[] {c.getString(0), c.getString(1), FieldCipher.decrypt(c.getString(2))});
		}
		c.close();
		c = db.rawQuery("SELECT peer_txat_id, peer_name, peer_email FROM unknown_contact WHERE is_blocked = 1 ORDER BY peer_name", null);
		while (c.moveToNext()) {
			result.add(new String[] {c.getString(0), c.getString(1), FieldCipher.decrypt(c.getString(2))});
		}
		c.close();
		return result;
	}

	/**
	 * Uses the current time and MSG_TYPE_TEXT.
	 */
	public void insertMessage(String conversationId, String relayMessageId, String messageText, String direction, String status) {
		insertMessage(conversationId, relayMessageId, messageText, direction, status, 0, MSG_TYPE_TEXT);
	}

	/**
	 * Uses MSG_TYPE_TEXT; a sentAtOverrideMillis of 0 or less still means the current time.
	 */
	public void insertMessage(String conversationId, String relayMessageId, String messageText, String direction, String status, long sentAtOverrideMillis) {
		insertMessage(conversationId, relayMessageId, messageText, direction, status, sentAtOverrideMillis, MSG_TYPE_TEXT);
	}

	public void insertMessage(String conversationId, String relayMessageId, String messageText, String direction, String status, long sentAtOverrideMillis, int msgType) {
		// Only `direction` decides is_outgoing, which is 1 when it equals STATUS_OUTGOING. The
		// stored status column comes from `status`. A sentAtOverrideMillis of 0 or less means the
		// current time is used.
		SQLiteDatabase db = getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("conversation_id", conversationId);
		v.put("is_outgoing", STATUS_OUTGOING.equals(direction) ? 1 : 0);
		v.put("text", FieldCipher.encrypt(messageText));
		long sentAt = (sentAtOverrideMillis > 0) ? sentAtOverrideMillis : System.currentTimeMillis();
		v.put("sent_at_epoch_millis", sentAt);
		v.put("status", status);
		v.put("relay_message_id", relayMessageId);
		v.put("msg_type", msgType);
		// SQLiteDatabase.insert reports a failed insert, such as a relay_message_id that already
		// exists, by returning -1 rather than throwing, and that result is ignored here. So a
		// repeated relay id stores no second row.
		db.insert("message", null, v);
	}
	/**
	 * Each entry is ["1" or "0" for outgoing, decrypted text, sent time in millis]. Oldest
	 * messages come first, and id breaks ties between equal timestamps.
	 */
	public List<String[]> getMessagesForExport(String conversationId) {
		List<String[]> messages = new ArrayList<>();
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT is_outgoing, text, sent_at_epoch_millis FROM message WHERE conversation_id=? ORDER BY sent_at_epoch_millis ASC, id ASC",
				new String[] {conversationId});
		while (c.moveToNext()) {
			messages.add(new String[] {String.valueOf(c.getInt(0)), FieldCipher.decrypt(c.getString(1)), String.valueOf(c.getLong(2))});
		}
		c.close();
		return messages;
	}
	/**
	 * CONFLICT_IGNORE keeps an existing conversation row untouched, so its tokens, preview and
	 * times survive repeated calls.
	 */
	public void createConversation(String peerTxatId) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("peer_txat_id", peerTxatId);
		v.put("created_at_epoch_millis", System.currentTimeMillis());
		db.insertWithOnConflict("conversation", null, v, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public boolean hasConversation(String peerTxatId) {
		Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM conversation WHERE peer_txat_id=?", new String[] {peerTxatId});
		boolean exists = c.moveToFirst();
		c.close();
		return exists;
	}

	/**
	 * A fixedTimestamp of 0 makes the other overload use the current time.
	 */
	public void updateConversationPreview(String peerTxatId, String preview) {
		updateConversationPreview(peerTxatId, preview, 0);
	}

	/**
	 * Only updates an existing row, so createConversation must run first or the preview is
	 * silently dropped. A fixedTimestamp of 0 or less is replaced by the current time. Example:
	 * handleUnknownDecision passing 0 stamps the preview with now.
	 */
	public void updateConversationPreview(String peerTxatId, String preview, long fixedTimestamp) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("last_message_preview", FieldCipher.encrypt(preview));
		long ts = (fixedTimestamp > 0) ? fixedTimestamp : System.currentTimeMillis();
		v.put("last_message_at_epoch_millis", ts);
		db.update("conversation", v, "peer_txat_id=?", new String[] {peerTxatId});
	}

	/**
	 * Matches by relay id; messages stored with a NULL relay id can't be reached here.
	 */
	public void updateMessageStatus(String relayMessageId, String newStatus) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("status", newStatus);
		db.update("message", v, "relay_message_id=?", new String[] {relayMessageId});
	}

	/**
	 * Returns null when no message has this relay id; UNIQUE on the column means at most one row
	 * can match.
	 */
	public String getMessageStatus(String relayMessageId) {
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT status FROM message WHERE relay_message_id=?",
				new String[] {relayMessageId});
		try {
			if (!c.moveToFirst()) return null;
			return c.getString(0);
		} finally {
			c.close();
		}
	}

	public boolean hasMessageByRelayId(String relayMessageId) {
		// Returns false for null before the query runs, because Android can't bind a null
		// selection argument.
		if (relayMessageId == null) return false;
		Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM message WHERE relay_message_id=?", new String[] {relayMessageId});
		boolean exists = c.moveToFirst();
		c.close();
		return exists;
	}

	/**
	 * An incoming message counts as unread while its status is still STATUS_RECEIVED. Ids come
	 * oldest first, and null or empty relay ids are skipped, so the list can be shorter than the
	 * number of matching rows.
	 */
	public List<String> getUnreadIncomingMessageIds(String conversationId) {
		ArrayList<String> out = new ArrayList<>();
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT relay_message_id FROM message WHERE conversation_id=? AND is_outgoing=0 AND status=? ORDER BY sent_at_epoch_millis ASC, id ASC",
				new String[] {conversationId, STATUS_RECEIVED});
		while (c.moveToNext()) {
			String relayId = c.getString(0);
			if (relayId != null && !relayId.isEmpty()) out.add(relayId);
		}
		c.close();
		return out;
	}

	public List<String[]> getMessages(String conversationId) {
		List<String[]> messages = new ArrayList<>();
		// Each entry is [relayId, "1"/"0" outgoing, decrypted text, status, sent millis,
		// msg_type], oldest first with id as tie-breaker.
		Cursor c = getReadableDatabase().rawQuery("SELECT relay_message_id, is_outgoing, text, status, sent_at_epoch_millis, msg_type FROM message WHERE conversation_id=? ORDER BY sent_at_epoch_millis ASC,id ASC", new String[] {conversationId});
		while (c.moveToNext()) {
			messages.add(new String[] {c.getString(0), String.valueOf(c.getInt(1)), FieldCipher.decrypt(c.getString(2)), c.getString(3), String.valueOf(c.getLong(4)), String.valueOf(c.getInt(5))});
		}
		c.close();
		return messages;
	}

	/**
	 * Busca un mensaje outgoing en la BBDD por su sentAt (epoch millis).
	 */
	public String[] getOutgoingMessageBySentAt(long sentAtMillis) {
		// Exact match on the millisecond timestamp across all conversations. LIMIT 1 without ORDER
		// BY means that, if two outgoing messages share a timestamp, which one is returned is not
		// fixed. Returns [conversationId, relayId, status], or null when none matches.
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT conversation_id, relay_message_id, status FROM message WHERE is_outgoing=1 AND sent_at_epoch_millis=? LIMIT 1",
				new String[] { String.valueOf(sentAtMillis) });
		try {
			if (!c.moveToFirst()) return null;
			return new String[] { c.getString(0), c.getString(1), c.getString(2) };
		} finally {
			c.close();
		}
	}

	/**
	 * Reads the token stored on the conversation row, not the one on txat_contact. Null is
	 * returned both when there is no conversation and when the decrypted token is empty.
	 */
	public String getPeerFcmToken(String peerTxatId) {
		Cursor c = getReadableDatabase().rawQuery("SELECT peer_fcm_token FROM conversation WHERE peer_txat_id=?", new String[] {peerTxatId});
		String token = null;
		if (c.moveToFirst()) token = FieldCipher.decrypt(c.getString(0));
		c.close();
		return (token != null && !token.isEmpty()) ? token : null;
	}

	/**
	 * Update only: if no conversation exists for the peer, the token is not stored anywhere.
	 */
	public void updatePeerFcmToken(String peerTxatId, String token) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("peer_fcm_token", FieldCipher.encrypt(token));
		db.update("conversation", v, "peer_txat_id=?", new String[] {peerTxatId});
	}

	// ── FCM Token local storage ──────────────────────────────────────────────

	public void saveFcmToken(String token) {
		// A single row under key "fcm_token"; CONFLICT_REPLACE overwrites the previous token.
		SQLiteDatabase db = getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("key", "fcm_token");
		v.put("value", FieldCipher.encrypt(token));
		db.insertWithOnConflict("kv", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Returns null when no token has been saved.
	 */
	public String getFcmToken() {
		Cursor c = getReadableDatabase().rawQuery("SELECT value FROM kv WHERE key='fcm_token'", null);
		String token = null;
		if (c.moveToFirst()) token = FieldCipher.decrypt(c.getString(0));
		c.close();
		return token;
	}

	// ── Pending contact (pre-handshake) ───────────────────────────────────────

	public void insertPendingContact(String txatId, String name, String email, String avatarUrl, String fcmToken, String publicKey, String msgId, String msgText, long msgTsMillis) {
		// Stores the message as MSG_TYPE_TEXT.
		insertPendingContact(txatId, name, email, avatarUrl, fcmToken, publicKey, msgId, msgText, msgTsMillis, MSG_TYPE_TEXT);
	}

	/**
	 * One row per peer: CONFLICT_REPLACE means a later call replaces the earlier pending message,
	 * so only the latest one waits for a decision. Null strings become '' so the NOT NULL columns
	 * accept them. Only the push token and message text pass through FieldCipher.encrypt.
	 */
	public void insertPendingContact(String txatId, String name, String email, String avatarUrl, String fcmToken, String publicKey, String msgId, String msgText, long msgTsMillis, int msgType) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("peer_txat_id", txatId);
		v.put("peer_name", name != null ? name : "");
		v.put("peer_email", email != null ? email : "");
		v.put("peer_avatar_url", avatarUrl != null ? avatarUrl : "");
		v.put("peer_fcm_token", FieldCipher.encrypt(fcmToken != null ? fcmToken : ""));
		v.put("peer_public_key", publicKey != null ? publicKey : "");
		v.put("created_at_epoch_millis", System.currentTimeMillis());
		v.put("message_id", msgId != null ? msgId : "");
		v.put("message_text", FieldCipher.encrypt(msgText != null ? msgText : ""));
		v.put("message_ts_millis", msgTsMillis);
		v.put("message_type", msgType);
		db.insertWithOnConflict("pending", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** @return [name, email, avatarUrl, fcmToken, publicKey, msgId, msgText, msgTs, msgType] or null */
	public String[] getPendingContact(String txatId) {
		// Numeric columns are read with getString, so message_ts_millis and message_type come back
		// as decimal text, for example "0" and "1".
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT peer_name, peer_email, peer_avatar_url, peer_fcm_token, peer_public_key, message_id, message_text, message_ts_millis, message_type FROM pending WHERE peer_txat_id=?",
				new String[] {txatId});
		String[] result = null;
		if (c.moveToFirst()) {
			result = new String[] {
					c.getString(0), c.getString(1), c.getString(2),
					FieldCipher.decrypt(c.getString(3)), c.getString(4),
					c.getString(5), FieldCipher.decrypt(c.getString(6)), c.getString(7), c.getString(8)
			};
		}
		c.close();
		return result;
	}

	/**
	 * Procesa la decisión del usuario sobre un contacto desconocido.
	 * - add: crea el contacto en txat_contact, mueve el mensaje pendiente al historial, borra de unknown_contact
	 * - block: guarda en unknown_contact con is_blocked=1
	 * - ignore: borra de unknown_contact
	 */
	public void handleUnknownDecision(String decision, String peerTxatId, String peerEmail) {
		// A null peer id returns before any change.
		if (peerTxatId == null) return;
		SQLiteDatabase db = getWritableDatabase();

		// Must be read before the delete below, because that delete removes the only copy of the
		// pending data.
		String[] pending = getPendingContact(peerTxatId);

		// Siempre borrar de pending
		db.delete("pending", "peer_txat_id=?", new String[]{peerTxatId});

		// Any decision string other than "add", "block" or "ignore" still loses the pending row
		// and changes nothing else.
		if ("add".equals(decision)) {
			// Crear contacto definitivo
			String name = (pending != null && pending[0] != null && !pending[0].isEmpty()) ? pending[0] : peerTxatId;
			String email = (peerEmail != null && !peerEmail.trim().isEmpty()) ? peerEmail : (pending != null && pending[1] != null && !pending[1].isEmpty() ? pending[1] : "txat_" + peerTxatId + "@txat.local");
			// An existing contact gets only its non-blank fields updated, keeping its block state
			// and added time. A new one is inserted through addContact.
			if (contactExists(peerTxatId)) {
				updateContactPeerInfo(peerTxatId, name, email,
						pending != null ? pending[2] : null,
						pending != null ? pending[3] : null,
						pending != null ? pending[4] : null);
			} else {
				addContact(peerTxatId, name, email,
						pending != null ? pending[2] : null,
						pending != null ? pending[3] : null,
						pending != null ? pending[4] : null);
			}
			removeUnknownContact(peerTxatId);
			createConversation(peerTxatId);
			// Insertar el mensaje pendiente en el historial
			if (pending != null && pending[5] != null && !pending[5].isEmpty()) {
				int pendingMsgType = MSG_TYPE_TEXT;
				if (pending.length > 8) {
					// A message type that can't be parsed falls back to text.
					try { pendingMsgType = Integer.parseInt(pending[8]); } catch (Exception ignore) {}
				}
				// message_ts_millis is NOT NULL with default 0, so pending[7] is never null here.
				// A stored "0" reaches insertMessage and updateConversationPreview as 0, and both
				// then use the current time.
				insertMessage(peerTxatId, pending[5],
						pending[6] == null ? "" : pending[6],
						STATUS_INCOMING, STATUS_RECEIVED,
						pending[7] != null ? Long.parseLong(pending[7]) : System.currentTimeMillis(),
						pendingMsgType);
				// Runs after createConversation, so the conversation row exists and the update
				// finds it.
				updateConversationPreview(peerTxatId,
						pending[6] == null ? "" : pending[6],
						pending[7] != null ? Long.parseLong(pending[7]) : System.currentTimeMillis());
			}
		} else if ("block".equals(decision)) {
			// Mantener en unknown_contact con estado bloqueado
			ContentValues v = new ContentValues();
			// CONFLICT_REPLACE rewrites the whole row, so a previous ignored_at_epoch_millis goes
			// back to its default of 0. The email comes only from the argument, not from the
			// pending row.
			v.put("peer_txat_id", peerTxatId);
			v.put("peer_name", pending != null && pending[0] != null ? pending[0] : "");
			v.put("peer_email", peerEmail != null ? peerEmail : "");
			v.put("peer_avatar_url", pending != null && pending[2] != null ? pending[2] : "");
			v.put("peer_fcm_token", FieldCipher.encrypt(pending != null && pending[3] != null ? pending[3] : ""));
			v.put("peer_public_key", pending != null && pending[4] != null ? pending[4] : "");
			v.put("created_at_epoch_millis", System.currentTimeMillis());
			v.put("is_blocked", 1);
			v.put("blocked_at_epoch_millis", System.currentTimeMillis());
			db.insertWithOnConflict("unknown_contact", null, v, SQLiteDatabase.CONFLICT_REPLACE);
		} else if ("ignore".equals(decision)) {
			// ignore — borrar de unknown_contact
			removeUnknownContact(peerTxatId);
		}

	}

	/**
	 * Guarda un remitente desconocido en la tabla `unknown_contact`.
	 * Si ya existe, reemplaza sus datos.
	 */
	public void upsertUnknownContact(String peerTxatId, String peerName, String peerEmail, String peerAvatarUrl, String peerFcmToken, String peerPublicKey) {
		// Because the row is replaced whole and is_blocked and blocked_at_epoch_millis are not
		// set, upserting a sender that was blocked through handleUnknownDecision resets both to 0.
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("peer_txat_id", peerTxatId);
		cv.put("peer_name", peerName != null ? peerName : "");
		cv.put("peer_email", peerEmail != null ? peerEmail : "");
		cv.put("peer_avatar_url", peerAvatarUrl != null ? peerAvatarUrl : "");
		cv.put("peer_fcm_token", FieldCipher.encrypt(peerFcmToken != null ? peerFcmToken : ""));
		cv.put("peer_public_key", peerPublicKey != null ? peerPublicKey : "");
		cv.put("created_at_epoch_millis", System.currentTimeMillis());
		db.insertWithOnConflict("unknown_contact", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Comprueba si un peer es desconocido (no está en txat_contact y tiene entrada en unknown_contact).
	 */
	public boolean isUnknownContact(String peerTxatId) {
		// An existing contact always wins, even if a leftover unknown_contact row remains for the
		// same id.
		if (contactExists(peerTxatId)) return false;
		Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM unknown_contact WHERE peer_txat_id=?", new String[]{peerTxatId});
		boolean exists = c.moveToFirst();
		c.close();
		return exists;
	}

	/**
	 * Elimina una entrada de `unknown_contact`.
	 */
	public void removeUnknownContact(String peerTxatId) {
		// Deleting an id that has no row is harmless; the call affects zero rows.
		getWritableDatabase().delete("unknown_contact", "peer_txat_id=?", new String[]{peerTxatId});
	}

	/**
	 * Only non-blank arguments are written, so nothing already stored is cleared, and the block
	 * state and added time are never touched. The name is checked trimmed but stored as given. The
	 * email is trimmed, lowercased and encrypted, and the push token is trimmed and encrypted.
	 * When every argument is blank, no write is made.
	 */
	public void updateContactPeerInfo(String txatId, String name, String email, String avatarUrl, String fcmToken, String publicKey) {
		ContentValues v = new ContentValues();
		if (name != null && !name.trim().isEmpty()) v.put("display_name", name);
		if (email != null && !email.trim().isEmpty()) v.put("peer_email", FieldCipher.encrypt(email.trim().toLowerCase()));
		if (avatarUrl != null && !avatarUrl.trim().isEmpty()) v.put("peer_avatar_url", avatarUrl.trim());
		if (fcmToken != null && !fcmToken.trim().isEmpty()) v.put("peer_fcm_token", FieldCipher.encrypt(fcmToken.trim()));
		if (publicKey != null && !publicKey.trim().isEmpty()) v.put("peer_public_key", publicKey.trim());
		if (v.size() > 0) getWritableDatabase().update("txat_contact", v, "txat_id=?", new String[] {txatId});
	}

}
