package unnamed;

import android.content.ContextWrapper;
import android.content.Intent;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.ixnolio.txat.LoginActivity;

/**
 * Kind 6 ends the sign-out forced by a session closed elsewhere (SessionSignOutTask): the login
 * screen comes back as a new task, whatever the sign-out result.
 */
public final class TaskListener implements OnCompleteListener<Void> {
    public final ContextWrapper context;
    public final byte kind;

    public TaskListener(ContextWrapper context, byte kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void onComplete(Task<Void> task) {
        Intent intent = new Intent(this.context, LoginActivity.class);
        // The context may be a service, so the login screen needs a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.context.startActivity(intent);
    }
}
