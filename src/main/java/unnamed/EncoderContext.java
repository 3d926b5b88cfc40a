package unnamed;

import java.io.IOException;

/**
 * Where an object encoder writes the fields of the object it encodes.
 */
public interface EncoderContext {
    EncoderContext add(EncodedField field, Object value) throws IOException;
}
