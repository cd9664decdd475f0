package app.beauty;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

/**
 * Replies to a pending result: kind 0 sends the value as is, any other
 * kind turns a list of pairs into "texts" and "engines" lists.
 */
public final class ResultReplyTask implements Runnable {

    public final int kind; // 0=plain value, else texts/engines map
    public final MethodChannel.Result result;
    public final Object payload;

    public ResultReplyTask(MethodChannel.Result result, Object value, int kind) {
        this.kind = kind;
        this.result = result;
        this.payload = value;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: result.success(payload); return;
            default: {
                // The payload must be an Iterable of pairs with String first and second values. Both
                // lists keep the same order, so [(a,x),(b,y)] gives texts [a,b] and engines [x,y].
                Iterable pairs = (Iterable) payload;
                ArrayList texts = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(pairs, 10));
                for (Object pair : pairs) {
                    // A value that is not a String throws ClassCastException, and no reply is
                    // sent.
                    texts.add((String) ((Pair) pair).getFirst());
                }
                Pair textsEntry = new Pair("texts", texts);
                ArrayList engines = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(pairs, 10));
                for (Object pair : pairs) {
                    engines.add((String) ((Pair) pair).getSecond());
                }
                result.success(MapsKt.mapOf(textsEntry, new Pair("engines", engines)));
                return;
            }
        }
    }

}
