/*
 * Robolectric tests that open SettingsActivity, press its buttons and check the resulting dialogs,
 * toasts, started intents, stored preferences and local database rows. TestEnv supplies the
 * server, the key store and the sign-in. Work that the screen does off the main thread is awaited
 * with waitFor, which alternates short sleeps with running the main looper's queued tasks. Dialogs
 * are always read through the most recently shown AlertDialog, so each check has to come right
 * after the click that opens its dialog.
 */
package org.ixnolio.txat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;

import java.net.ServerSocket;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.LocaleHelper;
import unnamed.SettingsClickListener;

/** The settings screen and its buttons (SettingsClickListener kinds 0 to 8), against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Before
    public void setUp() throws Exception {
        // This resets the local base property for every test, even though the server itself is
        // only created once.
        TestEnv.start();
    }

    private static ActivityController<SettingsActivity> open() {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and their listeners are attached.
        return Robolectric.buildActivity(SettingsActivity.class).setup();
    }

    private static AlertDialog dialog() {
        // This returns whichever dialog was shown last, across every test step, not the dialog of
        // a particular button.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String text(SettingsActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /** Lets background threads finish what they post to the main thread. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // There are at most 200 rounds of 50 ms, about 10 seconds. Idling the paused main looper
        // runs whatever the background threads posted to it. The assertTrue after the loop fails
        // the test if the condition never became true.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    @Test
    public void screenShowsTitleVersionAccountAndFetchesTheHttpsPhoto() throws Exception {
        SettingsActivity settings = open().get();
        // Before anyone signs in, both account fields show the not_available text.
        assertEquals(settings.getString(R.string.not_available), text(settings, R.id.tvUserEmail));
        assertEquals(settings.getString(R.string.not_available), text(settings, R.id.tvUserName));

        TestEnv.signIn(settings, "set-screen@example.com", "Sara");
        // The Google account as the sign-in leaves it, with an https photo on a local port.
        try (ServerSocket photoHost = new ServerSocket(0)) {
            // accept() gives up after 10 seconds, so a screen that never requests the photo fails
            // the test and does not hang it.
            photoHost.setSoTimeout(10000);
            zbn.zbc(settings).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, GoogleSignInAccount.zaa(null, null,
                    "set-screen@example.com", "Sara", null, null,
                    Uri.parse("https://127.0.0.1:" + photoHost.getLocalPort() + "/me.jpg"), 0L, "sara", new HashSet<>()));
            // The reopened screen reads the account and connects for the photo. The accept() that
            // follows proves the connection was made, and closing it leaves the fetch without an
            // answer.
            settings = open().get();
            photoHost.accept().close();
        } finally {
            zbn.zbc(settings).zbd();
        }
        Toolbar toolbar = settings.findViewById(R.id.toolbar);
        assertEquals(settings.getString(R.string.settings), String.valueOf(toolbar.getTitle()));
        // The subtitle shows the same version label that TxatUi builds.
        assertEquals(TxatUi.getVersionLabel(settings), String.valueOf(toolbar.getSubtitle()));
        assertEquals("set-screen@example.com", text(settings, R.id.tvUserEmail));
        assertEquals("Sara", text(settings, R.id.tvUserName));
    }

    @Test
    public void chosenLanguageIsStoredAndAppliedToTheRecreatedScreen() {
        ActivityController<SettingsActivity> controller = open();
        // After pick 1 the button reads Idioma, and after pick 2 it reads Language, so the label
        // follows the language just chosen; item 0 is never picked.
        String[] shown = {"Idioma", "Language"};
        for (int pick = 1; pick <= 2; pick++) {
            controller.get().findViewById(R.id.btnLanguage).performClick();
            assertEquals(3, shadowOf(dialog()).getItems().length);
            shadowOf(dialog()).clickOnItem(pick);
            // Idling runs the screen's queued work, so the label and the stored language can be
            // checked straight away.
            shadowOf(Looper.getMainLooper()).idle();
            // LANGUAGES uses the same positions as the dialog's items.
            assertEquals(SettingsClickListener.LANGUAGES[pick], LocaleHelper.getLanguage(controller.get()));
            assertEquals(shown[pick - 1], text(controller.get(), R.id.btnLanguage));
        }
    }

    @Test
    public void chosenThemeIsStoredAndRecoloursTheScreen() {
        ActivityController<SettingsActivity> controller = open();
        // The toolbar's colour is captured before the change, to show later that the theme really
        // changed it.
        int before = ((ColorDrawable) controller.get().findViewById(R.id.toolbar).getBackground()).getColor();
        controller.get().findViewById(R.id.btnTheme).performClick();
        // Item 3 is the red theme, as the assertion after it confirms.
        shadowOf(dialog()).clickOnItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TxatUi.THEME_RED, TxatUi.getTheme(controller.get()));
        int after = ((ColorDrawable) controller.get().findViewById(R.id.toolbar).getBackground()).getColor();
        // Under the red theme the toolbar takes TxatUi.HEADER, and the earlier assertion shows the
        // starting theme had a different colour.
        assertEquals(TxatUi.HEADER, after);
        assertNotEquals(before, after);
    }

    @Test
    public void helpShareFeedbackAndPrivacyDoWhatTheirNamesSay() {
        SettingsActivity settings = open().get();
        settings.findViewById(R.id.btnHelp).performClick();
        assertEquals(settings.getString(R.string.help_text), shadowOf(dialog()).getMessage().toString());
        settings.findViewById(R.id.btnShare).performClick();
        // Share goes through a chooser, so the SEND intent is found inside the started intent's
        // EXTRA_INTENT.
        Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(settings.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
        settings.findViewById(R.id.btnFeedback).performClick();
        // Feedback starts a SENDTO intent with a mailto address directly, with no chooser around
        // it.
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        settings.findViewById(R.id.btnPrivacy).performClick();
        assertEquals(settings.getString(R.string.privacy_text), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void refreshDataAppliesTheSnapshotAsTheContactsSyncOrShowsTheCause() throws Exception {
        SettingsActivity settings = open().get();
        // Nobody is signed in here, so the refresh ends with the data_update_error toast, which
        // carries vault_error as its cause.
        VaultClient.registerSelf("", "txat_set_unknown", null, null, null, null);
        settings.findViewById(R.id.btnRefreshData).performClick();
        // The refresh runs in the background, so the test waits for a toast to appear before
        // reading it.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(settings.getString(R.string.data_update_error, settings.getString(R.string.vault_error)),
                ShadowToast.getTextOfLatestToast());

        VaultClient.registerSelf("set-bo@example.com", "txat_set_bo", "tok-bo", "Bo", null, "keyBo");
        VaultClient.registerSelf("set-cy@example.com", "txat_set_cy", "tok-cy", "Cy", null, "keyCy");
        TestEnv.signIn(settings, "set-al@example.com", "Al");
        // These are the server's contact list and block list for the signed-in user, which the
        // refresh copies into the local tables.
        VaultClient.addContact("set-bo@example.com");
        VaultClient.addBlocked("set-cy@example.com");
        settings.findViewById(R.id.btnRefreshData).performClick();
        // The test waits until both the contact row and the blocked row are present locally.
        waitFor(() -> settings.database.contactExists("txat_set_bo") && settings.database.isBlocked("txat_set_cy"));
        // The refresh also stores the contact's public key from the snapshot.
        assertEquals("keyBo", TxatIdentity.getPeerPublicKey(settings, "txat_set_bo"));
    }

    @Test
    public void tappedBlockedUserIsUnblockedHereAndOnTheServer() throws Exception {
        SettingsActivity settings = open().get();
        VaultClient.registerSelf("set-bea@example.com", "txat_set_bea", "tok-bea", "Bea", null, "keyBea");
        TestEnv.signIn(settings, "set-ona@example.com", "Ona");
        VaultClient.addBlocked("set-bea@example.com");
        // The blocked list gets two kinds of entries: a blocked contact, shown as name and e-mail,
        // and a blocked unknown sender, shown by txatId and e-mail.
        settings.database.addContact("txat_set_bea", "Bea", "set-bea@example.com");
        settings.database.setBlocked("txat_set_bea", true);
        settings.database.handleUnknownDecision("block", "txat_set_uli", "uli@example.com");

        settings.findViewById(R.id.btnBlocked).performClick();
        assertEquals("Bea (set-bea@example.com)", shadowOf(dialog()).getItems()[0].toString());
        assertEquals("txat_set_uli (uli@example.com)", shadowOf(dialog()).getItems()[1].toString());
        // Tapping an entry unblocks it locally at once, which is checked synchronously, while the
        // server update finishes in the background.
        shadowOf(dialog()).clickOnItem(0);
        assertFalse(settings.database.isBlocked("txat_set_bea"));
        // Once the server's block list is empty, the server also lists this peer as a contact.
        waitFor(() -> VaultClient.fetchMySnapshot().blockedContacts.isEmpty());
        assertEquals("txat_set_bea", VaultClient.fetchMySnapshot().contacts.get(0).optString("txatId"));

        // A new dialog lists only the remaining entry, and clicking it leaves the message shown
        // when the list is empty.
        assertEquals(1, shadowOf(dialog()).getItems().length);
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(settings.getString(R.string.blocked_users_empty), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void logoutAsksForConfirmation() {
        SettingsActivity settings = open().get();
        settings.findViewById(R.id.btnLogout).performClick();
        // Logging out only asks for confirmation; nothing is confirmed here.
        assertEquals(settings.getString(R.string.logout_confirm), shadowOf(dialog()).getMessage().toString());
    }
}
