package app.function;

import java.util.List;

/** Receives the list a step of the chat-image check produced. */
public interface ResultCallback {
    void apply(List list);
}
