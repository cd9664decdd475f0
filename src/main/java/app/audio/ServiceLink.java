package app.audio;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.Pair;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

import java.util.AbstractMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/** The ServiceConnection: connects the Messenger, counts down {@code connected}, breaks off hanging pending waits, and unbinds when the binding dies. */
public final class ServiceLink implements ServiceConnection {
   public final WhisperClient client;

   public ServiceLink(WhisperClient client) {
      this.client = client;
   }

   @Override
   public final void onBindingDied(ComponentName name) {
      // Handled as a disconnect first so waiters are released, then unbound, since a dead binding
      // does not reconnect.
      onServiceDisconnected(name);
      client.unbind();
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      // A null binder leaves the messenger null but still releases anyone waiting on connected.
      client.serviceMessenger = binder != null ? new Messenger(binder) : null;
      client.connected.countDown();
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      client.serviceMessenger = null;
      // Replaced, because a CountDownLatch cannot be re-armed once counted down.
      client.connected = new CountDownLatch(1); // a fresh latch for the next connection
      // release every request still waiting for a reply
      ConcurrentHashMap waiters = client.pending;
      Set ids = ((AbstractMap) waiters).keySet();
      Intrinsics.checkNotNullExpressionValue(ids, "<get-keys>(...)");
      // Iterates a copy of the keys while removing entries; released waiters find their reference
      // unset.
      for (Integer id : (List<Integer>) CollectionsKt.toList(ids)) {
         Pair entry = (Pair) waiters.remove(id);
         if (entry != null) {
            CountDownLatch latch = (CountDownLatch) entry.getFirst();
            if (latch != null) latch.countDown();
         }
      }
   }
}
