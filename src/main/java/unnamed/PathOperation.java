package unnamed;

import android.graphics.Matrix;
import android.graphics.Path;

/**
 * One step of a path, applied under a transform; matrix is scratch space for that transform.
 */
public abstract class PathOperation {
    public final Matrix matrix = new Matrix();

    public abstract void transformPath(Matrix matrix, Path path);
}
