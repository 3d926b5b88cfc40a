/*
 * Shows the settings screen. onCreate inflates the layout, styles the toolbar and account header,
 * and opens the local database. It then fills the signed-in user's email, name and avatar through
 * loadAccountInfo, and gives each settings button a SettingsClickListener with its own byte code.
 * The activity records itself as the current foreground activity from onResume until onPause.
 * showBlockedUsers builds a list dialog from the database's blocked users and hands the list, the
 * row labels and a holder for the dialog to a DialogClickListener.
 */
package org.ixnolio.txat;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.List;

import unnamed.AvatarLoader;
import unnamed.BaseActivity;
import unnamed.DialogBuilder;
import unnamed.DialogClickListener;
import unnamed.DialogParams;
import unnamed.ForegroundActivity;
import unnamed.LocaleHelper;
import unnamed.OvalOutlineProvider;
import unnamed.RoundedOutlineProvider;
import unnamed.SettingsClickListener;
import unnamed.StringFormat;

public class SettingsActivity extends BaseActivity {

    @Override
    public final void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /**
     * Looked up in onCreate. Any of them is null if the layout lacks the id, so loadAccountInfo
     * checks each one before use.
     */
    public TextView emailView;
    public TextView nameView;
    public ImageView avatarView;
    /**
     * Created in onCreate before loadAccountInfo runs. That method and showBlockedUsers both read
     * from it, so neither works before onCreate.
     */
    public TxatDatabaseHelper database;

    /**
     * Appends two TextViews to the container: a bold 18sp label with 18px of padding above and 6px
     * below, then the value in 15sp. Text sizes are scaled pixels, while padding is raw pixels.
     */
    public final void addInfoRow(LinearLayout container, String label, String value) {
        TextView labelView = new TextView(this);
        labelView.setText(label);
        labelView.setTextColor(TxatUi.TEXT);
        labelView.setTextSize(18);
        labelView.setTypeface(null, android.graphics.Typeface.BOLD);
        labelView.setPadding(0, 18, 0, 6);
        container.addView(labelView);

        TextView valueView = new TextView(this);
        valueView.setText(value);
        valueView.setTextColor(TxatUi.TEXT);
        valueView.setTextSize(15);
        container.addView(valueView);
    }

    /**
     * Fills the account views from the database and shows the not_available string when a value is
     * null. An empty string is shown as it is.
     */
    public final void loadAccountInfo() {
        String email = database.getGoogleUserEmail();
        String name = database.getGoogleUserDisplayName();
        if (emailView != null) {
            emailView.setText(email != null ? email : getString(R.string.not_available));
        }
        if (nameView != null) {
            nameView.setText(name != null ? name : getString(R.string.not_available));
        }

        if (avatarView != null) {
            // The avatar comes from the last Google sign-in, not from the database. With no
            // account or no photo URL, the view keeps whatever background it already had.
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
            if (account != null && account.getPhotoUrl() != null) {
                ImageView targetView = avatarView;
                String url = account.getPhotoUrl().toString();
                // Radius and stroke scale with screen density: at density 3.0 the corners are 84px
                // and the white stroke is 6px.
                float density = getResources().getDisplayMetrics().density;
                float radius = 28 * density; // cantonades arrodonides discretes
                GradientDrawable roundedBg = new GradientDrawable();
                roundedBg.setColor(0xFFFFFFFF);
                roundedBg.setStroke((int)(2 * density), 0xFFFFFFFF);
                roundedBg.setCornerRadius(radius);
                targetView.setBackground(roundedBg);
                targetView.setClipToOutline(true);
                targetView.setOutlineProvider(new RoundedOutlineProvider(radius, (byte)1));
                // Only https URLs are fetched; other schemes still get the rounded frame but no
                // image. The load runs on a new plain thread so the UI thread is not blocked, and
                // AvatarLoader receives the view captured above.
                if (url.startsWith("https://")) {
                    new Thread(new AvatarLoader(this, url, targetView)).start();
                }
            }
        }
    }

    /**
     * Lists blocked users in a dialog. An empty list gets a plain message dialog with a single
     * close button and returns early.
     */
    public final void showBlockedUsers() {
        java.util.List<String[]> blocked = database.getBlockedUsers();
        if (blocked.isEmpty()) {
            DialogBuilder d = new DialogBuilder(this);
            d.setTitle(R.string.blocked_users);
            DialogParams p = d.params;
            p.message = p.context.getText(R.string.blocked_users_empty);
            d.setPositiveButton(R.string.close, null);
            d.show();
            return;
        }

        DialogBuilder d = new DialogBuilder(this);
        d.setTitle(R.string.blocked_users);
        d.setNegativeButton(R.string.close);

        // One-slot holder, so the listener, which is built before the dialog exists, can reach the
        // dialog once show() fills the slot.
        @SuppressWarnings("unchecked") AlertDialog[] dialogRef = new AlertDialog[1];

        String[] items = new String[blocked.size()];
        // Each entry is read by index. u[1] is the label when non-empty, otherwise u[0]. A
        // non-empty u[2] is appended in parentheses, so label "x" with u[2] "y" reads "x (y)".
        // Rows keep the list's order, and the listener receives that same list.
        for (int i = 0; i < blocked.size(); i++) {
            String[] u = blocked.get(i);
            String alias = u[1];
            String label = (alias != null && !alias.isEmpty()) ? alias : u[0];
            if (u[2] != null && !u[2].isEmpty()) {
                label = StringFormat.appendAndBuild(new StringBuilder().append(label).append(" ("), u[2], ")");
            }
            items[i] = label;
        }
        DialogClickListener listener = new DialogClickListener(this, blocked, dialogRef, (byte)3);
        DialogParams p = d.params;
        p.items = items;
        p.itemClickListener = listener;
        // Stores the dialog returned by show() in the slot the listener holds.
        dialogRef[0] = d.show();
    }

