package app.beauty;

import java.util.ArrayList;
import java.util.Map;

/**
 * Replies to a pending result: kind 0 sends the value as is, any other
 * kind turns a list of pairs into "texts" and "engines" lists.
 */
public final class ResultReplyTask implements Runnable {

    public final int kind; // 0=plain value, else texts/engines map
    public final ResultWrapper result;
    public final Object payload;

    public ResultReplyTask(ResultWrapper result, Object value, int kind) {
        this.kind = kind;
        this.result = result;
        this.payload = value;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: result.success(payload); return;
            default: {
                // The payload must be an Iterable of pairs with String .a and .F values. Both
                // lists keep the same order, so [(a,x),(b,y)] gives texts [a,b] and engines [x,y].
                Iterable inputsList = (Iterable) payload;
                ArrayList texts = new ArrayList<>(C7.l_2.i(inputsList, 10));
                for (Object pair : inputsList) {
                    // A value that is not a String throws ClassCastException, and no reply is
                    // sent.
                    texts.add((String) ((B7.g_2) pair).a);
                }
                B7.g_2 inputs = new B7.g_2("texts", texts);
                ArrayList engines = new ArrayList<>(C7.l_2.i(inputsList, 10));
                for (Object pair : inputsList) {
                    engines.add((String) ((B7.g_2) pair).F);
                }
                Map map = C7.w_2.f(inputs, new B7.g_2("engines", engines));
                result.success(map);
                return;
            }
        }
    }

}
