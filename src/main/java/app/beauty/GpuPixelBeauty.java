package app.beauty;

import kotlin.ranges.RangesKt;

import app.core.DispatchRunnable;
import platform.ActionTask;

import framecopy.FrameCopies;

import android.util.Log;

import com.cloudwebrtc.webrtc.video.LocalVideoTrack;
import com.pixpark.gpupixel.FaceDetector;
import com.pixpark.gpupixel.GPUPixelFilter;
import com.pixpark.gpupixel.GPUPixelSinkRawData;
import com.pixpark.gpupixel.GPUPixelSourceRawData;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.YuvHelper;

/**
 * Beauty filter for the local WebRTC video track, built on GPUPixel. Each frame is filtered on a dedicated GL
 * thread and converted back to I420; if anything fails, frames pass through unchanged.
 */
public final class GpuPixelBeauty implements LocalVideoTrack.ExternalVideoFrameProcessing {

  public static volatile boolean glThreadReady;
  public static volatile boolean glThreadFailed;
  public static volatile long glThreadId;
  public static volatile boolean glThreadStarted;
  public static final CallRingerBridge bridge = new CallRingerBridge();
  public static final ExecutorService glExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(1));

  private static final long BRIDGE_TIMEOUT_MS = 180L;

  public final boolean enabled;
  // The track this processor is attached to; its unfiltered frames go to that track's copiers only.
  public volatile String trackId;

  // GL-thread-only state.
  public GPUPixelSourceRawData sourceData;
  public GPUPixelFilter smoothFilter;
  public GPUPixelFilter beautyFilter;
  public GPUPixelSinkRawData sinkData;
  public FaceDetector faceDetector;
  public volatile boolean disposed;

  public volatile BeautySettings settings = new BeautySettings(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
  public long frameCounter;
  public float[] landmarks = new float[0];
  public volatile boolean loggedPipeline;   // one-time: pipeline is producing frames at WxH
  public volatile boolean loggedLandmarks;
  public volatile boolean warnedNoFrame;

  // Perf instrumentation: accumulated stage time (ns) and frame count, logged every ~2s.
  public long detectNanos, processNanos, readbackNanos, convertNanos;
  public int frameCount;
  public long lastPerfLogMs;

  // Face detection is slow; run it every Nth frame and reuse landmarks in between.
  public final int FACE_DETECT_EVERY = 3;

  // Reused per-frame buffers.
  public byte[] yuvBuffer = new byte[0]; // packed I420
  public byte[] rgbaBuffer = new byte[0]; // w*h*4
  public Boolean libyuvOk; // null = not yet validated against the Kotlin fallback
  public ByteBuffer directBuffer;

  // The last frame handed back to WebRTC; released when the next frame arrives or on dispose.
  public final AtomicReference<VideoFrame> pendingFrame = new AtomicReference<>(null);

  // True while all beauty sliders are at 0; frames then pass through unfiltered.
  public volatile boolean bypass = true;

  // Set while onFrame is handling a frame; overlapping frames pass through.
  public final AtomicBoolean busy = new AtomicBoolean(false);

  // Set while a frame is queued on the GL thread; no new frame is fed until it clears.
  public final AtomicBoolean processing = new AtomicBoolean(false);
  public Future<?> pendingFuture;
  public int pendingRotation;
  public long pendingTimestampNs;
  // Last good output, reused while a new one is processing or when no fresh result is ready.
  public FilteredFrame lastResult;
  /**
   * MIN_VALUE means the first result's timestamp is always accepted.
   */
  public long lastOutputTimestampNs = Long.MIN_VALUE;

  public GpuPixelBeauty() {
    boolean ok = false;
    try {
      // Build the GPUPixel render chain on the GL thread.
      CallRingerBridge.runOnGlThread(() -> new ActionTask(this, 3).invoke());
      ok = true;
    } catch (Throwable t) {
      Log.w("GpuPixelBeauty", "failed to build gpupixel chain on GL thread (or timed out)", t);
    }
    // enabled is final. If building the chain fails, every frame passes through unchanged.
    enabled = ok;
  }

  /** Set the live beauty filter values. */
  public final void applySettings(BeautySettings value) {
    if (!enabled || disposed) {
      return;
    }
    this.settings = value;
    final BeautySettings s = value;
    // Only these four values decide bypass.
    bypass = s.smooth <= 0f && s.whiten <= 0f && s.faceSlim <= 0f && s.eyeZoom <= 0f;
    final boolean needFace = s.faceSlim > 0f || s.eyeZoom > 0f;
    try {
      CallRingerBridge.runOnGlThread(() -> {
        if (sourceData == null) return;
        // The face detector is only needed for face slim / eye zoom.
        if (needFace && faceDetector == null) {
          faceDetector = FaceDetector.create();
        }
      });
    } catch (Throwable t) {
      Log.w("GpuPixelBeauty", "applySettings failed/timed out", t);
    }
  }

  /** Tear down the GL chain. Safe to call more than once. */
  public final void dispose() {
    if (disposed) {
      return;
    }
    // Set this first so onFrame and processFrame stop using the chain. The single-thread executor
    // runs any frame task already queued before the teardown below.
    disposed = true;
    final VideoFrame stale = pendingFrame.getAndSet(null);
    if (stale != null) {
      stale.release();
    }
    try {
      // Queued on the GL thread, not awaited.
      glExecutor.execute(() -> {
        new DispatchRunnable(this, 15).run();
        // Cleared after the teardown, so a GL task queued later sees no chain to use.
        faceDetector = null;
        sourceData = null;
        smoothFilter = null;
        beautyFilter = null;
        sinkData = null;
      });
    } catch (Throwable t) {
      Log.w("GpuPixelBeauty", "disposeQueued failed", t);
    }
  }

  /** GL-thread-only: run face detection and the filter chain on the packed I420 frame, return filtered RGBA. */
  public final FilteredFrame processFrame(int w, int h) {
    if (disposed) return null;
    BeautySettings s = settings;

    if (s.faceSlim > 0f || s.eyeZoom > 0f) {
      // The counter is pre-incremented, so detection runs on frames 3, 6, 9 and so on. It also
      // runs on every frame while no landmarks are held, so a face that disappears is searched for
      // each frame.
      if ((++frameCounter % FACE_DETECT_EVERY) == 0 || landmarks.length == 0) {
        int size = w * h * 4;
        if (rgbaBuffer.length != size) {
          rgbaBuffer = new byte[size];
        }
        // YUV->RGBA (BT.601) at full resolution for the face detector.
        byte[] yuv = yuvBuffer;
        byte[] rgba = rgbaBuffer;
        int uOff = w * h;
        // Each chroma plane is ceil(w/2) x ceil(h/2). For example, w=5 and h=3 give uOff=15, a
        // chroma plane of 3*2=6, vOff=21 and 27 bytes in all.
        int vOff = uOff + ((w + 1) / 2 * ((h + 1) / 2));
        int si = 0;
        for (int j = 0; j < h; j++) {
          int row = (j / 2) * ((w + 1) / 2);
          int rowBase = j * w;
          for (int i = 0; i < w; i++) {
            int col = row + i / 2;
            int c = yuv[rowBase + i] & 0xff;
            int d = (yuv[uOff + col] & 0xff) - 128;
            int e = (yuv[vOff + col] & 0xff) - 128;
            // These are BT.601 coefficients in 16.16 fixed point (91881/65536 is about 1.402, and
            // similarly for the others). Luma is used without the 16 offset.
            rgba[si] = (byte) RangesKt.coerceIn(c + ((91881 * e) >> 16), 0, 255);
            rgba[si + 1] = (byte) RangesKt.coerceIn(c - ((22554 * d + 46802 * e) >> 16), 0, 255);
            rgba[si + 2] = (byte) RangesKt.coerceIn(c + ((116130 * d) >> 16), 0, 255);
            rgba[si + 3] = (byte) 255;
            si += 4;
          }
        }
        long t = System.nanoTime();
        float[] lm = null;
        try {
          if (faceDetector != null) {
            lm = faceDetector.detect(rgbaBuffer, w, h, w * 4, 0, 1);
          }
        } catch (Throwable th) {
          Log.w("GpuPixelBeauty", "face detect failed", th);
        }
        detectNanos += System.nanoTime() - t;
        boolean hadFace = landmarks.length != 0;
        // A failed or empty detection clears the landmarks, and the branch below then zeroes
        // thin_face and big_eye.
        landmarks = lm != null ? lm : new float[0];
        if (hadFace != (landmarks.length != 0) || !loggedLandmarks) {
          loggedLandmarks = true;
          Log.i("GpuPixelBeauty", "face detect: landmarks=" + landmarks.length + " (frame " + w + "x" + h + ", rotation handled separately)");
        }
      }
      float[] lm = landmarks;
      if (lm.length == 0) {
        // With no face, the warp amounts are zeroed so the filter does not apply them without
        // fresh landmarks.
        if (beautyFilter != null) {
          beautyFilter.SetProperty("thin_face", 0.0f);
        }
        if (beautyFilter != null) {
          beautyFilter.SetProperty("big_eye", 0.0f);
        }
      } else {
        if (beautyFilter != null) {
          beautyFilter.SetProperty("face_landmark", lm);
        }
        if (beautyFilter != null) {
          beautyFilter.SetProperty("thin_face", s.faceSlim);
        }
        if (beautyFilter != null) {
          beautyFilter.SetProperty("big_eye", s.eyeZoom);
        }
      }
    }else{
      if (beautyFilter != null) {
        beautyFilter.SetProperty("thin_face", 0.0f);
      }
      if (beautyFilter != null) {
        beautyFilter.SetProperty("big_eye", 0.0f);
      }
    }
    if (smoothFilter != null) {
      smoothFilter.SetProperty("skin_smoothing", s.smooth);
      smoothFilter.SetProperty("whiteness", s.whiten);
    }
    long p0 = System.nanoTime();
    if (sourceData != null) {
      // This reads the packed I420 in yuvBuffer with a Y stride of w. onFrame fills it before
      // submitting and does not refill it while a task is in flight.
      sourceData.ProcessData(yuvBuffer, w, h, w, 0);
    }
    processNanos += System.nanoTime() - p0;
    long t1 = System.nanoTime();
    if (sinkData != null) {
      byte[] rgba = sinkData.GetRgbaBuffer();
      if (rgba != null) {
        // Use the size GPUPixel actually wrote.
        int rw = sinkData != null ? sinkData.GetWidth() : 0;
        int rh = sinkData != null ? sinkData.GetHeight() : 0;
        readbackNanos += System.nanoTime() - t1;
        // Only a readback that actually covers rw*rh RGBA pixels is returned. Otherwise the result
        // is null and the caller reuses or passes through.
        if (rw > 0 && rh > 0 && rgba.length >= rw * rh * 4) {
          // Perf log
          frameCount++;
          long nowMs = System.currentTimeMillis();
          // The first successful frame only seeds the clock. Averages are over frames that
          // produced output, and they are reset after each log.
          if (lastPerfLogMs == 0) {
            lastPerfLogMs = nowMs;
          } else if (nowMs - lastPerfLogMs >= 2000 && frameCount != 0) {
            Log.i("GpuPixelBeauty", String.format(
                "perf over " + frameCount + " frames (avg ms): detect=%.1f process=%.1f readback=%.1f convert=%.1f",
                detectNanos / frameCount / 1E06,
                processNanos / frameCount / 1E06,
                readbackNanos / frameCount / 1E06,
                convertNanos / frameCount / 1E06));
            lastPerfLogMs = nowMs;
            frameCount = 0; detectNanos = processNanos = readbackNanos = convertNanos = 0;
          }
          return new FilteredFrame(rgba, rw, rh);
        }
        if (!warnedNoFrame) {
          warnedNoFrame = true;
          Log.w("GpuPixelBeauty", "sink produced no usable frame (out=" + rgba.length + ", " + rw + "x" + rh + ")");
        }
      }
    }
    return null;
  }

  /** Copy one I420 plane (honoring stride) into a packed buffer at dstOff. */
  public static void copyRows(
      ByteBuffer src, int srcStride, byte[] dst, int dstOff, int w, int h) {
    ByteBuffer s = src.duplicate();
    int o = dstOff;
    for (int j = 0; j < h; j++) {
      // Positions are absolute from index 0 of the duplicate, so each plane must start at index 0,
      // and the stride must be at least w. The duplicate leaves the caller's position untouched.
      s.position(j * srcStride);
      s.get(dst, o, w);
      o += w;
    }
  }

  /** Max absolute byte difference between two planes (honouring stride), over w*h samples. */
  public static int maxAbsDiff(
      ByteBuffer a, int strideA, ByteBuffer b, int strideB, int w, int h) {
    int max = 0;
    for (int j = 0; j < h; j++) {
      for (int i = 0; i < w; i++) {
        int va = a.get(j * strideA + i) & 0xff;
        int vb = b.get(j * strideB + i) & 0xff;
        int d = Math.abs(va - vb);
        if (d > max) max = d;
      }
    }
    return max;
  }

  /** Kotlin reference RGBA->I420 (BT.601) with 2x2 chroma averaging; allocates a fresh I420 buffer. */
  public static JavaI420Buffer rgbaToI420(byte[] rgba, int w, int h) {
    JavaI420Buffer i420 = JavaI420Buffer.allocate(w, h);
    ByteBuffer dy = i420.getDataY();
    ByteBuffer du = i420.getDataU();
    ByteBuffer dv = i420.getDataV();
    int sy = i420.getStrideY(), su = i420.getStrideU(), sv = i420.getStrideV();
    for (int j = 0; j < h; j++) {
      int rowBase = j * w * 4;
      int yRow = j * sy;
      for (int i = 0; i < w; i++) {
        int si = rowBase + i * 4;
        int r = rgba[si] & 0xff;
        int g = rgba[si + 1] & 0xff;
        int b = rgba[si + 2] & 0xff;
        // This is limited-range BT.601 (Y 16..235). The +128 rounds before the shift.
        dy.put(
            yRow + i,
            (byte) RangesKt.coerceIn(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16, 0, 255));
      }
    }
    int cw = (w + 1) / 2;
    int ch = (h + 1) / 2;
    for (int j = 0; j < ch; j++) {
      int uRow = j * su;
      int vRow = j * sv;
      int y0 = j * 2;
      // For odd sizes the last row or column is reused. With w=5, cw=3 and chroma column 2
      // averages x=4 twice.
      int y1 = Math.min(y0 + 1, h - 1);
      for (int i = 0; i < cw; i++) {
        int x0 = i * 2;
        int x1 = Math.min(x0 + 1, w - 1);
        int r = 0, g = 0, b = 0;
        for (int yy : new int[] {y0, y1}) {
          int rowBase = yy * w * 4;
          for (int xx : new int[] {x0, x1}) {
            int si = rowBase + xx * 4;
            r += rgba[si] & 0xff;
            g += rgba[si + 1] & 0xff;
            b += rgba[si + 2] & 0xff;
          }
        }
        r >>= 2;
        g >>= 2;
        b >>= 2;
        du.put(uRow + i, (byte) RangesKt.coerceIn(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128, 0, 255));
        dv.put(vRow + i, (byte) RangesKt.coerceIn(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128, 0, 255));
      }
    }
    return i420;
  }

  /** RGBA (GL result) -> new I420 buffer for encoding, computed at the output size (out*). */
  public final JavaI420Buffer convertToI420(byte[] rgba, int outW, int outH) {
    // Prefer libyuv; fall back to the Kotlin reference if it's unavailable or fails.
    if (!Boolean.FALSE.equals(libyuvOk)) {
      int size = outW * outH * 4;
      JavaI420Buffer i420 = null;
      try {
        // The direct buffer only grows and is reused. clear() resets the position so the put
        // starts at 0. rgba must hold at least outW*outH*4 bytes, which processFrame checks before
        // returning it.
        if (directBuffer == null || directBuffer.capacity() < size) {
          directBuffer = ByteBuffer.allocateDirect(size);
        }
        directBuffer.clear();
        directBuffer.put(rgba, 0, size);
        i420 = JavaI420Buffer.allocate(outW, outH);
        YuvHelper.ABGRToI420(
            directBuffer, outW * 4,
            i420.getDataY(), i420.getStrideY(),
            i420.getDataU(), i420.getStrideU(),
            i420.getDataV(), i420.getStrideV(),
            outW, outH);
      } catch (Throwable t) {
        // Release the half-built buffer before falling back, or it leaks.
        if (i420 != null) {
          i420.release();
        }
        libyuvOk = Boolean.FALSE;
        Log.w("GpuPixelBeauty", "libyuv RGBA->I420 failed; Kotlin conversion from now on", t);
        return rgbaToI420(rgba, outW, outH);
      }
      // One-time check: if enough sparse samples have clearly different R and B values (so channel order
      // matters), compare libyuv against the Kotlin reference and keep whichever is right.
      if (libyuvOk == null) {
        int n = outW * outH * 4;
        int diffCount = 0, cmpCount = 0;
        // The step of 148 bytes is 37 pixels, a multiple of 4, so o always lands on an R byte and
        // o+2 on the matching B byte. A 640x480 frame gives about 8300 samples.
        for (int o = 0; o + 2 < n; o += 148) {
          cmpCount++;
          if (Math.abs((rgba[o] & 0xff) - (rgba[o + 2] & 0xff)) > 48) {
            diffCount++;
          }
        }
        // This needs at least 2% of samples with |R-B| above 48. Below that, libyuvOk stays null
        // and the check runs again on a later frame, because a red/blue swap cannot show on
        // near-grey content.
        if (cmpCount > 0 && diffCount * 50 >= cmpCount) {
          JavaI420Buffer kotlin = rgbaToI420(rgba, outW, outH);
          int cw = (outW + 1) / 2, chh = (outH + 1) / 2;
          int dY = maxAbsDiff(i420.getDataY(), i420.getStrideY(), kotlin.getDataY(), kotlin.getStrideY(), outW, outH);
          int dU = maxAbsDiff(i420.getDataU(), i420.getStrideU(), kotlin.getDataU(), kotlin.getStrideU(), cw, chh);
          int dV = maxAbsDiff(i420.getDataV(), i420.getStrideV(), kotlin.getDataV(), kotlin.getStrideV(), cw, chh);
          int max = Math.max(dY, Math.max(dU, dV));
          // R and B weigh 66 and 25 in Y, so swapping channels that differ by more than 48 moves Y
          // by more than (66-25)*48/256, about 7.7. That exceeds this tolerance of 6.
          libyuvOk = max <= 6;
          Log.i("GpuPixelBeauty", "RGBA->I420 check " + outW + "x" + outH + ": max diff " + max
              + ", using " + (libyuvOk ? "libyuv" : "Kotlin"));
          if (Boolean.FALSE.equals(libyuvOk)) {
            i420.release();
            return kotlin;
          }
          kotlin.release();
        }
      }
      return i420;
    }
    return rgbaToI420(rgba, outW, outH);
  }

  /** Caller thread: feed the current frame to the GL thread and return the latest filtered result. */
  @Override
  public final VideoFrame onFrame(VideoFrame frame) {
    // The frame returned on the previous call is owned here only until the next frame arrives, so
    // it is released first.
    VideoFrame prev = pendingFrame.getAndSet(null);
    if (prev != null) {
      prev.release();
    }
    if (!enabled || disposed) {
      FrameCopies.dispatchFrame(trackId, frame.getBuffer(), frame.getRotation());
      return frame;
    }
    if (bypass) {
      // Passthrough only (no filter settings).
      FrameCopies.dispatchFrame(trackId, frame.getBuffer(), frame.getRotation());
      return frame;
    }

    // Another frame is still being handled; pass this one through.
    if (!busy.compareAndSet(false, true)) {
      FrameCopies.dispatchFrame(trackId, frame.getBuffer(), frame.getRotation());
      return frame;
    }
    // toI420 yields a buffer that this method owns. The finally block releases it on every path,
    // including the early returns. The incoming frame itself is never released here.
    VideoFrame.I420Buffer owned = frame.getBuffer().toI420();
    if (owned == null) {
      busy.set(false);
      FrameCopies.dispatchFrame(trackId, frame.getBuffer(), frame.getRotation());
      return frame;
    }
    // Listeners get the unfiltered I420 copy of this frame.
    FrameCopies.dispatchFrame(trackId, owned, frame.getRotation());
    try {
      int w = owned.getWidth();
      int h = owned.getHeight();
      int uvW = (w + 1) / 2;
      int uvH = (h + 1) / 2;
      int ySize = w * h;
      int uvSize = uvW * uvH;
      int rotation = frame.getRotation();
      long timestampNs = frame.getTimestampNs();
      Future<?> inFlight = pendingFuture;
      FilteredFrame result = null;
      // Wait at most BRIDGE_TIMEOUT_MS for the previous frame. On timeout the future stays pending
      // and is collected on a later call.
      if (inFlight != null) { // previous frame still on the GL thread
        try {
          result = (FilteredFrame) inFlight.get(BRIDGE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
          if (!warnedNoFrame) {
            warnedNoFrame = true;
            Log.w("GpuPixelBeauty", "GL pipeline failed/timed out; reusing last filtered frame", t);
          }
        }
        // isDone is also true when the task threw, leaving result null.
        if (inFlight.isDone()) {
          pendingFuture = null;
          // Drop results (and the last good frame) older than one second.
          if (frame.getTimestampNs() - pendingTimestampNs > 1_000_000_000L) {
            result = null;
            lastResult = null;
          } else if (result != null) {
            // A collected result keeps the rotation and timestamp of the frame it was computed
            // from.
            rotation = pendingRotation;
            timestampNs = pendingTimestampNs;
          }
        }
      }
      // yuvBuffer is read by the GL thread, so it is only refilled when nothing is in flight.
      if (pendingFuture == null && !processing.get()) {
          // Packed I420 size: at 640x480 this is 307200 + 2*76800 = 460800 bytes.
          if (yuvBuffer.length != ySize + uvSize * 2) {
            yuvBuffer = new byte[ySize + uvSize * 2];
          }
          copyRows(owned.getDataY(), owned.getStrideY(), yuvBuffer, 0, w, h);
          copyRows(owned.getDataU(), owned.getStrideU(), yuvBuffer, ySize, uvW, uvH);
          copyRows(owned.getDataV(), owned.getStrideV(), yuvBuffer, ySize + uvSize, uvW, uvH);
          processing.set(true);
          Future<?> submitted;
          try {
            submitted = glExecutor.submit(new ProcessFrameTask(this, w, h));
          } catch (Throwable t) {
            // Clear the flag if submit throws, or no frame would ever be fed again.
            processing.set(false);
            submitted = null;
            if (!warnedNoFrame) {
              warnedNoFrame = true;
              Log.w("GpuPixelBeauty", "GL pipeline failed/timed out; reusing last filtered frame", t);
            }
          }
          if (submitted != null) {
            // With nothing to show yet, wait briefly for this frame; otherwise keep it in flight.
            if (result == null && lastResult == null) {
              FilteredFrame future = null;
              try {
                future = (FilteredFrame) submitted.get(BRIDGE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
              } catch (Throwable t) {
                if (!warnedNoFrame) {
                  warnedNoFrame = true;
                  Log.w("GpuPixelBeauty", "GL pipeline failed/timed out; reusing last filtered frame", t);
                }
              }
              if (submitted.isDone()) {
                result = future;
              } else {
                pendingFuture = submitted;
                pendingRotation = frame.getRotation();
                pendingTimestampNs = frame.getTimestampNs();
              }
            } else {
              pendingFuture = submitted;
              pendingRotation = frame.getRotation();
              pendingTimestampNs = frame.getTimestampNs();
            }
          }
      }
      // Without a fresh result, reuse the last filtered frame if it has the same size.
      FilteredFrame head = result;
      // lastResult carries GPUPixel's output size. It is reused only if that matches the current
      // input, so a resolution change passes frames through until a fresh result arrives.
      if (head == null && lastResult != null
          && lastResult.width == w && lastResult.height == h) {
        head = lastResult;
      }
      if (head == null) {
        return frame;
      }
      if (result != null) {
        lastResult = result;
      }

      // Use the current frame's stamp for a reused result or one that isn't newer than the last output.
      if (result == null || timestampNs <= lastOutputTimestampNs) {
        if (result == null) {
          rotation = frame.getRotation();
        }
        timestampNs = frame.getTimestampNs();
      }
      lastOutputTimestampNs = timestampNs;

      if (!loggedPipeline) {
        loggedPipeline = true;
        Log.i("GpuPixelBeauty", "beauty pipeline producing frames " + head.width + "x" + head.height + " frame.rotation=" + frame.getRotation());
      }
      long t3 = System.nanoTime();
      JavaI420Buffer converted = convertToI420(head.rgba, head.width, head.height);
      convertNanos += System.nanoTime() - t3;
      VideoFrame output = new VideoFrame(converted, rotation, timestampNs);
      // The output is kept so it can be released on the next onFrame or on dispose. The slot was
      // emptied at entry, so this normally displaces nothing.
      VideoFrame displaced = pendingFrame.getAndSet(output);
      if (displaced != null) {
        displaced.release();
      }
      return output;
    } catch (Throwable t) {
      Log.w("GpuPixelBeauty", "onFrame failed; passing through", t);
      return frame;
    } finally {
      owned.release();
      busy.set(false);
    }
  }

}
