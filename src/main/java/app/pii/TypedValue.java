/*
 * Value object whose equals and hashCode both use type and value together, so two instances with
 * the same pair match in sets and maps.
 */
package app.pii;

import java.util.Objects;

/** A value together with its type. */
public final class TypedValue {

    public TypedValue(String type, String value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TypedValue)) return false;
        TypedValue that = (TypedValue) other;
        if (!Objects.equals(type, that.type)) return false;
        if (!Objects.equals(value, that.value)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Computes 31 * type.hashCode() + value.hashCode(), which agrees with equals on the same
        // two fields.
        var result = type.hashCode();
        result = 31 * result + (value.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        return "Value(type=" + type + ", value=" + value + ")";
    }

    public final String type;
    public final String value;

}
