// Stand-in for GPUPixel's com.pixpark.gpupixel.GPUPixelFilter (a GPU renderer with native code, not
// served): it keeps its properties and passes frames through unchanged.
package com.pixpark.gpupixel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GPUPixelFilter extends GPUPixelSource {
    public final String name;
    public final Map<String, Object> properties = new ConcurrentHashMap<>();

    private GPUPixelFilter(String name) {
        this.name = name;
    }

    public static GPUPixelFilter Create(String name) {
        return new GPUPixelFilter(name);
    }

    public void SetProperty(String property, float value) {
        properties.put(property, value);
    }

    public void SetProperty(String property, float[] value) {
        properties.put(property, value);
    }

    public void Destroy() {
        RemoveAllSinks();
    }
}
