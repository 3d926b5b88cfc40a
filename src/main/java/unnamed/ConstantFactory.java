package unnamed;

/**
 * A Transformer whose value is fixed; kind 1 gives the instance a Component was made of,
 * whatever the input.
 */
public final class ConstantFactory implements Transformer {
    public final Object value;
    public final byte kind;

    public ConstantFactory(Object value, byte kind) {
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final Object transform(TransformInput input) {
        return value;
    }
}
