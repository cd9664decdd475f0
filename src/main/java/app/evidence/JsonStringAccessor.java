package app.evidence;

import kotlin.jvm.functions.Function1;

import org.json.JSONArray;

/** Maps an index to the string at that position of a JSONArray. */
public final class JsonStringAccessor implements Function1 {
    public final int mode;
    public final JSONArray array;

    public JsonStringAccessor(JSONArray array, int mode) {
        this.mode = mode;
        this.array = array;
    }

    @Override
    public final Object invoke(Object obj) {
        int index = ((Integer) obj).intValue();
        // Both modes give the same result. optString does not throw for a missing or out-of-range
        // index; it returns its default.
        switch (this.mode) {
            case 0: {
                return this.array.optString(index);
            }
            default: {
                return this.array.optString(index);
            }
        }
    }
}
