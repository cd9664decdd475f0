// Stand-in for GPUPixel's com.pixpark.gpupixel.GPUPixelFilter (a GPU renderer with native code, not
// served): it passes frames through unchanged.
package com.pixpark.gpupixel;

public class GPUPixelFilter extends GPUPixelSource {
    public static GPUPixelFilter Create(String name) {
        return new GPUPixelFilter();
    }

    public void SetProperty(String property, float value) {
    }

    public void SetProperty(String property, float[] value) {
    }

    public void Destroy() {
        RemoveAllSinks();
    }
}
