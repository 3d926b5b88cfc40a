package unnamed;

/** Thrown by AppHelpers.transform when the bytes cannot be turned into text. */
public class ResourceException extends Exception {
    public ResourceException(String message) {
        super(message);
    }
}
