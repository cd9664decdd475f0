package app.audio;

import app.tasks.PiiModelTask;

/** The evidence upload trigger: tells Dart on the audio-turn channel that a package is ready. */
public final class FilteredFrame {
    public final AudioTurnPlugin plugin;

    public FilteredFrame(AudioTurnPlugin plugin) {
        this.plugin = plugin;
    }

    public final void onPackageReady(String incidentId) {
        plugin.mainHandler.post(new PiiModelTask(12, plugin, incidentId));
    }
}
