/*
 * Collects exactly one string or boolean value for a field and passes it to the wrapped encoder.
 * The valueType given at construction decides which concrete encoder type the wrapped
 * ObjectEncoderContext is cast to, so the caller must pair each type number with a matching
 * encoder. fieldName and nested are public, and the caller sets them before add. add forwards them
 * unchanged along with the value.
 */
package app.common;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.ProtobufDataEncoderContext;

import java.io.IOException;

public final class ValueEncoderContext implements com.google.firebase.encoders.ValueEncoderContext {

    /**
     * Cases 0 to 4 each pick a named encoder type. Any other number, for example 5 or -1, falls to
     * the ProtobufDataEncoderContext branch.
     */
    public final int valueType;
    /**
     * The constructor does not set this, so it is null until assigned, and add passes whatever it
     * holds as the field.
     */
    public FieldDescriptor fieldName;
    public boolean hasValue;
    public final ObjectEncoderContext encoder;
    /**
     * Passed as the last argument of every encoder call and starts false.
     */
    public boolean nested;

    /**
     * Only the encoder and the type are fixed here. fieldName is left unassigned.
     */
    public ValueEncoderContext(ObjectEncoderContext enc, int type) {
        this.valueType = type;
        this.hasValue = false;
        this.nested = false;
        this.encoder = enc;
    }

    @Override
    public com.google.firebase.encoders.ValueEncoderContext add(String value) throws IOException {
        // The hasValue check comes before the encoder call, so a second add throws EncodingException without
        // reaching the encoder. hasValue is never reset, so each instance takes one value.
        switch (this.valueType) {
            case 0:
                if (this.hasValue) {
                    throw new EncodingException("Cannot encode a second value in the ValueEncoderContext");
                }
                // Set before the encoder call. If that call throws, including a ClassCastException
                // from a mismatched encoder, the instance still counts as used, and a retry throws
                // EncodingException.
                this.hasValue = true;
                ((SpeechRecognitionHolder) encoder).b(fieldName,value,nested);
                return this;
            case 1:
                if (this.hasValue) {
                    throw new EncodingException("Cannot encode a second value in the ValueEncoderContext");
                }
                this.hasValue = true;
                ((U3.f_2) encoder).b(fieldName,value,nested);
                return this;
            case 2:
                if (this.hasValue) {
                    throw new EncodingException("Cannot encode a second value in the ValueEncoderContext");
                }
                this.hasValue = true;
                ((V3.E_2) encoder).b(fieldName,value,nested);
                return this;
            case 3:
                if (this.hasValue) {
                    throw new EncodingException("Cannot encode a second value in the ValueEncoderContext");
                }
                this.hasValue = true;
                ((W3.C_2) encoder).b(fieldName,value,nested);
                return this;
            case 4:
                if (this.hasValue) {
                    throw new EncodingException("Cannot encode a second value in the ValueEncoderContext");
                }
                this.hasValue = true;
                ((Y3.E_2) encoder).b(fieldName,value,nested);
                return this;
            // In this branch a string goes to method c, whereas cases 0 to 4 send strings to b.
            default:
                if (this.hasValue) {
                    throw new EncodingException("Cannot encode a second value in the ValueEncoderContext");
                }
                this.hasValue = true;
                ((ProtobufDataEncoderContext) encoder).c(fieldName,value,nested);
                return this;
        }
    }

    @Override
    public com.google.firebase.encoders.ValueEncoderContext add(boolean value) throws IOException {
        // Keeps the same one-value rule as add(String) and shares the same hasValue, so adding a
        // string and then a boolean also throws. The boolean is sent as 1 for true and 0 for
        // false.
        switch (this.valueType) {
            case 0:
                if (this.hasValue) {
                    throw new EncodingException("Cannot encode a second value in the ValueEncoderContext");
                }
                this.hasValue = true;
                ((SpeechRecognitionHolder) encoder).c(fieldName,value ? 1 : 0,nested);
                return this;
            case 1:
                if (this.hasValue) {
                    throw new EncodingException("Cannot encode a second value in the ValueEncoderContext");
                }
                this.hasValue = true;
                ((U3.f_2) encoder).c(fieldName,value ? 1 : 0,nested);
                return this;
            case 2:
                if (this.hasValue) {
                    throw new EncodingException("Cannot encode a second value in the ValueEncoderContext");
                }
                this.hasValue = true;
                ((V3.E_2) encoder).c(fieldName,value ? 1 : 0,nested);
                return this;
            case 3:
                if (this.hasValue) {
                    throw new EncodingException("Cannot encode a second value in the ValueEncoderContext");
                }
                this.hasValue = true;
                ((W3.C_2) encoder).c(fieldName,value ? 1 : 0,nested);
                return this;
            case 4:
                if (this.hasValue) {
                    throw new EncodingException("Cannot encode a second value in the ValueEncoderContext");
                }
                this.hasValue = true;
                ((Y3.E_2) encoder).c(fieldName,value ? 1 : 0,nested);
                return this;
            // The method names swap here as well: booleans go to b on ProtobufDataEncoderContext,
            // but to c in cases 0 to 4.
            default:
                if (this.hasValue) {
                    throw new EncodingException("Cannot encode a second value in the ValueEncoderContext");
                }
                this.hasValue = true;
                ((ProtobufDataEncoderContext) encoder).b(fieldName,value ? 1 : 0,nested);
                return this;
        }
    }
}
