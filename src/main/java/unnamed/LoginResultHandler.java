package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.ixnolio.txat.LoginActivity;
import org.ixnolio.txat.R;
import org.ixnolio.txat.TxatIdentity;

/**
 * Kind 3 takes the Google sign-in result in LoginActivity; kind 5 ends the Google sign-out started
 * from SettingsActivity.
 */
public final class LoginResultHandler implements ActivityResultCallback<ActivityResult>, OnCompleteListener<Void> {
    public final Activity activity;
    public final byte kind;

    public LoginResultHandler(Activity activity, byte kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Stores the signed-in account and registers it with the server off the main thread; the
     * registration task then opens contacts. A cancelled or failed sign-in keeps the login screen
     * and tells why in a toast.
     */
    @Override
    public final void onActivityResult(ActivityResult result) {
        LoginActivity la = (LoginActivity) this.activity;
        try {
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(result.data).getResult(ApiException.class);
            Uri photo = account.getPhotoUrl();
            la.dbHelper.saveGoogleUser(account.getId(), account.getEmail(), account.getDisplayName(),
                    photo != null ? photo.toString() : null);
            TxatIdentity.saveOwnEmail(la, account.getEmail());
            la.executor.execute(new TokenRegistrationTask(la, (byte) 0));
        } catch (ApiException e) {
            Log.w("TxatLogin", "Google sign-in failed, status " + e.getStatusCode());
            Toast.makeText(la, la.getString(R.string.sign_in_failed,
                    GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode())), Toast.LENGTH_LONG).show();
        }
    }

    /** The local account is already cleared, so the login screen comes back whatever the result. */
    @Override
    public final void onComplete(Task<Void> task) {
        Activity activity = this.activity;
        Intent intent = new Intent(activity, LoginActivity.class);
        // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK: nothing of the signed-in session stays
        // behind the login screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
