package app.common;

import app.core.StringConcat;

/**
 * Stateless encoder. Its single INSTANCE is created once, when the class initialises.
 */
public final class SchemaEncoderE implements l5.d_2 {
    public static final SchemaEncoderE INSTANCE;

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
        INSTANCE = new SchemaEncoderE();
        // Chains withProperty and nextTag against SttModelLoader for field tags 1, 2 and 3, in
        // that order.
        StringConcat.build(StringConcat.withProperty(SttModelLoader.class,
                StringConcat.nextTag(StringConcat.withProperty(SttModelLoader.class,
                StringConcat.nextTag(StringConcat.withProperty(SttModelLoader.class, new FieldTag(1)), 2)), 3)));
    }
}
