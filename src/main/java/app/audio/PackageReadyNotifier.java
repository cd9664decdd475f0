package app.audio;

import app.tasks.PiiModelTask;

/** The evidence upload trigger: tells Dart on the audio-turn channel that a package is ready. */
public final class PackageReadyNotifier {
    public final AudioTurnPlugin plugin;

    public PackageReadyNotifier(AudioTurnPlugin plugin) {
        this.plugin = plugin;
    }

    public final void onPackageReady(String incidentId) {
        plugin.mainHandler.post(new PiiModelTask(12, plugin, incidentId));
    }
}
