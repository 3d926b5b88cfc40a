package unnamed;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

/**
 * The activity-result contract LoginActivity registers for Google sign-in: kind 1 starts the given
 * intent as it is and hands back its result code and data as an ActivityResult.
 */
public final class SignInContract extends ActivityResultContract<Intent, ActivityResult> {
    public final byte kind;

    public SignInContract(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Intent createIntent(Context context, Intent input) {
        return input;
    }

    @Override
    public final ActivityResult parseResult(int resultCode, Intent intent) {
        return new ActivityResult(intent, resultCode);
    }
}
