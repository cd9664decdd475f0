package app.audio;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ResultKt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;

import kotlin.Pair;

import renvevex.com.android.audioturn.WhisperService;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicInteger;

/** Messenger client of the whisper service; replies arrive on the {@code whisper-client} thread. */
public final class WhisperClient {

   public final Context context;
   public final StrikeTracker strikes;

   public final AtomicInteger requestIds;
   public final ConcurrentHashMap pending;
   public final Messenger replyMessenger;
   /** Messenger of the service; null while not connected. */
   public volatile Messenger serviceMessenger;
   public volatile CountDownLatch connected;
   public final ServiceLink connection;

   public volatile boolean bound;

   public WhisperClient(Context context, StrikeTracker strikes)  {
      Intrinsics.checkNotNullParameter(context, "context");
      this.context = context;
      this.strikes = strikes;
      // Replies run on their own thread, separate from whichever thread waits on a latch.
      HandlerThread replyThread = new HandlerThread("whisper-client");
      replyThread.start();
      requestIds = new AtomicInteger();
      pending = new ConcurrentHashMap<>();
      replyMessenger = new Messenger(new Handler(replyThread.getLooper(), new MessageDispatcher(this, 0)));
      // Starts closed; ServiceLink counts it down on connect.
      connected = new CountDownLatch(1);
      connection = new ServiceLink(this);
   }

   public final void unbind() {
      // The guard turns repeated calls, for example after onBindingDied, into no-ops.
      if (!bound) return;
      bound = false;
      serviceMessenger = null;
      connected = new CountDownLatch(1);
      try {
         context.unbindService(connection);
      } catch (Throwable t) {
         // unbindService can throw when not registered; the failure is recorded as a Result
         // failure and not rethrown.
         ResultKt.createFailure(t);
      }
   }
   public final void bind() {
      if (bound) return;
      bound = context.bindService(new Intent(context, WhisperService.class), connection, Context.BIND_AUTO_CREATE);
   }

   /**
    * Sends one what=1 request and waits for its reply: the service's Bundle ("raw" or "error"), or
    * null when the service was not reached or went away first, which counts a strike.
    */
   public final Bundle request(Bundle data, long timeoutMs) throws InterruptedException {
      bind();
      Messenger service = connected.await(10, TimeUnit.SECONDS) ? serviceMessenger : null;
      if (service == null) return null;
      int id = requestIds.incrementAndGet();
      CountDownLatch latch = new CountDownLatch(1);
      AtomicReference reply = new AtomicReference();
      pending.put(id, new Pair(latch, reply));
      Message message = Message.obtain(null, 1);
      message.arg1 = id;
      message.replyTo = replyMessenger;
      message.setData(data);
      strikes.setRunning(true);
      try {
         service.send(message);
         latch.await(timeoutMs, TimeUnit.MILLISECONDS);
      } catch (Throwable t) {
         ResultKt.createFailure(t);
      } finally {
         pending.remove(id);
         strikes.setRunning(false);
      }
      Bundle result = (Bundle) reply.get();
      if (result == null) strikes.addStrike();
      else strikes.clearStrikes();
      return result;
   }
}
