/*
 * Handles a click according to a one-byte kind fixed at construction. Kind 0 opens an add-contact
 * chooser, kind 1 starts Google sign-in, and any other kind may open an update prompt. The kind
 * also fixes which activity type is expected, because branches 0 and 1 cast the stored activity.
 * The update branch reads the update state and latest known build through ContactSyncNotifier and
 * caches the build string in its static field. It then picks between a downgrade dialog and a
 * plain update dialog, wired to UpdateDialogListener kinds 0, 1 and 2.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.ixnolio.txat.ContactsActivity;
import org.ixnolio.txat.LoginActivity;
import org.ixnolio.txat.R;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; every value other than 0 and 1 falls to the update branch.
     */
    public final byte kind;
    public final Activity activity;

    public ActionClickListener(Activity activity, byte kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        byte kind = this.kind;
        Activity activity = this.activity;
        switch (kind){
            case 0: {
                // Kind 0 requires a ContactsActivity; any other activity type throws
                // ClassCastException here.
                ContactsActivity ca = (ContactsActivity) activity;
                DialogBuilder builder = new DialogBuilder(ca);
                DialogParams params = builder.params;
                params.title = ca.getString(R.string.add_contact);
                // The two items appear in this order, so their positions are 0 for picking from
                // contacts and 1 for entering an email.
                params.items = new String[]{ca.getString(R.string.from_contacts), ca.getString(R.string.by_email)};
                params.itemClickListener = new DialogClickListener2(ca, (byte) 0);
                params.negativeButtonText = ca.getString(R.string.cancel);
                builder.show();
                break;
            }
            case 1: {
                LoginActivity la = (LoginActivity) activity;
                // Kind 1 requires a LoginActivity; the sign-in result comes back through its
                // signInLauncher, not through this listener.
                Intent signInIntent = la.googleSignInClient.getSignInIntent();
                la.signInLauncher.launch(signInIntent);
                break;
            }
            default: {
                int us = ContactSyncNotifier.getUpdateState(activity);
                // Update states other than 1, 2 and 3 make the click do nothing.
                if (us == 1 || us == 2 || us == 3) {

                    String latestBuildStr = ContactSyncNotifier.cachedLatestBuild;
                    // A null cache means the value was not read yet or the stored preference is
                    // absent; in the absent case the read repeats on the next click.
                    if (latestBuildStr == null) {
                        latestBuildStr = activity.getSharedPreferences("txat_update_state", 0)
                                .getString("latest_build", null);
                        ContactSyncNotifier.cachedLatestBuild = latestBuildStr;
                    }
                    // 0 stands for unknown: a missing or unparsable value such as "abc" leaves it
                    // at 0, which rules out the downgrade dialog, while " 42 " is trimmed and
                    // parsed as 42.
                    int latestBuild = 0;
                    if (latestBuildStr != null) {
                        try {
                            latestBuild = Integer.parseInt(latestBuildStr.trim());
                        } catch (NumberFormatException ignored) { }
                    }

                    // 1789311566 is the number of this build
                    boolean isDowngrade = us == 2
                            && latestBuild > 0 && 1789311566 > latestBuild;

                    // A downgrade needs state 2 plus a positive stored build lower than this
                    // build, so state 2 with latest 42 shows this dialog. States 1 and 3 always
                    // get the plain update dialog.
                    if (isDowngrade) {
                        DialogBuilder b = new DialogBuilder(activity);
                        b.setTitle(R.string.update_downgrade_title);
                        DialogParams params = b.params;
                        params.message = activity.getString(R.string.update_downgrade_message, String.valueOf(latestBuild));
                        b.setPositiveButton(R.string.update_downgrade_uninstall,
                                new UpdateDialogListener(activity, (byte) 1));
                        UpdateDialogListener downloadListener = new UpdateDialogListener(activity, (byte) 2);
                        // The neutral button offers the download through listener kind 2, next to
                        // uninstall on kind 1 and a plain dismiss on the negative button.
                        params.neutralButtonText = params.context.getText(R.string.update_downgrade_download);
                        params.neutralButtonListener = downloadListener;
                        b.setNegativeButton(R.string.update_dialog_no);
                        b.show();
                    } else {
                        DialogBuilder b = new DialogBuilder(activity);
                        b.setTitle(R.string.update_dialog_title);
                        DialogParams params = b.params;
                        params.message = params.context.getText(R.string.update_dialog_message);
                        b.setPositiveButton(R.string.update_dialog_yes,
                                new UpdateDialogListener(activity, (byte) 0));
                        b.setNegativeButton(R.string.update_dialog_no);
                        b.show();
                    }
                }
                break;
            }
        }
    }
}
