package app.audio;

import T3.X_2;

import U3.c3_2;

import android.speech.SpeechRecognizer;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Each kind casts the target to a different type, so kind and target must be set together; a
 * mismatched pair fails the cast in run.
 */
public final class ActionTask implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    public ActionTask(int kind, Object target, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Cancels the recognizer unless a result arrived in time, then releases it.
                AtomicReference recognizerRef = (AtomicReference) target;
                boolean cancelled = this.flag;
                // Null when creating the recognizer threw before it was stored.
                SpeechRecognizer recognizer = (SpeechRecognizer) recognizerRef.get();
                if (recognizer != null) {
                    try {
                        if (!cancelled) {
                            recognizer.cancel();
                        }
                        recognizer.destroy();
                    } catch (Throwable e) {
                        X_2.a(e);
                    }
                }
                break;
            }
            case 1: {
                Q6.t_2 store = (Q6.t_2) target;
                boolean silenced = this.flag;
                X.C_2 dispatcher = (X.C_2) store.G;
                // The flag is applied and K(true) called only on a change; repeating the same
                // value is just logged.
                if (dispatcher.Y != silenced) {
                    dispatcher.Y = silenced;
                    dispatcher.K(true);
                } else {
                    F8.d_2.i("Recorder", "Audio source silenced transitions to the same state " + silenced);
                }
                break;
            }
            case 2: {
                v3.i holder = (v3.i) target;
                boolean enabled = this.flag;
                a0.c_2 state = (a0.c_2) holder.F;
                state.q = enabled;
                // a() runs only while g is 2; otherwise only q changes.
                if (state.g == 2) {
                    state.a();
                }
                break;
            }
            case 3: {
                H1.G_2 owner = (H1.G_2) target;
                boolean running = this.flag;
                l1.y_2 binding = owner.b;
                String value = h1.v_2.a;
                l1.B_2 state = binding.a;
                // The event is sent only when the value changes.
                if (state.A0 != running) {
                    state.A0 = running;
                    state.Q.e(23, new l1.x_2(running));
                }
                break;
            }
            case 4: {
                t.C_2 camera = (t.C_2) target;
                camera.k0 = this.flag;
                // J(false) runs only when the flag is set and p0 is 4 or 5.
                if (camera.k0 && (camera.p0 == 4 || camera.p0 == 5)) {
                    camera.J(false);
                }
                break;
            }
            default: {
                z.c_2 control = (z.c_2) target;
                boolean active = this.flag;
                // Repeating the current value does nothing. Activating with b set submits the work
                // once and clears b. Deactivating hands a pending completer the inactive error and
                // clears the field, so it is reached only once.
                if (control.a != active) {
                    control.a = active;
                    if (active) {
                        if (control.b) {
                            t.o_2 session = control.c;
                            K.l_2.f(c3_2.a(new t.k_2(session, 1))).addListener(new n1.p_2(control, 17), control.d);
                            control.b = false;
                            break;
                        }
                    } else {
                        A.o_2 e = new A.o_2("The camera control has became inactive.");
                        j0.i completer = control.g;
                        if (completer != null) {
                            completer.d(e);
                            control.g = null;
                            break;
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Always builds the recognizer-cleanup kind. completed is the outcome of the latch wait.
     */
    public ActionTask(AtomicReference recognizerRef, SpeechService service, boolean completed) {
        this.kind = 0;
        this.target = recognizerRef;
        this.flag = completed;
    }
}
