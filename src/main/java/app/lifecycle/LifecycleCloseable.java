package app.lifecycle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.LifecycleObserver;

import java.io.Closeable;

import com.google.android.gms.common.api.OptionalModuleApi;

/** A closeable lifecycle observer that is closed when its lifecycle is destroyed. */
public interface LifecycleCloseable extends Closeable, LifecycleObserver, OptionalModuleApi {

   /**
    * The annotation makes the lifecycle call close when ON_DESTROY reaches this observer.
    */
   @Override
   @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
   void close();
}
