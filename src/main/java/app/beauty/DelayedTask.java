/*
 * Runnable posted with a delay to run a deferred step again. Kind 0 holds a plugin, a track id, a
 * sampling interval, a pending channel result and the number of attempts left, and hands them all
 * back to startSampler.
 */
package app.beauty;

import io.flutter.plugin.common.MethodChannel;

/**
 * The constructor sets kind 0, which retries ModerationPlugin.startSampler.
 */
public final class DelayedTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object subject;
    public final long time;
    public final Object payload;
    public final int count;

    public DelayedTask(ModerationPlugin moderationPlugin, String trackId, long intervalMs, MethodChannel.Result result, int attemptsLeft) {
        super();
        this.kind = 0;
        this.target = moderationPlugin;
        this.subject = trackId;
        this.time = intervalMs;
        this.payload = result;
        this.count = attemptsLeft;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                {
                    ModerationPlugin moderationPlugin = (ModerationPlugin) this.target;
                    String trackId = (String) this.subject;
                    MethodChannel.Result result = (MethodChannel.Result) this.payload;
                    // The count drops by one per retry. A chain started with 8 calls startSampler
                    // with 7, then 6, and so on until it reaches 0, where an unresolved track is
                    // answered false.
                    int attemptsLeft = this.count - 1;
                    moderationPlugin.startSampler(trackId, this.time, result, attemptsLeft);
                    return;
                }
        }
    }

}
