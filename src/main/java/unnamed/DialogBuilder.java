package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.ixnolio.txat.TxatUi;

/**
 * Builds the app's alert dialogs from its DialogParams; show() styles them with the current theme.
 */
public final class DialogBuilder {
    public final DialogParams params;

    public DialogBuilder(Context context) {
        this.params = new DialogParams(context);
    }

    public final DialogBuilder setTitle(int titleId) {
        this.params.title = this.params.context.getText(titleId);
        return this;
    }

    public final DialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        return setPositiveButton(this.params.context.getText(textId), listener);
    }

    public final DialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        this.params.positiveButtonText = text;
        this.params.positiveButtonListener = listener;
        return this;
    }

    /** A negative button that only closes the dialog. */
    public final DialogBuilder setNegativeButton(int textId) {
        this.params.negativeButtonText = this.params.context.getText(textId);
        return this;
    }

    /**
     * Shows the dialog and styles it; buttons exist only once it is shown, so the styling comes
     * after show().
     */
    public final AlertDialog show() {
        DialogParams p = this.params;
        AlertDialog dialog = new AlertDialog.Builder(p.context)
                .setTitle(p.title)
                .setMessage(p.message)
                .setItems(p.items, p.itemClickListener)
                .setView(p.view)
                .setPositiveButton(p.positiveButtonText, p.positiveButtonListener)
                .setNegativeButton(p.negativeButtonText, null)
                .setNeutralButton(p.neutralButtonText, p.neutralButtonListener)
                .show();
        TxatUi.styleDialog(dialog);
        return dialog;
    }
}
