package unnamed;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.google.android.material.shadow.ShadowRenderer;

/**
 * One drawing step of a shape's shadow, drawn under a transform.
 */
public abstract class DrawOperation {
    public abstract void draw(Matrix matrix, ShadowRenderer renderer, int elevation, Canvas canvas);
}
