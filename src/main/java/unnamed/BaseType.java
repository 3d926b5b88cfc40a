package unnamed;

/**
 * Root of AbstractBase; it adds nothing to Object.
 */
public abstract class BaseType {
}
