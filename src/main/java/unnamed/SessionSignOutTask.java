/*
 * Forces a Google sign-out and then reports it. Id 0 clears the stored Google user and signs the
 * Google client out with a TaskListener attached. It then posts an instance carrying the same
 * message to the main looper, and there any other id shows that message as a long toast.
 */
package unnamed;

import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.ixnolio.txat.TxatDatabaseHelper;

public final class SessionSignOutTask implements Runnable {
    public final byte taskId;
    public final ContextWrapper context;
    public final String message;

    public SessionSignOutTask(ContextWrapper context, String msg, byte taskId) {
        this.taskId = taskId;
        this.context = context;
        this.message = msg;
    }

    @Override
    public final void run() {
        String msg = this.message;
        ContextWrapper context = this.context;

        switch (this.taskId) {
            case 0: {
                try {
                    TxatDatabaseHelper helper = new TxatDatabaseHelper(context);
                    helper.clearGoogleUser();
                    GoogleSignInOptions gso =
                        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                            .requestEmail()
                            .build();
                    GoogleSignInClient client = GoogleSignIn.getClient(context, gso);
                    // The listener gets id 6 and receives the sign-out result asynchronously; this
                    // method does not wait for it.
                    client.signOut().addOnCompleteListener(new TaskListener(context, (byte) 6));
                } catch (Exception e) {
                    Log.e("TxatSession", "fallo al cerrar sesión forzada", e);
                } finally {
                    // Sits in finally, so the flag is reset and the toast is queued even when the
                    // database or sign-in calls throw.
                    SessionFlags.signOutStarted = false;
                    new Handler(Looper.getMainLooper())
                        .post(new SessionSignOutTask(context, msg, (byte) 1));
                }
                return;
            }
            default:
                Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                return;
        }
    }
}
