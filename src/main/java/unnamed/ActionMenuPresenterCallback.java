package unnamed;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;

/**
 * Tells a ToolbarActionBar's window callback when the toolbar's action menu opens a submenu or
 * closes.
 */
public final class ActionMenuPresenterCallback implements MenuPresenter.Callback {
    public final ToolbarActionBar actionBar;
    public boolean closingActionMenu;

    public ActionMenuPresenterCallback(ToolbarActionBar actionBar) {
        this.actionBar = actionBar;
    }

    @Override
    public final boolean onOpenSubMenu(MenuBuilder subMenu) {
        actionBar.windowCallback.onMenuOpened(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR, subMenu);
        return true;
    }

    @Override
    public final void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
        // Dismissing the popups closes the menu again; the flag stops that second round.
        if (closingActionMenu) {
            return;
        }
        closingActionMenu = true;
        actionBar.toolbarWrapper.toolbar.dismissPopupMenus();
        actionBar.windowCallback.onPanelClosed(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR, menu);
        closingActionMenu = false;
    }
}
