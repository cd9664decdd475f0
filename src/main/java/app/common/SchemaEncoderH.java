package app.common;

import app.core.StringConcat;

/**
 * Stateless encoder. Its single INSTANCE is created once, when the class initialises.
 */
public final class SchemaEncoderH implements l5.d_2 {
    public static final SchemaEncoderH INSTANCE;

    @Override
    public void encode(final Object value, final Object context) {
        // a non-null value never has the expected type; a null one throws NullPointerException
        if (value == null) {
            final l5.e_2 encoderContext = (l5.e_2) context;
            // `throw null` raises a NullPointerException.
            throw null;
        }
        throw new ClassCastException();
    }

    static {
        INSTANCE = new SchemaEncoderH();
        // A single withProperty against SttModelLoader with field tag 1, with no nextTag chain.
        StringConcat.build(StringConcat.withProperty(SttModelLoader.class, new FieldTag(1)));
    }
}
