package unnamed;

import android.util.Log;

import org.json.JSONObject;
import org.ixnolio.txat.ContactsActivity;
import org.ixnolio.txat.VaultClient;

/**
 * Contact work by email for the contacts screen. 0 (executor) looks the address up in the vault:
 * a user found is stored through saveContactFromJson (which confirms with contact_added) and added
 * to the own contacts in the vault; nobody found posts 1, the invite dialog; a failed lookup posts
 * the vault error. 2 and 3 (executor) report a local block or unblock to the vault, since the sync
 * takes the vault's blocked list as the truth.
 */
public final class ContactLookupTask implements Runnable {
    public final ContactsActivity activity;
    public final String email;
    public final byte kind;

    public ContactLookupTask(ContactsActivity activity, String email, byte kind) {
        this.activity = activity;
        this.email = email;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ContactsActivity activity = this.activity;
        String email = this.email;
        switch (this.kind) {
            case 0: {
                JSONObject person;
                try {
                    person = VaultClient.lookup(email);
                } catch (Exception e) {
                    Log.e("ContactsActivity", "lookup failed", e);
                    activity.mainHandler.post(new ContactsSyncTask(activity, (byte) 3));
                    return;
                }
                String txatId = person != null ? person.optString("txatId", "") : "";
                if (txatId.isEmpty() || "null".equals(txatId)) {
                    activity.mainHandler.post(new ContactLookupTask(activity, email, (byte) 1));
                    return;
                }
                activity.saveContactFromJson(email, person);
                VaultClient.addContact(email);
                return;
            }
            case 1: {
                activity.showInviteDialog(email);
                return;
            }
            default: {
                if (email == null) return;
                if (this.kind == 2) {
                    VaultClient.addBlocked(email);
                } else {
                    VaultClient.addContact(email);
                }
                return;
            }
        }
    }
}
