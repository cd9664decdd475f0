package com.google.android.gms.internal.mlkit_genai_speech;

/** Hash-code steps that several value classes share (outlined). */
public final class c_2 {
    private c_2() {
    }

    /** (h + s.hashCode()) * m */
    public static int g(int h, int m, String s) {
        return (h + s.hashCode()) * m;
    }

    /** (Float.hashCode(f) + h) * m */
    public static int d(float f, int h, int m) {
        return (Float.hashCode(f) + h) * m;
    }
}
