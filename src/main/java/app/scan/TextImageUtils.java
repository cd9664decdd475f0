/*
 * Provides image and text helpers for a scanning step. selectTextLines filters recognized lines
 * down to at most two low-confidence, digit-like, non-overlapping ones. extractLineBitmap turns
 * one line's area, read through a PixelReader, into an upscaled, contrast-stretched grayscale
 * bitmap with thin dark bars whitened; it uses percentileIndex, isDarkRow and isDarkColumn.
 * scoreBackgroundUniformity, measureColorRatio and estimateBackgroundColor each sample pixels on a
 * grid whose step is sized to a fixed sample budget. The array from estimateBackgroundColor can be
 * passed as backgroundRgb to measureColorRatio, and toRgb decodes the packed Y/U/V ints both read
 * from YuvFrame.
 */
package app.scan;

import app.ordering.DetectionSelector;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.ClosedFloatingPointRange;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class TextImageUtils {
    /**
     * Inclusive bounds read only by measureColorRatio, where a sampled pixel matches only when its
     * luma, V, U and V minus U each fall inside their range.
     */
    public static final IntRange lumaRange = new IntRange(45, 245);
    public static final IntRange vRange = new IntRange(133, 162);
    public static final IntRange uRange = new IntRange(100, 130);
    public static final IntRange vMinusURange = new IntRange(10, 45);
    public static final ClosedFloatingPointRange colorRules = RangesKt.rangeTo(1.08f, 1.65f);

    public static final Object digitFlipPairs = MapsKt.mapOf(new Pair[] {
            new Pair('6', '9'),
            new Pair('9', '6')});

    // Picks at most two non-overlapping low-confidence lines whose text looks like misread digits.
    public static List selectTextLines(int imageHeight, ArrayList lines) {
        // selected keeps accepted lines in priority order, and candidates holds every line that
        // passes the text test below.
        ArrayList selected = new ArrayList();
        ArrayList candidates = new ArrayList();
        Iterator iterator = lines.iterator();
        while (iterator.hasNext()) {
            TextLine line = (TextLine) iterator.next();
            // Spaces and punctuation are dropped before counting, so the ratio tests compare
            // against letters and digits only; "6-9 1" becomes "691".
            StringBuilder builder = new StringBuilder();
            int rawLength = line.text.length();
            for (int i = 0; i < rawLength; i++) {
                char letter = line.text.charAt(i);
                if (Character.isLetterOrDigit(letter)) {
                    builder.append(letter);
                }
            }
            String text = builder.toString();
            int digitCount = 0;
            for (int i = 0; i < text.length(); i++) {
                if (Character.isDigit(text.charAt(i))) {
                    digitCount++;
                }
            }
            // Each count includes the previous one's characters, so lookalikeCount >= mirrorCount
            // >= digitCount always holds.
            String mirroredDigits = "oOdDqQiIl|sSbBtTjJzZgGYyR";
            int mirrorCount = 0;
            for (int i = 0; i < text.length(); i++) {
                char letter = text.charAt(i);
                if (Character.isDigit(letter) || StringsKt.contains(mirroredDigits, letter, false)) {
                    mirrorCount++;
                }
            }
            String lookalikeLetters = "EhLZSsbqt";
            int lookalikeCount = 0;
            for (int i = 0; i < text.length(); i++) {
                char letter = text.charAt(i);
                if (Character.isDigit(letter) || StringsKt.contains(mirroredDigits, letter, false)
                        || StringsKt.contains(lookalikeLetters, letter, false)) {
                    lookalikeCount++;
                }
            }
            // The line must be at least 2% of the image height; for a 1080-pixel image that means
            // at least 21.6, so 22 pixels.
            boolean highResolution =
                    (line.bottom - line.top) >= imageHeight * 0.02;
            // Any one of three branches is enough once confidence is below 0.8. For "S1O9B0" there
            // are 3 digits, and all 6 characters are in mirroredDigits, which meets 5 and 3.6, so
            // the first branch passes. The third branch needs no digit but requires at most 13
            // characters. Empty text fails every branch.
            boolean suspiciousDetection =
                    line.confidence < 0.8f
                            && highResolution
                            && ((digitCount >= 3
                            && mirrorCount >= 5
                            && mirrorCount >= text.length() * 0.6)
                            || (digitCount >= 1
                            && lookalikeCount >= 6
                            && lookalikeCount >= text.length() * 0.75)
                            || (lookalikeCount >= 8
                            && lookalikeCount >= text.length() * 0.85
                            && text.length() <= 13));
            if (suspiciousDetection) {
                candidates.add(line);
            }
        }
        // Candidates are visited in DetectionSelector's order, so an earlier one wins when two
        // overlap.
        Iterator byPriority = CollectionsKt.sortedWith(candidates, new DetectionSelector(9)).iterator();
        outer:
        while (byPriority.hasNext()) {
            TextLine candidate = (TextLine) byPriority.next();
            if (!selected.isEmpty()) {
                Iterator keptLines = selected.iterator();
                while (keptLines.hasNext()) {
                    TextLine kept = (TextLine) keptLines.next();
                    // Positive width and height mean the boxes intersect. Kept 0..100 x 0..20 and
                    // candidate 40..140 x 10..30 overlap 60 x 10 = 600; the smaller area is 2000
                    // and 1200 < 2000, so the candidate stays. The long casts keep the products
                    // from overflowing int.
                    int overlapWidth = Math.min(kept.right, candidate.right)
                            - Math.max(kept.left, candidate.left);
                    int overlapHeight = Math.min(kept.bottom, candidate.bottom)
                            - Math.max(kept.top, candidate.top);
                    if (overlapWidth > 0 && overlapHeight > 0) {
                        long overlapArea = (long) overlapWidth * overlapHeight;
                        long smallerArea =
                                Math.min(
                                        (long) (kept.right - kept.left)
                                                * (kept.bottom - kept.top),
                                        (long) (candidate.right - candidate.left)
                                                * (candidate.bottom - candidate.top));
                        // Skip candidates covering at least half of an already kept line.
                        if (smallerArea > 0 && overlapArea * 2 >= smallerArea) {
                            continue outer;
                        }
                    }
                }
            }
            selected.add(candidate);
        }
        // All candidates are still scanned, but only the first two accepted ones, in priority
        // order, are returned.
        return CollectionsKt.take(selected, 2);
    }

    // Crops the line with padding, upscales it, stretches contrast and whitens thin dark bars.
    public static Bitmap extractLineBitmap(PixelReader reader, int width, int height,
            TextLine line) {

        int lineWidth = line.right - line.left;
        // A box more than 1.5 times taller than wide counts as vertical, and textDimension is then
        // its width. A 20 x 40 box is vertical because 40 > 30, giving textDimension 20.
        boolean isVertical = (line.bottom - line.top) > lineWidth * 1.5f;
        int textDimension = isVertical ? lineWidth : line.bottom - line.top;
        if (textDimension < 4
                || Math.max(line.bottom - line.top, line.right - line.left) < 8) {
            return null;
        }

        // For textDimension 20 the paddings are 11 and 16. In both orientations the larger,
        // 0.6-based padding lands on the two sides across the text's thickness.
        int horizontalPadding = (int) (textDimension * 0.35f) + 4;
        int verticalPadding = (int) (textDimension * 0.6f) + 4;
        int paddingAlongLine = isVertical ? verticalPadding : horizontalPadding;
        int paddingAcrossLine = isVertical ? horizontalPadding : verticalPadding;
        int cropLeft = Math.max(0, line.left - paddingAlongLine);
        int cropTop = Math.max(0, line.top - paddingAcrossLine);
        // Bounds are inclusive pixel indices, hence the width - 1 clamp and the +1 when computing
        // sizes.
        int cropRight = Math.min(width - 1, line.right + paddingAlongLine);
        int cropBottom = Math.min(height - 1, line.bottom + paddingAcrossLine);
        int cropWidth = cropRight - cropLeft + 1;
        int cropHeight = cropBottom - cropTop + 1;
        if (cropWidth < 8 || cropHeight < 4) {
            return null;
        }

        // Scales the text thickness toward 96 pixels within 1x..4x: 20 gives 4.8, clamped to 4,
        // and 40 gives 2.4. Then each side is capped at 1600 without going below 1x, so a 500-wide
        // crop at 4x becomes 3.2x.
        float scaleFactor = RangesKt.coerceIn(96.0f / textDimension, 1.0f, 4.0f);
        float scaledWidth = cropWidth;
        if (scaledWidth * scaleFactor > 1600.0f) {
            scaleFactor = Math.max(1.0f, 1600 / scaledWidth);
        }
        float scaledHeight = cropHeight;
        if (scaledHeight * scaleFactor > 1600.0f) {
            scaleFactor = Math.max(1.0f, 1600 / scaledHeight);
        }
        int outputWidth = (int) (cropWidth * scaleFactor);
        int outputHeight = (int) (cropHeight * scaleFactor);

        int pixelCount = outputWidth * outputHeight;
        int[] pixels = new int[pixelCount];
        // Bilinear resampling. At scale 4, x = 5 maps to cropLeft + 1.25, giving x0 = cropLeft + 1
        // and a weight of 0.25 on x1. x1 is clamped, so the last column reuses itself.
        for (int y = 0; y < outputHeight; y++) {
            float sourceY = y / scaleFactor + cropTop;
            int y0 = RangesKt.coerceIn((int) sourceY, cropTop, cropBottom);
            int y1 = Math.min(y0 + 1, cropBottom);
            float fractionY = sourceY - y0;
            for (int x = 0; x < outputWidth; x++) {
                float sourceX = x / scaleFactor + cropLeft;
                int x0 = RangesKt.coerceIn((int) sourceX, cropLeft, cropRight);
                int x1 = Math.min(x0 + 1, cropRight);
                float fractionX = sourceX - x0;
                float topLuma =
                        reader.pixelAt(x0, y0) * (1 - fractionX)
                                + reader.pixelAt(x1, y0) * fractionX;
                float bottomLuma =
                        reader.pixelAt(x0, y1) * (1 - fractionX)
                                + reader.pixelAt(x1, y1) * fractionX;
                pixels[y * outputWidth + x] =
                        (int)
                                (topLuma * (1 - fractionY)
                                        + bottomLuma * fractionY);
            }
        }

        // Levels between the 2nd and 98th percentiles are stretched to 0-255. With low 60 and high
        // 200, a value of 130 becomes 70*255/140 = 127 by integer division. Crops spanning fewer
        // than 20 levels are left unstretched.
        int[] histogram = new int[256];
        for (int pixel : pixels) {
            histogram[RangesKt.coerceIn(pixel, 0, 255)]++;
        }
        int lowLevel = percentileIndex(histogram, pixelCount, 0.02);
        int highLevel = percentileIndex(histogram, pixelCount, 0.98);
        int range = highLevel - lowLevel;
        if (range >= 20) {
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] =
                        RangesKt.coerceIn(
                                (pixels[i] - lowLevel) * 255 / range,
                                0,
                                255);
            }
        }

        // Groups consecutive dark rows into runs. A run no taller than max(6, 8% of height) is
        // whitened in each column where the pixel just above or below it is light (>= 110), or
        // where the run touches the top or bottom edge. For a height of 200 the limit is 16 rows.
        // The edge checks come first so the neighbour indices stay in bounds.
        int y = 0;
        while (y < outputHeight) {
            if (!isDarkRow(outputWidth, y, pixels)) {
                y++;
                continue;
            }
            int runEnd = y;
            while (runEnd < outputHeight && isDarkRow(outputWidth, runEnd, pixels)) {
                runEnd++;
            }
            int runBottom = runEnd - 1;
            if (runBottom - y + 1 <= Math.max(6, (int) (outputHeight * 0.08))) {
                for (int x = 0; x < outputWidth; x++) {
                    boolean isolatedHorizontalRun =
                            (y <= 0
                                    || runBottom >= outputHeight - 1
                                    || pixels[(y - 1) * outputWidth + x] >= 110
                                    || pixels[runEnd * outputWidth + x] >= 110);
                    if (isolatedHorizontalRun) {
                        for (int rowY = y; rowY <= runBottom; rowY++) {
                            pixels[rowY * outputWidth + x] = 255;
                        }
                    }
                }
            }
            // Resumes after the run whether or not it was whitened.
            y = runEnd;
        }

        // The same pass runs on columns after the row pass, so it sees the pixels already
        // whitened. It needs dark runs over 85% of the height and a run width of at most max(6, 4%
        // of width), which is 40 for a width of 1000.
        int x = 0;
        while (x < outputWidth) {
            if (!isDarkColumn(outputHeight, outputWidth, x, pixels)) {
                x++;
                continue;
            }
            int runEnd = x;
            while (runEnd < outputWidth && isDarkColumn(outputHeight, outputWidth, runEnd, pixels)) {
                runEnd++;
            }
            int runRight = runEnd - 1;
            if (runRight - x + 1 <= Math.max(6, (int) (outputWidth * 0.04))) {
                for (int rowY = 0; rowY < outputHeight; rowY++) {
                    boolean isolatedVerticalRun =
                            (x <= 0
                                    || runRight >= outputWidth - 1
                                    || pixels[rowY * outputWidth + x - 1] >= 110
                                    || pixels[rowY * outputWidth + runRight + 1] >= 110);
                    if (!isolatedVerticalRun) continue;
                    for (int columnX = x; columnX <= runRight; columnX++) {
                        pixels[rowY * outputWidth + columnX] = 255;
                    }
                }
            }
            x = runEnd;
        }

        // Each gray level is copied into red, green and blue with alpha 0xFF.
        int[] argbPixels = new int[pixelCount];
        for (int i = 0; i < pixelCount; i++) {
            int pixel = pixels[i];
            argbPixels[i] =
                    0xFF000000
                            | (pixel << 16)
                            | (pixel << 8)
                            | pixel;
        }
        return Bitmap.createBitmap(argbPixels, outputWidth, outputHeight,
                Bitmap.Config.ARGB_8888);
    }

    /**
     * Normalizes the angle into 0-359, so -90 becomes 270. 90 and 180 pass the frame height first
     * to RotatedPixelReader. 270 and every other value, including 0 and angles that are not
     * multiples of 90, use TransposedPixelReader with flag 0 or 1.
     */
    public static PixelReader rotateNv21(int frameWidth, int frameHeight,
            int rotationDegrees, byte[] nv21) {
        switch ((rotationDegrees % 360 + 360) % 360) {
            case 90:
                return new RotatedPixelReader(frameHeight, frameWidth, 0, nv21);
            case 180:
                return new RotatedPixelReader(frameHeight, frameWidth, 1, nv21);
            case 270:
                return new TransposedPixelReader(nv21, frameWidth, 0);
            default:
                return new TransposedPixelReader(nv21, frameWidth, 1);
        }
    }

    /**
     * Dynamic-programming LCS length using two rows, O(n*m) time and O(m) memory. "6019" against
     * "6919" gives 3 ("619"); an empty argument gives 0.
     */
    public static int longestCommonSubsequence(String first, String second) {
        int[] previousRow = new int[second.length() + 1];
        for (int index = 0; index < first.length(); index++) {
            char currentChar = first.charAt(index);
            int[] row = new int[second.length() + 1];
            for (int secondIndex = 0; secondIndex < second.length(); secondIndex++) {
                // A match extends the diagonal; otherwise the value is the better of dropping a
                // character from either string.
                row[secondIndex + 1] =
                        currentChar == second.charAt(secondIndex)
                                ? previousRow[secondIndex] + 1
                                : Math.max(
                                previousRow[secondIndex + 1],
                                row[secondIndex]);
            }
            previousRow = row;
        }
        return previousRow[second.length()];
    }

    /**
     * Returns the first level whose cumulative count exceeds total*percentile. With 1000 pixels
     * and 0.02 the target is 20. If the counts never exceed the target, including an all-zero
     * histogram, the result is 255.
     */
    public static int percentileIndex(int[] histogram, int total, double percentile) {
        long target = (long) (total * percentile);
        long count = 0L;
        for (int i = 0; i < 256; i++) {
            count += histogram[i];
            if (count > target) {
                return i;
            }
        }
        return 255;
    }

    // Scores how flat the luma around the line is; -1 when there are too few samples.
    public static float scoreBackgroundUniformity(PixelReader reader, int width,
            int height, TextLine line) {

        int textHeight = line.bottom - line.top;
        if (textHeight < 4) {
            return -1f;
        }

        // The right and bottom edges are clamped to size - 2, and the loops stop one step short,
        // so the x + step and y + step neighbour reads stay inside the frame.
        int margin = Math.max(3, (int) (textHeight * 0.6f));
        int radiusLeft = Math.max(0, line.left - margin);
        int radiusTop = Math.max(0, line.top - margin);
        int radiusRight = Math.min(width - 2, line.right + margin);
        int radiusBottom = Math.min(height - 2, line.bottom + margin);
        if (radiusRight <= radiusLeft || radiusBottom <= radiusTop) {
            return -1f;
        }

        long radiusArea = (long) (radiusRight - radiusLeft) * (radiusBottom - radiusTop);
        // Aims for about 6000 samples; an area of 600000 gives a step of 10.
        int step = Math.max(1, (int) Math.sqrt(radiusArea / 6000.0));
        ArrayList<Integer> values = new ArrayList<>();
        ArrayList<Integer> gradients = new ArrayList<>();
        for (int y = radiusTop; y <= radiusBottom - step; y += step) {
            for (int x = radiusLeft; x <= radiusRight - step; x += step) {
                boolean insideLine =
                        x >= line.left && x <= line.right && y >= line.top
                                && y <= line.bottom;
                if (insideLine) continue;
                int current = reader.pixelAt(x, y);
                values.add(current);
                // The gradient is the summed absolute difference to the right and lower neighbours
                // one step away.
                gradients.add(
                        Math.abs(reader.pixelAt(x + step, y) - current)
                                + Math.abs(reader.pixelAt(x, y + step) - current));
            }
        }
        // Fewer than 30 samples outside the line box is treated as not measurable.
        if (values.size() < 30) {
            return -1f;
        }

        // For an even count this takes the upper median.
        int medianValue = CollectionsKt.sorted(values).get(values.size() / 2);
        int outlierCount = 0;
        int inlierCount = 0;
        int calmInlierCount = 0;
        for (int i = 0; i < values.size(); i++) {
            if (Math.abs(values.get(i) - medianValue) > 45) {
                outlierCount++;
            } else {
                inlierCount++;
                if (gradients.get(i) < 20) {
                    calmInlierCount++;
                }
            }
        }
        float calmRatio =
                inlierCount == 0
                        ? 0.0f
                        : (float) calmInlierCount / inlierCount;
        float outlierRatio = (float) outlierCount / values.size();
        // The score is the inlier share times the calm share among inliers. With 100 samples, 10
        // outliers and 72 of 90 inliers calm, it is 0.9 * 0.8 = 0.72.
        return RangesKt.coerceIn((1 - outlierRatio) * calmRatio, 0.0f, 1.0f);
    }

    /**
     * The longest consecutive run of values below 190 must cover 85% of the rows; for 200 rows
     * that is 170.
     */
    public static final boolean isDarkColumn(int rowCount, int width, int x, int[] pixels) {
        int longestRun = 0;
        int currentRun = 0;
        for (int row = 0; row < rowCount; row++) {
            if (pixels[row * width + x] < 190) {
                currentRun++;
                longestRun = Math.max(longestRun, currentRun);
            } else {
                currentRun = 0;
            }
        }
        return longestRun >= rowCount * 0.85;
    }

    /**
     * The same run test as isDarkColumn, but along a row and with a 50% threshold.
     */
    public static final boolean isDarkRow(int width, int y, int[] pixels) {
        int longestRun = 0;
        int currentRun = 0;
        for (int x = 0; x < width; x++) {
            if (pixels[y * width + x] < 190) {
                currentRun++;
                longestRun = Math.max(longestRun, currentRun);
            } else {
                currentRun = 0;
            }
        }
        return longestRun >= width * 0.5;
    }

    // Converts a packed Y/U/V int (Y in bits 16-23, U in 8-15, V in 0-7) into R, G, B floats.
    public static float[] toRgb(int yuv) {
        float y = (yuv >> 16) & 0xFF;
        float u = ((yuv >> 8) & 0xFF) - 128;
        float v = (yuv & 0xFF) - 128;
        float[] rgb = new float[3];
        // These are the full-range BT.601 YCbCr-to-RGB coefficients. Results are not clamped, so
        // they can fall outside 0-255. Y, U and V all at 128 give (128, 128, 128).
        rgb[0] = y + v * 1.402f;
        rgb[1] = y - u * 0.344f - v * 0.714f;
        rgb[2] = y + u * 1.772f;
        return rgb;
    }

    /**
     * Android's createBitmap sizes the output to the rotated bounds, so 90 degrees swaps width and
     * height. The false flag disables filtering.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
    }

    // Share of pixels around the line that fall into the key colour ranges; -1 when too few samples.
    public static float measureColorRatio(YuvFrame frame, int width, int height, TextLine line, float[] backgroundRgb) {
        if (line.bottom - line.top < 4) return -1f;
        // Uses the same padding rule as scoreBackgroundUniformity. Only pixelAt(x, y) is read
        // here, so the clamp is size - 1.
        int padding = Math.max((int) ((line.bottom - line.top) * 0.6f), 3);
        int sampleLeft = Math.max(0, line.left - padding);
        int sampleTop = Math.max(0, line.top - padding);
        int sampleRight = Math.min(width - 1, line.right + padding);
        int sampleBottom = Math.min(height - 1, line.bottom + padding);
        if (sampleRight <= sampleLeft || sampleBottom <= sampleTop) return -1f;

        long area = (long) (sampleRight - sampleLeft) * (sampleBottom - sampleTop);
        // Aims for about 4000 samples around the line.
        int step = Math.max(1, (int) Math.sqrt(area / 4000.0));
        int sampled = 0;
        int skinMatches = 0;
        for (int y = sampleTop; y <= sampleBottom; y += step) {
            for (int x = sampleLeft; x <= sampleRight; x += step) {
                if (x >= line.left && x <= line.right && y >= line.top && y <= line.bottom) {
                    continue;
                }
                int pixel = frame.pixelAt(x, y);
                int luma = (pixel >> 16) & 0xFF;
                int u = (pixel >> 8) & 0xFF;
                int v = pixel & 0xFF;
                // Every sample outside the line box is counted, including pixels later rejected by
                // the ratio check, so those still lower the result.
                sampled++;

                // Worked example: luma 120, U 115 and V 140 give V - U = 25, so all four ranges
                // hold.
                if (luma <= lumaRange.getLast() && luma >= lumaRange.getFirst() &&
                        v <= vRange.getLast() && v >= vRange.getFirst() &&
                        u <= uRange.getLast() && u >= uRange.getFirst() &&
                        (v - u) <= vMinusURange.getLast() && (v - u) >= vMinusURange.getFirst()) {

                    // Without a background colour, a range match alone counts.
                    if (backgroundRgb == null) {
                        skinMatches++;
                    } else {
                        float[] rgb = toRgb(pixel);
                        // Normalize against the background colour
                        float redRatio = rgb[0] / backgroundRgb[0];
                        float greenRatio = rgb[1] / backgroundRgb[1];
                        float blueRatio = rgb[2] / backgroundRgb[2];

                        // Pixels with a non-positive green or blue ratio are rejected before those ratios
                        // are used as divisors.
                        if (greenRatio <= 0f || blueRatio <= 0f) continue;

                        // Red ratios 1.2 against green 1.0 and blue 0.9 give 1.2 and 1.33, which
                        // pass.
                        float redToGreen = redRatio / greenRatio;
                        float redToBlue = redRatio / blueRatio;

                        if (redToGreen >= 1.08f && redToGreen <= 1.65f && redToBlue >= 1.15f) {
                            skinMatches++;
                        }
                    }
                }
            }
        }
        // Fewer than 30 samples returns -1; otherwise the result is the share of matches.
        return sampled < 30 ? -1f : (float) skinMatches / sampled;
    }

    // Averages the colour of the brightest 5% of sampled pixels; null when it can't be estimated.
    public static float[] estimateBackgroundColor(YuvFrame frame, int width, int height) {
        long area = (long) width * height;
        // On a 1920 x 1080 frame the step is floor(sqrt(518.4)) = 22.
        int step = Math.max(1, (int) Math.sqrt(area / 4000.0));

        ArrayList<Integer> lumas = new ArrayList<>();
        ArrayList<Integer> packed = new ArrayList<>();
        for (int y = 0; y < height; y += step) {
            for (int x = 0; x < width; x += step) {
                int pixel = frame.pixelAt(x, y);
                int luma = (pixel >> 16) & 0xFF;
                // Pixels with luma 250 or above are excluded before the percentile is taken.
                if (luma >= 250) continue;
                lumas.add(luma);
                packed.add(pixel);
            }
        }
        if (lumas.size() < 100) return null;

        // With 1000 samples the threshold is the luma at sorted index 950. Ties with the threshold
        // are also averaged, so more than 5% of samples can be used.
        int threshold = CollectionsKt.sorted(lumas).get((lumas.size() * 95) / 100);
        double sumR = 0, sumG = 0, sumB = 0;
        int count = 0;
        for (int pixel : packed) {
            if (((pixel >> 16) & 0xFF) < threshold) continue;
            float[] rgb = toRgb(pixel);
            sumR += rgb[0];
            sumG += rgb[1];
            sumB += rgb[2];
            count++;
        }
        // Positive green and blue sums are required because the result is later used as a divisor in
        // measureColorRatio.
        if (count == 0 || sumG <= 0 || sumB <= 0) return null;

        float avgR = (float) (sumR / count);
        float avgG = (float) (sumG / count);
        float avgB = (float) (sumB / count);
        // Returns null when the average red is at least 1.1 times the green; avgG is positive here
        // because sumG and count are.
        if (avgR / avgG >= 1.1f) return null;
        return new float[]{avgR, avgG, avgB};
    }
}
