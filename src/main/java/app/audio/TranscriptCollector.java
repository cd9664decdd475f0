/*
 * Folds each speech recognition response from a Kotlin flow into holders the caller owns: the
 * latest partial text, the accumulated final text and the last error message. Each final, error
 * and completed response adds a trace entry through SpeechService.appendTrace, stamped against the
 * given start time, while partials add one only when a segment begins. partialText must hold a
 * CharSequence before the first event, since its length is read.
 */
package app.audio;

import com.google.mlkit.genai.common.GenAiException;
import com.google.mlkit.genai.speechrecognition.SpeechRecognizerResponse;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import kotlinx.coroutines.flow.FlowCollector;

import java.lang.StringBuffer;

/**
 * Collects recognition events into partial, final and error text and
 * logs each event kind with its timestamp.
 */
public final class TranscriptCollector implements FlowCollector
{
    public final Ref.ObjectRef partialText;
    public final StringBuilder  finalText;
    public final Ref.ObjectRef errorText;
    public final StringBuffer trace;
    public final long startTime;

    public TranscriptCollector(Ref.ObjectRef partial, StringBuilder text, Ref.ObjectRef error, StringBuffer log, long start) {
        partialText = partial;
        finalText = text;
        errorText = error;
        trace = log;
        startTime = start;
    }

    @Override
    public Object emit(Object value, Continuation cont) {
        SpeechRecognizerResponse ev = (SpeechRecognizerResponse) value;

        if (ev instanceof SpeechRecognizerResponse.PartialTextResponse) {
            String t = ((SpeechRecognizerResponse.PartialTextResponse) ev).text;
            // Traces only when a non-blank partial arrives while the held partial is empty, so
            // partials "he" then "hello" log once, and the first partial after a final logs again.
            if (!StringsKt.isBlank(t) && ((CharSequence) partialText.element).length() == 0) {
                SpeechService.appendTrace(trace, startTime, "partial");
            }
            partialText.element = t;
        } else if (ev instanceof SpeechRecognizerResponse.FinalTextResponse) {
            SpeechService.appendTrace(trace, startTime, "final");
            String t = ((SpeechRecognizerResponse.FinalTextResponse) ev).text;
            if (!StringsKt.isBlank(t)) {
                // Each final segment is trimmed and gets a space in front of it, so finals " hi "
                // then "there" give " hi there", with a leading space.
                finalText.append(' ').append(StringsKt.trim(t).toString());
            }
            partialText.element = "";
        } else if (ev instanceof SpeechRecognizerResponse.ErrorResponse) {
            SpeechService.appendTrace(trace, startTime, "error");
            GenAiException e = ((SpeechRecognizerResponse.ErrorResponse) ev).e;
            int codeInt = e.getErrorCode();
            // Code 28 is stored as 9 and every other code passes through, e.g. "code 5: " plus the
            // message.
            errorText.element = "code " + (codeInt == 28 ? 9 : codeInt) + ": " + e.getMessage();
        } else if (ev instanceof SpeechRecognizerResponse.CompletedResponse) {
            SpeechService.appendTrace(trace, startTime, "completed");
        } else {
            throw new NoWhenBranchMatchedException();
        }

        return Unit.INSTANCE;
    }
}
