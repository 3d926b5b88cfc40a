/*
 * Routes a dialog click by kind. Kinds 0, 1 and 2 pass the context, both strings, the dialog and
 * the clicked index to the matching unknown-contact handler in TxatFirebaseMessagingService. The
 * remaining kinds unblock the contact at the clicked position of a blocked-users list shown by
 * SettingsActivity.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import java.io.Serializable;
import java.util.List;

import org.ixnolio.txat.R;
import org.ixnolio.txat.SettingsActivity;
import org.ixnolio.txat.TxatFirebaseMessagingService;

/**
 * Kinds 0 to 2 need String data and extra1. Any other kind needs a SettingsActivity context, a
 * List<String[]> as data and an AlertDialog[] as extra1.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener{
    public final Context context;
    public final Object data;
    public final Serializable extra1;
    public final byte kind;

    public DialogClickListener(Context context, Object data, Serializable extra1, byte kind){
        this.kind = kind;
        this.context = context;
        this.data = data;
        this.extra1 = extra1;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (kind){
            case 0:
                TxatFirebaseMessagingService.onUnknownAddClicked(context, (String) data,
                        (String)extra1, dialogInterface, i);
                break;
            case 1:
                TxatFirebaseMessagingService.onUnknownIgnoreClicked(context, (String) data,
                        (String)extra1, dialogInterface, i);
                break;
            case 2:
                TxatFirebaseMessagingService.onUnknownBlockClicked(context, (String) data,
                        (String)extra1, dialogInterface, i);
                break;
            default:
                SettingsActivity sa = (SettingsActivity) context;
                List<String[]> items = (List<String[]>) data;
                AlertDialog[] holder = (AlertDialog[]) extra1;
                // i is the clicked item's position, so it must index items, and each row needs at
                // least three entries, with the id at 0 and the email at 2.
                String id = items.get(i)[0];
                String email = items.get(i)[2];
                AlertDialog extraDialog = holder[0];
                // The id is both unblocked and removed from the unknown contacts before the toast
                // confirms the change.
                sa.database.setBlocked(id, false);
                sa.database.removeUnknownContact(id);
                Toast.makeText(sa, R.string.unblocked, Toast.LENGTH_SHORT)
                        .show();
                // Email resolution starts on a new background thread with EmailResolveTask kind 2,
                // only for a non-blank value containing '@'; the trimmed form is passed, so " a@b
                // " becomes "a@b".
                if (email != null && !email.trim().isEmpty()
                        && email.contains("@")) {
                    String trimmedEmail = email.trim();
                    new Thread(new EmailResolveTask(trimmedEmail, (byte) 2)).start();
                }
                // holder[0] may be null or already closed, so it is dismissed only when showing;
                // the list is then redrawn by showBlockedUsers.
                if (extraDialog != null && extraDialog.isShowing()) {
                    extraDialog.dismiss();
                }
                sa.showBlockedUsers();
                break;
        }
    }
}
