package app.common;

import app.core.StringConcat;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.Protobuf;

/**
 * Stateless encoder. Its single INSTANCE is created once, when the class initialises.
 */
public final class SchemaEncoderH implements ObjectEncoder {
    public static final SchemaEncoderH INSTANCE;

    @Override
    public void encode(final Object value, final Object context) {
        // a non-null value never has the expected type; a null one throws NullPointerException
        if (value == null) {
            final ObjectEncoderContext encoderContext = (ObjectEncoderContext) context;
            // `throw null` raises a NullPointerException.
            throw null;
        }
        throw new ClassCastException();
    }

    static {
        INSTANCE = new SchemaEncoderH();
        // A single withProperty against Protobuf with field tag 1, with no nextTag chain.
        StringConcat.build(StringConcat.withProperty(Protobuf.class, new FieldTag(1)));
    }
}
