/*
 * Drives update notices and admin messages from push to screen. push turns key/value pairs into a
 * RemoteMessage for a freshly set-up TxatFirebaseMessagingService. The tests then read
 * ContactSyncNotifier's update state, preferences, bar colours, toolbar text and posted
 * notifications. inFront switches the reported process importance, so the same push takes the
 * in-app path or the notification path. serveApk prepares a download whose package name and
 * signature the install step checks, and waitFor polls while idling the main looper until
 * background work shows its result.
 */
package org.ixnolio.txat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ChatServer;
import unnamed.AppHelpers;
import unnamed.ContactSyncNotifier;
import unnamed.ForegroundActivity;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestEnv.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // cachedLatestBuild is reset here so a value set by an earlier test in the same JVM does
        // not carry over.
        ContactSyncNotifier.cachedLatestBuild = null;
        // Every test starts with the app reported in front; the tests that need the background
        // call inFront(false) themselves.
        inFront(true);
    }

    private void inFront(boolean front) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    /**
     * Arguments are read as key, value pairs, so ("type", "txat.update_none") adds one entry; an
     * odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private void push(String... keyValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("server@fcm.example");
        for (int i = 0; i < keyValues.length; i += 2) message.addData(keyValues[i], keyValues[i + 1]);
        Robolectric.setupService(TxatFirebaseMessagingService.class).onMessageReceived(message.build());
    }

    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /**
     * Tries up to 400 times, 25 ms apart, about ten seconds, idling the main looper each time. It
     * returns quietly on timeout, leaving the following assertion to report the failure.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ContactsActivity contacts(String email) {
        // Sign-in is done before setup, which is when the screen's onCreate runs.
        TestEnv.signIn(app, email, "Upd");
        return Robolectric.buildActivity(ContactsActivity.class).setup().get();
    }

    /** Registers what the package manager reads from the archive at the download path, and the installed app's certificate. */
    private File serveApk(String name, String archivePackage) throws Exception {
        // The archive is written into TestEnv.apkFolder under the given name. The server later
        // answers /app/TXaT.apk with 200, so files placed there can be downloaded.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(TestEnv.apkFolder, name)))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[]{3, 0, 8, 0});
        }
        // The installed app and the archive get the same certificate, so only the package name
        // decides whether a downloaded file is accepted.
        Signature cert = new Signature(new byte[]{1, 2, 3, 4});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{cert};
        // Archive info is keyed by the path under the cache folder where the download is saved,
        // not by the file written above; that path is returned so a test can check whether the
        // file was deleted.
        File target = new File(app.getCacheDir(), name);
        PackageInfo archive = new PackageInfo();
        archive.packageName = archivePackage;
        archive.signatures = new Signature[]{cert};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(target.getPath(), archive);
        return target;
    }

    @Test
    public void updatePushesPaintBarsBadgeAndTitle() {
        ActivityController<ContactsActivity> controller = Robolectric.buildActivity(ContactsActivity.class);
        TestEnv.signIn(app, "upd1@example.com", "Upd");
        ContactsActivity screen = controller.setup().get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        TextView badge = screen.findViewById(R.id.txatUpdateBadge);
        // The original status bar colour and title are kept so the update_none push at the end can
        // be checked to restore them.
        int header = screen.getWindow().getStatusBarColor();
        CharSequence title = toolbar.getTitle();

        push("type", "txat.update_available", "latestBuild", "1789311600");
        // The pushes map to states as follows: update_available gives 1, update_required 2,
        // update_test 3 and update_none 0.
        assertEquals(1, ContactSyncNotifier.getUpdateState(screen));
        assertEquals("1789311600", screen.getSharedPreferences("txat_update_state", 0).getString("latest_build", null));
        assertEquals(TxatUi.BAR_UPDATE, screen.getWindow().getStatusBarColor());
        assertEquals(screen.getString(R.string.update_badge_available), badge.getText().toString());
        assertEquals(TxatUi.BAR_UPDATE, badge.getCurrentTextColor());
        assertEquals(screen.getString(R.string.update_notice_short), toolbar.getTitle().toString());

        push("type", "txat.update_test", "testBuild", "1789311700");
        assertEquals(3, ContactSyncNotifier.getUpdateState(screen));
        assertEquals(TxatUi.BAR_TEST, screen.getWindow().getStatusBarColor());
        assertEquals(screen.getString(R.string.update_badge_test), badge.getText().toString());
        // Pausing and resuming the screen is what makes the footer show the test label, "<version>
        // · TEST".
        controller.pause().resume();
        assertEquals(TxatUi.getVersionLabel(screen) + " \u00b7 TEST",
                ((TextView) screen.findViewById(R.id.tvFooterVersion)).getText().toString());

        // In the background only the required state notifies, unless the push is manual.
        inFront(false);
        push("type", "txat.update_available", "latestBuild", "1789311600");
        // With the app in the background, a plain update_available push posts nothing under id
        // 10001. The same push with manual set to 1 stores the notice text and posts that
        // notification. update_required posts under id 9999 without a manual flag.
        assertNull(notification(10001));
        push("type", "txat.update_available", "latestBuild", "1789311600", "manual", "1");
        assertEquals(screen.getString(R.string.update_notification_available), app.getSharedPreferences("txat_admin_notice", 0).getString("text", null));
        assertNotNull(notification(10001));
        push("type", "txat.update_required", "latestBuild", "1789311600");
        assertEquals(2, ContactSyncNotifier.getUpdateState(screen));
        assertNotNull(notification(9999));

        inFront(true);
        push("type", "txat.update_required", "latestBuild", "1789311600");
        // Back in front, the required state colours the toolbar's own background as well as the
        // status bar.
        assertEquals(TxatUi.BAR_REQUIRED, ((android.graphics.drawable.ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(screen.getString(R.string.update_notice_required_short), toolbar.getTitle().toString());
        push("type", "txat.update_none");
        assertEquals(0, ContactSyncNotifier.getUpdateState(screen));
        // update_none undoes everything the earlier pushes changed: status bar colour, badge
        // visibility and toolbar title.
        assertEquals(header, screen.getWindow().getStatusBarColor());
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals(String.valueOf(title), String.valueOf(toolbar.getTitle()));
    }

    @Test
    public void adminNoticeShowsInFrontElseNotificationOpeningContacts() {
        ContactsActivity screen = contacts("upd2@example.com");
        push("type", "txat.admin_message", "title", "Mantenimiento", "text", "El servidor para a las 22:00");
        assertEquals("Mantenimiento", app.getSharedPreferences("txat_admin_notice", 0).getString("title", null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("El servidor para a las 22:00", shadowOf(dialog).getMessage().toString());
        assertNull(notification(10001));

        inFront(false);
        push("type", "txat.admin_message", "title", "Aviso 2", "text", "Nueva política");
        Notification n = notification(10001);
        assertEquals("Aviso 2", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntents()[0];
        assertEquals(ContactsActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void badgeTapDownloadsCheckedApkAndOpensInstaller() throws Exception {
        ContactsActivity screen = contacts("upd3@example.com");
        // A required build older than this one offers the downgrade dialog instead.
        ContactSyncNotifier.saveUpdateState(screen, 2, "1789311500");
        TxatUi.tintBars(screen);
        screen.findViewById(R.id.txatUpdateBadge).performClick();
        // State 2 with the older build opens the downgrade dialog, not the download dialog.
        assertEquals(screen.getString(R.string.update_downgrade_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // The test state fetches the test build.
        File apk = serveApk("TXaT_TEST.apk", app.getPackageName());
        // Allowing package installs lets the positive button lead to the installer rather than to
        // settings.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ContactSyncNotifier.saveUpdateState(screen, 3, "1789311700");
        TxatUi.tintBars(screen);
        screen.findViewById(R.id.txatUpdateBadge).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.update_dialog_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);

        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI from the app's file provider under its updates path,
        // with the APK MIME type, instead of a file path.
        assertEquals("content://org.ixnolio.txat.fileprovider/updates/TXaT_TEST.apk", install.getData().toString());
        // The download is compared by length with the file served, so a truncated copy would fail
        // here.
        assertEquals(apk.length(), new File(TestEnv.apkFolder, "TXaT_TEST.apk").length());

        // Installs not allowed: the unknown-sources settings instead.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // The listener is called directly with the same dialog; with installs refused, the started
        // activity is the unknown-sources settings screen instead of the installer.
        new unnamed.UpdateDialogListener(screen, (byte) 0).onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void downloadedApkOfAnotherPackageIsDeletedAndReportedFailed() throws Exception {
        ContactsActivity screen = contacts("upd5@example.com");
        // The archive reports a different package name with a matching certificate, so only the
        // package check can reject it.
        File apk = serveApk("TXaT.apk", "com.example.other");
        ContactSyncNotifier.saveUpdateState(screen, 1, "1789311600");
        new unnamed.UpdateDialogListener(screen, (byte) 0).onClick(null, DialogInterface.BUTTON_POSITIVE);
        String failed = screen.getString(R.string.update_download_failed);
        // The toast comes from the download thread's result, so the test waits until its text
        // matches before asserting.
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertFalse(apk.exists());
        // A rejected download starts no activity, so no installer is opened.
        assertNull(shadowOf(screen).getNextStartedActivity());
        // It failed for its package, not for want of a file to download.
        assertEquals(200, ((HttpURLConnection) new URL(AppHelpers.localBase() + "/app/TXaT.apk").openConnection()).getResponseCode());
    }

    @Test
    public void sendRefusedForOldBuildShowsRequiredState() throws Exception {
        TestEnv.Peer peer = new TestEnv.Peer(app, "upd4-peer@example.com", "Par");
        TestEnv.signIn(app, "upd4@example.com", "Upd");
        new TxatDatabaseHelper(app).addContact(peer.txatId, "Par", peer.email);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("peer_txat_id", peer.txatId)).setup().get();
        // The server's minimum build is set one above this app's VERSION_CODE so the send is
        // refused for age. It is cleared right after send so later tests see no minimum.
        System.setProperty(ChatServer.MIN_BUILD_PROPERTY, String.valueOf(BuildConfig.VERSION_CODE + 1));
        String id = ChatJobsTest.send(chat, "hola");
        System.clearProperty(ChatServer.MIN_BUILD_PROPERTY);
        // The refused send leaves the message marked FAILED, turns the chat's bars to the required
        // state and shows a toast that ends with the web APK hint.
        assertEquals("FAILED", new TxatDatabaseHelper(app).getMessageStatus(id));
        assertEquals(TxatUi.BAR_REQUIRED, chat.getWindow().getStatusBarColor());
        assertEquals(chat.getString(R.string.update_notice_required_short), chat.getTitle().toString());
        assertEquals("This build is too old. " + chat.getString(R.string.download_web_apk), ShadowToast.getTextOfLatestToast());
        assertEquals(chat, ForegroundActivity.current);
    }
}
