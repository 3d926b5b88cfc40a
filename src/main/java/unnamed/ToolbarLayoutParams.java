package unnamed;

import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

/** Layout params of a view added to a Toolbar: as wide as its content, of the given height. */
public final class ToolbarLayoutParams extends Toolbar.LayoutParams {
    public ToolbarLayoutParams(int height) {
        super(ViewGroup.LayoutParams.WRAP_CONTENT, height);
    }
}
