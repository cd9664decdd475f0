package shadow;

import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.graphics.ColorUtils;

public final class ShadowPaints {
   public static final int[] colors3 = new int[3];
   public static final float[] stops3 = new float[]{0.0F, 0.5F, 1.0F};
   public static final int[] colors4 = new int[4];
   /**
    * The first two stops are both 0.0, so the gradient starts on its second color with no blend
    * from the first.
    */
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
      // -16777216 is opaque black (0xFF000000); the second argument steps 68, 20, 0 from the start
      // color to the end color.
      this.startColor = ColorUtils.setAlphaComponent(-16777216, 68);
      this.midColor = ColorUtils.setAlphaComponent(-16777216, 20);
      this.endColor = ColorUtils.setAlphaComponent(-16777216, 0);
      this.startPaint.setColor(this.startColor);
      this.clearPaint.setColor(0);
      // Flag 4 is Paint.DITHER_FLAG.
      this.fillPaint = new Paint(4);
      this.fillPaint.setStyle(Paint.Style.FILL);
      // Copied after setStyle, so it also fills and dithers; later changes to either Paint leave
      // the other as is.
      this.edgePaint = new Paint(this.fillPaint);
   }
}
