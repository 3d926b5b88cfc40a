/*
 * Runs one of several contacts-screen actions chosen by taskId, and tasks post new instances of
 * this class to move work between threads. Id 6 posts id 0 to the UI thread, id 0 hands id 7 to
 * the activity's executor, and ids 7 and 1 post id 5 through mainHandler to refresh the list when
 * something changed. Id 7 fetches the user's vault snapshot and passes it to applySnapshot.
 * applySnapshot merges the snapshot's contacts and blocked contacts into the local database, the
 * TxatIdentity peer store and peerCache. It then unblocks, relinks or deletes local contacts the
 * vault no longer lists, and restores archived chats.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;
import org.ixnolio.txat.ContactsActivity;
import org.ixnolio.txat.R;
import org.ixnolio.txat.TxatDatabaseHelper;
import org.ixnolio.txat.TxatFirebaseMessagingService;
import org.ixnolio.txat.TxatIdentity;
import org.ixnolio.txat.VaultClient;

public final class ContactsSyncTask implements Runnable {
    /**
     * Selects the branch of run(); any id outside 0 to 7 falls to the network error toast.
     */
    public final byte taskId;
    public final ContactsActivity activity;

    public ContactsSyncTask(ContactsActivity activity, byte taskId) {
        this.taskId = taskId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            // Does no work itself; it only moves the sync (id 7) onto the activity's executor, so
            // the vault fetch and database work run there rather than on the calling thread.
            case 0: {
                ContactsActivity activity = this.activity;
                activity.executor.execute(new ContactsSyncTask(activity, (byte) 7));
                return;
            }
            case 1: {
                ContactsActivity activity = this.activity;
                try {
                    // The number of processed pending messages decides whether a refresh is
                    // posted. Zero leaves the list untouched, and so does an exception, which is
                    // only logged.
                    int recibidos = TxatFirebaseMessagingService.processPendingMessages(activity);
                    if (recibidos > 0) {
                        activity.mainHandler.post(new ContactsSyncTask(activity, (byte) 5));
                    }
                } catch (Exception e) {
                    Log.e("ContactsActivity", "fetchPendientes failed", e);
                }
                return;
            }
            case 2: {
                ContactsActivity activity = this.activity;
                activity.refreshContacts();
                Toast.makeText(activity, R.string.contact_added, Toast.LENGTH_SHORT).show();
                return;
            }
            case 3: {
                Context context = this.activity;
                Toast.makeText(context, context.getString(R.string.vault_error), Toast.LENGTH_LONG).show();
                return;
            }
            case 4: {
                ContactsActivity activity = this.activity;
                VaultClient.registerOwnTokenFromLocalNow(activity);
                return;
            }
            case 5: {
                ContactsActivity activity = this.activity;
                activity.refreshContacts();
                return;
            }
            case 6: {
                ContactsActivity activity = this.activity;
                // Chains to id 0 through runOnUiThread, so the executor hand-off always starts
                // from the UI thread.
                activity.runOnUiThread(new ContactsSyncTask(activity, (byte) 0));
                return;
            }
            case 7: {
                ContactsActivity activity = this.activity;
                // Fetch exceptions are swallowed and end up the same as an empty result, since
                // both leave snapshot null.
                VaultSnapshot snapshot = null;
                try {
                    snapshot = VaultClient.fetchMySnapshot();
                } catch (Exception e) {
                }

                // On a null snapshot the own token is registered from local data and the fetch is
                // retried once. If the result is still null, the sync ends without touching local
                // data.
                if (snapshot == null) {
                    VaultClient.registerOwnTokenFromLocalNow(activity);
                    try {
                        snapshot = VaultClient.fetchMySnapshot();
                    } catch (Exception e) {
                    }
                    if (snapshot == null) return;
                }

                // Only a true result from applySnapshot posts id 5, so the list is redrawn only
                // when local data actually changed.
                if (applySnapshot(activity, activity.database, activity.peerCache, snapshot)) {
                    activity.mainHandler.post(new ContactsSyncTask(activity, (byte) 5));
                }
                return;
            }
            default: {
                ContactsActivity activity = this.activity;
                // Any id without its own branch shows this fixed network or unregistered-email
                // message.
                Toast.makeText(activity, "Error de red o email no registrado", Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }

    /**
     * Applies a vault snapshot the way the sync does and returns whether anything changed. The
     * settings screen's data refresh applies its snapshot through it too.
     */
    public static boolean applySnapshot(Context activity, TxatDatabaseHelper database, HashMap peerCache, VaultSnapshot snapshot) {
                // The own profile is applied first and never affects the returned flag.
                ContactSyncNotifier.applyOwnProfile(activity, snapshot.ownName, snapshot.ownEmail,
                        snapshot.ownAvatarUrl, snapshot.ownPublicKey);

                // Sincronizar: guardar avatarUrl/email/nombre frescos de cada peer en SharedPref
                boolean cambiado = false;
                // Collects every valid txatId from snapshot.contacts. The reverse-convergence pass
                // at the end relinks or deletes unblocked local contacts that are missing from
                // this set.
                HashSet<String> idsActuales = new HashSet<>();
                for (Object item : snapshot.contacts) {
                    JSONObject contact = (JSONObject) item;
                    // Each contact is handled in its own try, so an exception abandons only that
                    // entry and the loop continues with the next one.
                    try {
                        String peerTxatId = contact.optString("txatId", "");
                        // An empty id and the literal text "null" both count as missing. The same
                        // test guards every optional field below, so a field sent as "null" is
                        // never written as a value.
                        if (peerTxatId.isEmpty() || "null".equals(peerTxatId)) continue;
                        idsActuales.add(peerTxatId);

                        long remoteId = contact.optLong("id", 0);
                        // Only positive ids are stored; an absent id reads as 0, which also
                        // disables the migration scan below.
                        if (remoteId > 0) {
                            TxatIdentity.savePeerId(activity, peerTxatId, remoteId);
                        }
                        // Guarda cruzada por SharedPref: si peerTxatId no existe en la base local
                        // pero algún contacto existente tiene peerId == remoteId, asumir
                        // que el peer rotó de identidad y migrar antes de añadirlo.
                        if (!database.contactExists(peerTxatId) && remoteId > 0) {
                            // Looks for a local contact whose stored peer id equals remoteId. The
                            // first match has its peer-store entry and database row renamed to the
                            // new txatId, so the contactExists check that follows takes the update
                            // branch instead of adding a duplicate. Example: local contact "a"
                            // stored with id 42 and a vault entry "b" with id 42 ends up as
                            // contact "b".
                            for (String[] existing : database.getContacts()) {
                                String oldTxatId = existing[0];
                                if (oldTxatId == null || oldTxatId.equals(peerTxatId)) break;
                                long storedPid = TxatIdentity.getPeerId(activity, oldTxatId);
                                if (storedPid == remoteId) {
                                    Log.i("ContactsActivity",
                                        "peer " + oldTxatId + " -> nuevo txatId " + peerTxatId
                                        + " (mismo id INT " + remoteId + "): migrando contacto local");
                                    TxatIdentity.migratePeer(activity, oldTxatId, peerTxatId);
                                    database.migrateContactTxatId(oldTxatId, peerTxatId);
                                    cambiado = true;
                                    break;
                                }
                            }
                        }
                        // Añadir como contacto si no existe ya en la base local
                        if (!database.contactExists(peerTxatId)) {
                            // A new contact falls back to its txatId as display name when the name
                            // is missing; every other missing field is stored as null.
                            String nombre = contact.optString("name", "");
                            String email = contact.optString("email", "");
                            String avatar = contact.optString("avatarUrl", "");
                            String fcm = contact.optString("fcmToken", "");
                            String bundle = contact.optString("publicKey", "");
                            database.addContact(peerTxatId,
                                nombre != null && !nombre.isEmpty() && !"null".equals(nombre) ? nombre : peerTxatId,
                                email != null && !email.isEmpty() && !"null".equals(email) ? email : null,
                                avatar != null && !avatar.isEmpty() && !"null".equals(avatar) ? avatar : null,
                                fcm != null && !fcm.isEmpty() && !"null".equals(fcm) ? fcm : null,
                                bundle != null && !bundle.isEmpty() && !"null".equals(bundle) ? bundle : null
                            );
                            cambiado = true;
                        } else {
                            // RECONVERGENCIA: refresca nombre/email/avatar/fcm del contacto local con lo
                            // que vimos en vault.
                            String newName = contact.optString("name", "");
                            String newEmail = contact.optString("email", "");
                            String newAvatar = contact.optString("avatarUrl", "");
                            String newFcm = contact.optString("fcmToken", "");
                            String newBundle = contact.optString("publicKey", "");
                            // An existing contact gets null passed for each missing field and the
                            // vault value for each present one; this call alone never sets the
                            // changed flag.
                            database.updateContactPeerInfo(peerTxatId,
                                newName != null && !newName.isEmpty() && !"null".equals(newName) ? newName : null,
                                newEmail != null && !newEmail.isEmpty() && !"null".equals(newEmail) ? newEmail : null,
                                newAvatar != null && !newAvatar.isEmpty() && !"null".equals(newAvatar) ? newAvatar : null,
                                newFcm != null && !newFcm.isEmpty() && !"null".equals(newFcm) ? newFcm : null,
                                newBundle != null && !newBundle.isEmpty() && !"null".equals(newBundle) ? newBundle : null
                            );
                        }
                        // Guardar email si viene
                        String email = contact.optString("email", "");
                        // A present email is always written to the peer store, but only a
                        // difference from the database email updates the row and counts as a
                        // change.
                        if (email != null && !email.isEmpty() && !"null".equals(email)) {
                            TxatIdentity.savePeerEmail(activity, peerTxatId, email);
                            if (!email.equals(database.getContactEmail(peerTxatId))) {
                                database.updateContactEmail(peerTxatId, email);
                                cambiado = true;
                            }
                        }
                        String nombre = contact.optString("name", "");
                        if (nombre != null && !nombre.isEmpty() && !"null".equals(nombre)) {
                            // Name changes are detected against the peer store, not the database
                            // row. When they differ, both are updated together.
                            if (!nombre.equals(TxatIdentity.getPeerName(activity, peerTxatId))) {
                                TxatIdentity.savePeerName(activity, peerTxatId, nombre);
                                database.updateContactName(peerTxatId, nombre);
                                cambiado = true;
                            }
                        }
                        String avatarUrl = contact.optString("avatarUrl", "");
                        if (avatarUrl != null && !avatarUrl.isEmpty() && !"null".equals(avatarUrl)) {
                            if (!avatarUrl.equals(TxatIdentity.getPeerAvatar(activity, peerTxatId))) {
                                TxatIdentity.savePeerAvatar(activity, peerTxatId, avatarUrl);
                                // A new avatar URL evicts the peer from peerCache while holding
                                // the map's monitor, so the removal does not interleave with other
                                // code that locks the same map.
                                synchronized (peerCache) { peerCache.remove(peerTxatId); }
                                cambiado = true;
                            }
                        }
                        // Guardar fcmToken si viene
                        String fcm = contact.optString("fcmToken", "");
                        // The FCM token and public key are saved whenever present but never set
                        // the changed flag.
                        if (fcm != null && !fcm.isEmpty() && !"null".equals(fcm)) {
                            TxatIdentity.savePeerFcmToken(activity, peerTxatId, fcm);
                        }
                        // Guardar publicKey si viene
                        String publicKey = contact.optString("publicKey", "");
                        if (publicKey != null && !publicKey.isEmpty() && !"null".equals(publicKey)) {
                            TxatIdentity.savePeerPublicKey(activity, peerTxatId, publicKey);
                        }
                    } catch (Exception ignored) {}
                }

                // Crear/actualizar contactos bloqueados tomados del vault.
                HashSet<String> idsBlockedVault = new HashSet<>();
                // Blocked entries take the same add-or-update path as regular contacts and are
                // then forced into the blocked state. Their ids fill idsBlockedVault for the
                // unblock pass.
                for (Object item : snapshot.blockedContacts) {
                    JSONObject contact = (JSONObject) item;
                    try {
                        String peerTxatId = contact.optString("txatId", "");
                        if (peerTxatId.isEmpty() || "null".equals(peerTxatId)) continue;
                        idsBlockedVault.add(peerTxatId);

                        String email = contact.optString("email", "");
                        String nombre = contact.optString("name", "");
                        String avatarUrl = contact.optString("avatarUrl", "");
                        String fcm = contact.optString("fcmToken", "");
                        String bundle = contact.optString("publicKey", "");

                        // ID INT del peer en vault
                        long personaIdInt = contact.optLong("id", 0);
                        if (personaIdInt > 0) {
                            TxatIdentity.savePeerId(activity, peerTxatId, personaIdInt);
                        }

                        if (!database.contactExists(peerTxatId)) {
                            database.addContact(peerTxatId,
                                nombre != null && !nombre.isEmpty() && !"null".equals(nombre) ? nombre : peerTxatId,
                                email != null && !email.isEmpty() && !"null".equals(email) ? email : null,
                                avatarUrl != null && !avatarUrl.isEmpty() && !"null".equals(avatarUrl) ? avatarUrl : null,
                                fcm != null && !fcm.isEmpty() && !"null".equals(fcm) ? fcm : null,
                                bundle != null && !bundle.isEmpty() && !"null".equals(bundle) ? bundle : null
                            );
                            cambiado = true;
                        } else {
                            database.updateContactPeerInfo(peerTxatId,
                                nombre != null && !nombre.isEmpty() && !"null".equals(nombre) ? nombre : null,
                                email != null && !email.isEmpty() && !"null".equals(email) ? email : null,
                                avatarUrl != null && !avatarUrl.isEmpty() && !"null".equals(avatarUrl) ? avatarUrl : null,
                                fcm != null && !fcm.isEmpty() && !"null".equals(fcm) ? fcm : null,
                                bundle != null && !bundle.isEmpty() && !"null".equals(bundle) ? bundle : null
                            );
                        }

                        // Only a transition to blocked counts as a change; a contact that is
                        // already blocked leaves the flag alone.
                        if (!database.isBlocked(peerTxatId)) {
                            database.setBlocked(peerTxatId, true);
                            cambiado = true;
                        }

                        if (email != null && !email.isEmpty() && !"null".equals(email)) {
                            TxatIdentity.savePeerEmail(activity, peerTxatId, email);
                        }
                        if (nombre != null && !nombre.isEmpty() && !"null".equals(nombre)) {
                            TxatIdentity.savePeerName(activity, peerTxatId, nombre);
                            // Here the name is compared with the database row, unlike the regular
                            // loop, which compares it with the peer store.
                            if (!nombre.equals(database.getContactName(peerTxatId))) {
                                database.updateContactName(peerTxatId, nombre);
                                cambiado = true;
                            }
                        }
                        // The avatar, token and key are saved unconditionally here, with no cache
                        // eviction and no change flag.
                        if (avatarUrl != null && !avatarUrl.isEmpty() && !"null".equals(avatarUrl)) {
                            TxatIdentity.savePeerAvatar(activity, peerTxatId, avatarUrl);
                        }
                        if (fcm != null && !fcm.isEmpty() && !"null".equals(fcm)) {
                            TxatIdentity.savePeerFcmToken(activity, peerTxatId, fcm);
                        }
                        if (bundle != null && !bundle.isEmpty() && !"null".equals(bundle)) {
                            TxatIdentity.savePeerPublicKey(activity, peerTxatId, bundle);
                        }
                    } catch (Exception ignored) {}
                }

                // Runs after the blocked loop so that idsBlockedVault is complete. Any contact
                // blocked locally but absent from the vault's blocked list is unblocked.
                for (String[] localContact : database.getContacts()) {
                    String peerTxatId = localContact[0];
                    if (database.isBlocked(peerTxatId) && !idsBlockedVault.contains(peerTxatId)) {
                        database.setBlocked(peerTxatId, false);
                        cambiado = true;
                    }
                }

                // CONVERGENCIA INVERSA: si un contacto no bloqueado NO está en el vault,
                // intentamos vincularlo por email. Solo si el vault no lo devuelve
                // lo borramos.
                for (String[] localContact : database.getContacts()) {
                    String txatId = localContact[0];
                    // Skips contacts the vault still lists and contacts still blocked. After the
                    // previous pass, every blocked contact is one the vault reports as blocked.
                    if (idsActuales.contains(txatId)) continue;
                    if (database.isBlocked(txatId)) continue;
                    // For each remaining contact, the email is resolved and the vault is asked to
                    // add it. A non-null reply keeps the contact and refreshes its id, token and
                    // key without setting the changed flag.
                    String email = ContactsActivity.resolveEmail(activity, database, txatId, localContact[1]);
                    if (email != null) {
                        JSONObject newPerson = VaultClient.addContact(email);
                        if (newPerson != null) {
                            long newId = newPerson.optLong("id", 0);
                            if (newId > 0) TxatIdentity.savePeerId(activity, txatId, newId);
                            String nFcm = newPerson.optString("fcmToken", null);
                            if (nFcm != null && !nFcm.isEmpty() && !"null".equals(nFcm))
                                TxatIdentity.savePeerFcmToken(activity, txatId, nFcm);
                            String nBundle = newPerson.optString("publicKey", null);
                            if (nBundle != null && !nBundle.isEmpty() && !"null".equals(nBundle))
                                TxatIdentity.savePeerPublicKey(activity, txatId, nBundle);
                            continue; // peer existe en vault, no borrar
                        }
                    }
                    // Reached when no email resolves or the vault returns null; the row and the
                    // peer-store entry are both removed. Example: the vault lists A and B, local
                    // holds A and C, so C is deleted unless its email re-adds it.
                    database.deleteContact(txatId);
                    TxatIdentity.removePeer(activity, txatId);
                    cambiado = true;
                }

                try {
                    // Restored chats count as a change. A failure is only logged, so the flag
                    // built by the earlier passes is still returned.
                    int restaurados = ArchivedChatRestorer.restore(activity, database);
                    if (restaurados > 0) {
                        cambiado = true;
                    }
                } catch (Exception e) {
                    Log.w("ContactsActivity", "restore de chats archivados falló", e);
                }
                return cambiado;
    }
}
