package com.google.android.gms.internal.mlkit_genai_speech;

/**
 * Outlines of string and hash-code helpers.
 */
public final class c_2 {

    /** One step of a data-class hashCode: (acc + s.hashCode()) * factor. */
    public static int g(int acc, int factor, String s) {
        return (acc + s.hashCode()) * factor;
    }
}
