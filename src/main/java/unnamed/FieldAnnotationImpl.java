package unnamed;

import java.lang.annotation.Annotation;

/**
 * A FieldAnnotation made at run time, for field descriptors built in code.
 */
public final class FieldAnnotationImpl implements FieldAnnotation {
    public final int tag;

    public FieldAnnotationImpl(int tag) {
        this.tag = tag;
    }

    @Override
    public final int tag() {
        return tag;
    }

    @Override
    public final Class<? extends Annotation> annotationType() {
        return FieldAnnotation.class;
    }
}
