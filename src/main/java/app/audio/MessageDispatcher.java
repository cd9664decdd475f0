package app.audio;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import renvevex.com.android.audioturn.WhisperService;

/**
 * Handler callback that dispatches by {@code kind}: replies for {@link WhisperClient},
 * requests to {@link WhisperService}; any other kind handles nothing.
 */
public final class MessageDispatcher implements Handler.Callback {

   /** 0 = replies for {@link WhisperClient}, 1 = requests to {@link WhisperService}, other = not handled. */
   public final int kind;
   /** Owner the kind works on (client / service). */
   public final Object owner;

   public MessageDispatcher(Object owner, int kind) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final boolean handleMessage(Message msg) {
      return switch (kind) {
         case 0: // Client reply. Pair (Latch, AtomicReference<Bundle>)
            WhisperClient client = (WhisperClient) owner;
            Intrinsics.checkNotNullParameter(msg, "msg");
            // Removing by the request id means a late or duplicate reply finds no entry and is
            // dropped.
            Pair entry = (Pair) client.pending.remove(msg.arg1);
            if (entry != null) {
               CountDownLatch latch = (CountDownLatch) entry.getFirst();
               ((AtomicReference) entry.getSecond()).set(msg.getData());
               latch.countDown();
            }
            // Every reply is reported handled, matched or not.
            yield true;
         case 1: // Requests into the process service. The results are sent via msg.replyTo.
            WhisperService service = (WhisperService) owner;
            Intrinsics.checkNotNullParameter(msg, "msg");
            switch (msg.what) {
               case 1: {
                  Bundle result;
                  try {
                     Bundle data = msg.getData();
                     Intrinsics.checkNotNullExpressionValue(data, "getData(...)");
                     result = service.transcribeRequest(data);
                  } catch (Throwable t) {
                     result = new Bundle();
                     result.putString("error",
                           t.toString());
                  }
                  // Every reply carries the process id, success or error.
                  result.putInt("pid", android.os.Process.myPid());
                  Message reply = Message.obtain(null, 1);
                  reply.arg1 = msg.arg1; // lets the client pair the reply with its request
                  reply.setData(result);
                  try {
                     Messenger replyTo = msg.replyTo;
                     // Without replyTo the result is dropped; send failures are only logged.
                     if (replyTo != null) replyTo.send(reply);
                  } catch (Throwable t) {
                     Log.w("AUDIOTURN", "[STT][whisper-service] reply failed: " + t.getMessage());
                  }
                  break;
               }
               // Frees all contexts and sends no reply; what values other than 1 and 2 are
               // ignored.
               case 2: {
                  service.freeAllContexts();
                  break;
               }
            }
            yield true;
         default:
            yield false;
      };
   }
}
