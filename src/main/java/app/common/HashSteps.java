package app.common;

/** Hash-code steps that several value classes share (outlined). */
public final class HashSteps {
    private HashSteps() {
    }

    /** (h + s.hashCode()) * m */
    public static int stringStep(int h, int m, String s) {
        return (h + s.hashCode()) * m;
    }

    /** (Float.hashCode(f) + h) * m */
    public static int floatStep(float f, int h, int m) {
        return (Float.hashCode(f) + h) * m;
    }
}
