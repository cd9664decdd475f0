package app.common;

import java.io.IOException;

/**
 * Accepts exactly one value per instance. valueType (0 to 4, anything else is the default) decides
 * which concrete class the encoder is cast to.
 */
public final class ValueEncoderContext implements l5.g_2 {

    public final int valueType;
    /**
     * fieldName and nested are passed unchanged to the encoder on every add, so set them before
     * adding.
     */
    public l5.c_2 fieldName;
    public boolean hasValue;
    public final l5.e_2 encoder;
    public boolean nested;

    /**
     * type must match the concrete class of enc. Otherwise add throws ClassCastException at the
     * cast.
     */
    public ValueEncoderContext(l5.e_2 enc, int type) {
        this.valueType = type;
        this.hasValue = false;
        this.nested = false;
        this.encoder = enc;
    }

    @Override
    public l5.g_2 add(String value) throws IOException {
        // The hasValue check comes before the encoder call, so a second add throws l5.b_2 without
        // reaching the encoder. hasValue is never reset, so each instance takes one value.
        switch (this.valueType) {
            case 0:
                if (this.hasValue) {
                    throw new l5.b_2("Cannot encode a second value in the ValueEncoderContext");
                }
                // The flag is set before delegating, so even if the encoder call throws, a later
                // add on this instance is still rejected.
                this.hasValue = true;
                ((SpeechRecognitionHolder) encoder).b(fieldName,value,nested);
                return this;
            case 1:
                if (this.hasValue) {
                    throw new l5.b_2("Cannot encode a second value in the ValueEncoderContext");
                }
                this.hasValue = true;
                ((U3.f_2) encoder).b(fieldName,value,nested);
                return this;
            case 2:
                if (this.hasValue) {
                    throw new l5.b_2("Cannot encode a second value in the ValueEncoderContext");
                }
                this.hasValue = true;
                ((V3.E_2) encoder).b(fieldName,value,nested);
                return this;
            case 3:
                if (this.hasValue) {
                    throw new l5.b_2("Cannot encode a second value in the ValueEncoderContext");
                }
                this.hasValue = true;
                ((W3.C_2) encoder).b(fieldName,value,nested);
                return this;
            case 4:
                if (this.hasValue) {
                    throw new l5.b_2("Cannot encode a second value in the ValueEncoderContext");
                }
                this.hasValue = true;
                ((Y3.E_2) encoder).b(fieldName,value,nested);
                return this;
            default:
                if (this.hasValue) {
                    throw new l5.b_2("Cannot encode a second value in the ValueEncoderContext");
                }
                this.hasValue = true;
                ((o5.e_2) encoder).c(fieldName,value,nested);
                return this;
        }
    }

    @Override
    public l5.g_2 add(boolean value) throws IOException {
        switch (this.valueType) {
            case 0:
                if (this.hasValue) {
                    throw new l5.b_2("Cannot encode a second value in the ValueEncoderContext");
                }
                this.hasValue = true;
                ((SpeechRecognitionHolder) encoder).c(fieldName,value ? 1 : 0,nested);
                return this;
            case 1:
                if (this.hasValue) {
                    throw new l5.b_2("Cannot encode a second value in the ValueEncoderContext");
                }
                this.hasValue = true;
                ((U3.f_2) encoder).c(fieldName,value ? 1 : 0,nested);
                return this;
            case 2:
                if (this.hasValue) {
                    throw new l5.b_2("Cannot encode a second value in the ValueEncoderContext");
                }
                this.hasValue = true;
                ((V3.E_2) encoder).c(fieldName,value ? 1 : 0,nested);
                return this;
            case 3:
                if (this.hasValue) {
                    throw new l5.b_2("Cannot encode a second value in the ValueEncoderContext");
                }
                this.hasValue = true;
                ((W3.C_2) encoder).c(fieldName,value ? 1 : 0,nested);
                return this;
            case 4:
                if (this.hasValue) {
                    throw new l5.b_2("Cannot encode a second value in the ValueEncoderContext");
                }
                this.hasValue = true;
                ((Y3.E_2) encoder).c(fieldName,value ? 1 : 0,nested);
                return this;
            default:
                if (this.hasValue) {
                    throw new l5.b_2("Cannot encode a second value in the ValueEncoderContext");
                }
                this.hasValue = true;
                ((o5.e_2) encoder).b(fieldName,value ? 1 : 0,nested);
                return this;
        }
    }
}
