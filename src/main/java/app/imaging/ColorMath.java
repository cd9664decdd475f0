package app.imaging;

/** Colour conversions for model input. */
public final class ColorMath {
    private ColorMath() {
    }

    /** An RGB channel value clamped to 0..255 and scaled to the model's 0..1 input range. */
    public static float channel(float value) {
        return Math.max(0f, Math.min(255f, value)) / 255f;
    }
}
