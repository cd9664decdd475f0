/*
 * Runnable that stores an owner, a payload and an int argument; opcode chooses which body run()
 * executes. Opcode 0 performs one face check for a FaceFrameAnalyzer: it converts a copied frame,
 * records the face count into its CallTotals and clears its busy flag on every path. The other
 * opcodes pass the stored values on to methods or callbacks of the owner, two of them to Android
 * camera2 callbacks.
 */
package app.presence;

import A.v0_2;

import B7.l_2;

import G.q;
import G.w_2;

import T3.b0;

import U3.P2_2;

import t.L0;
import t.k0_2;
import t.l0_2;
import t.m_2;
import t.o_2;
import t.v_2;

import android.content.Intent;
import android.content.IntentSender;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.os.SystemClock;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.webrtc.VideoFrame;

public final class TaskRunnable implements Runnable {

    public final int opcode;
    public final Object owner;
    public final Object payload;
    public final int intArg;

    public TaskRunnable(Object owner, int intArg, Object payload, int opcode) {
        this.opcode = opcode;
        this.owner = owner;
        this.intArg = intArg;
        this.payload = payload;
    }

    /**
     * Same fields as the other constructor; only the parameter order differs.
     */
    public TaskRunnable(Object owner, Object payload, int intArg, int opcode) {
        this.opcode = opcode;
        this.owner = owner;
        this.payload = payload;
        this.intArg = intArg;
    }

