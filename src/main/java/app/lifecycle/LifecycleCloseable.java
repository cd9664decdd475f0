package app.lifecycle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.r_2;

import java.io.Closeable;

import y3.j_2;

/** A closeable lifecycle observer that is closed when its lifecycle is destroyed. */
public interface LifecycleCloseable extends Closeable, r_2, j_2 {

   /**
    * The annotation makes the lifecycle call close when ON_DESTROY reaches this observer.
    */
   @Override
   @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
   void close();
}
