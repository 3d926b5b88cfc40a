package unnamed;

/**
 * Gives a transition the point its movement spreads from.
 */
public interface EpicenterProvider {
}
