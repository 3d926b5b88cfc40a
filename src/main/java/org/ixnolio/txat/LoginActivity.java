/*
 * Entry screen that goes straight to ContactsActivity when the database already holds a Google
 * user, and otherwise shows the Google sign-in layout. The sign-in launcher is registered when the
 * activity is constructed, and its result goes to a LoginResultHandler bound to this activity.
 */
package org.ixnolio.txat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import androidx.activity.result.ActivityResultLauncher;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ActionClickListener;
import unnamed.BaseActivity;
import unnamed.LocaleHelper;
import unnamed.LoginResultHandler;
import unnamed.SignInContract;

public class LoginActivity extends BaseActivity {
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public TxatDatabaseHelper dbHelper;
    public GoogleSignInClient googleSignInClient;
    public final ActivityResultLauncher<Intent> signInLauncher;

    public LoginActivity() {
        // registerForActivityResult has to run before the activity is started, and construction
        // time guarantees that.
        this.signInLauncher = this.registerForActivityResult(new SignInContract((byte) 1), new LoginResultHandler(this, (byte) 3));
    }

    @Override
    public final void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so the wrapped context becomes the base for
        // everything the activity resolves afterwards.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    public final void openContacts() {
        Intent intent = new Intent(this, ContactsActivity.class);
        // Contacts starts a fresh task, and Back cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(intent);
        this.finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Block screenshots and screen recording
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        this.dbHelper = new TxatDatabaseHelper(this);
        // The schema check runs before hasGoogleUser reads the database.
        this.dbHelper.ensureSchemaCompatibleOnStartup();
        if (this.dbHelper.hasGoogleUser()) {
            // No layout is set on this path, because the activity hands off immediately.
            this.openContacts();
        } else {
            this.setContentView(R.layout.activity_login);
            // requestIdToken asks Google for an ID token for the given web client id, along with
            // the email and profile.
            GoogleSignInOptions gso = (new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN))
                    .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                    .requestEmail()
                    .requestProfile()
                    .build();
            this.googleSignInClient = GoogleSignIn.getClient(this, gso);
            TextView tvSubtitle = this.findViewById(R.id.tvSubtitle);
            // The subtitle view is optional in the layout; if it is missing, the label is simply
            // skipped.
            if (tvSubtitle != null) {
                tvSubtitle.setText(this.getString(R.string.subtitle_e2ee) + " · " + TxatUi.getVersionLabel(this));
            }

            View signInButton = this.findViewById(R.id.btnGoogleSignIn);
            signInButton.setOnClickListener(new ActionClickListener(this, (byte) 1));
        }

    }

    @Override
    public final void onResume() {
        super.onResume();
        TxatUi.apply(this);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Tasks already queued still run; then the worker thread ends.
        executor.shutdown();
    }
}
