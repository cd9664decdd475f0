/*
 * Fans lifecycle events out to child groups: each dispatch method walks the list in order and
 * calls the same method on every element.
 */
package platform;

import java.util.ArrayList;

import launch.StartedBy;

public final class ListenerGroup {
    /**
     * Every element is cast to ListenerGroup, so each must be one, and a dispatch recurses down
     * the tree; a null list throws on the first dispatch.
     */
    public ArrayList listeners;

    public final void dispatchDestroy() {
        ArrayList listeners = this.listeners;
        // Size is read once, so elements added during a dispatch are not visited, and removing one
        // makes get throw IndexOutOfBoundsException.
        int size = listeners.size();
        for (int index = 0; index < size; index++) {
            ((ListenerGroup) listeners.get(index)).dispatchDestroy();
        }
    }

    public final void dispatchPause() {
        ArrayList listeners = this.listeners;
        int size = listeners.size();
        for (int index = 0; index < size; index++) {
            ((ListenerGroup) listeners.get(index)).dispatchPause();
        }
    }

    public final void dispatchResume() {
        ArrayList listeners = this.listeners;
        int size = listeners.size();
        for (int index = 0; index < size; index++) {
            ((ListenerGroup) listeners.get(index)).dispatchResume();
        }
    }

    public final void dispatchRepeat() {
        ArrayList listeners = this.listeners;
        int size = listeners.size();
        for (int index = 0; index < size; index++) {
            ((ListenerGroup) listeners.get(index)).dispatchRepeat();
        }
    }

    public final void dispatchMode(StartedBy mode) {
        ArrayList listeners = this.listeners;
        int size = listeners.size();
        for (int index = 0; index < size; index++) {
            ((ListenerGroup) listeners.get(index)).dispatchMode(mode);
        }
    }
}
