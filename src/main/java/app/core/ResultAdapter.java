package app.core;

import app.function.ResultCallback;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Collections;
import java.util.List;

/** Task listeners chosen by kind that hand a scan's result list on. */
public final class ResultAdapter implements OnSuccessListener, OnFailureListener {
    public final Object target;
    public final int kind;

    public ResultAdapter(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onSuccess(Object result) {
        // 22: the barcodes found
        ((ResultCallback) this.target).apply((List) result);
    }

    @Override
    public final void onFailure(Exception e) {
        // 23: a failed scan counts as no code
        ((ResultCallback) this.target).apply(Collections.emptyList());
    }
}
