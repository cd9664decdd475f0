package app.audio;

import kotlin.ranges.RangesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.collections.ArraysKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.collections.ArrayDeque;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Cuts the stream into turns by frame energy and an onset window; hands each finished turn to the callback. */
public final class AudioChunker {

   public final ConnectionMode mode;
   public final Function0 modelSupplier;
   public final Function1 emitter;
   public final Function2 onSegment; // (startMs, voicedMs)
   public final Function2 onChunk;

   // segmentation state
   public final short[] buf = new short[480]; // one 30 ms frame at 16 kHz
   public int bufPos;
   public boolean collecting;
   public int silentFrames;
   public int speechFrames;

   public float prevLast;
   /**
    * A starting position of 1.0 makes the first interpolated output equal src[0].
    */
   public double resamplePos = 1.0;
   public float[] resampleTail = new float[0];

   public final ArrayList segment = new ArrayList<>();
   public int voicedFrames;
   public boolean int16Scaled;
   public long frameIdx;
   public double noiseFloor;
   public final ArrayDeque preRoll = new ArrayDeque();
   public int model;
   public long tBase = -1, tSegStart; // stream start time (ms), start frame of the open segment
   public int srcRate = 0;

   public AudioChunker(ConnectionMode mode, Function0 modelSupplier, Function1 emitter, Function2 onSegment, FrameCallback onChunk) {
      this.mode = mode;
      this.modelSupplier = modelSupplier;
      this.emitter = emitter;
      this.onSegment = onSegment;
      this.onChunk = onChunk;
      // A starting floor of 100 makes the first voiced threshold max(250, 300) = 300 RMS.
      noiseFloor = 100.0;
   }

   /** Feeds samples at the source rate, resampled to 16 kHz; the start time is anchored on the first call. */
   public final void feed(float[] src, int srcCount, int rate, long nowMs) {
      // Empty blocks and non-positive rates are ignored, since the divisions below need a positive
      // rate.
      if (srcCount <= 0 || rate <= 0) return;
      // Backdated by the first block's length: 480 samples at 48 kHz is 10 ms, so nowMs 1000 gives
      // 990; never below 0.
      if (tBase < 0) tBase = Math.max(0L, nowMs - (srcCount * 1000L) / rate);
      // Carried samples and the interpolation position belong to the old rate, so both restart.
      if (rate != srcRate) {
         srcRate = rate;
         resampleTail = new float[0];
         prevLast = 0f;
         resamplePos = 1.0;
      }
      // a sample above 1.5 means the input is already int16-scaled; otherwise floats get scaled up
      if (!int16Scaled) {
         for (int i = 0; i < srcCount; i++) {
            if (Math.abs(src[i]) > 1.5f) {
               int16Scaled = true;
               break;
            }
         }
      }
      // int16Scaled is never cleared here, so once set the scale stays 1 for the rest of the stream.
      float gain = int16Scaled ? 1.0f : 32767.0f;
      // Integer ratios are box-averaged: at 48 kHz the factor is 3, and each output is the mean of
      // 3 inputs.
      if (rate % 16000 == 0) {
         int factor = rate / 16000;
         float[] work;
         if (resampleTail.length == 0) {
            work = Arrays.copyOf(src, srcCount);
            Intrinsics.checkNotNullExpressionValue(work, "copyOf(...)");
         } else {
            work = new float[(resampleTail.length + srcCount)];
            System.arraycopy(resampleTail, 0, work, 0, resampleTail.length);
            System.arraycopy(src, 0, work, resampleTail.length, srcCount);
         }
         int outCount = work.length / factor;
         for (int r = 0; r < outCount; r++) {
            float sum = 0.0f;
            int base = r * factor;
            for (int i = 0; i < factor; i++) sum += work[base + i];
            pushSample(sum / factor * gain);
         }
         // The leftover, always fewer than factor samples, carries into the next call: 1000
         // samples at factor 3 leave 1.
         int tailStart = outCount * factor;
         ArraysKt.copyOfRangeToIndexCheck(work.length, work.length);
         float[] tail = Arrays.copyOfRange(work, tailStart, work.length);
         Intrinsics.checkNotNullExpressionValue(tail, "copyOfRange(...)");
         resampleTail = tail;
      } else {
         // Other rates interpolate linearly; step is input samples per output, for example 44100 /
         // 16000 = 2.75625.
         double step = (double) rate / 16000;
         double pos = resamplePos;
         while (pos < (double) srcCount) {
            int i = (int) pos;
            float t = (float) (pos - i);
            // A position below 1 interpolates from the last sample of the previous call.
            float a = i == 0 ? prevLast : src[i - 1];
            pushSample((a + t * (src[i] - a)) * gain);
            pos += step;
         }
         // Carries the fractional overshoot so output spacing stays even across calls.
         resamplePos = pos - srcCount;
         prevLast = src[srcCount - 1];
      }
   }

