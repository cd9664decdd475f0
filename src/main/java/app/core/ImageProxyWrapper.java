/*
 * Forwarding image proxy whose behaviour depends on which constructor ran. Mode 0 keeps a weak
 * reference to its LatestImageHolder and registers a cleanup close listener. Mode 1 forwards close
 * at most once.
 */
package app.core;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageProxyWrapper extends ForwardingImageProxy {
    public final int mode;
    public final Object state;

    public ImageProxyWrapper(ImageProxy imageProxy, LatestImageHolder latestImageHolder) {
        super(imageProxy);
        this.mode = 0;
        this.state = new WeakReference(latestImageHolder);
        addCloseListener(new ProxyCleanup(this, 0));
    }

    @Override // app.core.ForwardingImageProxy, app.core.ImageProxy, java.lang.AutoCloseable
    public void close() {
        switch (this.mode) {
            case 0:
                super.close();
                break;
            default:
                // getAndSet lets only the first close reach the wrapped image, even when threads
                // race.
                if (!((AtomicBoolean) this.state).getAndSet(true)) {
                    super.close();
                }
                break;
        }
    }

    public ImageProxyWrapper(ImageProxy imageProxy) {
        super(imageProxy);
        this.mode = 1;
        this.state = new AtomicBoolean(false);
    }
}
