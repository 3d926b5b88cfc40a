/*
 * Adapts a Toolbar to the ContactSyncNotifier contract by holding it in a ToolbarWrapper and
 * forwarding title, subtitle, overflow, shortcut and action-view calls to it. Titles go through
 * the wrapper's title, titleSet flag and display options, so an explicit setTitleText blocks later
 * default titles. The menu is prepared lazily: ensureMenu installs the toolbar's menu callbacks on
 * first use, and postInvalidateMenu schedules menuInvalidator on the next animation frame. Menu
 * visibility changes fan out to the registered listeners.
 */
package unnamed;

import android.content.Context;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;

/**
 * {@link ContactSyncNotifier} implementation that manages a Toolbar to implement
 * the basic functionality of {@link ContactSyncNotifier}
 */
public final class ToolbarActionBar extends ContactSyncNotifier {

    public final ToolbarWrapper toolbarWrapper;
    public final Window.Callback windowCallback;
    public boolean menuPrepared;
    public boolean menuCreated;
    /**
     * A single shared instance, so removeCallbacks in postInvalidateMenu and cancelInvalidateMenu
     * can find the pending post.
     */
    public final ActionRunnable menuInvalidator = new ActionRunnable(this, (byte) 15);

    public final ToolbarMenuListener menuCallback;
    public boolean menuVisible;
    public final ArrayList menuVisibilityListeners = new ArrayList<>();

    public ToolbarActionBar(Toolbar toolbar, CharSequence title, ToolbarWindowCallback windowCallback) {
        ToolbarMenuListener menuItemClickListener = new ToolbarMenuListener(this);
        // getClass() serves only to throw NullPointerException for a null toolbar before any state
        // is set; the same holds for windowCallback below.
        toolbar.getClass();
        toolbarWrapper = new ToolbarWrapper(toolbar, false);
        windowCallback.getClass();
        this.windowCallback = windowCallback;
        toolbarWrapper.windowCallback = windowCallback;
        toolbar.setOnMenuItemClickListener(menuItemClickListener);
        if (!toolbarWrapper.titleSet) {
            toolbarWrapper.title = title;
            // Bit 8 of displayOptions gates showing the title; with it clear, the title is kept in
            // the wrapper but not pushed to the toolbar.
            if ((toolbarWrapper.displayOptions & 8) != 0) {
                toolbar.setTitle(title);
                if (toolbarWrapper.titleSet) {
                    ViewCompat.setAccessibilityPaneTitle(toolbar.getRootView(), title);
                }
            }
        }
        menuCallback = new ToolbarMenuListener(this);
    }

    @Override
    public final boolean postInvalidateMenu() {
        Toolbar toolbar = toolbarWrapper.toolbar;
        // Removing before posting collapses several invalidations within one frame into a single
        // run of menuInvalidator.
        toolbar.removeCallbacks(menuInvalidator);
        toolbar.postOnAnimation(menuInvalidator);
        return true;
    }

    @Override
    public final void cancelInvalidateMenu() {
        toolbarWrapper.toolbar.removeCallbacks(menuInvalidator);
    }

    @Override
    public final boolean performKeyShortcut(int keyCode, KeyEvent event) {
        Menu menu = ensureMenu();
        if (menu != null) {
            // Shortcuts use QWERTY matching unless the event's input device has a numeric keypad.
            menu.setQwertyMode(KeyCharacterMap.load(event.getDeviceId()).getKeyboardType() != KeyCharacterMap.NUMERIC);
            return menu.performShortcut(keyCode, event, 0);
        }
        return false;
    }

    @Override
    public final boolean handleMenuKeyUp(KeyEvent event) {
        // The method returns true for every action, so the down event is consumed as well.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            showOverflowMenu();
        }
        return true;
    }

    @Override
    public final boolean showOverflowMenu() {
        return toolbarWrapper.toolbar.showOverflowMenu();
    }

    @Override
    public final void setSubtitleText(CharSequence subtitle) {
        toolbarWrapper.setSubtitle(subtitle);
    }

    @Override
    public final void setTitleText(String newTitle) {
        ToolbarWrapper wrapper = toolbarWrapper;
        // Marks the title as explicit, so setTitleIfNotOverridden ignores every later call.
        wrapper.titleSet = true;
        Toolbar toolbar = wrapper.toolbar;
        wrapper.title = newTitle;
        if ((wrapper.displayOptions & 8) != 0) {
            toolbar.setTitle(newTitle);
            if (wrapper.titleSet) {
                ViewCompat.setAccessibilityPaneTitle(toolbar.getRootView(), newTitle);
            }
        }
    }

    @Override
    public final void setTitleIfNotOverridden(CharSequence newTitle) {
        ToolbarWrapper wrapper = toolbarWrapper;
        if (!wrapper.titleSet) {
            Toolbar toolbar = wrapper.toolbar;
            wrapper.title = newTitle;
            if ((wrapper.displayOptions & 8) != 0) {
                toolbar.setTitle(newTitle);
                if (wrapper.titleSet) {
                    ViewCompat.setAccessibilityPaneTitle(toolbar.getRootView(), newTitle);
                }
            }
        }
    }

    @Override
    public final boolean isOverflowMenuShowing() {
        return toolbarWrapper.toolbar.isOverflowMenuShowing();
    }

    @Override
    public final boolean collapseActionView() {
        Toolbar toolbar = toolbarWrapper.toolbar;
        // Returns true only when an expanded action view existed and was collapsed, so callers can
        // tell whether the event was consumed.
        if (toolbar.hasExpandedActionView()) {
            toolbar.collapseActionView();
            return true;
        }
        return false;
    }

    public final Menu ensureMenu() {
        // menuCreated makes the callback installation happen once; later calls only return the
        // toolbar's menu.
        if (!menuCreated) {
            ActionMenuPresenterCallback menuCallback = new ActionMenuPresenterCallback(this);
            ToolbarMenuListener menuListener = new ToolbarMenuListener(this);
            toolbarWrapper.toolbar.setMenuCallbacks(menuCallback, menuListener);
            menuCreated = true;
        }
        return toolbarWrapper.toolbar.getMenu();
    }

    @Override
    public final void setMenuVisibility(boolean visible) {
        // Repeated calls with the same value notify no listener.
        if (visible == menuVisible) {
            return;
        }
        menuVisible = visible;
        ArrayList listeners = menuVisibilityListeners;
        if (listeners.size() <= 0) {
            return;
        }
        for (Object listener : listeners) {
            ((ActionBar.OnMenuVisibilityListener) listener).onMenuVisibilityChanged(visible);
        }
    }

    @Override
    public final int getDisplayOptions() {
        return toolbarWrapper.displayOptions;
    }

    @Override
    public final Context getThemedContext() {
        return toolbarWrapper.toolbar.getContext();
    }
}
