/*
 * Bundles fourteen numbered jobs, plus a default, into a single Runnable: the constructor stores
 * two untyped arguments and a kind byte, and run() switches on the kind, casting arg1 and arg2 to
 * the types that job needs. The jobs cover executor plumbing (serial queue handoff, thread
 * priority setup, Callable-to-Task bridging, lazy provider wiring) and app work such as retrying
 * pending chat messages through the relay, refreshing contacts from the vault, and downloading,
 * checking and installing an app update. Several jobs post follow-up work to the main thread, and
 * case 13 builds a new instance with kind 14, which the default branch handles.
 */
package unnamed;

import android.app.Activity;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.inject.Provider;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import javax.crypto.SecretKey;

import org.json.JSONObject;
import org.ixnolio.txat.ChatActivity;
import org.ixnolio.txat.ContactsActivity;
import org.ixnolio.txat.CryptoBox;
import org.ixnolio.txat.R;
import org.ixnolio.txat.RelaySender;
import org.ixnolio.txat.SettingsActivity;
import org.ixnolio.txat.TxatFirebaseMessagingService;
import org.ixnolio.txat.TxatIdentity;
import org.ixnolio.txat.VaultClient;

public final class TaskRunnable implements Runnable {
    /**
     * Meaning and required type depend on kind; passing the wrong type makes the cast in run()
     * throw ClassCastException.
     */
    public final Object arg1;
    public final Object arg2;
    /**
     * Selects the branch in run(): 0 to 13 each name a job, and any other value, including the 14
     * built by case 13, reaches the installer branch.
     */
    public final byte kind;