    @Override
    public final void onResume() {
        // Registers this screen with the messaging service and as the current foreground activity,
        // then tints the system bars.
        super.onResume();
        TxatFirebaseMessagingService.onActivityResumed(this);
        ForegroundActivity.current = this;
        TxatUi.tintBars(this);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Clears the shared reference only if it still points here, so a screen that resumed in
        // between keeps its entry.
        if (ForegroundActivity.current == this) {
            ForegroundActivity.current = null;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById lookups below, which return null without
        // it.
        setContentView(R.layout.activity_settings);
        TxatUi.applyDark(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setBackgroundColor(TxatUi.HEADER);
            setCompatToolbar(toolbar);
        }
        if (getCompatActionBar() != null) {
            getCompatActionBar().setTitleText(getString(R.string.settings));
            getCompatActionBar().setSubtitleText(TxatUi.getVersionLabel(this));
        }

        // The database and the three account views must exist before loadAccountInfo runs, since
        // it reads all of them.
        database = new TxatDatabaseHelper(this);
        emailView = (TextView) findViewById(R.id.tvUserEmail);
        nameView = (TextView) findViewById(R.id.tvUserName);
        avatarView = (ImageView) findViewById(R.id.ivAccountAvatar);
        loadAccountInfo();

        // Estil targeta header compte
        View accountHeader = findViewById(R.id.accountHeader);
        if (accountHeader != null) {
            // Gives the account header a header-colored card background with 16dp corners and 4dp
            // elevation, both scaled by density.
            float density = getResources().getDisplayMetrics().density;
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(TxatUi.HEADER);
            bg.setCornerRadius(16 * density);
            accountHeader.setBackground(bg);
            accountHeader.setElevation(4 * density);
        }

        // Estil avatar circular
        if (avatarView != null) {
            // This runs after loadAccountInfo, so the white oval background and oval outline
            // replace the rounded ones that method sets when a photo URL exists. The image is then
            // clipped to a circle.
            android.graphics.drawable.ShapeDrawable circBg = new android.graphics.drawable.ShapeDrawable(new android.graphics.drawable.shapes.OvalShape());
            circBg.getPaint().setColor(0xFFFFFFFF);
            circBg.getPaint().setStyle(android.graphics.Paint.Style.FILL);
            avatarView.setBackground(circBg);
            avatarView.setClipToOutline(true);
            avatarView.setOutlineProvider(new OvalOutlineProvider());
        }

        Button langBtn = (Button) findViewById(R.id.btnLanguage);
        if (langBtn != null) {
            // Each button gets the same listener class with a distinct byte code, from 0 to 8,
            // telling the listener which button it serves. The lookups are null-checked, so a
            // layout without a given button just skips it.
            langBtn.setOnClickListener(new SettingsClickListener(this, (byte)0));
        }

        Button themeBtn = (Button) findViewById(R.id.btnTheme);
        if (themeBtn != null) {
            themeBtn.setOnClickListener(new SettingsClickListener(this, (byte)1));
        }

        Button btnHelp = (Button) findViewById(R.id.btnHelp);
        if (btnHelp != null) {
            btnHelp.setOnClickListener(new SettingsClickListener(this, (byte)2));
        }

        Button btnShare = (Button) findViewById(R.id.btnShare);
        if (btnShare != null) {
            btnShare.setOnClickListener(new SettingsClickListener(this, (byte)3));
        }

        Button feedbackBtn = (Button) findViewById(R.id.btnFeedback);
        if (feedbackBtn != null) {
            feedbackBtn.setOnClickListener(new SettingsClickListener(this, (byte)4));
        }

        Button privacyBtn = (Button) findViewById(R.id.btnPrivacy);
        if (privacyBtn != null) {
            privacyBtn.setOnClickListener(new SettingsClickListener(this, (byte)5));
        }

        Button refreshBtn = (Button) findViewById(R.id.btnRefreshData);
        if (refreshBtn != null) {
            refreshBtn.setOnClickListener(new SettingsClickListener(this, (byte)6));
        }

        Button blockedBtn = (Button) findViewById(R.id.btnBlocked);
        if (blockedBtn != null) {
            blockedBtn.setOnClickListener(new SettingsClickListener(this, (byte)7));
        }

        Button logoutBtn = (Button) findViewById(R.id.btnLogout);
        logoutBtn.setOnClickListener(new SettingsClickListener(this, (byte)8));
    }
}
