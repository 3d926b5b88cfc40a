package unnamed;

import android.view.Menu;
import android.view.Window;

import androidx.appcompat.view.menu.MenuBuilder;

/**
 * Posted by a ToolbarActionBar; kind 15 rebuilds the toolbar's options menu from the window
 * callback, clearing it again when the callback declines to create or prepare it.
 */
public final class ActionRunnable implements Runnable {
    public final ToolbarActionBar actionBar;
    public final byte kind;

    public ActionRunnable(ToolbarActionBar actionBar, byte kind) {
        this.actionBar = actionBar;
        this.kind = kind;
    }

    @Override
    public final void run() {
        Menu menu = actionBar.ensureMenu();
        MenuBuilder builder = menu instanceof MenuBuilder ? (MenuBuilder) menu : null;
        if (builder != null) {
            builder.stopDispatchingItemsChanged();
        }
        try {
            menu.clear();
            Window.Callback callback = actionBar.windowCallback;
            if (!callback.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)
                    || !callback.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)) {
                menu.clear();
            }
        } finally {
            if (builder != null) {
                builder.startDispatchingItemsChanged();
            }
        }
    }
}
