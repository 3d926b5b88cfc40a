/*
 * Runs the contacts screen: it builds a dark toolbar with a logo, a title, an update badge and a
 * "(beta)" label, fills a RecyclerView from the local database, and keeps the list current. Peer
 * data from the server goes through saveContactFromJson into both TxatIdentity preferences and the
 * database, and a task is then posted to the UI thread. Background work goes through one
 * single-thread executor, so the tasks queued in onResume run one at a time in the order they are
 * submitted. onResume registers this activity as ForegroundActivity.current and sets both
 * TxatFirebaseMessagingService listeners, and onPause clears them again.
 */
package org.ixnolio.txat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import unnamed.DialogParams;
import unnamed.ContactLookupTask;
import androidx.core.app.ActivityCompat;
import unnamed.BaseActivity;
import unnamed.DialogBuilder;
import unnamed.LocaleHelper;
import unnamed.TxatListAdapter;
import unnamed.TaskRunnable;
import unnamed.ConversationRefresher;
import unnamed.ToolbarLayoutParams;
import unnamed.ActionClickListener;
import unnamed.ForegroundActivity;
import unnamed.ContactsSyncTask;
import unnamed.InviteClickListener;

public class ContactsActivity extends BaseActivity  {

    /**
     * Created in onCreate before the first refreshContacts, which reads from it, so no method that
     * uses it may run before that point.
     */
    public TxatDatabaseHelper database;
    /**
     * Null until the first refreshContacts call creates it. Later calls keep the same adapter and
     * replace its items.
     */
    public TxatListAdapter adapter;
    public RecyclerView contactsList;
    /**
     * Has a single worker thread, so tasks from refreshContacts, onActivityResult and onResume
     * never overlap and run in the order they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so a Runnable posted here runs on the UI thread whichever thread
     * posts it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final HashMap peerCache = new HashMap<>();

    @Override
    public final void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    /**
     * Runs from both onCreate and onResume, so the button's styling is applied again each time the
     * screen returns. Returns without doing anything if the layout has no fabAdd view, and the
     * instanceof checks apply only the styling that the actual view type supports.
     */
    public final void setupFab() {
        View fab = findViewById(R.id.fabAdd);
        if (fab == null) return;
        if (fab instanceof FloatingActionButton) {
            ((FloatingActionButton) fab).setBackgroundTintList(ColorStateList.valueOf(TxatUi.FAB_GREEN));
        }
        if (fab instanceof ImageButton) {
            ((ImageButton) fab).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
        // Converts 6 dp to pixels. For example, density 3.0 gives an elevation of 18 px.
        fab.setElevation(6f * getResources().getDisplayMetrics().density);
        fab.setOnClickListener(new ActionClickListener(this, (byte) 0));
    }

    /**
     * Treats the literal string "null" the same as an empty value for every field. Preference
     * writes come first, and the database insert or update follows, so the name lookups below see
     * any name saved here.
     */
    public final void saveContactFromJson(String email, JSONObject data) {
        String txatId = data.optString("txatId", "");
        String fcmToken = data.optString("fcmToken", "");
        String publicKey = data.optString("publicKey", "");
        String name = data.optString("name", "");
        String avatarUrl = data.optString("avatarUrl", "");

        // Save the peer's FCM token and public key
        if (!fcmToken.isEmpty() && !"null".equals(fcmToken)) {
            TxatIdentity.savePeerFcmToken(this, txatId, fcmToken);
        }
        if (!publicKey.isEmpty() && !"null".equals(publicKey)) {
            TxatIdentity.savePeerPublicKey(this, txatId, publicKey);
        }
        // Save the peer's email
        TxatIdentity.savePeerEmail(this, txatId, email);
        // The server's name is kept only while no local name is stored, so the local one stays.
        if (!name.isEmpty() && !"null".equals(name) && TxatIdentity.getPeerName(this, txatId) == null) {
            TxatIdentity.savePeerName(this, txatId, name);
        }
        if (!avatarUrl.isEmpty() && !"null".equals(avatarUrl)) {
            TxatIdentity.savePeerAvatar(this, txatId, avatarUrl);
        }

        // Save the peer's numeric ID
        long phpId = data.optLong("id", 0);
        if (phpId > 0) {
            TxatIdentity.savePeerId(this, txatId, phpId);
        }

        String contactName = (name.isEmpty() || "null".equals(name)) ? email : name;
        String contactAvatar = (avatarUrl.isEmpty() || "null".equals(avatarUrl)) ? null : avatarUrl;
        String contactFcm = (fcmToken.isEmpty() || "null".equals(fcmToken)) ? null : fcmToken;
        String contactPublicKey = (publicKey.isEmpty() || "null".equals(publicKey)) ? null : publicKey;

        // A locally stored peer name takes precedence over the server's name.
        String localName = TxatIdentity.getPeerName(this, txatId);
        if (localName != null && !localName.isEmpty()) {
            contactName = localName;
        }

        // A new txatId gets both a contact row and a conversation. An existing one gets its stored
        // name and peer info overwritten with the values worked out above.
        boolean exists = database.contactExists(txatId);
        if (!exists) {
            // New contact — add to contacts + create its conversation
            database.addContact(txatId, contactName, email, contactAvatar,
                    contactFcm, contactPublicKey);
            database.createConversation(txatId);
        } else {
            // Existing contact — update name and peer info
            database.updateContactName(txatId, contactName);
            database.updateContactPeerInfo(txatId, null, email, contactAvatar, contactFcm, contactPublicKey);
            // Only update email mapping if we have a real email
            if (email != null && !email.trim().isEmpty()) {
                database.updateContactEmail(txatId, email);
                // Replaces the raw email saved earlier in this method with its trimmed, lowercased
                // form.
                TxatIdentity.savePeerEmail(this, txatId, email.trim().toLowerCase());
            }
        }

        // Posted only after every preference and database write has finished, so the task it runs
        // sees the saved contact.
        mainHandler.post(new ContactsSyncTask(this, (byte) 2));
    }

    /**
     * Loads the contact list with previews into the adapter. The first call creates and attaches
     * the adapter, and later calls swap its items and redraw all rows through
     * notifyDataSetChanged. It needs both database and contactsList to be set. It also runs in
     * onResume, so on a fresh start the list is loaded twice.
     */
    public final void refreshContacts() {
        List contacts = database.getContactsWithPreviews();

        if (adapter == null) {
            adapter = new TxatListAdapter(this, contacts, (byte) 0);
            contactsList.setAdapter(adapter);
        } else {
            adapter.items = contacts;
            adapter.notifyDataSetChanged();
        }

        // Background work on the base contact list runs after the UI refresh.
        List baseContacts = database.getContacts();
        // The plain contact list, not the preview list, is handed to the executor, so this work
        // runs on the worker thread.
        executor.execute(new TaskRunnable(this, baseContacts, (byte) 4));
    }

    /**
     * Resolve the best email for a peer.
     * Priority: DB contact email > SharedPrefs peer email > fallback.
     */
    public final String resolveEmail(String peerTxatId, String fallbackEmail) {
        return resolveEmail(this, database, peerTxatId, fallbackEmail);
    }

    /** The same for any context and database; the contacts sync's snapshot step uses it. */
    public static String resolveEmail(Context context, TxatDatabaseHelper database, String peerTxatId, String fallbackEmail) {
        // 1. Already stored in DB contact
        String dbEmail = database.getContactEmail(peerTxatId);
        if (dbEmail != null) {
            // Sync to SharedPrefs
            TxatIdentity.savePeerEmail(context, peerTxatId, dbEmail);
            return dbEmail;
        }
        // 2. Saved in SharedPrefs — pull it into DB
        String spEmail = TxatIdentity.getPeerEmail(context, peerTxatId);
        if (spEmail != null) {
            database.updateContactEmail(peerTxatId, spEmail);
            return spEmail;
        }
        // 3. From the fallback — store in SharedPrefs
        if (fallbackEmail != null && fallbackEmail.contains("@") && !fallbackEmail.startsWith("txat_")) {
            String trimmed = fallbackEmail.trim();
            TxatIdentity.savePeerEmail(context, peerTxatId, trimmed);
            return trimmed;
        }
        return null;
    }

    /**
     * The title, message and cancel text are set straight on the builder's params. The positive
     * button goes through setPositiveButton so that its listener carries the email.
     */
    public final void showInviteDialog(String email) {
        DialogBuilder builder = new DialogBuilder(this);
        DialogParams params = builder.params;
        params.title = getString(R.string.not_found);
        params.message = getString(R.string.invite_question, email);
        builder.setPositiveButton(getString(R.string.invite), new InviteClickListener(this, email, (byte) 0));
        params.negativeButtonText = getString(R.string.cancel);
        builder.show();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only results with request code 7001 and RESULT_OK that carry a contact Uri.
        // Every other result is passed to super and ignored here.
        if (requestCode == 7001 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri contactUri = data.getData();
            Cursor cursor = null;
            try {
                // Email.DATA comes first in the projection, so it is column 0 below. Only the
                // first row of the result is read.
                cursor = getContentResolver().query(contactUri,
                        new String[]{ContactsContract.CommonDataKinds.Email.DATA,
                                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME},
                        null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String email = cursor.getString(0);
                    if (email != null && !email.trim().isEmpty()) {
                        email = email.trim().trim().toLowerCase();
                        executor.execute(new ContactLookupTask(this, email, (byte) 0));
                    }
                }
            } finally {
                // Runs even if reading the cursor throws. The cursor stays null if the query
                // itself fails.
                if (cursor != null) cursor.close();
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Block screenshots
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_contacts);

        // Request notification permission on Android 13+ (API 33)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1001);
            }
        }

        TxatUi.applyDark(this);

        // Toolbar dark style
        View toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setBackgroundColor(TxatUi.HEADER);

            if (toolbar instanceof Toolbar) {
                Toolbar tb = (Toolbar) toolbar;
                tb.setTitleTextColor(Color.WHITE);
                tb.setSubtitleTextColor(Color.WHITE);
            }
        }

