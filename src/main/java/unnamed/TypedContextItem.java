package unnamed;

/**
 * A context item of a known kind, the only ones TypedItemCaster passes on.
 */
public interface TypedContextItem extends ContextItem {
}
