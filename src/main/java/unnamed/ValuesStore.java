package unnamed;

/**
 * The values captured for a transition's targets at one end of the transition.
 */
public interface ValuesStore {
}
