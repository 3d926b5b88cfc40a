package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.IOException;
import java.util.HashMap;

import org.ixnolio.txat.R;
import org.ixnolio.txat.SettingsActivity;
import org.ixnolio.txat.TxatUi;
import org.ixnolio.txat.VaultClient;

/**
 * The settings buttons, kinds 0 to 8 in the order SettingsActivity wires them: language, theme,
 * help, share, feedback, privacy, refresh data, blocked users and log out. Kinds 9 and 10 take the
 * language and the theme picked in their dialogs; kind 11 fetches the server snapshot off the main
 * thread and applies it as the contacts sync does, and kind 12 then shows the account card again.
 */
public final class SettingsClickListener implements View.OnClickListener, DialogInterface.OnClickListener, Runnable {
    /** Language tags offered, "" following the system; R.array.language_names names them. */
    public static final String[] LANGUAGES = {"", "es", "en"};
    /** Themes offered; R.array.theme_names names them. */
    public static final String[] THEMES = {TxatUi.THEME_DEFAULT, TxatUi.THEME_LIGHT, TxatUi.THEME_DARK,
            TxatUi.THEME_RED, TxatUi.THEME_GREEN, TxatUi.THEME_PINK, TxatUi.THEME_PURPLE, TxatUi.THEME_INDIGO,
            TxatUi.THEME_TEAL, TxatUi.THEME_CYAN, TxatUi.THEME_BROWN, TxatUi.THEME_BLUE_GREY};

    public final SettingsActivity activity;
    public final byte kind;

    public SettingsClickListener(SettingsActivity activity, byte kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /** A dialog with a title and a text, closed by its only button. */
    private static void showText(SettingsActivity sa, int titleId, int textId) {
        DialogBuilder d = new DialogBuilder(sa);
        d.setTitle(titleId);
        d.params.message = sa.getText(textId);
        d.setPositiveButton(R.string.close, null);
        d.show();
    }

    /** A list to pick from; the pick goes to a listener of the given kind. */
    private static void showChoice(SettingsActivity sa, int titleId, int namesId, byte pickKind) {
        DialogBuilder d = new DialogBuilder(sa);
        d.setTitle(titleId);
        d.params.items = sa.getResources().getTextArray(namesId);
        d.params.itemClickListener = new SettingsClickListener(sa, pickKind);
        d.setNegativeButton(R.string.cancel);
        d.show();
    }

    @Override
    public final void onClick(View v) {
        SettingsActivity sa = this.activity;
        switch (this.kind) {
            case 0:
                showChoice(sa, R.string.language, R.array.language_names, (byte) 9);
                return;
            case 1:
                showChoice(sa, R.string.theme, R.array.theme_names, (byte) 10);
                return;
            case 2:
                showText(sa, R.string.help, R.string.help_text);
                return;
            case 3: {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, sa.getString(R.string.share_text));
                sa.startActivity(Intent.createChooser(send, sa.getString(R.string.share)));
                return;
            }
            case 4: {
                Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                mail.putExtra(Intent.EXTRA_SUBJECT, sa.getString(R.string.feedback_subject, TxatUi.getVersionLabel(sa)));
                sa.startActivity(mail);
                return;
            }
            case 5:
                showText(sa, R.string.privacy, R.string.privacy_text);
                return;
            case 6:
                new Thread(new SettingsClickListener(sa, (byte) 11)).start();
                return;
            case 7:
                sa.showBlockedUsers();
                return;
            default: {
                DialogBuilder d = new DialogBuilder(sa);
                d.setTitle(R.string.logout);
                d.params.message = sa.getText(R.string.logout_confirm);
                d.setPositiveButton(R.string.logout, new DialogClickListener2(sa, (byte) 2));
                d.setNegativeButton(R.string.cancel);
                d.show();
                return;
            }
        }
    }

    /** Both picks are applied by recreating the screen, as every screen applies them on creation. */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SettingsActivity sa = this.activity;
        switch (this.kind) {
            case 9:
                LocaleHelper.setLanguage(sa, LANGUAGES[which]);
                sa.recreate();
                return;
            default:
                TxatUi.setTheme(sa, THEMES[which]);
                sa.recreate();
                return;
        }
    }

    @Override
    public final void run() {
        SettingsActivity sa = this.activity;
        switch (this.kind) {
            case 11:
                try {
                    VaultSnapshot snapshot = VaultClient.fetchMySnapshot();
                    if (snapshot == null) {
                        throw new IOException(sa.getString(R.string.vault_error));
                    }
                    ContactsSyncTask.applySnapshot(sa, sa.database, new HashMap(), snapshot);
                    sa.runOnUiThread(new SettingsClickListener(sa, (byte) 12));
                } catch (Exception e) {
                    sa.runOnUiThread(new TaskRunnable(sa, e, (byte) 11));
                }
                return;
            default:
                sa.loadAccountInfo();
                return;
        }
    }
}
