/*
 * Runs one small action chosen by kind on the target it was built with, and returns the result as
 * an Object so it can serve as a Kotlin Function0. Kind 1 makes a random UUID string, kind 3 wires
 * a beauty filter chain, kinds 4 and 6 bump a counter and return the new value, and kind 5 widens
 * a 256 by 256 byte mask into a boolean mask. Actions with no result return Unit.
 */
package platform;

import app.core.StringConcat;

import kotlin.Unit;

import app.beauty.GpuPixelBeauty;

import app.pii.PiiMask;

import app.presence.SequenceCounter;

import kotlin.jvm.functions.Function0;

import android.app.Activity;
import android.content.Context;

import com.pixpark.gpupixel.GPUPixelFilter;
import com.pixpark.gpupixel.GPUPixelSinkRawData;
import com.pixpark.gpupixel.GPUPixelSource;
import com.pixpark.gpupixel.GPUPixelSourceRawData;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * kind picks the action, and target must be of the type that case casts to; any other kind does
 * nothing.
 */
public final class ActionTask implements Function0 {

	public final int kind;
	public final Object target;

        public ActionTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        Unit unit = Unit.INSTANCE;
        Object target = this.target;
        switch (kind) {
        case 1:
            return UUID.randomUUID().toString();
        case 3:
            // The four fields are assigned first because the wiring below reads them back; frames
            // flow from sourceData through the BeautyFaceFilter, then the FaceReshapeFilter, into
            // sinkData.
            GpuPixelBeauty gpuPixelBeauty = (GpuPixelBeauty)target;
            gpuPixelBeauty.sourceData = GPUPixelSourceRawData.Create();
            gpuPixelBeauty.smoothFilter = GPUPixelFilter.Create("BeautyFaceFilter");
            gpuPixelBeauty.beautyFilter = GPUPixelFilter.Create("FaceReshapeFilter");
            gpuPixelBeauty.sinkData = GPUPixelSinkRawData.Create();
            GPUPixelSource source = gpuPixelBeauty.sourceData;
            source.AddSink(gpuPixelBeauty.smoothFilter);
            source = gpuPixelBeauty.smoothFilter;
            source.AddSink(gpuPixelBeauty.beautyFilter);
            source = gpuPixelBeauty.beautyFilter;
            source.AddSink(gpuPixelBeauty.sinkData);
            return unit;
        case 4:
            // An atomic increment, unlike kind 6, which updates a plain field; the boxed value
            // after incrementing is returned.
            return ((AtomicInteger)target).incrementAndGet();
        case 5:
            PiiMask piiMask = (PiiMask)target;
            byte[] mask = piiMask.bits;
            int threshold = piiMask.margin;
            // bits is read as 256 rows of 256 bytes, so it needs at least 65536 entries; margin is
            // the widening distance.
            boolean[] keep = new boolean[65536];

        // per row, mark the span from the first to the last set byte, widened by threshold on both sides
        for (int y = 0; y < 256; y = y + 1) {
            int minX = 255;
            int maxX = -1;

            for (int x = 0; x < 256; x = x + 1) {
                if (mask[y * 256 + x] != 0) {
                    if (x < minX) {
                        minX = x;
                    }
                    maxX = x;
                }
            }

            // skip rows without any set byte
            if (maxX < 0) {
                continue;
            }

            // Example: set bytes at x = 10 and x = 20 with threshold 3 give the span 7 to 23; the
            // clamps keep spans near an edge inside 0 to 255.
            minX = Math.max(0, minX - threshold);
            maxX = Math.min(255, maxX + threshold);

            // add the widened span to the mask
            for (int x = minX; x <= maxX; x++) {
                keep[y * 256 + x] = true;
            }
        }
        // combine each cell with the cells threshold rows above and below
        boolean[] trimMask = new boolean[65536];

        for (int cell = 0; cell < 65536; cell = cell + 1) {
            int row = cell / 256;

            // Only rows exactly threshold away are checked: with threshold 3, a kept cell in row
            // 50 also marks rows 47 and 53 but not 48 or 52; the row tests keep the index inside
            // the array.
            trimMask[cell] = (
                keep[cell]
                || (row >= threshold && keep[cell - threshold * 256])
                || (row + threshold < 256 && keep[cell + threshold * 256])
            );
        }
            return trimMask;
        case 6:
            return ++((SequenceCounter)target).value;
        default:
            return unit;
        }
    }

}
