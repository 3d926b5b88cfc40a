/*
 * Adds a line to (x, y) in local coordinates by mapping the path back through the inverted matrix,
 * extending it, then mapping it forward again.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.Path;

public final class PathLineTo extends PathOperation {
    public float y;
    public float x;

    @Override // PathOperation
    public final void transformPath(Matrix matrix, Path path) {
        Matrix inverse = this.matrix;
        matrix.invert(inverse);
        path.transform(inverse);
        path.lineTo(this.x, this.y);
        path.transform(matrix);
    }
}