   public final void pushSample(float v) {
      // Clamped to the int16 range before the cast, so loud input saturates instead of wrapping.
      buf[bufPos++] = (short) RangesKt.coerceIn(v, -32768.0f, 32767.0f);
      if (bufPos == 480) {
         short[] frame = Arrays.copyOf(buf, buf.length);
         Intrinsics.checkNotNullExpressionValue(frame, "copyOf(...)");
         // Each 480-sample frame is stamped 30 ms after the previous one: frame 10 is tBase + 300.
         if (onChunk != null) onChunk.invoke(frame, tBase + frameIdx * 30L);
         double sum = 0.0;
         for (short s : frame) sum += ((double) s) * s;
         double rms = Math.sqrt(sum / frame.length); // RMS in int16 units
         // voiced: RMS above 250 and above three times the noise floor
         boolean voiced = rms > Math.max(250.0, noiseFloor * 3.0);
         if (!voiced) {
            // the noise floor follows non-voiced frames only, clamped to [30, 3000]
            double floor = rms * 0.05 + noiseFloor * 0.95;
            if (floor < 30.0) floor = 30.0;
            else if (floor > 3000.0) floor = 3000.0;
            noiseFloor = floor;
         }
         if (!collecting) {
            preRoll.addLast(frame);
            while (preRoll.size() > 10) preRoll.removeFirst();
            speechFrames = voiced ? speechFrames + 1 : 0;
            // Three voiced frames in a row (90 ms) open a segment, seeded with the pre-roll.
            if (speechFrames >= 3) {
               // Dates the segment from its oldest buffered frame: frameIdx 20 with 10 queued
               // gives 11.
               startSegment(frameIdx - preRoll.size() + 1, CollectionsKt.toList(
                     preRoll),
                     speechFrames);
               preRoll.clear();
               speechFrames = 0;
            }
         } else {
            segment.add(frame);
            if (voiced) {
               voicedFrames++;
               silentFrames = 0;
            } else silentFrames++;
            // 23 silent frames (690 ms) end the turn; 16 are trimmed, leaving 210 ms of silence.
            if (silentFrames >= 23) {
               // keep 7 frames of the trailing silence
               for (int i = 0; i < silentFrames - 7; i++)
                  segment.remove(segment.size() - 1);
               flush("silence");
            } else if (segment.size() >= 500) {
               List tail = CollectionsKt.takeLast(
                     segment, 17);
               flush("max_15s");
               startSegment(frameIdx - tail.size() + 1, tail, 0);
            }
         }
         // Counts every frame, voiced or not, so timestamps stay on the 30 ms grid.
         frameIdx++;
         bufPos = 0;
      }
   }

   /** Opens a segment that starts at frame {@code idx} with the given frames already in it. */
   public final void startSegment(long idx, List frames, int voiced) {
      collecting = true;
      segment.clear();
      segment.addAll(frames);
      tSegStart = idx;
      // Read once per turn, so a change mid-turn only applies to the next turn.
      model = ((Number) modelSupplier.invoke()).intValue(); // model on the start of a turn
      voicedFrames = voiced;
      silentFrames = 0;
   }

   public final void flush(String reason) {
      collecting = false;
      long startMs = tBase + tSegStart * 30L;
      // The end covers every kept frame, including pre-roll and retained silence.
      long endMs = startMs + segment.size() * 30L;
      long voicedMs = voicedFrames * 30L;
      // Fewer than 17 voiced frames (under 500 ms) only reports start and voiced time; no audio is
      // emitted.
      if (voicedMs < 500L) {
         onSegment.invoke(startMs, voicedMs);
      } else {
         short[] all = new short[segment.size() * 480];
         int pos = 0;
         for (Object element : segment) {
            short[] f = (short[]) element;
            System.arraycopy(f, 0, all, pos, f.length);
            pos += f.length;
         }
         Turn turn = new Turn(mode, model, startMs, endMs, all, voicedMs, reason);
         emitter.invoke(turn);
      }
      segment.clear();
      voicedFrames = 0;
      silentFrames = 0;
   }
}
