/*
 * Image holder that keeps at most one frame under analysis and at most one newer frame waiting,
 * and closes every other frame it receives. Both slots change only under lock. acquireImage asks
 * the reader for its latest image.
 */
package app.core;

import app.tasks.Futures;
import app.callbacks.ProxyReleaseCallback;
import app.common.SameThreadExecutor;
import app.worker.ImageReaderSource;

import java.util.concurrent.Executor;

public final class LatestImageHolder extends BaseImageHolder {
    public final Executor executor;
    public final Object lock = new Object();
    public ImageProxyWrapper postedImage;
    public ImageProxy cachedImage;

    public LatestImageHolder(Executor executor) {
        this.executor = executor;
    }

    @Override // app.core.BaseImageHolder
    public final void clearCache() {
        // Closes the waiting frame, if any, and empties its slot; the frame under analysis is left
        // alone.
        synchronized (this.lock) {
            ImageProxy imageProxy = this.cachedImage;
            if (imageProxy != null) {
                imageProxy.close();
                this.cachedImage = null;
            }
        }
    }

    @Override // app.core.BaseImageHolder
    public final void onValidImageAvailable(ImageProxy imageProxy) {
        synchronized (this.lock) {
            if (this.attached) {
                if (this.postedImage != null) {
                    // With a frame posted at timestamp 100, an incoming 90 or 100 is closed and an
                    // incoming 120 becomes the cached frame. A later 130 closes 120 and takes its
                    // place.
                    if (imageProxy.getImageInfo().getTimestamp() <= this.postedImage.image.getImageInfo().getTimestamp()) {
                        imageProxy.close();
                        return;
                    }
                    ImageProxy previousImage = this.cachedImage;
                    if (previousImage != null) {
                        previousImage.close();
                    }
                    this.cachedImage = imageProxy;
                    return;
                }
                ImageProxyWrapper imageProxyWrapper = new ImageProxyWrapper(imageProxy, this);
                this.postedImage = imageProxyWrapper;
                // The release callback runs on the thread that completes the analysis future,
                // through the same-thread executor.
                Futures.addCallback(analyzeImage(imageProxyWrapper), new ProxyReleaseCallback(imageProxyWrapper, 1), SameThreadExecutor.instance());
                return;
            }
            // While the holder is not attached, each incoming frame is closed at once.
            imageProxy.close();
        }
    }

    @Override // app.core.BaseImageHolder
    public final ImageProxy acquireImage(ImageReaderSource imageReaderSource) {
        return imageReaderSource.acquireLatestImage();
    }
}
