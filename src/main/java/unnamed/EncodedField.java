package unnamed;

import java.util.Map;

/**
 * A field of an encoded object: its name and its annotations keyed by annotation type.
 */
public final class EncodedField {
    public final String name;
    public final Map properties;

    public EncodedField(String name, Map properties) {
        this.name = name;
        this.properties = properties;
    }
}
