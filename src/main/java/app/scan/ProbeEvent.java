/*
 * Pairs a status message with a payload list that is handed to FrameStream callbacks.
 */
package app.scan;

import java.util.List;

public final class ProbeEvent {

    public final Object payload;
    public final String message;

    public ProbeEvent(String message, List payload) {
        this.payload = payload;
        this.message = message;
    }
}
