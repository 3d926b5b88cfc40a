package unnamed;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.ixnolio.txat.R;
import org.ixnolio.txat.TxatUi;

/**
 * The screen in front: each screen sets current in onResume and clears it in onPause. Update
 * notices arriving on other threads repaint it on its main thread.
 */
public final class ForegroundActivity {
    public static volatile Activity current;

    /**
     * Repaints bars and badge of the screen in front from the saved update state, and puts back
     * the toolbar title a notice replaced.
     */
    public static void clearUpdateBars() {
        Activity a = current;
        if (a == null) return;
        a.runOnUiThread(() -> {
            TxatUi.tintBars(a);
            View tb = a.findViewById(R.id.toolbar);
            // The tag keeps the title the first notice replaced.
            if (tb instanceof Toolbar && tb.getTag() instanceof CharSequence) {
                ((Toolbar) tb).setTitle((CharSequence) tb.getTag());
                tb.setTag(null);
            }
        });
    }

    /** Paints the bars and badge for the saved state and shows the notice as the toolbar title. */
    public static void showUpdateNotice(String notice) {
        Activity a = current;
        if (a == null) return;
        a.runOnUiThread(() -> {
            TxatUi.tintBars(a);
            View tb = a.findViewById(R.id.toolbar);
            if (tb instanceof Toolbar) {
                Toolbar toolbar = (Toolbar) tb;
                if (tb.getTag() == null) {
                    tb.setTag(toolbar.getTitle() != null ? toolbar.getTitle() : "");
                }
                toolbar.setTitle(notice);
            } else {
                a.setTitle(notice);
            }
        });
    }

    /** A send refused for an old build: the screen in front shows the required state. */
    public static void onUpdateRequired() {
        Activity a = current;
        if (a == null) return;
        clearUpdateBars();
        showUpdateNotice(a.getString(R.string.update_notice_required_short));
    }
}