        // Must be called before touching supportActionBar.
        setSupportActionBar((Toolbar) toolbar);

        // Custom header: logo + app name, update badge, beta label
        if (toolbar instanceof Toolbar) {
            Toolbar tb = (Toolbar) toolbar;
            if (getSupportActionBar() != null) {
                // Clears the default title so that the custom logo and name views added below are
                // the only title shown.
                getSupportActionBar().setTitle("");
            }
            // Sizes are rounded to whole pixels. For example, density 2.75 gives an 88 px logo.
            float dp = getResources().getDisplayMetrics().density;

            // Left side: logo + "TXaT" title
            android.widget.LinearLayout lyTitle = new android.widget.LinearLayout(this);
            lyTitle.setOrientation(LinearLayout.HORIZONTAL);
            lyTitle.setGravity(Gravity.CENTER_VERTICAL);
            ImageView ivLogo = new ImageView(this);
            ivLogo.setImageResource(R.drawable.ic_txat_logo);
            int icPad = Math.round(4 * dp);
            ivLogo.setPadding(icPad, icPad, icPad, icPad);
            android.graphics.drawable.GradientDrawable logoBg = new android.graphics.drawable.GradientDrawable();
            logoBg.setColor(Color.WHITE);
            logoBg.setCornerRadius(7 * dp);
            ivLogo.setBackground(logoBg);
            ivLogo.setClipToOutline(true);
            int logoSize = Math.round(32 * dp);
            lyTitle.addView(ivLogo, new LinearLayout.LayoutParams(logoSize, logoSize));
            TextView tvTitle = new TextView(this);
            tvTitle.setText("TXaT");
            tvTitle.setTextColor(Color.WHITE);
            tvTitle.setTextSize(20);
            tvTitle.setTypeface(null, Typeface.BOLD);
            LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, logoSize);
            tvLp.gravity = Gravity.CENTER_VERTICAL;
            tvLp.setMargins(Math.round(8 * dp), 0, 0, 0);
            lyTitle.addView(tvTitle, tvLp);
            ToolbarLayoutParams tbLp = new ToolbarLayoutParams(Math.round(40 * dp));
            tbLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            tbLp.setMargins(Math.round(8 * dp), 0, 0, 0);
            // The title block is a horizontal row of a 32 dp logo with rounded corners and a bold
            // 20 sp name. Its toolbar layout params place it at the start edge with an 8 dp
            // margin.
            tb.addView(lyTitle, tbLp);

