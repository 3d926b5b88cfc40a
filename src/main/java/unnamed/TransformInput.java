package unnamed;

/**
 * What a Transformer reads to produce its value.
 */
public interface TransformInput {
}
