package unnamed;

import android.view.Window;

import androidx.appcompat.view.WindowCallbackWrapper;

/**
 * The activity's window callback as a ToolbarActionBar hands menu events to it.
 */
public final class ToolbarWindowCallback extends WindowCallbackWrapper {
    public ToolbarWindowCallback(Window.Callback wrapped) {
        super(wrapped);
    }
}
