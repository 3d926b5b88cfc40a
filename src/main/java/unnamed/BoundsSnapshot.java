/*
 * Holds the left and top offsets of a ViewWrapper's itemView within its parent, overwritten on
 * each captureBounds call.
 */
package unnamed;

import android.view.View;

public final class BoundsSnapshot {
    public int left;
    public int top;

    public void captureBounds(ViewWrapper viewWrapper) {
        View view = viewWrapper.itemView;
        this.left = view.getLeft();
        this.top = view.getTop();
        view.getRight();
        view.getBottom();
    }
}
