/*
 * Serializes a ClientMetrics object through the Firebase ObjectEncoder interface. A shared
 * instance writes the object's four fields into the EncoderContext passed as the context argument.
 * Each field is paired with a static descriptor that carries its name and a numbered annotation.
 */
package unnamed;

import com.google.firebase.encoders.ObjectEncoder;

import java.io.IOException;

public final class ClientMetricsEncoder implements ObjectEncoder {
    public static final ClientMetricsEncoder INSTANCE;
    public static final EncodedField globalMetricsDescriptor;
    public static final EncodedField windowDescriptor;
    public static final EncodedField logSourceMetricsDescriptor;
    public static final EncodedField appNamespaceDescriptor;

    static {
        INSTANCE = new ClientMetricsEncoder();
        // Annotation numbers run from 1 to 4 in the same order that encode writes the fields, with
        // window first and appNamespace last.
        windowDescriptor = new EncodedField("window",
                StringFormat.copyOf(StringFormat.mapOf(FieldAnnotation.class, new FieldAnnotationImpl(1))));
        logSourceMetricsDescriptor = new EncodedField("logSourceMetrics",
                StringFormat.copyOf(StringFormat.mapOf(FieldAnnotation.class, new FieldAnnotationImpl(2))));
        globalMetricsDescriptor = new EncodedField("globalMetrics",
                StringFormat.copyOf(StringFormat.mapOf(FieldAnnotation.class, new FieldAnnotationImpl(3))));
        appNamespaceDescriptor = new EncodedField("appNamespace",
                StringFormat.copyOf(StringFormat.mapOf(FieldAnnotation.class, new FieldAnnotationImpl(4))));
    }

    @Override
    public final void encode(final Object value, final Object context) throws IOException {
        // Both casts throw ClassCastException if the encoder is handed any other value or context
        // type.
        final ClientMetrics metrics = (ClientMetrics) value;
        final EncoderContext encoderContext = (EncoderContext) context;
        // Fields are added one after another, so an IOException from one add stops the rest.
        encoderContext.add(ClientMetricsEncoder.windowDescriptor, metrics.window);
        encoderContext.add(ClientMetricsEncoder.logSourceMetricsDescriptor, metrics.logSourceMetrics);
        encoderContext.add(ClientMetricsEncoder.globalMetricsDescriptor, metrics.globalMetrics);
        encoderContext.add(ClientMetricsEncoder.appNamespaceDescriptor, metrics.appNamespace);
    }
}
