/*
 * Robolectric tests of LoginActivity sign-in, logout from SettingsActivity, and how
 * TxatFirebaseMessagingService handles session-killed pushes and new tokens. Google's sign-in is
 * answered through GoogleSignInService.answer, and the googleAccount helper leaves a signed-in
 * account behind. Work that runs off the main thread is awaited either by waiting on
 * login.executor or by polling with short sleeps and main-looper idles.
 */
package org.ixnolio.txat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.GoogleSignInService;
import unnamed.SessionFlags;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestEnv.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void firstLaunchShowsSignInScreenWithVersionSubtitle() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView subtitle = login.findViewById(R.id.tvSubtitle);
        // The subtitle must be the E2EE subtitle string followed by the app's version name and
        // code.
        assertEquals(login.getString(R.string.subtitle_e2ee) + " · v0.6.89 (1789311566)", subtitle.getText().toString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void googleSignInStoresUserRegistersAndOpensContacts() throws Exception {
        // Saved before sign-in so the registration must carry this token, as checked at the end.
        new TxatDatabaseHelper(app).saveFcmToken("token-lia");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnGoogleSignIn).performClick();
        ShadowActivity shadow = shadowOf(login);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        shadow.getNextStartedActivity(); // the sign-in request itself
        // Answers with a mixed-case address; it is stored and registered in lowercase.
        shadow.receiveResult(request, Activity.RESULT_OK, GoogleSignInService.answer(login, request, "Lia@Example.com"));
        // Waits for the executor's pending work, then runs what it posted to the main thread.
        login.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ContactsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals("lia@example.com", new TxatDatabaseHelper(app).getGoogleUserEmail());
        assertEquals("lia@example.com", TxatIdentity.getOwnEmail(app));
        JSONObject entry = VaultClient.lookup("lia@example.com");
        assertEquals(TxatIdentity.getOrCreateTxatId(app), entry.optString("txatId"));
        assertEquals("token-lia", entry.optString("fcmToken"));
        assertEquals(TxatIdentity.getOrCreatePublicKey(app), entry.optString("publicKey"));
    }

    @Test
    public void storedUserGoesStraightToContacts() {
        // With a user already stored, the login screen forwards to contacts at once and finishes.
        new TxatDatabaseHelper(app).saveGoogleUser("sub-kept", "kept@jlogin.test", "Kept");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(ContactsActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void cancelledSignInStaysOnLoginAndSaysWhy() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnGoogleSignIn).performClick();
        ShadowActivity shadow = shadowOf(login);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        shadow.getNextStartedActivity();
        // A cancel without data is reported with the text of the INTERNAL_ERROR status code.
        shadow.receiveResult(request, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(login.getString(R.string.sign_in_failed, GoogleSignInStatusCodes.getStatusCodeString(CommonStatusCodes.INTERNAL_ERROR)),
                ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // Nothing is started, and no user is stored.
        assertNull(shadow.getNextStartedActivity());
        assertFalse(new TxatDatabaseHelper(app).hasGoogleUser());
    }

    @Test
    public void logoutFromSettingsClearsUserAndNotificationsAndReturnsToLogin() {
        TestEnv.signIn(app, "out@jlogin.test", "Out");
        // Leaves a signed-in Google account so the asserts can show that logout signs it out.
        googleAccount("out@jlogin.test");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // A posted notification, which logout must clear.
        notifications.notify(7, new Notification.Builder(app, "c").setSmallIcon(R.drawable.ic_txat_logo).build());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btnLogout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new TxatDatabaseHelper(app).hasGoogleUser());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertNull(GoogleSignIn.getLastSignedInAccount(app));
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The flags must be exactly new task and clear task, so the back stack is replaced.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void sessionKilledElsewhereSignsOutOnceAndBringsLoginBack() throws Exception {
        TestEnv.signIn(app, "killed@jlogin.test", "Killed");
        googleAccount("killed@jlogin.test");
        SessionFlags.signOutStarted = true; // a sign-out already under way: no second one
        push(sessionKilled("txat_other_device"));
        // The first push changed nothing, because a sign-out was already under way.
        assertTrue(new TxatDatabaseHelper(app).hasGoogleUser());
        SessionFlags.signOutStarted = false;
        ShadowToast.reset();
        push(sessionKilled("txat_other_device"));
        // The toast names the device given in the push's "newName".
        String expected = app.getString(R.string.session_used_elsewhere, "Pixel");
        // Polls up to 200 times at 20 ms, about 4 seconds, because the sign-out runs off the main
        // thread.
        for (int i = 0; i < 200 && !expected.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
        assertFalse(new TxatDatabaseHelper(app).hasGoogleUser());
        assertNull(GoogleSignIn.getLastSignedInAccount(app));
        // Login is started from the application context, and the flag is cleared once the sign-out
        // finishes.
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(SessionFlags.signOutStarted);
    }

    @Test
    public void sessionKilledNamingThisDeviceIsIgnored() throws Exception {
        String own = TestEnv.signIn(app, "same@jlogin.test", "Same");
        SessionFlags.signOutStarted = false;
        ShadowToast.reset();
        // The push names this device's own id, so no sign-out, toast or activity start follows.
        push(sessionKilled(own));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new TxatDatabaseHelper(app).hasGoogleUser());
        assertFalse(SessionFlags.signOutStarted);
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void newPushTokenIsSavedAndRegistered() throws Exception {
        TestEnv.signIn(app, "token@jlogin.test", "Tok");
        Robolectric.setupService(TxatFirebaseMessagingService.class).onNewToken("fresh-token");
        // The token is saved before onNewToken returns, but it reaches the server later.
        assertEquals("fresh-token", new TxatDatabaseHelper(app).getFcmToken());
        String registered = null;
        for (int i = 0; i < 200 && !"fresh-token".equals(registered); i++) {
            Thread.sleep(20);
            // Each lookup is invalidated first so it asks the server again instead of reusing a
            // cached entry.
            VaultClient.invalidateLookup("token@jlogin.test");
            registered = VaultClient.lookup("token@jlogin.test").optString("fcmToken");
        }
        assertEquals("fresh-token", registered);
    }

    /** The account Google's sign-in service keeps for the app once signed in. */
    private void googleAccount(String email) {
        Intent request = GoogleSignIn.getClient(app, GoogleSignInOptions.DEFAULT_SIGN_IN).getSignInIntent();
        // Answering the sign-in intent records the account as the last signed-in one.
        GoogleSignInService.answer(app, request, email);
        assertNotNull(GoogleSignIn.getLastSignedInAccount(app));
    }

    private static RemoteMessage sessionKilled(String newTxatId) {
        // Carries the push type, the new device's txatId and its name, "Pixel".
        return new RemoteMessage.Builder("server@txat").addData("type", "txat.session_killed")
                .addData("newTxatId", newTxatId).addData("newName", "Pixel").build();
    }

    private static void push(RemoteMessage message) {
        // Each push goes to a newly set-up service instance.
        Robolectric.setupService(TxatFirebaseMessagingService.class).onMessageReceived(message);
    }
}
