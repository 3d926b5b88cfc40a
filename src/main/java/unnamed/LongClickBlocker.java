package unnamed;

import android.view.View;

/**
 * Takes the long press on a message bubble so no selection or copy menu opens on it.
 */
public final class LongClickBlocker implements View.OnLongClickListener {
    @Override
    public final boolean onLongClick(View v) {
        return true;
    }
}
