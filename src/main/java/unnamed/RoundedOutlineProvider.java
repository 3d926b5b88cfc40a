package unnamed;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Clips a view to its bounds with rounded corners of the given radius in pixels. Kind 0 is the
 * contact list avatar and kind 1 the settings account avatar; both clip the same way.
 */
public final class RoundedOutlineProvider extends ViewOutlineProvider {
    public final float radius;
    public final byte kind;

    public RoundedOutlineProvider(float radius, byte kind) {
        this.kind = kind;
        this.radius = radius;
    }

    @Override
    public final void getOutline(View view, Outline outline) {
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), this.radius);
    }
}
