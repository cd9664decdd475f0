package app.telemetry;

import A3.A_2;
import P4.b_2;

import com.google.android.gms.internal.measurement.j0_2;
import com.google.android.gms.internal.measurement.o0_2;

/** Forwards the enabled flag of each event to the logger of the shared session. */
public final class LogEventListener implements p5.b_2 {

   public static final LogEventListener INSTANCE = new LogEventListener();

   @Override
   public final void a(p5.a_2 event) {
      boolean enabled = event.a.b;
      // The shared session b_2.c is read and its logger called while holding the b_2 class lock.
      synchronized (b_2.class) {
         b_2 session = b_2.c;
         A_2.g(session);
         o0_2 logger = (o0_2) session.a.F;
         logger.a(new j0_2(logger, enabled));
      }
   }
}
