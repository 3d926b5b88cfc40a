package standin;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.auth.api.signin.internal.zbn;

/**
 * STAND-IN for Google's sign-in service, which cannot be reached here. A test or run hands it the
 * Intent that GoogleSignInClient.getSignInIntent() made and an email; it answers the way the
 * sign-in screen does: it stores the account as the last signed-in one (what
 * GoogleSignIn.getLastSignedInAccount reads) and returns the result Intent, with the
 * "googleSignInAccount" extra that GoogleSignIn.getSignedInAccountFromIntent reads, to deliver
 * with Activity.RESULT_OK.
 */
public final class GoogleSignInService {

    private GoogleSignInService() {}

    /** Returns null when signInIntent is not a sign-in request. */
    public static Intent answer(Context context, Intent signInIntent, String email) {
        if (signInIntent == null || signInIntent.getComponent() == null
                || !SignInHubActivity.class.getName().equals(signInIntent.getComponent().getClassName())) {
            return null;
        }
        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(
                new Account(email.trim().toLowerCase(), "com.google"));
        // zbn is the served library's signed-in-account holder: it writes Storage and its own copy,
        // which getLastSignedInAccount reads once it is loaded (as after a sign-out).
        // The options are the app's own, carried by the sign-in intent as its SignInConfiguration.
        SignInConfiguration config = signInIntent.getBundleExtra("config").getParcelable("config");
        zbn.zbc(context).zbe(config.zba(), account);
        return new Intent().putExtra("googleSignInAccount", account);
    }
}