    public TaskRunnable(Object arg1, Object arg2, byte kind) {
        this.kind = kind;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    /**
     * Accepts a downloaded APK only if its archive parses, carries at least one signature,
     * declares this app's own package name, and has exactly the same set of signing certificates
     * as the installed package. Both sides become HashSets, so order and duplicates don't matter.
     * Any exception, for example from a failed package lookup, counts as a mismatch and returns
     * false.
     */
    private static boolean matchesInstalledSignature(Context context, File apkFile) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                    || !context.getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            PackageInfo installedInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
                return false;
            }
            return new HashSet<>(Arrays.asList(archiveInfo.signatures)).equals(new HashSet<>(Arrays.asList(installedInfo.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public final void run() {
        switch (kind) {
            // Runs the queued task and then, in finally, tells the SerialExecutor to start the
            // next one, so a task that throws still lets the queue advance while its exception
            // still leaves run().
            case 0: {
                SerialExecutor serialExecutor = (SerialExecutor) this.arg1;
                Runnable runnable = (Runnable) this.arg2;
                try {
                    runnable.run();
                } finally {
                    serialExecutor.scheduleNext();
                }
                return;
            }
            // Retries each of this chat's message rows still marked PENDING, but only when a peer
            // FCM token is stored. With no token, nothing is sent and only the UI task at the end
            // is posted.
            case 1: {
                ChatActivity chatActivity = (ChatActivity) this.arg1;
                String ownTxatId = (String) this.arg2;
                Handler handler = chatActivity.handler;
                try {
                    // A failing vault refresh is ignored so the retry still proceeds with whatever
                    // peer data is stored.
                    chatActivity.refreshPeerFromVault(false);
                } catch (Exception ignored) {
                }
                String peerFcmToken = TxatIdentity.getPeerFcmToken(chatActivity, chatActivity.peerTxatId);
                if (peerFcmToken != null && !peerFcmToken.isEmpty()) {
                    for (String[] message : chatActivity.database.getMessages(chatActivity.peerTxatId)) {
                        // Rows are string arrays, and a row qualifies when index 1 is "1" and
                        // index 3 is "PENDING". Index 0 is the id and 2 the plain text, while the
                        // optional 4 and 5 hold a millisecond timestamp and a type.
                        if ("1".equals(message[1]) && "PENDING".equals(message[3])) {
                            String messageId = message[0];
                            String plainText = message[2];
                            if (messageId != null && plainText != null) {
                                long timestampMillis = 0;
                                if (message.length > 4) {
                                    try {
                                        timestampMillis = Long.parseLong(message[4]);
                                    } catch (Exception ignored) {
                                    }
                                }
                                // A missing or unparsable timestamp stays 0. Example: 12345 ms
                                // becomes 12 s for the relay, while the archive gets 12 * 1000 =
                                // 12000, so the sub-second part is dropped in both.
                                long timestampSeconds = timestampMillis / ((long) 1000);
                                int messageType = 1;
                                if (message.length > 5) {
                                    try {
                                        messageType = Integer.parseInt(message[5]);
                                    } catch (Exception ignored) {
                                        messageType = 1;
                                    }
                                }
                                // Unparsable types and values outside 0 to 2, such as 7, fall back
                                // to 1, as does a row without index 5.
                                if (messageType < 0 || messageType > 2) {
                                    messageType = 1;
                                }
                                try {
                                    String peerPublicKey = TxatIdentity.getPeerPublicKey(chatActivity, chatActivity.peerTxatId);
                                    // Without a stored peer public key the row is skipped and left
                                    // unchanged here.
                                    if (peerPublicKey != null) {
                                        SecretKey conversationKey = TxatIdentity.getConversationKey(chatActivity, chatActivity.peerTxatId, peerPublicKey);
                                        // The text is encrypted with the per-conversation key and
                                        // Base64-encoded without line breaks; this one ciphertext
                                        // string goes to both the local archive and the relay.
                                        String cipherText = Base64.encodeToString(CryptoBox.encrypt(plainText, conversationKey), Base64.NO_WRAP);
                                        String peerTxatId = chatActivity.peerTxatId;
                                        String ownEmail = "";
                                        try {
                                            // Archive errors are swallowed so they never block the
                                            // relay send that follows.
                                            ArchivedChatRestorer.archiveMessage(chatActivity, peerTxatId, ownEmail, messageId, timestampSeconds * ((long) 1000), cipherText, conversationKey, messageType, 0, "PENDING");
                                        } catch (Exception archiveError) {
                                        }
                                        long peerId = TxatIdentity.getPeerId(chatActivity, chatActivity.peerTxatId);
                                        String relayPeerTxatId = chatActivity.peerTxatId;
                                        String ownPublicKey = TxatIdentity.getOrCreatePublicKey(chatActivity);
                                        ownEmail = chatActivity.resolveOwnEmail();
                                        String fcmToken = chatActivity.database.getFcmToken();
                                        String googleUserDisplayName = chatActivity.database.getGoogleUserDisplayName();
                                        String googleUserAvatar = chatActivity.database.getGoogleUserAvatar();
                                        RelayResult relayResult = RelaySender.sendToRelay("https://relay.example/app/dispatch.php", peerFcmToken, relayPeerTxatId, ownTxatId, ownPublicKey, ownEmail, fcmToken, googleUserDisplayName, googleUserAvatar, messageId, cipherText, timestampSeconds, peerId, messageType);
                                        // The relay result and message id go to
                                        // handleDispatchResult. An exception anywhere from key
                                        // lookup to sending is logged, and the loop moves on to
                                        // the next row.
                                        chatActivity.handleDispatchResult(relayResult, messageId);
                                    }
                                } catch (Exception e) {
                                    Log.e("ChatActivity", "retry failed for " + messageId, e);
                                }
                            }
                        }
                    }
                }
                // Posted after the loop whether or not any message was sent or failed.
                handler.post(new ChatUiTask(chatActivity, (byte) 3));
                return;
            }
            case 2: {
                // Hands a DeferredProvider its real provider, allowed only while delegate still
                // equals NOT_PROVIDED; a later call goes to DebugLog.fail instead.
                DeferredProvider deferredProvider = (DeferredProvider) this.arg1;
                Provider valueProvider = (Provider) this.arg2;
                if (deferredProvider.delegate == DeferredProvider.NOT_PROVIDED) {
                    DebugLog pendingHandler = null;
                    // Taking the pending handler, clearing it and setting the delegate all happen
                    // under the provider's lock, so code synchronizing on it sees them as one
                    // change.
                    synchronized (deferredProvider) {
                        pendingHandler = deferredProvider.pendingHandler;
                        deferredProvider.pendingHandler = null;
                        deferredProvider.delegate = valueProvider;
                    }
                    // fails if no handler was pending
                    pendingHandler.getClass();
                } else {
                    DebugLog.fail("provide() can be called only once.");
                }
                return;
            }
            case 3: {
                LazyValueSet lazyValueSet = (LazyValueSet) this.arg1;
                Provider provider = (Provider) this.arg2;
                // Before values exists the provider is queued in pendingProviders; afterwards it
                // is resolved at once with get() and the value added. The lock makes the check and
                // the update one step.
                synchronized (lazyValueSet) {
                    if (lazyValueSet.values == null) {
                        lazyValueSet.pendingProviders.add(provider);
                    } else {
                        lazyValueSet.values.add(provider.get());
                    }
                }
                return;
            }
            case 4: {
                // Refreshes only contacts missing a peer FCM token or public key, looking each up
                // in the vault by email and saving any usable fields returned. Contacts with no
                // resolvable email, or whose lookup returns null or throws, are skipped.
                ContactsActivity contactsActivity = (ContactsActivity) this.arg1;
                List contacts = (List) this.arg2;
                boolean changed = false;
                for (String[] contact : (List<String[]>) contacts) {
                    String contactId = contact[0];
                    String peerFcmToken = TxatIdentity.getPeerFcmToken(contactsActivity, contactId);
                    String peerPublicKey = TxatIdentity.getPeerPublicKey(contactsActivity, contactId);
                    if (peerFcmToken == null || peerFcmToken.isEmpty() || peerPublicKey == null || peerPublicKey.isEmpty()) {
                        String email = contactsActivity.resolveEmail(contactId, contact[1]);
                        if (email == null) {
                        } else {
                            try {
                                JSONObject lookup = VaultClient.lookup(email);
                                if (lookup == null) {
                                    continue;
                                }
                                // Empty strings, missing keys and the literal text "null" all
                                // count as absent, here and for each field below.
                                String remoteTxatId = lookup.optString("txatId", "");
                                if (remoteTxatId.length() > 0 && !"null".equals(remoteTxatId)) {
                                    // When the vault reports a different id the database migrates
                                    // the contact. Only if that returns a new id are the identity
                                    // records moved and contactId replaced, so the saves below use
                                    // the new id.
                                    if (!remoteTxatId.equals(contactId)) {
                                        String migratedId = contactsActivity.database.migrateContactTxatId(contactId, remoteTxatId);
                                        if (!contactId.equals(migratedId)) {
                                            TxatIdentity.migratePeer(contactsActivity, contactId, migratedId);
                                            contactId = migratedId;
                                            changed = true;
                                        }
                                    }
                                }
                                String remotePublicKey = lookup.optString("publicKey", null);
                                if (remotePublicKey != null && remotePublicKey.length() > 0 && !"null".equals(remotePublicKey)) {
                                    TxatIdentity.savePeerPublicKey(contactsActivity, contactId, remotePublicKey);
                                }
                                String remoteFcmToken = lookup.optString("fcmToken", null);
                                if (remoteFcmToken != null && remoteFcmToken.length() > 0 && !"null".equals(remoteFcmToken)) {
                                    TxatIdentity.savePeerFcmToken(contactsActivity, contactId, remoteFcmToken);
                                }
                                String remoteName = lookup.optString("name", null);
                                // Name and avatar are saved only when they differ from the stored
                                // value. Those writes and an id migration set changed, while
                                // saving a key or token alone does not.
                                if (remoteName != null && remoteName.length() > 0 && !"null".equals(remoteName) && !remoteName.equals(TxatIdentity.getPeerName(contactsActivity, contactId))) {
                                    TxatIdentity.savePeerName(contactsActivity, contactId, remoteName);
                                    contactsActivity.database.updateContactName(contactId, remoteName);
                                    changed = true;
                                }
                                String remoteAvatarUrl = lookup.optString("avatarUrl", null);
                                if (remoteAvatarUrl != null && remoteAvatarUrl.length() > 0 && !"null".equals(remoteAvatarUrl) && !remoteAvatarUrl.equals(TxatIdentity.getPeerAvatar(contactsActivity, contactId))) {
                                    TxatIdentity.savePeerAvatar(contactsActivity, contactId, remoteAvatarUrl);
                                    // This contact's peerCache entry is removed under the cache's
                                    // own lock after the new avatar is saved.
                                    synchronized (contactsActivity.peerCache) {
                                        contactsActivity.peerCache.remove(contactId);
                                        changed = true;
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
                // At most one follow-up task is posted to the main thread, after all contacts are
                // processed.
                if (changed) {
                    contactsActivity.mainHandler.post(new ContactsSyncTask(contactsActivity, (byte) 5));
                }
                return;
            }
            case 5: {
                // Shows the exception message in a long toast through the contact update error
                // string; Toast needs a thread with a Looper, such as the UI thread.
                ContactsActivity contactsActivity = (ContactsActivity) this.arg1;
                Exception exception = (Exception) this.arg2;
                Toast.makeText(contactsActivity, contactsActivity.getString(R.string.contact_update_error, exception.getMessage()), Toast.LENGTH_LONG).show();
                return;
            }
            case 6: {
                PriorityThreadFactory threadFactory = (PriorityThreadFactory) this.arg1;
                Runnable runnable = (Runnable) this.arg2;
                // The factory's priority and, when set, its StrictMode policy are applied to the
                // current thread before the wrapped task runs, so all of its work runs under them.
                android.os.Process.setThreadPriority(threadFactory.threadPriority);
                StrictMode.ThreadPolicy threadPolicy = threadFactory.threadPolicy;
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                runnable.run();
                return;
            }
            case 7: {
                // Bridges a Callable into a TaskCompletionSource so its outcome reaches whoever
                // holds that source's Task.
                Callable callable = (Callable) this.arg1;
                TaskCompletionSource completer = (TaskCompletionSource) this.arg2;
                try {
                    Object result = callable.call();
                    // A null result completes the task like any other. Completes only if no value
                    // was set yet; a task that already holds a value is left unchanged.
                    completer.trySetResult(result);
                } catch (Exception e) {
                    // Exceptions from call() fail the task instead of escaping the thread.
                    completer.trySetException(e);
                }
                return;
            }
            case 8: {
                ImageDownload.completeDownload((ImageDownload) this.arg1, (TaskCompletionSource) this.arg2);
                return;
            }
            case 9: {
                JobInfoSchedulerService jobInfoSchedulerService = (JobInfoSchedulerService) this.arg1;
                JobParameters jobParameters = (JobParameters) this.arg2;
                // Reports the job done with false, meaning no reschedule is requested.
                jobInfoSchedulerService.jobFinished(jobParameters, false);
                return;
            }
            case 10: {
                ResourcesCompat.FontCallback fontCallback = (ResourcesCompat.FontCallback) this.arg1;
                Typeface typeface = (Typeface) this.arg2;
                fontCallback.onFontRetrieved(typeface);
                return;
            }
            case 11: {
                SettingsActivity settingsActivity = (SettingsActivity) this.arg1;
                Exception exception = (Exception) this.arg2;
                // Same long-toast error report as case 5, but with the data update error string.
                Toast.makeText(settingsActivity, settingsActivity.getString(R.string.data_update_error, exception.getMessage()), Toast.LENGTH_LONG).show();
                return;
            }
            case 12: {
                TxatFirebaseMessagingService.addContactInBackground((TxatFirebaseMessagingService) this.arg1, (String) this.arg2);
                return;
            }
            case 13: {
                Context context = (Context) this.arg1;
                Activity activity = (Activity) this.arg2;
                boolean testChannel = false;
                // Update state 3 (a test build) selects the test APK.
                if (ContactSyncNotifier.getUpdateState(context) == 3) {
                    testChannel = true;
                }
                String fallbackUrl;
                // Downloads the update APK from the primary host and keeps it only if its
                // signature check passes; a rejected file is deleted.
                File apkFile = UpdateDownloader.downloadApk(context, testChannel ? "https://relay.example/app/TXaT_TEST.apk" : "https://relay.example/app/TXaT.apk");
                if (apkFile != null && !matchesInstalledSignature(context, apkFile)) {
                    apkFile.delete();
                    apkFile = null;
                }
                // The fallback to the AppHelpers.localBase() host runs only when the primary
                // attempt left no accepted file, and it requests the same channel's file name.
                if (apkFile == null) {
                    if (testChannel) {
                        fallbackUrl = AppHelpers.localBase() + "/app/TXaT_TEST.apk";
                    } else {
                        fallbackUrl = AppHelpers.localBase() + "/app/TXaT.apk";
                    }
                    apkFile = UpdateDownloader.downloadApk(context, fallbackUrl);
                    if (apkFile != null && !matchesInstalledSignature(context, apkFile)) {
                        apkFile.delete();
                        apkFile = null;
                    }
                }
                // The result goes to the UI thread: a TokenRegistrationTask of kind 3 when no APK
                // was accepted, otherwise this class with kind 14 to start installing.
                if (apkFile == null) {
                    activity.runOnUiThread(new TokenRegistrationTask(context, (byte) 3));
                } else {
                    activity.runOnUiThread(new TaskRunnable(activity, apkFile, (byte) 14));
                }
                return;
            }
            default: {
                Activity activity = (Activity) this.arg1;
                File apkFile = (File) this.arg2;
                try {
                    // Without permission to install packages, a hint toast is shown and the system
                    // screen for granting it to this package is opened; installation isn't started
                    // in that case.
                    if (!activity.getPackageManager().canRequestPackageInstalls()) {
                        Toast.makeText(activity, R.string.update_install_permission, Toast.LENGTH_LONG).show();
                        activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName())));
                    } else {
                        // The file is passed as a content URI that the installer may read.
                        Uri apkUri = FileProvider.getUriForFile(activity, "org.ixnolio.txat.fileprovider", apkFile);
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        // Without this read grant the installer couldn't open the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(intent);
                    }
                } catch (Exception e) {
                    // Any failure, such as a FileProvider authority that doesn't cover the file's
                    // path, is logged and reported with the download-failed toast.
                    Log.e("TxatUpdater", "No se pudo abrir el instalador", e);
                    Toast.makeText(activity, R.string.update_download_failed, Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }
}
