/*
 * Declares one operation that turns a TransformInput into a result object.
 */
package unnamed;

public interface Transformer {
	public Object transform(TransformInput input);
}
