package unnamed;

import android.util.Log;

import org.ixnolio.txat.VaultClient;

/**
 * Kind 2 runs after a user is unblocked in settings: the address is added back as a contact on the
 * server, which lifts the server's block, so the next contact sync does not block it again.
 */
public final class EmailResolveTask implements Runnable {
    public final String email;
    public final byte kind;

    public EmailResolveTask(String email, byte kind) {
        this.kind = kind;
        this.email = email;
    }

    @Override
    public final void run() {
        if (VaultClient.addContact(this.email) == null) {
            Log.w("TxatSettings", "unblock not confirmed by the server for " + this.email);
        }
    }
}
