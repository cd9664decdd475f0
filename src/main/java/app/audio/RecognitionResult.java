/*
 * Outcome of one recognition: text and confidence on success, or an error label with null text,
 * plus the space-separated event trace.
 */
package app.audio;

import kotlin.jvm.internal.Intrinsics;
public final class RecognitionResult {
    public final String text;
    public final float confidence;
    public final String error;
    public final String trace;

    public RecognitionResult(String text, float confidence, String error, String trace) {
        Intrinsics.checkNotNullParameter(trace, "trace");
        this.text = text;
        this.confidence = confidence;
        this.error = error;
        this.trace = trace;
    }
}
