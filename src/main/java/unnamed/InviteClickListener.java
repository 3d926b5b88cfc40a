/*
 * Invites an address the app did not find. When the dialog button is pressed, onClick builds a
 * mailto intent for the stored email, adds the app's invite subject and text, and starts a mail
 * app from the contacts screen.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.ixnolio.txat.ContactsActivity;
import org.ixnolio.txat.R;

/**
 * The invite dialog's button: an email inviting the address not found.
 */
public final class InviteClickListener implements DialogInterface.OnClickListener {
    public final ContactsActivity activity;
    public final String email;
    public final byte kind;

    public InviteClickListener(ContactsActivity activity, String email, byte kind) {
        this.activity = activity;
        this.email = email;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ContactsActivity activity = this.activity;
        // Uri.encode percent-escapes the address so that characters outside the unreserved set
        // cannot break the mailto URI.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(this.email)));
        mail.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.invite_subject));
        mail.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.invite_text));
        activity.startActivity(mail);
    }
}
