package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Buttons of the update dialogs: kind 0 downloads and installs the update off the main thread
 * (TaskRunnable kind 13), kind 1 asks the system to uninstall this app, kind 2 opens the
 * download in the browser.
 */
public final class UpdateDialogListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final byte kind;

    public UpdateDialogListener(Activity activity, byte kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Activity activity = this.activity;
        switch (this.kind) {
            case 0:
                new Thread(new TaskRunnable(activity.getApplicationContext(), activity, (byte) 13)).start();
                return;
            case 1:
                activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + activity.getPackageName())));
                return;
            default:
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://relay.example/app/TXaT.apk")));
                return;
        }
    }
}
