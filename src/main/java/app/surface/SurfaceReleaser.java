package app.surface;

import androidx.core.util.Consumer;

import app.core.SurfaceState;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * When invoked, it ignores the consumed value and detaches the listener from the shared
 * SurfaceState. It then releases one SurfaceTexture and its Surface and updates the owning
 * processor.
 */
public final class SurfaceReleaser implements Consumer
{
    public final DefaultSurfaceProcessor processor;
    public final SurfaceState state;
    public final SurfaceTexture texture;
    public final Surface surface;

    public SurfaceReleaser(DefaultSurfaceProcessor processor, SurfaceState state, SurfaceTexture texture, Surface surface)
    {
        this.processor = processor;
        this.state = state;
        this.texture = texture;
        this.surface = surface;
    }

    @Override
    public void accept(Object value) {
        DefaultSurfaceProcessor processor = this.processor;
        SurfaceState state = this.state;

        // clear the state's listener and its executor under the state's lock
        synchronized (state.lock) {
            state.listener = null;
            state.listenerExecutor = null;
        }

        // The frame listener is removed before release, so no frame callback reaches a texture
        // while it is being released.
        texture.setOnFrameAvailableListener(null);
        texture.release();
        surface.release();

        processor.M = processor.M - 1;
        processor.a();
    }
}
