/*
 * Turns Toolbar item clicks and menu mode changes into window-callback calls for the options panel
 * and the support action bar.
 */
package unnamed;

import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

/**
 * Passes a ToolbarActionBar's menu item clicks and menu mode changes to its window callback.
 */
public final class ToolbarMenuListener implements Toolbar.OnMenuItemClickListener, MenuBuilder.Callback {
    public final ToolbarActionBar actionBar;

    public ToolbarMenuListener(ToolbarActionBar actionBar) {
        this.actionBar = actionBar;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        return actionBar.windowCallback.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    @Override
    public final boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        // Not handled here; clicks reach the window callback through onMenuItemClick.
        return false;
    }

    @Override
    public final void onMenuModeChange(MenuBuilder menu) {
        Window.Callback callback = actionBar.windowCallback;
        // While the overflow is showing, a mode change means the panel closed. Otherwise the menu
        // counts as opened only when onPreparePanel agrees to show it.
        if (actionBar.isOverflowMenuShowing()) {
            callback.onPanelClosed(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR, menu);
        } else if (callback.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)) {
            callback.onMenuOpened(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR, menu);
        }
    }
}
