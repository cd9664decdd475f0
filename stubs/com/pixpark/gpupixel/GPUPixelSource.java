// Stand-in for GPUPixel's com.pixpark.gpupixel.GPUPixelSource (a GPU renderer with native code, not
// served): a stage that hands each RGBA frame on to its sinks.
package com.pixpark.gpupixel;

import java.util.concurrent.CopyOnWriteArrayList;

public class GPUPixelSource {
    private final CopyOnWriteArrayList<Object> sinks = new CopyOnWriteArrayList<>();

    public void AddSink(Object sink) {
        sinks.addIfAbsent(sink);
    }

    public void RemoveAllSinks() {
        sinks.clear();
    }

    void push(byte[] rgba, int width, int height) {
        for (Object sink : sinks) {
            if (sink instanceof GPUPixelFilter) ((GPUPixelFilter) sink).push(rgba, width, height);
            else if (sink instanceof GPUPixelSinkRawData) ((GPUPixelSinkRawData) sink).take(rgba, width, height);
        }
    }
}
