package app.bridge;

import O2.i;

import android.content.Context;

/**
 * Attaches a source to a target; release later detaches that same target.
 */
public interface ServiceBridge {

   void initialize(Context context, H1.a_2 source, i target);

   void release(i target);
}