            // Right side: update badge + "(beta)" label
            TextView tvBeta = new TextView(this);
            // Gets no text or color here. Its id lets other code find it with findViewById.
            tvBeta.setId(R.id.txatUpdateBadge);
            tvBeta.setTextSize(12);
            tvBeta.setTypeface(null, Typeface.BOLD);
            tvBeta.setPadding(Math.round(8 * dp), Math.round(2 * dp), Math.round(8 * dp), Math.round(2 * dp));
            ToolbarLayoutParams badgeLp = new ToolbarLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            badgeLp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            badgeLp.setMargins(Math.round(4 * dp), 0, Math.round(4 * dp), 0);
            tb.addView(tvBeta, badgeLp);
            TextView tvBetaLabel = new TextView(this);
            tvBetaLabel.setText("(beta)");
            tvBetaLabel.setTextColor(Color.WHITE);
            tvBetaLabel.setTextSize(14);
            tvBetaLabel.setTypeface(null, Typeface.BOLD);
            ToolbarLayoutParams betaLp = new ToolbarLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            betaLp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            betaLp.setMargins(0, 0, Math.round(4 * dp), 0);
            tb.addView(tvBetaLabel, betaLp);

            TxatUi.applyToolbarBadge(this);
        }
        // Must come after the toolbar setup and before refreshContacts below, which queries the
        // database.
        database = new TxatDatabaseHelper(this);

        contactsList = (RecyclerView) findViewById(R.id.rvContacts);
        contactsList.setLayoutManager(new LinearLayoutManager(this));
        refreshContacts();
        setupFab();

        // Version footer
        TextView tvFooter = (TextView) findViewById(R.id.tvFooterVersion);
        if (tvFooter != null) {
            TxatUi.setVersionFooter(tvFooter);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu_contacts menu visible.
        getMenuInflater().inflate(R.menu.menu_contacts, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the settings item is handled here. Every other item goes to the superclass.
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Clears the reference only if it still points to this activity, so another activity's
        // registration is left in place.
        if (ForegroundActivity.current == this) {
            ForegroundActivity.current = null;
        }
        // Setting both listeners to null stops FCM callbacks from reaching this activity while it
        // is paused. onResume sets them again.
        TxatFirebaseMessagingService.setContactsChangedListener(null);
        TxatFirebaseMessagingService.setContactSyncListener(null);
    }

    @Override
    public final void onResume() {
        super.onResume();
        TxatFirebaseMessagingService.onActivityResumed(this);
        // Set on every resume and cleared in onPause, so it marks the activity as in the
        // foreground only between those two calls.
        ForegroundActivity.current = this;
        TxatUi.tintBars(this);
        setupFab();

        // Version footer
        TextView tvFooter = (TextView) findViewById(R.id.tvFooterVersion);
        if (tvFooter != null) {
            TxatUi.setVersionFooter(tvFooter);
        }

        ConversationRefresher.refresh(this);
        // Refresh contact list
        refreshContacts();

        // Background tasks
        executor.execute(new ContactsSyncTask(this, (byte) 4));
        // Queued on the single-thread executor, so these three tasks run one after another in this
        // order.
        executor.execute(new ContactsSyncTask(this, (byte) 7));
        executor.execute(new ContactsSyncTask(this, (byte) 1));

        // Register for contact updates from FCM
        TxatFirebaseMessagingService.setContactsChangedListener(new ContactsSyncTask(this, (byte) 5));
        // Listen for contact sync from FCM
        TxatFirebaseMessagingService.setContactSyncListener(new ContactsSyncTask(this, (byte) 6));
    }
}
