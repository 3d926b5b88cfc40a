/*
 * Draws a group by forwarding one draw call to each child in list order, sharing the renderer,
 * elevation and canvas.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.google.android.material.shadow.ShadowRenderer;

import java.util.ArrayList;

public final class DrawGroup extends DrawOperation {
    public final Matrix matrix;
    /**
     * Elements are cast to DrawOperation when drawn, so any other type throws ClassCastException.
     */
    public final ArrayList children;
    
    public DrawGroup(final ArrayList children, final Matrix matrix) {
        this.children = children;
        this.matrix = matrix;
    }
    
    @Override
	public final void draw(Matrix matrix, final ShadowRenderer renderer,
			final int elevation, final Canvas canvas) {
        // children are drawn with the stored matrix, not the one passed in
        for (final Object child : this.children) {
            ((DrawOperation)child).draw(this.matrix, renderer, elevation, canvas);
        }
    }
}
