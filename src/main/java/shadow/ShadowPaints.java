/*
 * Holds the path, paints and three fading black colors used to draw a shadow, made once per
 * instance; the gradient color and stop arrays are static and shared by all instances.
 */
package shadow;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.graphics.ColorUtils;

public final class ShadowPaints {
   /**
    * The color arrays start zero-filled; being static and mutable, any write to them is seen by
    * every instance.
    */
   public static final int[] colors3 = new int[3];
   public static final float[] stops3 = new float[]{0.0F, 0.5F, 1.0F};
   public static final int[] colors4 = new int[4];
   public static final float[] stops4 = new float[]{0.0F, 0.0F, 0.5F, 1.0F};
   public final Path path = new Path();
   public final Paint clearPaint = new Paint();
   public final Paint startPaint = new Paint();
   public final int startColor;
   public final int midColor;
   public final int endColor;
   public final Paint fillPaint;
   public final Paint edgePaint;

   public ShadowPaints() {
      // The second argument steps 68, 20, 0 from the start color to the end color.
      this.startColor = ColorUtils.setAlphaComponent(Color.BLACK, 68);
      this.midColor = ColorUtils.setAlphaComponent(Color.BLACK, 20);
      this.endColor = ColorUtils.setAlphaComponent(Color.BLACK, 0);
      this.startPaint.setColor(this.startColor);
      this.clearPaint.setColor(Color.TRANSPARENT);
      this.fillPaint = new Paint(Paint.DITHER_FLAG);
      this.fillPaint.setStyle(Paint.Style.FILL);
      // Copies fillPaint's flags and style now; later changes to either paint leave the other
      // unchanged.
      this.edgePaint = new Paint(this.fillPaint);
   }
}
