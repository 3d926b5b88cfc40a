package unnamed;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.ixnolio.txat.ContactsActivity;
import org.ixnolio.txat.R;

/**
 * The invite dialog's button: an email to the address not found, or, without an email app, the
 * same invitation through the share sheet.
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
        String subject = activity.getString(R.string.invite_subject);
        String text = activity.getString(R.string.invite_text);
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(this.email)));
        mail.putExtra(Intent.EXTRA_SUBJECT, subject);
        mail.putExtra(Intent.EXTRA_TEXT, text);
        try {
            activity.startActivity(mail);
        } catch (ActivityNotFoundException e) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_EMAIL, new String[] {this.email});
            share.putExtra(Intent.EXTRA_SUBJECT, subject);
            share.putExtra(Intent.EXTRA_TEXT, text);
            activity.startActivity(Intent.createChooser(share, activity.getString(R.string.invite)));
        }
    }
}