    @Override
    public final void run() {
        switch (this.opcode) {
            case 0: {
                FaceFrameAnalyzer analyzer = (FaceFrameAnalyzer) this.owner;
                VideoFrame.I420Buffer buffer = (VideoFrame.I420Buffer) this.payload;
                try {
                    l_2 frame;
                    try {
                        // The buffer is released in the finally, whether conversion succeeds or
                        // not, because toNv21Frame releases only the buffers it creates itself.
                        frame = FaceFrameAnalyzer.toNv21Frame(buffer);
                    } finally {
                        buffer.release();
                    }
                    // A null frame (too small or empty) or an analyzer stopped in the meantime
                    // skips detection; busy is still cleared below.
                    if (frame != null && !analyzer.stopped) {
                        U5.a_2 image = U5.a_2.b(
                                ((Number) frame.F).intValue(),
                                ((Number) frame.G).intValue(),
                                this.intArg,
                                (byte[]) frame.a
                        );

                        List faces = (List) P2_2.b(analyzer.detector.f(image), 10L, TimeUnit.SECONDS);
                        // Records the face count with the time since the analyzer's startMs, which
                        // PresencePlugin sets to the session's createdAt.
                        analyzer.totals.record(faces.size(), SystemClock.elapsedRealtime() - analyzer.startMs);
                    }
                } catch (ExecutionException e) {
                    // Failures arrive wrapped in ExecutionException; the cause's code decides
                    // between counting a missing model and logging.
                    Throwable cause = e.getCause();
                    // code 14: the detection model is not available
                    if (cause instanceof H5.a_2 && ((H5.a_2) cause).a == 14) {
                        ((AtomicInteger) analyzer.totals.modelUnavailable).incrementAndGet();
                    } else {
                        analyzer.reportFailure(e);
                    }
                } catch (Throwable th) {
                    // Any other failure, such as a conversion error, goes to reportFailure, which
                    // logs only the first one per analyzer.
                    analyzer.reportFailure(th);
                } finally {
                    // Clearing busy here lets a later want(), at least 2000 ms after the last
                    // request, start another check.
                    analyzer.busy.set(false);
                }
            }
            break;
            case 1: {
                d.i registry = (d.i) this.owner;
                int requestCode = this.intArg;
                Object result = ((D4.f_2) this.payload).a;
                // The request code maps to a string key; an unknown code does nothing.
                String key = (String) registry.a.get(requestCode);
                if (key != null) {
                    f.c_2 entry = (f.c_2) registry.e.get(key);
                    // With no entry, or an entry without a callback, the key is removed from one
                    // collection and the result is stored under it in another, and run() returns.
                    if ((entry != null ? entry.a : null) == null) {
                        registry.g.remove(key);
                        registry.f.put(key, result);
                        return;
                    }
                    f.b_2 callback = entry.a;
                    // The callback runs only if the key was still in the set and is removed now,
                    // so this path delivers each key at most once.
                    if (registry.d.remove(key)) {
                        callback.a(result);
                    }
                }
            }
            break;
            case 2: {
                d.i registry = (d.i) this.owner;
                int requestCode2 = this.intArg;
                IntentSender.SendIntentException exception = (IntentSender.SendIntentException) this.payload;
                // The exception goes as an extra of an Intent with the androidx intent-sender
                // action, passed with result code 0, which equals Activity.RESULT_CANCELED.
                registry.a(requestCode2, 0, new Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", exception));
            }
            break;
            case 3: {
                CopyOnWriteArraySet subscribers = (CopyOnWriteArraySet) this.owner;
                int queryId = this.intArg;
                h1.i dispatcher = (h1.i) this.payload;
                // The copy-on-write set iterates over a snapshot, so subscribers added or removed
                // during the loop do not disturb it.
                Iterator it = subscribers.iterator();
                while (it.hasNext()) {
                    h1.k_2 subscriber = (h1.k_2) it.next();
                    // Subscribers with flag d set are skipped. A queryId of -1 skips only the call
                    // on b; setting c and the dispatch still happen.
                    if (!subscriber.d) {
                        if (queryId != -1) {
                            subscriber.b.d(queryId);
                        }
                        subscriber.c = true;
                        dispatcher.a(subscriber.a);
                    }
                }
            }
            break;
            // Opcodes 4, 5 and 7 pass the int and the payload straight to a method of the owner.
            case 4:
                ((q) this.owner).c(this.intArg, (q5.e_2) this.payload);
                break;
            case 5:
                ((q) this.owner).b(this.intArg, (w_2) this.payload);
                break;
            case 6: {
                B1.q request = (B1.q) this.owner;
                j0.i completer = (j0.i) this.payload;
                int compensation = this.intArg;
                o_2 session = (o_2) request.F;
                // When request.a holds, b() runs first, and both pending slots must be empty or
                // b0.g receives the given message. The new listener and completer are stored
                // before the listener is registered on the session and F is called.
                if (request.a) {
                    request.b();
                    b0.g("mRunningCompleter should be null when starting set a new exposure compensation value", (j0.i) request.I == null);
                    b0.g("mRunningCaptureResultListener should be null when starting set a new exposure compensation value", (k0_2) request.J == null);
                    k0_2 listener = new k0_2(compensation, completer);
                    request.J = listener;
                    request.I = completer;
                    session.r(listener);
                    session.F();
                } else {
                    // Otherwise the state's c is reset to 0 under the lock on state.a, and the
                    // completer is failed with a "Camera is not active." error.
                    l0_2 state = (l0_2) request.G;
                    synchronized (state.a) {
                        state.c = 0;
                    }
                    completer.d(new A.o_2("Camera is not active."));
                }
            }
            break;
            case 7:
                ((L0) this.owner).a(this.intArg, (j0.i) this.payload);
                break;
            case 8: {
                m_2 callback2 = (m_2) this.owner;
                CameraCaptureSession session = (CameraCaptureSession) this.payload;
                // Forwards the stored session and sequence id to the wrapped
                // CameraCaptureSession.CaptureCallback's onCaptureSequenceAborted.
                int sequenceId = this.intArg;
                ((CameraCaptureSession.CaptureCallback) callback2.b).onCaptureSequenceAborted(session, sequenceId);
            }
            break;
            case 9: {
                v_2 callback3 = (v_2) this.owner;
                CameraDevice device = (CameraDevice) this.payload;
                // Forwards the device and the int, as the error code, to the wrapped
                // CameraDevice.StateCallback's onError.
                int variables = this.intArg;
                ((CameraDevice.StateCallback) callback3.b).onError(device, variables);
            }
            break;
            default:
                // Any other opcode passes the int and the payload to the owner's G_3 field.
                v0_2 self = (v0_2) this.owner;
                int eventId = this.intArg;
                Object event = this.payload;
                ((y2.a_2) self.G_3).d(eventId, event);
        }
    }
}
