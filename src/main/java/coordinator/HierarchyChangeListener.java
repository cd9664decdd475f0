package coordinator;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/* Passes child add/remove events on to the layout's own hierarchy listener. */
public final class HierarchyChangeListener implements ViewGroup.OnHierarchyChangeListener {
    public final CoordinatorLayout layout;

    public HierarchyChangeListener(CoordinatorLayout coordinatorLayout) {
        layout = coordinatorLayout;
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        if (layout.U != null) {
            layout.U.onChildViewAdded(parent, child);
        }
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        // Only removals call layout.p, and they do so before the listener is told.
        layout.p(2);
        if (layout.U != null) {
            layout.U.onChildViewRemoved(parent, child);
        }
    }
}
