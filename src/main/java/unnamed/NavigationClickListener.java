package unnamed;

import android.view.View;
import android.view.Window;

import androidx.appcompat.view.menu.ActionMenuItem;

/**
 * The Toolbar's navigation button: once the menu is prepared, a click reaches the window callback
 * as the home item (android.R.id.home) of the options menu.
 */
public final class NavigationClickListener implements View.OnClickListener {
    public final ToolbarWrapper wrapper;
    public final ActionMenuItem homeItem;

    public NavigationClickListener(ToolbarWrapper wrapper) {
        this.wrapper = wrapper;
        this.homeItem = new ActionMenuItem(wrapper.toolbar.getContext(), 0, android.R.id.home, 0, 0, wrapper.title);
    }

    @Override
    public final void onClick(View view) {
        if (wrapper.windowCallback != null && wrapper.menuPrepared) {
            wrapper.windowCallback.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, homeItem);
        }
    }
}
