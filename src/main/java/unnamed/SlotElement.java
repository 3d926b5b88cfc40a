package unnamed;

/**
 * An element kept in one slot of SlotArrays.
 */
public interface SlotElement {
}
