package unnamed;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import org.json.JSONObject;
import org.ixnolio.txat.LoginActivity;
import org.ixnolio.txat.R;
import org.ixnolio.txat.VaultClient;

/**
 * Kind 0 registers the signed-in account (own txatId, push token and public key) with the server,
 * off the main thread, and goes on in LoginActivity: kind 1 opens contacts, kind 2 says the server
 * could not be reached before opening them. Kind 3 reports a failed update download.
 */
public final class TokenRegistrationTask implements Runnable {
    public final Context context;
    public final byte kind;

    public TokenRegistrationTask(Context context, byte kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void run() {
        Context context = this.context;
        switch (this.kind) {
            case 0: {
                JSONObject answer = VaultClient.registerOwnTokenFromLocalNow(context);
                ((Activity) context).runOnUiThread(new TokenRegistrationTask(context, answer != null ? (byte) 1 : (byte) 2));
                return;
            }
            case 1:
                ((LoginActivity) context).openContacts();
                return;
            case 2: {
                // Contacts registers the account again on its own sync, so the user may go on.
                LoginActivity la = (LoginActivity) context;
                DialogBuilder builder = new DialogBuilder(la);
                builder.params.title = la.getString(R.string.admin_notice_title);
                builder.params.message = la.getString(R.string.vault_error);
                builder.setPositiveButton(android.R.string.ok, new DialogClickListener2(la, (byte) 1));
                builder.show();
                return;
            }
            default:
                Toast.makeText(context, R.string.update_download_failed, Toast.LENGTH_LONG).show();
                return;
        }
    }
}
