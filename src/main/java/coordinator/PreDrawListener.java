package coordinator;

import android.view.ViewTreeObserver;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Calls layout.p(0) before every draw pass.
 */
public final class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final CoordinatorLayout layout;

    public PreDrawListener(CoordinatorLayout coordinatorLayout) {
        layout = coordinatorLayout;
    }

    @Override
    public boolean onPreDraw() {
        layout.p(0);
        // Returning true lets the pending draw proceed.
        return true;
    }
}
