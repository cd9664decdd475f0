// Stand-in for ML Kit's TextRecognizer (com.google.mlkit:text-recognition): a plain stand-in whose
// process() completes with a Text that holds no blocks.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.util.Collections;

public class TextRecognizer implements Closeable {
    private volatile boolean closed;

    public Task<Text> process(InputImage image) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("This detector is already closed!"));
        }
        return Tasks.forResult(new Text("", Collections.emptyList()));
    }

    @Override
    public void close() {
        closed = true;
    }
}
