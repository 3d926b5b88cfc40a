package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import org.ixnolio.txat.ContactsActivity;

/**
 * Kind 2 is the add button of the add-by-email dialog: the typed address is looked up off the main
 * thread, as a picked contact's is; one without "@" gets the email error instead.
 */
public final class DialogInputListener implements DialogInterface.OnClickListener {
    public final ContactsActivity activity;
    public final EditText input;
    public final byte kind;

    public DialogInputListener(ContactsActivity activity, EditText input, byte kind) {
        this.kind = kind;
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String email = this.input.getText().toString().trim().toLowerCase();
        if (email.contains("@")) {
            this.activity.executor.execute(new ContactLookupTask(this.activity, email, (byte) 0));
        } else {
            // A blank or malformed address is not looked up: ContactsSyncTask's default kind
            // shows the network/email error.
            new ContactsSyncTask(this.activity, (byte) 8).run();
        }
    }
}
