package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The field number an encoded field is written under.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldAnnotation {
    int tag();
}
