/*
 * Handles a dialog click in one of three ways, chosen by kind, casting the stored activity to the
 * type each branch needs. Kind 0, on the contacts screen, either opens an email contact picker or
 * shows a second dialog for typing an address. Kind 1 opens contacts from the login screen, and
 * any other kind signs the user out from the settings screen.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.ixnolio.txat.ContactsActivity;
import org.ixnolio.txat.LoginActivity;
import org.ixnolio.txat.R;
import org.ixnolio.txat.SettingsActivity;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {
	public final byte kind;
	public final BaseActivity activity;

	public DialogClickListener2(final BaseActivity activity, final byte kind) {
		this.kind = kind;
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialogInterface, final int which) {
		switch (this.kind) {
			default: {
				final SettingsActivity settingsActivity = (SettingsActivity) this.activity;
				// Local data is cleared and notifications are cancelled before sign-out is
				// requested, so both happen whatever the sign-out outcome.
				settingsActivity.database.clearGoogleUser();
				final NotificationManager notificationManager = (NotificationManager) settingsActivity.getSystemService(Context.NOTIFICATION_SERVICE);
				// getSystemService may return null, in which case cancelling is skipped.
				if (notificationManager != null) {
					notificationManager.cancelAll();
				}
				// The sign-out result goes to a LoginResultHandler of kind 5 for the settings
				// activity.
				GoogleSignIn.getClient(settingsActivity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").requestEmail().build()).signOut().addOnCompleteListener(new LoginResultHandler(settingsActivity, (byte) 5));
				return;
			}
			case 1: {
				final LoginActivity loginActivity = (LoginActivity) this.activity;
				loginActivity.openContacts();
				return;
			}
			case 0: {
				final ContactsActivity contactsActivity = (ContactsActivity) this.activity;
				// which is the index of the chosen item: 0 opens the picker, and any other value
				// shows the manual entry dialog.
				if (which == 0) {
					try {
						// The contacts activity must match result code 7001. If no app can handle
						// the pick, a long toast is shown instead.
						contactsActivity.startActivityForResult(new Intent("android.intent.action.PICK", ContactsContract.CommonDataKinds.Email.CONTENT_URI), 7001);
					} catch (Exception ex) {
						Toast.makeText(contactsActivity, R.string.no_open_contacts, Toast.LENGTH_LONG).show();
					}
				} else {
					final EditText editText = new EditText(contactsActivity);
					editText.setSingleLine(true);
					editText.setHint("correo@ejemplo.com");
					// Combines plain text input with the email-address variation, which gives an
					// email keyboard.
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					final DialogBuilder builder = new DialogBuilder(contactsActivity);
					final DialogParams mParams = builder.params;
					mParams.title = contactsActivity.getString(R.string.add_by_email);
					mParams.view = editText;
					// The add button passes the field to a DialogInputListener of kind 2 for the
					// contacts activity.
					builder.setPositiveButton(R.string.add, new DialogInputListener(contactsActivity, editText, (byte) 2));
					// Only the cancel label is set; no listener is attached here.
					mParams.negativeButtonText = contactsActivity.getString(R.string.cancel);
					builder.show();
				}
				return;
			}
		}
	}
}
