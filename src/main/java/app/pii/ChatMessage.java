/*
 * Immutable record of one chat message: its id, sender, text and a millisecond timestamp. Equality
 * compares all four fields, and the string form reads Msg(id=…, sender=…, text=…, atMs=…).
 */
package app.pii;

import app.strings.StringJoiner;
import kotlin.jvm.internal.Intrinsics;

public final class ChatMessage {
    public final String messageId;
    public final String sender;
    public final String text;
    public final long atMs;

    /**
     * The timestamp comes first in the argument list, unlike the field order. No argument is
     * checked for null.
     */
    public ChatMessage(long atMs, String messageId, String sender, String text) {
        this.messageId = messageId;
        this.sender = sender;
        this.text = text;
        this.atMs = atMs;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ChatMessage)) {
            return false;
        }
        ChatMessage chatMessage = (ChatMessage) obj;
        return Intrinsics.areEqual(this.messageId, chatMessage.messageId) && Intrinsics.areEqual(this.sender, chatMessage.sender) && Intrinsics.areEqual(this.text, chatMessage.text) && this.atMs == chatMessage.atMs;
    }

    /**
     * Every field that equals compares feeds the hash, so equal messages hash alike. messageId is
     * dereferenced directly, so it must be non-null here.
     */
    public final int hashCode() {
        return Long.hashCode(this.atMs) + app.common.HashSteps.stringStep(app.common.HashSteps.stringStep(this.messageId.hashCode() * 31, 31, this.sender), 31, this.text);
    }

    public final String toString() {
        return StringJoiner.begin("Msg(id=", this.messageId, ", sender=", this.sender, ", text=").append(this.text).append(", atMs=").append(this.atMs).append(")").toString();
    }
}
