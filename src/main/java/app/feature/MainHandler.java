/*
 * Handler bound to the Looper the caller passes in, with an optional Callback.
 */
package app.feature;

import android.os.Handler;
import android.os.Looper;

public class MainHandler extends Handler {


   public MainHandler(Looper looper, int kind) {
      super(looper);
      // The kind only selects a branch; the handler's looper is always the one passed to super.
      switch (kind) {
         case 2: {
            Looper.getMainLooper();
            break;
         }
         case 5: {
            Looper.getMainLooper();
            break;
         }
         default: {
            Looper.getMainLooper();
         }
      }
   }

   public MainHandler(Looper looper) {
      super(looper);
   }

   public MainHandler(Looper looper, Callback callback) {
      super(looper, callback);
   }
}
