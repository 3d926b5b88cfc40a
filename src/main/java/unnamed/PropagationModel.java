package unnamed;

/**
 * How a transition's start delays spread out over its targets.
 */
public interface PropagationModel {
}
