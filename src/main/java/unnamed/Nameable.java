package unnamed;

/** Marks objects whose own toString already names them well enough for debug output. */
public interface Nameable {
}
